// Stand-in for the Google Maps add-on library (on the device in real life, served by no registry):
// only the members that the app calls; it renders nothing.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    /**
     * defaultMarker is dropped here; the library keeps it for drawing items.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    // the marker's point is at the middle of its bottom edge
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    // the real library reads the items here to draw them; this stand-in draws nothing
    protected final void populate() {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }
}
