/*
 * Checks Task's text and its close and unjoin buttons for the owner and for a member, and Vote's
 * list, counts and one-vote rule, against the backend.
 */
package com.zenbetec.tiburonfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Task and Vote, which a caller starts with their extras; Task runs embedded in a host activity
public class TaskVoteTest extends AppTestBase {

	Task task(String type) {
		Intent intent = new Intent().putExtra("id_group", "1").putExtra("type", type);
		ActivityController<Task> controller = Robolectric.buildActivity(Task.class, intent);
		// The parent makes Task a child activity, as when embedded; it is set before setup so
		// onCreate sees it.
		shadowOf(controller.get()).setParent(Robolectric.buildActivity(Activity.class).get());
		shadowOf(controller.get().getSystemService(TelephonyManager.class)).setDeviceId(imei);
		// Unlike open, no idle follows setup.
		return controller.setup().get();
	}


	@Test
	public void taskShowsTheTaskThenClosesOrLeavesTheGroup() throws Exception {
		group("111");
		ask("joinGroup.php?id_group=1&imei=222");
		Task task = task("owner");
		assertEquals("Reach the lake", text(task, R.id.task));
		assertEquals("Created on : " + LocalDate.now(), text(task, R.id.date));
		assertEquals("There are 1 joined users", text(task, R.id.nb));

		// Later task() calls act as phone 222, the member.
		imei = "222";
		Task member = task("join");
		assertEquals("Unjoin the Group", text(member, R.id.button));
		click(member.findViewById(R.id.button));
		assertEquals("Group Unjoined.", alert());
		ok();
		// Unjoining starts a screen with this phone's imei as an extra.
		assertEquals("222", shadowOf(member).getNextStartedActivity().getStringExtra("imei"));
		// A fresh owner Task counts no members now.
		assertEquals("There are 0 joined users", text(task("owner"), R.id.nb));

		assertEquals("Close the Group", text(task, R.id.button));
		click(task.findViewById(R.id.button));
		assertEquals("Group Closed.", alert());
		ok();
		// Closing starts FirstUse and removes the group from the backend.
		assertEquals(FirstUse.class.getName(), shadowOf(task).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[]", ask("getGroups.php?imei=111"));
	}

	@Test
	public void voteListsTheVotesAndVotesOnce() throws Exception {
		group("222");
		Vote vote = open(Vote.class, new Intent().putExtra("id_group", "1"));
		ListView list = vote.findViewById(android.R.id.list);
		// Row 1 is the second vote, id 3.
		assertEquals("Right", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText());
		shadowOf(list).performItemClick(1);
		assertEquals("Vote Added.", alert());
		ok();
		// Looked up again after voting, before reading the new count.
		list = vote.findViewById(android.R.id.list);
		assertEquals("1 votes", ((TextView) list.getChildAt(1).findViewById(R.id.nb)).getText());
		shadowOf(list).performItemClick(0);
		// Same imei, so the backend refuses a second vote in the group.
		assertEquals("Already Voted.", alert());
	}
}
