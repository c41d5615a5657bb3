/*
 * Holds map items that share one marker drawable; each addOverlay refreshes the overlay, which
 * reads the items back through size and createItem, and a tap on an item opens an alert with its
 * title and snippet.
 */
package com.zenbetec.tiburonfree;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

// the items shown on the map with one drawable; a tap on one shows its title and description
public class OverlayMap extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private Context context;

	public OverlayMap(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		items.add(overlay);
		// populate must follow each add so the overlay reads the new size and items.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(item.getTitle());
		ad.setMessage(item.getSnippet());
		ad.setNegativeButton("OK", null);
		ad.show();
		return true;
	}
}
