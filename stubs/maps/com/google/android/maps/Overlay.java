// Stand-in for the Google Maps add-on library (on the device in real life, served by no registry):
// only the members that the app calls; it renders nothing.
package com.google.android.maps;

/**
 * Empty here; the library's Overlay draws and takes taps.
 */
public abstract class Overlay {
}
