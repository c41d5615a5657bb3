/*
 * Checks Main's start: the licence dialog that must be accepted once, the first position sent
 * after accepting, the routing of a member to Joined, and the connection alert and toast when the
 * backend is down.
 */
package com.zenbetec.tiburonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestBase {

	String licenceFile(Main main) throws Exception {
		// Reads the app-private file in which Main keeps the licence answer.
		try (FileInputStream in = main.openFileInput("license.txt")) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void licenceIsShownRefusedThenAcceptedAndKept() throws Exception {
		Main main = open(Main.class, null);
		Dialog licence = ShadowDialog.getLatestDialog();
		// The dialog shows the backend's EULA.txt, read here from the project root.
		assertEquals(Files.readString(Path.of("stubs/server/EULA.txt")), ((TextView) licence.findViewById(R.id.text)).getText().toString());
		click(licence.findViewById(R.id.refuse));
		assertTrue(main.isFinishing());
		assertEquals("false", licenceFile(main));

		main = open(Main.class, null);
		licence = ShadowDialog.getLatestDialog();
		click(licence.findViewById(R.id.accept));
		assertEquals("yesss", licenceFile(main));
		assertEquals(FirstUse.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// accepted once: the next start asks no more
		main = open(Main.class, null);
		// Still the dialog from before, so no new one was shown.
		assertEquals(licence, ShadowDialog.getLatestDialog());
	}

	@Test
	public void firstPositionIsSentAfterAccepting() throws Exception {
		group("111");
		Main main = start();
		assertEquals(Owner.class, next(main).getClass());
		String positions = ask("getGPS.php?id_group=1");
		// getGPS.php lists the owner first, this phone here, with the position Main sent.
		assertTrue(positions, positions.contains("\"lat\":\"48.856613\"") && positions.contains("\"lng\":\"2.352222\""));
	}

	@Test
	public void routesAMemberToJoined() throws Exception {
		group("222");
		ask("joinGroup.php?id_group=1&imei=111");
		Joined joined = next(start());
		MyApp appState = (MyApp) joined.getApplicationContext();
		// The backend answers "joined", but the app keeps "join".
		assertEquals("join", appState.type);
		assertEquals("1", appState.id_group);
	}

	@Test
	public void noServerShowsConnectionProblem() throws Exception {
		group("111");
		Owner owner = next(start());
		menu(owner, R.id.edit);
		Edit edit = next(owner);
		server.stop(0);
		click(edit.findViewById(R.id.edit));
		assertEquals("Connection Problem.", alert());

		// A second start with no server gets a toast, not an alert.
		start();
		assertEquals("Connection Problem", ShadowToast.getTextOfLatestToast());
	}
}
