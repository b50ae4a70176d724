/* Stand-in of the DoJa phone runtime (not the real one): an image held as an AWT image. */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {

    final BufferedImage image;

    Image(BufferedImage image) {
        this.image = image;
    }

    public static Image createImage(int width, int height) {
        return new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public Graphics getGraphics() {
        return new Graphics(image, null);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void dispose() {
    }
}
