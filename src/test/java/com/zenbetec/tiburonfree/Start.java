/*
 * Launches Main under Robolectric and prints the visible text of the licence dialog when it shows,
 * or else of Main's own window, for a quick look at the first screen.
 */
package com.zenbetec.tiburonfree;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// The app's start under Robolectric: the host's part (AppTestBase: the backend stand-in behind the JVM's proxy,
// the phone's IMEI and cell), then Main, the launcher activity, and what the screen shows.
// Run: mvn -q test -Dtest=Start
public class Start extends AppTestBase {

	@Test
	public void launch() {
		Main main = open(Main.class, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		print((dialog != null && dialog.isShowing() ? dialog.getWindow() : main.getWindow()).getDecorView());
	}

	static void print(View view) {
		// Only the view's own visibility is checked; children of a hidden group are still visited.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
