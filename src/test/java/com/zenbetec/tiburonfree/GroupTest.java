/*
 * Walks the group screens end to end against the backend: creating a group from FirstUse, the
 * empty-field and no-server cases of AddGroup, joining, the owner's and the member's group screens
 * with voting, editing, closing, leaving, and the About and exit menu items.
 */
package com.zenbetec.tiburonfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupTest extends AppTestBase {


	/**
	 * Needs at least five values, in the order of the ids below.
	 */
	static void fill(android.app.Activity screen, String... values) {
		int[] ids = {R.id.group_name, R.id.group_task, R.id.vote1, R.id.vote2, R.id.vote3};
		for (int i = 0; i < ids.length; i++)
			((TextView) screen.findViewById(ids[i])).setText(values[i]);
	}

	@Test
	public void firstUseCreatesAGroupThenMainOpensOwner() throws Exception {
		Main main = start();
		FirstUse firstUse = next(main);
		click(firstUse.findViewById(R.id.create));
		AddGroup addGroup = next(firstUse);
		// Back on AddGroup hands back no code 1, so FirstUse stays open.
		pressBack(addGroup);
		back(addGroup, firstUse);
		assertFalse(firstUse.isFinishing());

		click(firstUse.findViewById(R.id.create));
		addGroup = next(firstUse);
		fill(addGroup, "Hike", "Reach the lake", "Left", "Right", "Back");
		click(addGroup.findViewById(R.id.insert));
		assertEquals("Group Added.", alert());
		ok();
		// AddGroup's code 1 makes FirstUse finish with 2, and Main then opens Owner because this
		// phone owns the new group.
		back(addGroup, firstUse);
		back(firstUse, main);
		Owner owner = next(main);
		assertEquals("Hike", text(owner, R.id.name));

		// back on FirstUse leaves the app
		firstUse = open(FirstUse.class, null);
		pressBack(firstUse);
		// Opened with no caller, so only the result code and finishing can be checked.
		assertEquals(1, shadowOf(firstUse).getResultCode());
		assertTrue(firstUse.isFinishing());
	}

	@Test
	public void addGroupNeedsEveryField() throws Exception {
		FirstUse firstUse = next(start());
		click(firstUse.findViewById(R.id.create));
		AddGroup addGroup = next(firstUse);
		fill(addGroup, "Hike", "Reach the lake", "Left", "", "Back");
		click(addGroup.findViewById(R.id.insert));
		assertEquals("You Should Fill all the fields.", alert());
		// getGroups.php lists every group whatever the imei, so "[]" shows the empty field stopped
		// the insert.
		assertEquals("[]", ask("getGroups.php?imei=111"));

		fill(addGroup, "Hike", "Reach the lake", "Left", "Right", "Back");
		click(addGroup.findViewById(R.id.insert));
		assertEquals("Group Added.", alert());
		// The first group of a fresh backend gets id 1.
		assertTrue(ask("getInfosGroup.php?id_group=1").contains("\"vote2\":\"Right\""));

		// a group that the server didn't take isn't told as added
		server.stop(0);
		click(addGroup.findViewById(R.id.insert));
		// Once the server is gone, Connexion's result is empty, and the screen must not finish.
		assertEquals("Connection Problem.", alert());
		ok();
		assertFalse(addGroup.isFinishing());
	}

	@Test
	public void joinGroupListsGroupsThenMainOpensJoined() throws Exception {
		// Owned by another phone, so Main first sends this one to FirstUse.
		group("222");
		Main main = start();
		FirstUse firstUse = next(main);
		click(firstUse.findViewById(R.id.join));
		JoinGroup joinGroup = next(firstUse);
		ListView list = joinGroup.findViewById(android.R.id.list);
		assertEquals("Hike", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText());
		assertEquals("Reach the lake", ((TextView) list.getChildAt(0).findViewById(R.id.task)).getText());
		// Runs the list's item listener for row 0 as a tap would.
		shadowOf(list).performItemClick(0);
		assertEquals("Join the Group ?", alert());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Group Joined.", alert());
		ok();
		back(joinGroup, firstUse);
		back(firstUse, main);
		// This phone joined the group but doesn't own it, hence Joined.
		assertEquals(Joined.class, next(main).getClass());
	}

	@Test
	public void groupScreenShowsTheGroup() throws Exception {
		group("111");
		// One member and one marker give the counts of 1 checked below.
		ask("joinGroup.php?id_group=1&imei=222");
		new Connexion("http://app.example/zenbetecApp/addMarker.php", "post", "id_group=1&lat=45.1&lng=5.7&imei=222&desc=Lake");
		Owner owner = next(start());
		assertEquals("Hike", text(owner, R.id.name));
		assertEquals("Reach the lake", text(owner, R.id.task));
		assertEquals("Joined Group : 1", text(owner, R.id.count));
		// The backend stamps the group with today's date when it is created.
		assertEquals("Created : " + LocalDate.now(), text(owner, R.id.date));
		assertEquals("Waypoints : 1", text(owner, R.id.waypoints));
		assertEquals("Right", text(owner, R.id.button2));
		assertEquals("0", text(owner, R.id.nb2));

		// without the group's infos there is nothing to vote for
		server.stop(0);
		// A fresh Owner built without a server gets no group infos.
		owner = open(Owner.class, null);
		assertFalse(owner.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void aMemberVotesOnce() throws Exception {
		group("222");
		// This phone is a member of a group owned by 222, so Main opens Joined.
		ask("joinGroup.php?id_group=1&imei=111");
		Joined joined = next(start());
		click(joined.findViewById(R.id.button2));
		assertEquals("Vote Added.", alert());
		assertEquals("1", text(joined, R.id.nb2));
		click(joined.findViewById(R.id.button1));
		// The backend keeps one vote per imei per group, so the second vote is refused and nb1
		// stays 0.
		assertEquals("Already Voted.", alert());
		assertEquals("0", text(joined, R.id.nb1));

		// A fresh screen reads already_voted from the backend and disables the vote buttons.
		joined = open(Joined.class, null);
		assertEquals("1", text(joined, R.id.nb2));
		assertFalse(joined.findViewById(R.id.button1).isEnabled());

		// nor without the group's infos
		server.stop(0);
		joined = open(Joined.class, null);
		assertFalse(joined.findViewById(R.id.button3).isEnabled());
	}

	@Test
	public void ownerEditsTheGroup() throws Exception {
		group("111");
		Owner owner = next(start());
		menu(owner, R.id.edit);
		Edit edit = next(owner);
		assertEquals("Left", text(edit, R.id.vote1));
		((TextView) edit.findViewById(R.id.group_name)).setText("Camp");
		click(edit.findViewById(R.id.edit));
		assertEquals("Group Modified.", alert());
		ok();
		pressBack(edit);
		// Owner receives Edit's result and shows the new name.
		back(edit, owner);
		assertEquals("Camp", text(owner, R.id.name));

		// a group that can't be read can't be saved
		server.stop(0);
		edit = open(Edit.class, null);
		assertFalse(edit.findViewById(R.id.edit).isEnabled());
	}

	@Test
	public void ownerClosesTheGroupThenMainOpensFirstUse() throws Exception {
		group("111");
		Main main = start();
		Owner owner = next(main);
		// Closing deletes the group on the backend, so Main's next route is FirstUse.
		menu(owner, R.id.close);
		assertEquals("Group Closed.", alert());
		ok();
		back(owner, main);
		assertEquals(FirstUse.class, next(main).getClass());
	}

	@Test
	public void memberLeavesTheGroupThenMainOpensFirstUse() throws Exception {
		group("222");
		ask("joinGroup.php?id_group=1&imei=111");
		Main main = start();
		Joined joined = next(main);
		// Leaving removes this phone from the group's members.
		menu(joined, R.id.leave);
		assertEquals("Group Unjoined.", alert());
		ok();
		back(joined, main);
		assertEquals(FirstUse.class, next(main).getClass());
	}

	@Test
	public void aboutOpensTheSiteAndExitLeaves() throws Exception {
		group("111");
		Owner owner = next(start());
		menu(owner, R.id.about);
		About about = next(owner);
		click(about.findViewById(R.id.lien));
		// Robolectric records the browser intent instead of opening it.
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://group-app.example", site.getDataString());

		// Exit finishes Owner with code 1, as back on FirstUse does.
		menu(owner, R.id.exit);
		assertEquals(1, shadowOf(owner).getResultCode());
		assertTrue(owner.isFinishing());
	}
}
