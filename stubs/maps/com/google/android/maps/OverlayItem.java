// Stand-in for the Google Maps add-on library (on the device in real life, served by no registry):
// only the members that the app calls; it renders nothing.
package com.google.android.maps;

public class OverlayItem {
    private final String title;
    private final String snippet;

    /**
     * The library keeps point; here it's dropped.
     */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
