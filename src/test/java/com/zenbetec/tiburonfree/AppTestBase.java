/*
 * Gives each test a fresh backend behind the JVM's HTTP proxy, a phone IMEI and cell, and helpers
 * that drive Robolectric screens: open builds one, next opens whatever a screen started last, and
 * back hands a finished child's result to its parent. Each helper ends by idling the main looper
 * so posted work runs before assertions.
 */
package com.zenbetec.tiburonfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import backend.Backend;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// The host's part: the backend stand-in behind the JVM's proxy, the phone's IMEI and cell, and the
// screens started and their results handed back as Android does.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	HttpServer server;
	/**
	 * Device id for screens built by open; a test changes it before opening to act as another
	 * phone.
	 */
	String imei = "111";

	@Before
	public void startBackend() throws IOException {
		// Port 0 takes any free port, which is read back below for the proxy setting.
		server = Backend.start(0);
		// Every http URL request, whatever its host, now goes to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		cell(1001, 20);
	}

	@After
	public void stopBackend() {
		server.stop(0);
	}

	static void cell(int cid, int lac) {
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(lac, cid);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCellLocation(location);
	}

	// creates a screen on this phone and brings it to the front
	<T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// Set before setup, which runs onCreate, so the screen reads this imei from the start.
		shadowOf(controller.get().getSystemService(TelephonyManager.class)).setDeviceId(imei);
		controller.setup();
		idle();
		return controller.get();
	}

	// the screen that from started last
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from) throws ClassNotFoundException {
		// The intent is taken off the queue, so each start can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	// hands the result that child finished with back to the screen that started it
	static void back(Activity child, Activity parent) {
		assertTrue(child.isFinishing());
		// child.getIntent() is the intent next took from parent, which lets receiveResult find the
		// request code parent used.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	// launches the app, accepting the licence where it shows
	Main start() {
		Main main = open(Main.class, null);
		Dialog licence = ShadowDialog.getLatestDialog();
		// The latest dialog may be one left over from an earlier start, hence the type and
		// isShowing checks.
		if (licence instanceof MyDialog_showLicense && licence.isShowing())
			click(licence.findViewById(R.id.accept));
		return main;
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(Activity screen, int item) {
		// The screen fills a fresh menu itself, so item ids match its own menu.
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(item));
		idle();
	}

	static void pressBack(Activity screen) {
		// Called directly, so the screen's own onKeyDown decides what back does.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok() {
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
	}

	// asks the backend what the app's screens ask it
	static String ask(String query) {
		return new Connexion("http://app.example/zenbetecApp/" + query, "get", null).getResult();
	}

	// a group of owner, id 1, with the votes 2, 3 and 4
	static void group(String owner) {
		// Adds the group without going through the screens; an owner equal to imei makes this
		// phone the owner.
		new Connexion("http://app.example/zenbetecApp/setNewGroup.php", "post",
				"group_name=Hike&task=Reach+the+lake&group_owner=" + owner + "&vote1=Left&vote2=Right&vote3=Back");
	}
}
