/*
 * Tests the direct-message screens against the HTTP service. The helpers dm and follow set up
 * messages the way another client would send them. The tests then drive the threads list, a
 * conversation, the send form, the options dialog and the delete-all menu, and check each result
 * both on screen and through the service's inbox. notificationFrom runs BackgroundService once to
 * get the intent that opens a conversation from a notification. Another test saves an account with
 * an API address it expects to fail, to see the message kept in the outbox table. Wherever loading
 * or sending runs off the main thread, the test waits with Host.waitFor.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.misc.TwitterApiPlus;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** DM threads, a conversation (also from a notification), send a DM, DM options. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessagesTest {
	/**
	 * Robolectric's application, shared by every test for intents, preferences and the database.
	 */
	private static final Context APP = RuntimeEnvironment.getApplication();

	/** The recipient follows the sender (the service's rule for DMs), then the sender writes. */
	private static void dm(String from, String to, String text) throws Exception {
		// The follow must come before the post.
		follow(to, from);
		Host.call("POST", "/direct_messages/new.json", from, "pw", "user", to, "text", text);
	}

	private static void follow(String who, String whom) throws Exception {
		// A first call as the followed user creates that user on the service, so the follow below
		// has a target.
		Host.call("GET", "/account/verify_credentials.json", whom, "pw");
		Host.call("POST", "/friendships/create/" + whom + ".json", who, "pw");
	}

	private static String inboxOf(String user) throws Exception {
		return Host.call("GET", "/direct_messages.json", user, "pw");
	}

	/**
	 * Collects the visible texts of the whole window, not only of a list.
	 */
	private static String shown(Activity a) {
		return Host.shown(a.getWindow().getDecorView());
	}

	/**
	 * Starts the threads screen directly by its class rather than through the launcher.
	 */
	private static Activity threads() {
		return Host.start(new Intent(APP, DirectMessagesThreads.class));
	}

	@Test
	public void theInboxListsOneRowPerConversationAndOpensIt() throws Exception {
		String me = "dm" + Host.unique(), ann = "ann" + Host.unique(), bob = "bob" + Host.unique();
		Host.signIn(me, "pw");
		dm(ann, me, "hello from ann");
		dm(ann, me, "second from ann");
		dm(me, ann, "my answer");
		dm(bob, me, "bob here");
		Activity client = Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra"));
		client.findViewById(R.id.inbox).performClick();
		final DirectMessagesThreads threads = (DirectMessagesThreads) Host.follow(client);
		// Two rows are expected, one per conversation partner, not one per message.
		Host.waitFor(() -> threads.getListAdapter().getCount() == 2);
		assertTrue(Host.shown(threads.getListView()).contains("bob here"));

		// The test does not assume a row order; the row that shows Ann's name decides which index
		// is tapped.
		int annRow = Host.shown(threads.getListView().getChildAt(0)).contains(ann) ? 0 : 1;
		threads.getListView().performItemClick(threads.getListView().getChildAt(annRow), annRow, annRow);
		Activity inbox = Host.follow(threads);
		assertTrue(inbox instanceof DirectMessageInbox);
		String shown = Host.shown(((DirectMessageInbox) inbox).getListView());
		// The shown text is passed as the failure message, so a failing run prints what the list
		// held.
		assertTrue(shown, shown.contains("hello from ann") && shown.contains("second from ann") && shown.contains("my answer"));
		assertFalse(shown.contains("bob here"));
	}

	/** One run of the background check; returns the intent of the notification for the sender's message. */
	private static Intent notificationFrom(String sender) throws Exception {
		// Creating the service starts one check; the test waits until the service stops itself and
		// only then destroys it, so the notifications are complete.
		final ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
		Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Notifications are matched by the sender-name extra of their saved content intent; the
		// first match is returned and no match fails the test.
		for (Notification n : shadowOf((NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			if (sender.equals(i.getStringExtra("twidroid.sender_name"))) {
				return i;
			}
		}
		throw new AssertionError("no notification for " + sender);
	}

	@Test
	public void aNotificationOpensItsMessageUnderItsAccount() throws Exception {
		String first = "dm" + Host.unique(), second = "dm" + Host.unique();
		String ann = "ann" + Host.unique(), bob = "bob" + Host.unique();
		Host.signIn(first, "pw");
		// Two accounts are stored and the message goes to the second, so opening it must switch
		// capi to that account.
		Host.signIn(second, "pw");
		// The preference is set before the background run that builds the notifications.
		android.preference.PreferenceManager.getDefaultSharedPreferences(APP).edit().putBoolean("enable_fullnotification", true).commit();
		dm(ann, second, "ann writes to the second account");
		final DirectMessageInbox inbox = (DirectMessageInbox) Host.start(notificationFrom(ann));
		// the inbox refreshes on resume: that refresh walks every account through the shared API
		// account, then re-applies the opened message's account and hides its progress bar
		Host.waitFor(() -> !TwidroidActivity.isUpdating
				&& ((View) inbox.findViewById(R.id.activityspinner).getParent()).getVisibility() == View.GONE);
		assertTrue(Host.shown(inbox.getListView()).contains("ann writes to the second account"));
		assertEquals(ann, ((AutoCompleteTextView) inbox.findViewById(R.id.recipient)).getText().toString());
		// After the resume refresh, the shared API's account is again the one the opened message
		// belongs to.
		assertEquals(second, TwidroidActivity.capi.getTwitterApi().getAcount().getUsername());

		// a later notification reaches the open conversation (single top): pause, new intent, resume
		dm(bob, second, "bob writes too");
		// Moves the Robolectric clock on by a minute before the second background run.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		Intent fromBob = notificationFrom(bob);
		// The three calls are made by hand, in the order Android uses when a running single-top
		// activity receives a new intent.
		inbox.onPause();
		inbox.onNewIntent(fromBob);
		inbox.onResume();
		Host.idle();
		String now = Host.shown(inbox.getListView());
		// After the new intent only Bob's conversation is shown, not Ann's.
		assertTrue(now, now.contains("bob writes too") && !now.contains("ann writes"));
		assertEquals(bob, ((AutoCompleteTextView) inbox.findViewById(R.id.recipient)).getText().toString());
	}

	@Test
	public void aMessageGoesToAFollowerPickedFromTheCache() throws Exception {
		String me = "dm" + Host.unique(), carla = "carla" + Host.unique();
		Host.signIn(me, "pw");
		// Carla follows me, so she can receive my messages and comes up in my followers cache.
		follow(carla, me);
		final DirectMessagesThreads threads = (DirectMessagesThreads) threads();
		// the refresh fills the followers cache the recipient field completes from
		Host.waitFor(() -> !threads.isUpdating2);
		threads.findViewById(R.id.tweetbutton).performClick();
		final AutoCompleteTextView to = (AutoCompleteTextView) threads.findViewById(R.id.recipient);
		// The first four letters of Carla's name act as a prefix; the adapter filters in the
		// background, so its count is awaited.
		to.setText(carla.substring(0, 4));
		Host.waitFor(() -> to.getAdapter().getCount() > 0);
		assertEquals(carla, ((TwitterApiWrapper.User) to.getAdapter().getItem(0)).getScreenName());
		// a tap on the suggestion (the drop-down's own tap does not reach it under Robolectric)
		to.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Picking the suggestion sets current_user, the recipient the send uses.
		assertEquals(carla, threads.current_user.getScreenName());
		((android.widget.EditText) threads.findViewById(R.id.updateText)).setText("hi carla");
		threads.findViewById(R.id.update).performClick();
		// The toast is the screen's only sign that the send succeeded; the service inbox then
		// confirms it.
		Host.waitFor(() -> threads.getString(R.string.info_direct_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(inboxOf(carla).contains("hi carla"));
	}

	@Test
	public void anOverlongMessageOrARecipientWhoDoesNotFollowIsRefused() throws Exception {
		String me = "dm" + Host.unique(), dave = "dave" + Host.unique();
		Host.signIn(me, "pw");
		// Dave is created on the service but does not follow me, so the service will refuse a
		// message to him.
		Host.call("GET", "/account/verify_credentials.json", dave, "pw");
		final DirectMessagesThreads threads = (DirectMessagesThreads) threads();
		Host.waitFor(() -> !threads.isUpdating2);
		((AutoCompleteTextView) threads.findViewById(R.id.recipient)).setText(dave);
		android.widget.EditText text = (android.widget.EditText) threads.findViewById(R.id.updateText);
		// Builds 141 'x' characters, one more than 140, by replacing the zero chars of a fresh
		// array.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		threads.findViewById(R.id.update).performClick();
		Host.idle();
		// This refusal comes from the screen before any request, so an idle is enough.
		assertEquals(threads.getText(R.string.dialog_mesage_too_long), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		text.setText("are you there?");
		threads.findViewById(R.id.update).performClick();
		// The second refusal depends on the service's answer and is awaited; startsWith tells it
		// apart from the earlier alert, and String.valueOf keeps a null message from failing the
		// check.
		Host.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith(threads.getString(R.string.dm_message_cantsend1)));
		// Neither refused message reached Dave.
		assertEquals("[]", inboxOf(dave));
	}

	@Test
	public void aMessageThatCannotLeaveIsKeptForLater() throws Exception {
		String me = "dm" + Host.unique();
		// The account's API address is on the local machine, and the test expects the send to fail
		// with a connection error there.
		TwitterAccount account = new TwitterAccount(me, "pw", "127.0.0.1:9/api", false, true, 5, null, null, false);
		account.save(TwitterApiPlus.getDB(APP));
		// The EULA is accepted by hand, as Host.signIn would do.
		new TwidroidPreferences(APP).setEULAAcccept();
		final DirectMessagesThreads threads = (DirectMessagesThreads) threads();
		Host.waitFor(() -> !threads.isUpdating2);
		((AutoCompleteTextView) threads.findViewById(R.id.recipient)).setText("erin");
		((android.widget.EditText) threads.findViewById(R.id.updateText)).setText("see you later");
		threads.findViewById(R.id.update).performClick();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& threads.getText(R.string.dialog_no_connection_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The positive button of the no-connection dialog is what stores the message for later.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Cursor c = TwitterApiPlus.getDB(APP).rawQuery("select message, errormessage, messagetype, account from outbox", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Expected row: text, recipient in the errormessage column, message type 1, and the id of
		// the account it was written under.
		assertEquals("see you later|erin|1|" + account.getAccount_id(), c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getInt(3));
		c.close();
	}

	/**
	 * Opens the threads screen, waits for a row, taps the first one and returns the conversation
	 * it starts.
	 */
	private static DirectMessageInbox firstConversation() {
		final DirectMessagesThreads threads = (DirectMessagesThreads) threads();
		try {
			Host.waitFor(() -> threads.getListAdapter().getCount() > 0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		threads.getListView().performItemClick(null, 0, 0);
		return (DirectMessageInbox) Host.follow(threads);
	}

	@Test
	public void theOptionsDialogOffersTheLinksAndDeletesTheMessage() throws Exception {
		String me = "dm" + Host.unique(), fred = "fred" + Host.unique();
		Host.signIn(me, "pw");
		// The message holds both a link and a mention, so the options dialog has two entries to
		// list.
		dm(fred, me, "ask @" + fred + " about http://example.com/plan");
		final DirectMessageInbox inbox = firstConversation();
		ListView list = inbox.getListView();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Host.idle();
		Dialog options = ShadowDialog.getLatestDialog();
		LinearLayout links = (LinearLayout) options.findViewById(R.id.links);
		// The link is listed first and the mention second, one per line.
		assertEquals("http://example.com/plan\n@" + fred + "\n", Host.shown(links));
		assertEquals(View.VISIBLE, options.findViewById(R.id.buttonProfile).getVisibility());

		options.findViewById(R.id.buttonDelete).performClick();
		// The toast confirms the deletion; after it, both the service's inbox and the list must
		// have lost the message.
		Host.waitFor(() -> inbox.getString(R.string.info_message_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", inboxOf(me));
		assertFalse(Host.shown(list).contains("plan"));
	}

	@Test
	public void deleteAllRemovesTheMessagesOfEveryAccount() throws Exception {
		String first = "dm" + Host.unique(), second = "dm" + Host.unique(), gus = "gus" + Host.unique();
		Host.signIn(first, "pw");
		Host.signIn(second, "pw");
		dm(gus, first, "to the first");
		dm(gus, second, "to the second");
		final DirectMessagesThreads threads = (DirectMessagesThreads) threads();
		// Both accounts' messages must be in the local database before delete-all, or the test
		// could pass with nothing to delete.
		Host.waitFor(() -> !threads.isUpdating2 && TwidroidActivity.capi.DBgetAllDirectMessages().size() == 2);
		// Menu.FIRST + 10 is the id this test uses for the threads screen's delete-all item.
		shadowOf(threads).clickMenuItem(android.view.Menu.FIRST + 10);
		Host.waitFor(() -> TwidroidActivity.capi.DBgetAllDirectMessages().isEmpty());
		// Deletion also has to reach the service for both accounts, not only the local table.
		Host.waitFor(() -> "[]".equals(inboxOf(first)) && "[]".equals(inboxOf(second)));
	}
}
