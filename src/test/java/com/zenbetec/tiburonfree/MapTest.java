/*
 * Checks the group map: which items it shows and where it centres, adding a marker by touch, and
 * check-ins from the cell or from a GPS fix. items reads the overlays back as text, and centre
 * reads the map's centre through the projection.
 */
package com.zenbetec.tiburonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends AppTestBase {

	// the title and description of each item on the map
	static List<String> items(Map map) {
		List<String> items = new ArrayList<String>();
		// The set drops an overlay added to the list more than once while keeping order; each item
		// reads as "title snippet", such as "Person Owner".
		for (Overlay overlay : new LinkedHashSet<Overlay>(map.mapOverlays))
			for (int i = 0; i < ((OverlayMap) overlay).size(); i++)
				items.add(((OverlayMap) overlay).createItem(i).getTitle() + " " + ((OverlayMap) overlay).createItem(i).getSnippet());
		return items;
	}

	static GeoPoint centre(Map map) {
		// At the centre pixel the projection's offsets are zero, so this reads back the point
		// given to setCenter.
		return map.mapView.getProjection().fromPixels(map.mapView.getWidth() / 2, map.mapView.getHeight() / 2);
	}

	/**
	 * Needs a group owned by this phone, or next(start()) isn't Owner.
	 */
	Map openMap() throws Exception {
		Owner owner = next(start());
		click(owner.findViewById(R.id.map));
		return next(owner);
	}

	@Test
	public void mapShowsMembersAndMarkersCentredOnTheLastMember() throws Exception {
		group("111");
		ask("joinGroup.php?id_group=1&imei=222");
		// The member's position is the last one, and the map centres on it: 44.5 degrees is
		// 44500000 millionths.
		ask("setGPS.php?imei=222&owner=0&lat=44.5&lng=4.25");
		new Connexion("http://app.example/zenbetecApp/addMarker.php", "post", "id_group=1&lat=45.1&lng=5.7&imei=222&desc=Lake");
		Map map = openMap();
		// Owner first, as getGPS.php lists it, then members, then markers.
		assertEquals(List.of("Person Owner", "Person Member", "Marker Lake"), items(map));
		assertEquals(44500000, centre(map).getLatitudeE6());
		assertEquals(4250000, centre(map).getLongitudeE6());

		((OverlayMap) map.mapOverlays.get(0)).onTap(1);
		// onTap at index 1 of overlay 0 gives the member, so that overlay holds both people.
		assertEquals("Member", alert());
		assertEquals("Person", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void mapWithoutPositionsCentresOnTheOwnCell() throws Exception {
		// The cell is changed only after start, so the map's centre comes from the cell current
		// when it opens.
		cell(7, 7);
		group("111");
		Owner owner = next(start());
		cell(2001, 31);
		click(owner.findViewById(R.id.map));
		Map map = next(owner);
		// getGPS.php still lists the owner at 0, 0, yet no item is shown.
		assertEquals(List.of(), items(map));
		assertEquals(43296482, centre(map).getLatitudeE6());
		assertEquals(5369780, centre(map).getLongitudeE6());
	}

	@Test
	public void markerAddedByTouchThenTheMapReloads() throws Exception {
		group("111");
		Map map = openMap();
		menu(map, R.id.add);
		assertEquals("Click on the screen to add a Marker", ShadowToast.getTextOfLatestToast());
		MapView view = map.mapView;
		// A touch at the centre pixel, so the marker goes at the map's centre.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.desc)).setText("Camp");
		click(dialog.findViewById(R.id.add));
		assertEquals("Marker Added.", alert());
		ok();
		// The map reloads after the marker is added.
		assertEquals(List.of("Person Owner", "Marker Camp"), items(map));
		assertTrue(ask("getMarkers.php?id_group=1").contains("\"lat\":\"48.856613\""));

		// one marker a choice: a later touch only moves the map
		dialog = ShadowDialog.getLatestDialog();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle();
		// No new dialog follows a second touch.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void checkInSendsTheCellPositionWithGpsOffAndTheFixWithGpsOn() throws Exception {
		group("111");
		Owner owner = next(start());
		LocationManager gps = owner.getApplicationContext().getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the check-in uses the cell set here.
		cell(1002, 20);
		click(owner.findViewById(R.id.check));
		assertEquals("Check In", ShadowToast.getTextOfLatestToast());
		assertTrue(ask("getGPS.php?id_group=1").contains("\"lat\":\"48.873792\""));

		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(owner.findViewById(R.id.check));
		// A second check-in while the first waits for a fix only gets a toast.
		click(owner.findViewById(R.id.check));
		assertEquals("The App is already Checking In", ShadowToast.getTextOfLatestToast());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(6.5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix reaches the listeners waiting on the GPS provider; idle runs what they post.
		shadowOf(gps).simulateLocation(fix);
		idle();
		assertTrue(ask("getGPS.php?id_group=1").contains("\"lat\":\"45.5\""));
		// Cleared once the fix has been handled.
		assertEquals(false, ((MyApp) owner.getApplicationContext()).gettingPosition);
	}

	@Test
	public void anUnknownCellSendsNoPosition() throws Exception {
		cell(7, 7);
		group("111");
		Owner owner = next(start());
		shadowOf(owner.getApplicationContext().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(owner.findViewById(R.id.check));
		click(owner.findViewById(R.id.map));
		Map map = next(owner);
		assertEquals(List.of(), items(map));
		// With nothing to show and no known cell, the map centres on 0.
		assertEquals(0, centre(map).getLatitudeE6());
		menu(map, R.id.refresh);
		assertEquals("Check In", ShadowToast.getTextOfLatestToast());
		// The refresh check-in reaches the backend with lat 0.
		assertTrue(ask("getGPS.php?id_group=1").contains("\"lat\":\"0\""));

		// nor a phone without a cell location: the map still opens
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCellLocation(null);
		click(owner.findViewById(R.id.map));
		assertEquals(List.of(), items(next(owner)));
	}
}
