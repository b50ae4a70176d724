/* Stand-in of the DoJa phone runtime (not the real one): the screen's current canvas. */
package com.nttdocomo.ui;

public class Display {

    private static volatile Canvas current;

    public static void setCurrent(Canvas canvas) {
        current = canvas;
    }

    /** For the host: the canvas on screen, or null before the application sets one. */
    public static Canvas getCurrent() {
        return current;
    }
}
