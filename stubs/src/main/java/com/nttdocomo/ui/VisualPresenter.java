/* Stand-in of the DoJa phone runtime (not the real one): a movie player that shows nothing. */
package com.nttdocomo.ui;

public class VisualPresenter implements MediaPresenter {

    public VisualPresenter() {
    }

    public void setImage(MediaImage clip) {
    }

    public void setAttribute(int attr, int value) {
    }

    public void play() {
    }

    public void stop() {
    }
}
