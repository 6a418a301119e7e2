/*
 * Covers the outbox for deferred sending. A tweet written while the service is unreachable is
 * kept, shown in the outbox listing opened from its notification, and sent once a connectivity
 * broadcast reports a network. The listing deletes one entry, force-sends the rest as tweet, reply
 * or direct message, and deletes all entries without sending. offline saves an account whose API
 * address cannot be reached, and network sets or clears the active network, then broadcasts the
 * change. timeline reads a user's posts from the server to confirm what arrived.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.misc.TwitterApiPlus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Send later, the outbox and its listing, and sending when the connection returns. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** An account whose service is out of reach: its address is a port nothing listens on. */
	private TwitterAccount offline(String me) {
		TwitterAccount account = new TwitterAccount(me, "pw", "api.twitter.com:9/1", false, true, 5, null, null, false);
		account.save(TwitterApiPlus.getDB(app));
		// The EULA is marked as accepted so the compose screen can be used directly.
		new TwidroidPreferences(app).setEULAAcccept();
		return account;
	}

	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection. The broadcast after it makes receivers
		// read the new state.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}

	private static String timeline(String user) throws Exception {
		return Host.call("GET", "/statuses/user_timeline/" + user + ".json", user, "pw");
	}

	@Test
	public void aTweetThatCannotLeaveWaitsInTheOutboxAndGoesWhenTheConnectionReturns() throws Exception {
		String me = "ob" + Host.unique();
		TwitterAccount account = offline(me);
		final TwidroidActivity client = (TwidroidActivity) Host.start(ComposeTest.LAUNCHER);
		client.findViewById(R.id.tweetbutton).performClick();
		ComposeTest.send(client, "written on the train");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && client.getText(R.string.dialog_no_connection_error)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Pressing the no-connection alert's positive button keeps the tweet for later. The
		// compose box is then empty and the outbox holds one item.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("", ComposeTest.box(client).getText().toString());

		// the outbox notification opens the listing
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification is taken as the outbox one, and its content intent is replayed to
		// open the listing.
		Notification saved = shadowOf(nm).getAllNotifications().get(0);
		OutboxListing outbox = (OutboxListing) Host.start(shadowOf(saved.contentIntent).getSavedIntent());
		String shown = Host.shown(outbox.getListView());
		assertTrue(shown, shown.contains("written on the train") && shown.contains(me) && shown.contains("Tweet"));

		// a change that brings no network sends nothing; then the network is back, and the service reachable
		network(false);
		assertEquals(1, new TwitterApiPlus(app, 20).outboxCount());
		// The API address is set back to the real endpoint only at this point. The earlier failure
		// therefore came from reachability, and the send on the next network change can succeed.
		TwitterApiPlus.getDB(app).execSQL("update accounts set apiurl = ? where id = ?",
				new Object[] { TwitterAccount.TWITTER_API_ENDPOINT, account.getAccount_id() });
		network(true);
		// Both conditions are awaited: the tweet reaches the server and the outbox empties.
		Host.waitFor(() -> timeline(me).contains("written on the train"));
		Host.waitFor(() -> new TwitterApiPlus(app, 20).outboxCount() == 0);
	}

	private OutboxListing listing() {
		return (OutboxListing) Host.start(new Intent(app, OutboxListing.class));
	}

	@Test
	public void theListingDeletesOneSendsTheRestInTheirKindsAndDeleteAllDropsWithoutSending() throws Exception {
		String me = "ol" + Host.unique(), ann = "ann" + Host.unique();
		Host.signIn(me, "pw");
		// The id of ann's tweet becomes the reply target of the third deferred item.
		long annsTweet = new JSONObject(Host.call("POST", "/statuses/update.json", ann, "pw", "status", "tea?")).getLong("id");
		Host.call("POST", "/friendships/create/" + me + ".json", ann, "pw");
		TwitterApiPlus api = new TwitterApiPlus(app, 20);
		int account = api.getAccounts().get(0).getAccount_id();
		// The second argument is 0 for the two plain tweets and ann's tweet id for the reply. The
		// direct message passes 1 there, with ann as the last argument. The listing labels the
		// four entries Tweet, Tweet, Reply and Directmessage.
		api.sendDeferred(app, 0, account, "keep this one", false, 0, 0, null);
		api.sendDeferred(app, 0, account, "drop this one", false, 0, 0, null);
		api.sendDeferred(app, annsTweet, account, "@" + ann + " yes please", false, 0, 0, null);
		api.sendDeferred(app, 1, account, "a private word", false, 0, 0, ann);

		final OutboxListing outbox = listing();
		final ListView list = outbox.getListView();
		assertEquals("• Tweet|• Tweet|• Reply|• Directmessage to " + ann, kinds(list));
		// Position 1 is "drop this one". Its dialog's Delete leaves three entries and shows the
		// deleted toast.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Host.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonDelete).performClick();
		Host.waitFor(() -> list.getCount() == 3);
		assertEquals(outbox.getString(R.string.info_message_deleted), ShadowToast.getTextOfLatestToast());

		Host.menu(outbox, outbox.getString(R.string.menu_force_sending));
		Host.waitFor(() -> list.getCount() == 0);
		// After force sending, the server holds two tweets, newest first: the reply, whose
		// in_reply_to_status_id is annsTweet, then "keep this one". The direct message goes to
		// ann's inbox instead.
		JSONArray mine = new JSONArray(timeline(me));
		assertEquals(2, mine.length());
		assertEquals("@" + ann + " yes please|" + annsTweet, mine.getJSONObject(0).getString("text") + "|"
				+ mine.getJSONObject(0).getLong("in_reply_to_status_id"));
		assertEquals("keep this one", mine.getJSONObject(1).getString("text"));
		assertTrue(Host.call("GET", "/direct_messages.json", ann, "pw").contains("a private word"));

		api.sendDeferred(app, 0, account, "never mind", false, 0, 0, null);
		// onResume is called directly so the listing reloads and picks up the new item.
		outbox.onResume();
		assertEquals(1, list.getCount());
		// The current latest dialog is kept to show that deleting all opens no new one.
		Dialog sending = ShadowDialog.getLatestDialog();
		Host.menu(outbox, outbox.getString(R.string.menu_delete_all));
		Host.waitFor(() -> list.getCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
		// deleting sends nothing, so no new sending dialog opens
		assertTrue(sending == ShadowDialog.getLatestDialog());
		// The count is still two, because "never mind" was dropped and not sent.
		assertEquals(2, new JSONArray(timeline(me)).length());
	}

	@Test
	public void sendingNowWhileOfflineKeepsTheOutboxAndSaysSo() throws Exception {
		TwitterAccount account = offline("of" + Host.unique());
		new TwitterApiPlus(app, 20).sendDeferred(app, 0, account.getAccount_id(), "still here", false, 0, 0, null);
		final OutboxListing outbox = listing();
		Host.menu(outbox, outbox.getString(R.string.menu_force_sending));
		// Sending while offline shows the connection-failed toast and closes the progress dialog,
		// and the item stays listed.
		Host.waitFor(() -> outbox.getString(R.string.alert_connection_failed_sentence).equals(ShadowToast.getTextOfLatestToast()));
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.shown(outbox.getListView()).contains("still here"));
	}

	private static String kinds(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row's source view holds the kind label, and the labels are joined with "|".
			out.append(i > 0 ? "|" : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.source)).getText());
		}
		return out.toString();
	}
}
