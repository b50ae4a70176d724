/*
 * Stand-in of the DoJa phone runtime (not the real one): plays a tune on the JDK's MIDI sequencer,
 * one for the whole device. Where no sound line opens, an unconnected sequencer still keeps the
 * time. When the tune ends, the listener gets type 3.
 */
package com.nttdocomo.ui;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class AudioPresenter implements MediaPresenter {

    private static Sequencer sequencer;
    private static AudioPresenter playing;

    private MediaListener listener;
    private MediaManager.Media sound;

    public static AudioPresenter getAudioPresenter() {
        return new AudioPresenter();
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void setSound(MediaSound sound) {
        this.sound = (MediaManager.Media) sound;
    }

    public void play() {
        synchronized (AudioPresenter.class) {
            try {
                Sequencer s = sequencer();
                s.stop();
                s.setSequence(sound.sequence);
                s.setTickPosition(0);
                s.start();
                playing = this;
            } catch (Exception e) {
                throw new IllegalStateException("cannot play", e);
            }
        }
    }

    public void stop() {
        synchronized (AudioPresenter.class) {
            if (playing == this) {
                sequencer.stop();
                playing = null;
            }
        }
    }

    /** For tests: whether this presenter's tune is playing. */
    public boolean isPlaying() {
        synchronized (AudioPresenter.class) {
            return playing == this && sequencer.isRunning();
        }
    }

    private static Sequencer sequencer() throws Exception {
        if (sequencer == null) {
            Sequencer s;
            try {
                s = MidiSystem.getSequencer();
                s.open();
            } catch (Exception noSoundLine) {
                s = MidiSystem.getSequencer(false);
                s.open();
            }
            s.addMetaEventListener(message -> {
                if (message.getType() == 47) {
                    new Thread(AudioPresenter::ended).start();
                }
            });
            sequencer = s;
        }
        return sequencer;
    }

    /** After the sequencer has stopped at the end of the tune, the presenter's listener is told. */
    private static void ended() {
        AudioPresenter ended;
        synchronized (AudioPresenter.class) {
            while (sequencer.isRunning()) {
                try {
                    AudioPresenter.class.wait(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
            ended = playing;
            playing = null;
        }
        if (ended != null && ended.listener != null) {
            ended.listener.mediaAction(ended, 3, 0);
        }
    }
}
