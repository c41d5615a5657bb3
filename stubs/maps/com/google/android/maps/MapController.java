// Stand-in for the Google Maps add-on library (on the device in real life, served by no registry):
// only the members that the app calls; it renders nothing.
package com.google.android.maps;

public class MapController {
    int latitudeE6, longitudeE6;
    int zoom = 1;

    public void setCenter(GeoPoint point) {
        latitudeE6 = point.getLatitudeE6();
        longitudeE6 = point.getLongitudeE6();
    }

    /**
     * level isn't clamped here, unlike the library.
     */
    public int setZoom(int level) {
        zoom = level;
        return zoom;
    }
}
