/* Stand-in of the DoJa phone runtime (not the real one): device attributes have no effect here. */
package com.nttdocomo.ui;

public class PhoneSystem {

    public static void setAttribute(int attr, int value) {
    }
}
