/*
 * Drives the list screens against the backend reached through Host.call. signIn gives each test a
 * fresh account. The tests then build lists, members and posts over the API, open the screens by
 * intent, and check their rows, their menus, the server's list data and the subscribed lists in
 * the local database. rows joins what each adapter row shows, so the checks match substrings of
 * that text. Results load in the background, so each read of rows or server state sits behind a
 * wait.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** ListManager, ListTimeline, ListMembers and ListSubscribers. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * A unique name per test instance keeps data left on the server by other runs from matching
	 * these checks.
	 */
	String me = "ls" + Host.unique();

	@Before
	public void signIn() throws Exception {
		Host.signIn(me, "pw");
	}

	@Test
	public void listManagerCreatesRenamesAndDeletesListsAndSyncsThem() throws Exception {
		// "first" is created on the server before the manager opens, so it has to appear through
		// the initial load and not through the editor.
		Host.call("POST", "/" + me + "/lists.json", me, "pw", "name", "first");
		Activity manager = Host.start(new Intent(RuntimeEnvironment.getApplication(), ListManager.class));
		ListView lists = ((ListManager) manager).getListView();
		Host.waitFor(() -> rows(lists).contains("@" + me + "/first"));

		// This item opens the editor with empty fields. The same editor dialog is reused below
		// when an existing row is tapped.
		shadowOf(manager).clickMenuItem(android.view.Menu.FIRST + 1);
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.listname)).setText("second");
		editor.findViewById(R.id.save).performClick();
		Host.waitFor(() -> rows(lists).contains("@" + me + "/second"));

		// The later checks show that position 0 holds "first" and position 1 holds "second".
		// Tapping position 1 reopens the editor to rename that list to "third" and make it
		// private.
		lists.performItemClick(null, 1, 1);
		((EditText) editor.findViewById(R.id.listname)).setText("third");
		((CheckBox) editor.findViewById(R.id.ispublic)).setChecked(false);
		editor.findViewById(R.id.save).performClick();
		Host.waitFor(() -> rows(lists).contains("@" + me + "/third"));
		// An unchecked public box shows up on the server as mode private.
		assertTrue(Host.call("GET", "/" + me + "/lists/third.json", me, "pw").contains("\"mode\":\"private\""));

		// Delete on position 0 ("first") asks for confirmation in an alert, and its positive
		// button confirms.
		lists.performItemClick(null, 0, 0);
		editor.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !rows(lists).contains("/first"));
		// Only the renamed list is left in the local subscribed lists, so creates, renames and
		// deletes all reach the database that subscribed reads.
		Host.waitFor(() -> subscribed().toString().equals("[/" + me + "/third]"));
	}

	@Test
	public void listTimelineReadsLoadsMoreSubscribesAndUnsubscribes() throws Exception {
		// Notes 0 to 50 make 51 posts. The first page shows 50 of them, newest first (note 50 down
		// to note 1), plus a load-more row at position 50, which gives 51 rows.
		String owner = list("news", "mb" + Host.unique(), 51);
		ListTimeline timeline = open(owner + "/news");
		ListView rows = timeline.getListView();
		Host.waitFor(() -> rows.getAdapter().getCount() == 51);
		assertTrue(row(rows, 0), row(rows, 0).contains("note 50"));
		// showing the load-more row fetches page 2
		row(rows, 50);
		Host.waitFor(() -> row(rows, 50).contains("note 0\n"));

		shadowOf(timeline).clickMenuItem(63);
		// The subscription is checked twice: on the server's subscriber list and in the local
		// database.
		Host.waitFor(() -> Host.call("GET", "/" + owner + "/news/subscribers.json", owner, "pw").contains(me));
		Host.waitFor(() -> subscribed().contains("/" + owner + "/news"));
		assertEquals("[Unsubscribe]", menu(timeline, 63, 64).toString());
		shadowOf(timeline).clickMenuItem(64);
		Host.waitFor(() -> !Host.call("GET", "/" + owner + "/news/subscribers.json", owner, "pw").contains(me));
	}

	@Test
	public void listMembersAndSubscribersShowThoseOfTheOpenList() throws Exception {
		String member = "mb" + Host.unique(), fan = "fn" + Host.unique();
		// The list has one member with one post. The fan only subscribes, so the members and
		// subscribers screens must list different users.
		String owner = list("crew", member, 1);
		Host.call("POST", "/" + owner + "/crew/subscribers.json", fan, "pw");
		ListTimeline timeline = open(owner + "/crew");
		shadowOf(timeline).clickMenuItem(66);
		// The menu item starts another screen, which Host.follow hands back and the test casts to
		// ListMembers.
		ListView members = ((ListMembers) Host.follow(timeline)).getListView();
		// The adapter is set only after loading, so it is checked for null before its rows are
		// read.
		Host.waitFor(() -> members.getAdapter() != null && rows(members).contains(member));
		assertFalse(rows(members).contains(fan));

		shadowOf(timeline).clickMenuItem(67);
		ListView subscribers = ((ListSubscribers) Host.follow(timeline)).getListView();
		Host.waitFor(() -> subscribers.getAdapter() != null && rows(subscribers).contains(fan));
		assertFalse(rows(subscribers).contains(member));
	}

	@Test
	public void withSeveralAccountsTheChosenAccountsSubscribe() throws Exception {
		String other = "ls" + Host.unique();
		// With a second account signed in, items 63 to 65 offer only the one titled Subscriptions.
		Host.signIn(other, "pw");
		String owner = list("picks", "mb" + Host.unique(), 1);
		ListTimeline timeline = open(owner + "/picks");
		assertEquals("[Subscriptions]", menu(timeline, 63, 64, 65).toString());
		shadowOf(timeline).clickMenuItem(65);
		// The account choice dialog opens asynchronously, so the test waits for it before reading
		// its boxes.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListTimeline.AccountSelectionDialog);
		Dialog choice = ShadowDialog.getLatestDialog();
		android.view.ViewGroup boxes = (android.view.ViewGroup) choice.findViewById(R.id.buttonBox);
		assertEquals(2, boxes.getChildCount());
		// Only the box labelled with the other account stays checked. That account must join the
		// subscribers, and me must not.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			CheckBox box = (CheckBox) boxes.getChildAt(i);
			box.setChecked(box.getText().toString().contains(other));
		}
		choice.findViewById(R.id.buttonRefresh).performClick();
		Host.waitFor(() -> Host.call("GET", "/" + owner + "/picks/subscribers.json", owner, "pw").contains(other));
		assertFalse(Host.call("GET", "/" + owner + "/picks/subscribers.json", owner, "pw").contains(me));
	}

	@Test
	public void aLinkToAMissingListReportsItNotFoundAndStopsPaging() throws Exception {
		String owner = "ow" + Host.unique();
		// The owner is used on the server but never given a list, so /owner/none does not exist.
		Host.call("GET", "/account/verify_credentials.json", owner, "pw");
		// a @owner/list link in a tweet passes the list without data
		TwidroidActivity.setIpc_listuri("/" + owner + "/none");
		// No data URI is set here, unlike open, so the screen gets the list only from
		// setIpc_listuri.
		ListTimeline timeline = (ListTimeline) Host.start(new Intent(RuntimeEnvironment.getApplication(), ListTimeline.class));
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ("List /" + owner + "/none not found\n")
				.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
		// After the not-found alert, neither rows nor a load-more row remain.
		assertEquals(0, timeline.getListView().getAdapter().getCount());
	}

	/** A list "/owner/name" whose member has posted "note 0" … "note n-1"; returns the owner. */
	private static String list(String name, String member, int notes) throws Exception {
		String owner = "ow" + Host.unique();
		Host.call("POST", "/" + member + "/lists.json", member, "pw", "name", "own");
		Host.call("POST", "/" + owner + "/lists.json", owner, "pw", "name", name);
		// The member is added to the owner's list by its name, passed as the id parameter.
		Host.call("POST", "/" + owner + "/" + name + "/members.json", owner, "pw", "id", member);
		// Posts go out as note 0 to note n-1, so the newest, note n-1, heads the list timeline.
		for (int i = 0; i < notes; i++) {
			Host.call("POST", "/statuses/update.json", member, "pw", "status", "note " + i);
		}
		return owner;
	}

	/** Opens a list as the list dialog does. */
	private static ListTimeline open(String uri) {
		// The list reaches the screen both through the static list uri and through the intent's
		// data URI.
		TwidroidActivity.setIpc_listuri("/" + uri);
		return (ListTimeline) Host.start(new Intent(RuntimeEnvironment.getApplication(), ListTimeline.class)
				.setData(android.net.Uri.parse("http://com.twidroid.list/" + uri)));
	}

	/** The titles of those of the given items that the options menu offers now. */
	static List<CharSequence> menu(Activity activity, int... ids) {
		// The menu is built fresh and then prepared. Items that onPrepareOptionsMenu removes are
		// not found by findItem, so they are left out of the titles.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (int id : ids) {
			if (menu.findItem(id) != null) {
				titles.add(menu.findItem(id).getTitle());
			}
		}
		return titles;
	}

	static String row(ListView list, int i) {
		// With a null convertView the adapter builds a new row view on every call.
		return Host.shown(list.getAdapter().getView(i, null, list));
	}

	/** What the rows of a list show, as the adapter draws them. */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(row(list, i));
		}
		return out.toString();
	}

	private static List<String> subscribed() {
		List<String> uris = new ArrayList<String>();
		// Reads the subscribed lists from the local database through TwitterApiPlus, passing 80 as
		// it stands.
		for (com.velratra.android.twitter.TwitterApiWrapper.TwitterList l : new TwitterApiPlus(
				RuntimeEnvironment.getApplication(), 80).DBgetSubscribedTwitterLists()) {
			uris.add(l.getUri());
		}
		return uris;
	}
}
