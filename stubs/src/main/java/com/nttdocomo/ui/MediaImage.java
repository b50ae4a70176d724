/* Stand-in of the DoJa phone runtime (not the real one): a picture or a movie clip. */
package com.nttdocomo.ui;

public interface MediaImage extends MediaResource {

    /** The picture once in use; null for a movie. */
    Image getImage();
}
