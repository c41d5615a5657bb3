// Stand-in for the Google Maps add-on library (on the device in real life, served by no registry):
// only the members that the app calls; it renders nothing.
package com.google.android.maps;

// turns a pixel of the view into a point, from the view's centre and zoom (256 pixels span the world at zoom 0)
public class Projection {
    private final MapView view;

    Projection(MapView view) {
        this.view = view;
    }

    /**
     * Latitude is linear in pixels here, not Mercator as in the library.
     */
    public GeoPoint fromPixels(int x, int y) {
        MapController controller = view.getController();
        double degreesE6 = 360.0 / (256 << controller.zoom) * 1E6;
        return new GeoPoint(
                (int) (controller.latitudeE6 - (y - view.getHeight() / 2) * degreesE6),
                (int) (controller.longitudeE6 + (x - view.getWidth() / 2) * degreesE6));
    }
}
