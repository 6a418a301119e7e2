/*
 * Robolectric tests of the tweet dialog's buttons. Each test makes uniquely named users with
 * Host.call, posts the tweets it needs, then calls home, which follows the author, signs in and
 * starts the launcher activity once the first refresh has settled. open taps the row showing a
 * text and returns the TweetDialog. Results are checked in the UI (dialogs, toasts, started
 * intents, clipboard) and with further Host.call requests to the server. Dialogs are looked up by
 * their index in the list of shown dialogs, not as the latest dialog, because background work may
 * show other popups in between.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The actions of the tweet dialog, opened from a row of the home timeline. */
@RunWith(RobolectricTestRunner.class)
public class TweetActionsTest {
	/** Posts as user and returns the new status id. */
	static String post(String user, String... form) throws Exception {
		// The reply is parsed as JSON and its "id" field is read as a string.
		return new JSONObject(Host.call("POST", "/statuses/update.json", user, "pw", form)).getString("id");
	}

	/** The home timeline of signed-in me (following author); others are signed in after me. */
	static TwidroidActivity home(String me, String author, String... others) throws Exception {
		// Following first makes the author's tweets part of me's home timeline before the first
		// refresh.
		Host.call("POST", "/friendships/create/" + author + ".json", me, "pw");
		Host.signIn(me, "pw");
		for (String other : others) {
			Host.signIn(other, "pw");
		}
		final TwidroidClient client = (TwidroidClient) Host.start(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra"));
		// the first refresh has finished and the list shows what it stored (not just its loading row)
		Host.waitFor(() -> !TimelineTest.texts(client.getListAdapter()).isEmpty());
		// settle waits for the fetch, the showTweets run and the screen's worker threads; the 100
		// ms of main looper time then lets UI work they posted run.
		TimelineTest.settle(client);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return client;
	}

	/**
	 * The last dialog of this kind shown after the first shownBefore dialogs: a popup of some
	 * background work may be shown later and be the latest dialog.
	 */
	static <T extends Dialog> T shownSince(int shownBefore, Class<T> kind) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The walk goes from the newest dialog down to index shownBefore. Example: with 3 dialogs
		// shown before and an AccountDialog then a popup shown after, index 4 (the popup) is
		// skipped and index 3 is returned.
		for (int i = shown.size() - 1; i >= shownBefore; i--) {
			if (kind.isInstance(shown.get(i))) {
				return kind.cast(shown.get(i));
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " was shown");
	}

	/** Taps the timeline row showing text and returns the tweet dialog it opens. */
	static Dialog open(TwidroidActivity client, String text) throws Exception {
		ListView list = client.getListView();
		// Only attached rows are searched, so the text must be on screen. The adapter position is
		// the child index plus the first visible position: child 2 with row 5 on top gives
		// position 7.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.shown(list.getChildAt(i)).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				// Counted before the tap so that shownSince ignores dialogs opened earlier.
				int shownBefore = ShadowDialog.getShownDialogs().size();
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				// the dialog moves the account spinner to the tweet's account, which reloads the list
				if (client instanceof TwidroidClient) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Host.waitFor(() -> !((TwidroidClient) client).in_showtweets);
				}
				Host.idle();
				return shownSince(shownBefore, TwidroidActivity.TweetDialog.class);
			}
		}
		throw new AssertionError("no row shows " + text + " in\n" + Host.shown(list));
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		Host.idle();
	}

	static boolean shows(Dialog dialog, int id) {
		// Only VISIBLE counts, so GONE and INVISIBLE buttons both give false.
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Picks the account named in the account dialog. */
	static void pick(Dialog accounts, String name) {
		LinearLayout buttons = (LinearLayout) accounts.findViewById(R.id.buttonBox);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// The match uses contains, so a button label may carry more than the account name.
			if (((Button) buttons.getChildAt(i)).getText().toString().contains(name)) {
				buttons.getChildAt(i).performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no account " + name);
	}

	/** Waits for an alert with this message (another popup may have come after it). */
	static void waitForAlert(Context context, int message) throws Exception {
		Host.waitFor(() -> {
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a dialog without a message into text, so such dialogs are
				// compared without a null check.
				if (shown instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) shown).getMessage())
						.contains(context.getText(message))) {
					return true;
				}
			}
			return false;
		});
	}

	/** Taps retweet in the tweet dialog and picks the account in the account dialog it opens. */
	static void retweetAs(Dialog tweet, String account) {
		// Counted before the tap so an earlier AccountDialog is not picked.
		int shownBefore = ShadowDialog.getShownDialogs().size();
		click(tweet, R.id.buttonReTweet);
		pick(shownSince(shownBefore, TwidroidActivity.AccountDialog.class), account);
	}

	@Test
	public void retweetsAsTheChosenAccountAndRefusesASecondRetweet() throws Exception {
		String author = "au" + Host.unique(), me = "me" + Host.unique(), other = "ot" + Host.unique();
		String id = post(author, "status", "worth sharing");
		TwidroidActivity client = home(me, author, other);

		// two accounts: the account dialog comes first
		retweetAs(open(client, "worth sharing"), other);
		// The retweet is sent in the background, so the other account's retweets on the server are
		// polled for the id.
		Host.waitFor(() -> Host.call("GET", "/statuses/retweeted_by_me.json", other, "pw").contains(id));
		assertFalse(Host.call("GET", "/statuses/retweeted_by_me.json", me, "pw").contains(id));

		// The first send must be over before the second attempt, so that the refusal comes from
		// the tweet already being retweeted.
		Host.waitFor(() -> !TwidroidActivity.is_sending);
		retweetAs(open(client, "worth sharing"), other);
		waitForAlert(client, R.string.alert_retweet_already_sent);
	}

	@Test
	public void withOneAccountRetweetAsksFirstAndProtectedTweetsAreRefused() throws Exception {
		String author = "pr" + Host.unique(), me = "me" + Host.unique();
		// The author is made protected, and the follow request is accepted so that me can still
		// see the protected tweet.
		Host.call("POST", "/account/update_profile.json", author, "pw", "protected", "true");
		Host.call("POST", "/friendships/create/" + author + ".json", me, "pw");
		Host.call("POST", "http://twitter.com/friend_requests/accept/" + me, author, "pw");
		post(author, "status", "for followers only");
		TwidroidActivity client = home(me, author);

		// With one account no account dialog is shown; the tap opens a confirmation alert instead.
		click(open(client, "for followers only"), R.id.buttonReTweet);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(client.getText(R.string.dialog_retweet), shadowOf(sure).getTitle());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForAlert(client, R.string.cant_retweet_protected_tweets);
	}

	@Test
	public void favoritesAndUnfavorites() throws Exception {
		String author = "au" + Host.unique(), me = "me" + Host.unique();
		String id = post(author, "status", "a keeper");
		TwidroidActivity client = home(me, author);

		Dialog dialog = open(client, "a keeper");
		assertFalse(shows(dialog, R.id.buttonUnFavorite));
		click(dialog, R.id.buttonFavorite);
		// Favoriting runs in the background; the dialog's currentStatus flag is polled before the
		// server is checked.
		Host.waitFor(() -> client.currentStatus.favorite);
		assertTrue(Host.call("GET", "/favorites/" + me + ".json", me, "pw").contains(id));

		// opening the dialog reloads the list from the database, the second opening shows it
		open(client, "a keeper").dismiss();
		dialog = open(client, "a keeper");
		assertFalse(shows(dialog, R.id.buttonFavorite));
		click(dialog, R.id.buttonUnFavorite);
		Host.waitFor(() -> !client.currentStatus.favorite);
		assertFalse(Host.call("GET", "/favorites/" + me + ".json", me, "pw").contains(id));
	}

	@Test
	public void deletesOwnTweetOnly() throws Exception {
		String author = "au" + Host.unique(), me = "me" + Host.unique();
		String mine = post(me, "status", "my own words");
		post(author, "status", "not mine");
		TwidroidActivity client = home(me, author);

		Dialog notMine = open(client, "not mine");
		// Delete is hidden for tweets by other users.
		assertFalse(shows(notMine, R.id.buttonDelete));
		notMine.dismiss();
		Dialog dialog = open(client, "my own words");
		// Spam is hidden on the user's own tweet.
		assertFalse("spam", shows(dialog, R.id.buttonSpam));
		click(dialog, R.id.buttonDelete);
		assertEquals(client.getText(R.string.info_tweet_deleted), ShadowToast.getTextOfLatestToast());
		// The deleted status can no longer be fetched: the server's reply contains an error.
		assertTrue(Host.call("GET", "/statuses/show/" + mine + ".json", me, "pw").contains("error"));
		Host.waitFor(() -> !Host.shown(client.getListView()).contains("my own words"));
	}

	@Test
	public void reportsSpamAfterConfirming() throws Exception {
		String author = "sp" + Host.unique(), me = "me" + Host.unique();
		post(author, "status", "buy now");
		TwidroidActivity client = home(me, author);

		click(open(client, "buy now"), R.id.buttonSpam);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(client.getText(R.string.dialog_reportspam), shadowOf(sure).getTitle());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> client.getText(R.string.info_tweet_reported).equals(ShadowToast.getTextOfLatestToast()));
		// reporting blocks the author
		assertTrue(Host.call("GET", "/blocks/exists/" + author + ".json", me, "pw").contains(author));
		assertFalse(Host.shown(client.getListView()).contains("buy now"));
	}

	@Test
	public void sharesAndCopiesTheTweet() throws Exception {
		String author = "au" + Host.unique(), me = "me" + Host.unique();
		String id = post(author, "status", "pass it on");
		TwidroidActivity client = home(me, author);

		click(open(client, "pass it on"), R.id.buttonShare);
		Intent chooser = shadowOf(client).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is "@author:", a blank line and then the tweet; only its start is
		// checked.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("@" + author + ":\n\npass it on"));
		assertEquals("pass it on", send.getStringExtra("tweet"));
		assertEquals(Long.parseLong(id), send.getLongExtra("tweet_id", 0));
		assertEquals("http://twitter.com/" + author + "/statuses/" + id, send.getStringExtra("uri"));

		click(open(client, "pass it on"), R.id.buttonCopy);
		String copied = ((ClipboardManager) client.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertEquals("@" + author + " pass it on", copied);
		assertEquals(client.getText(R.string.info_copiedtoclipboard), ShadowToast.getTextOfLatestToast());
	}

	/** Clicks the link button labelled label and returns the intent it starts. */
	static Intent follow(TwidroidActivity client, String row, String label) throws Exception {
		// Each call opens a fresh dialog from the row, since following a link leaves the dialog
		// behind.
		LinearLayout links = (LinearLayout) open(client, row).findViewById(R.id.links);
		for (int i = 0; i < links.getChildCount(); i++) {
			// Labels are compared exactly, because "@author" is a prefix of "@author/reads" and
			// contains would match both.
			if (links.getChildAt(i) instanceof Button && ((Button) links.getChildAt(i)).getText().toString().equals(label)) {
				links.getChildAt(i).performClick();
				Host.idle();
				return shadowOf(client).getNextStartedActivity();
			}
		}
		throw new AssertionError("no button " + label + " in\n" + Host.shown(links));
	}

	@Test
	public void linkButtonsOpenProfileListSearchPreviewBrowserAndMap() throws Exception {
		String author = "au" + Host.unique(), me = "me" + Host.unique();
		String text = "see @" + author + " and @" + author + "/reads #reading http://example.com/page";
		post(author, "status", text, "lat", "52.52437", "long", "13.41053");
		TwidroidActivity client = home(me, author);

		Intent profile = follow(client, "#reading", "@" + author);
		assertEquals(TwidroidProfile.class.getName(), profile.getComponent().getClassName());
		Intent list = follow(client, "#reading", "@" + author + "/reads");
		assertEquals(ListTimeline.class.getName(), list.getComponent().getClassName());
		assertEquals("/" + author + "/reads", TwidroidActivity.getIpc_listuri());
		Intent search = follow(client, "#reading", "#reading");
		assertEquals(TwitterSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("#reading", client.getIpc_search_text());

		Intent browser = follow(client, "#reading", "http://example.com/page");
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/page", browser.getDataString());
		// With the inline web view setting on, the same link opens ImagePreview instead of a
		// browser.
		PreferenceManager.getDefaultSharedPreferences(client).edit().putBoolean("enable_inlinewebview2", true).commit();
		Intent preview = follow(client, "#reading", "http://example.com/page");
		assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
		assertEquals("http://example.com/page", preview.getDataString());

		click(open(client, "#reading"), R.id.buttonMap);
		Intent map = shadowOf(client).getNextStartedActivity();
		// The pattern requires only the leading digits of the posted 52.52437 and 13.41053,
		// followed by a trailing space.
		assertTrue(map.getDataString(), map.getDataString().matches("http://maps.google.com/maps\\?q=52\\.52\\d*,13\\.4\\d* "));
	}
}
