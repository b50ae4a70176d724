/* Stand-in of the DoJa phone runtime (not the real one): the application base class. */
package com.nttdocomo.ui;

import phone.Scratchpad;

public abstract class IApplication {

    /** The device storage is ready before the application runs. */
    public IApplication() {
        Scratchpad.register();
    }

    public abstract void start();
}
