/* Stand-in of the DoJa phone runtime (not the real one): told when a presenter's media changes state. */
package com.nttdocomo.ui;

public interface MediaListener {

    /** AudioPresenter sends type 3 when its tune has played to the end. */
    void mediaAction(MediaPresenter source, int type, int param);
}
