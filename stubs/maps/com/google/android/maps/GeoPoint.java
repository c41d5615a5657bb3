// Stand-in for the Google Maps add-on library (on the device in real life, served by no registry):
// only the members that the app calls; it renders nothing.
package com.google.android.maps;

// a point in millionths of a degree
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
