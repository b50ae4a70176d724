/* Stand-in of the DoJa phone runtime (not the real one): one 12-pixel AWT font for every request. */
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {

    private static final Font DEFAULT = new Font(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12));

    final java.awt.Font awt;
    private final FontMetrics metrics;

    private Font(java.awt.Font awt) {
        this.awt = awt;
        this.metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(awt);
    }

    public static Font getDefaultFont() {
        return DEFAULT;
    }

    public static Font getFont(int type) {
        return DEFAULT;
    }

    public int stringWidth(String str) {
        return metrics.stringWidth(str);
    }

    public int getHeight() {
        return metrics.getAscent() + metrics.getDescent();
    }
}
