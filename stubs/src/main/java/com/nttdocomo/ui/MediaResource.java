/* Stand-in of the DoJa phone runtime (not the real one): media data that must be put in use first. */
package com.nttdocomo.ui;

public interface MediaResource {

    /** Throws where the data is absent or unreadable. */
    void use();

    void unuse();

    void dispose();
}
