/* Stand-in of the DoJa phone runtime (not the real one): a MIDI tune. */
package com.nttdocomo.ui;

public interface MediaSound extends MediaResource {
}
