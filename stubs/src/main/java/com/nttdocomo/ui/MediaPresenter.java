/* Stand-in of the DoJa phone runtime (not the real one): something that plays media. */
package com.nttdocomo.ui;

public interface MediaPresenter {
}
