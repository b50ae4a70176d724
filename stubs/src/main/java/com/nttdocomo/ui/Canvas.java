/*
 * Stand-in of the DoJa phone runtime (not the real one): a 240x240 screen drawn into an AWT image,
 * the keypad state and the soft-key labels.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas {

    private final BufferedImage screen = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    private final BufferedImage frame = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    private final int[] keypad = new int[2];
    private final String[] softLabels = new String[2];
    private volatile long frames;

    public abstract void paint(Graphics g);

    public Graphics getGraphics() {
        return new Graphics(screen, this);
    }

    public int getWidth() {
        return screen.getWidth();
    }

    public int getHeight() {
        return screen.getHeight();
    }

    /** Bit n is key n: digits 0-9, LEFT 16, UP 17, RIGHT 18, DOWN 19, SELECT 20, soft keys 21 and 22. */
    public synchronized int getKeypadState() {
        return keypad[0];
    }

    /** Group 1: bit 0 is the cancel key. */
    public synchronized int getKeypadState(int group) {
        return keypad[group];
    }

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label;
    }

    public String getSoftLabel(int key) {
        return softLabels[key];
    }

    public void processEvent(int type, int param) {
    }

    /**
     * The one key input, for the host window and the tests: holds or frees key bit {@code key} of
     * {@code group}; a group 0 key also reaches processEvent, type 0 on a press and 1 on a release.
     */
    public void setKey(int group, int key, boolean pressed) {
        synchronized (this) {
            if (pressed) {
                keypad[group] |= 1 << key;
            } else {
                keypad[group] &= ~(1 << key);
            }
        }
        if (group == 0) {
            processEvent(pressed ? 0 : 1, key);
        }
    }

    /** For the host: the last frame handed over by unlock(true). */
    public BufferedImage getFrame() {
        return frame;
    }

    /** For the host and tests: how many frames unlock(true) has handed over. */
    public long getFrameCount() {
        return frames;
    }

    void frameDone() {
        synchronized (frame) {
            frame.setData(screen.getRaster());
        }
        frames++;
    }
}
