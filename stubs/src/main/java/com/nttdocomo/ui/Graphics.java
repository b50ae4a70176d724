/* Stand-in of the DoJa phone runtime (not the real one): drawing onto an AWT image. */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class Graphics {

    private final BufferedImage target;
    private final Canvas canvas;
    private final Graphics2D g;

    Graphics(BufferedImage target, Canvas canvas) {
        this.target = target;
        this.canvas = canvas;
        this.g = target.createGraphics();
        g.setFont(Font.getDefaultFont().awt);
    }

    public static int getColorOfRGB(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    /** The names called: 0 black and 7 white. */
    public static int getColorOfName(int name) {
        // Every name but 7 gives black in this stub, unlike DoJa, which gives each of its named
        // colours its own value.
        return name == 7 ? 0xffffff : 0x000000;
    }

    public void setColor(int color) {
        g.setColor(new Color(color));
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /** y is the baseline. */
    public void drawString(String str, int x, int y) {
        g.drawString(str, x, y);
    }

    public void setFont(Font font) {
        g.setFont(font.awt);
    }

    public void fillPolygon(int[] xs, int[] ys, int count) {
        fillPolygon(xs, ys, 0, count);
    }

    public void fillPolygon(int[] xs, int[] ys, int offset, int count) {
        g.fillPolygon(Arrays.copyOfRange(xs, offset, offset + count), Arrays.copyOfRange(ys, offset, offset + count), count);
    }

    public void drawImage(Image image, int x, int y) {
        g.drawImage(image.image, x, y, null);
    }

    public void drawImage(Image image, int dx, int dy, int sx, int sy, int width, int height) {
        g.drawImage(image.image, dx, dy, dx + width, dy + height, sx, sy, sx + width, sy + height, null);
    }

    public void drawImageMap(ImageMap map, int x, int y) {
        map.draw(this, x, y);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void clearClip() {
        g.setClip(null);
    }

    public int[] getRGBPixels(int x, int y, int width, int height, int[] pixels, int offset) {
        return target.getRGB(x, y, width, height, pixels, offset, width);
    }

    /** Pixels come as 0xRRGGBB and are drawn opaque. */
    public void setRGBPixels(int x, int y, int width, int height, int[] pixels, int offset) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                target.setRGB(x + col, y + row, 0xff000000 | pixels[offset + col + row * width]);
            }
        }
    }

    public void lock() {
    }

    /** unlock(true) hands the finished frame of a canvas to the host. */
    public void unlock(boolean forced) {
        // The forced flag is ignored here, so any unlock hands the frame over, whereas in DoJa an
        // unforced unlock shows the frame only once every lock is released.
        if (canvas != null) {
            canvas.frameDone();
        }
    }
}
