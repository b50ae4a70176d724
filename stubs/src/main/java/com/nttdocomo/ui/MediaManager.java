/*
 * Stand-in of the DoJa phone runtime (not the real one): media from bytes. Pictures (GIF, JPEG)
 * are read with javax.imageio, a 3GP clip (an ftyp box) is a movie with no picture, tunes are
 * standard MIDI files read with javax.sound.midi.
 */
package com.nttdocomo.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

public class MediaManager {

    public static MediaImage getImage(byte[] data) {
        return new Media(data, false);
    }

    public static MediaSound getSound(byte[] data) {
        return new Media(data, true);
    }

    static class Media implements MediaImage, MediaSound {
        private final byte[] data;
        private final boolean sound;
        private Image image;
        Sequence sequence;

        Media(byte[] data, boolean sound) {
            this.data = data;
            this.sound = sound;
        }

        public void use() {
            try {
                if (data == null) {
                    throw new IOException("no data");
                }
                if (sound) {
                    sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
                } else if (!(data.length > 8 && new String(data, 4, 4, "ISO-8859-1").equals("ftyp"))) {
                    BufferedImage picture = ImageIO.read(new ByteArrayInputStream(data));
                    if (picture == null) {
                        throw new IOException("not a picture");
                    }
                    image = new Image(picture);
                }
            } catch (Exception e) {
                throw new IllegalStateException("media cannot be used", e);
            }
        }

        public Image getImage() {
            return image;
        }

        public void unuse() {
        }

        public void dispose() {
        }
    }
}
