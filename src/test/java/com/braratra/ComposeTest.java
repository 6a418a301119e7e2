/*
 * Tests the home timeline's tweet box against the HTTP service. Each test signs in a fresh user
 * through Host, starts the launcher activity, types into the box and presses send. It then checks
 * either what the service stored, read back with timeline, or which refusal dialog appeared, read
 * with latestAlert. Results are checked only after Host.idle or Host.waitFor has run the main
 * looper, because sending and loading post their results from background threads.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.velratra.android.twitter.TwitterApiWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The tweet box of the home timeline, its refusals, and @ / # autocomplete. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
	/**
	 * The intent names no component, so Host.start resolves it through the package manager to the
	 * activity the app declares for MAIN/LAUNCHER.
	 */
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage("com.braratra");

	/** The home timeline of a freshly signed-in user, with the tweet box opened by its title button. */
	static TwidroidActivity openTweetBox(String me) throws Exception {
		Host.signIn(me, "pw");
		TwidroidActivity client = (TwidroidActivity) Host.start(LAUNCHER);
		// the start's own popups (the follow question) come before the test's
		TimelineTest.settle((TwidroidClient) client);
		// The title button opens the box; the idle lets that run before the visibility check, and
		// send and box below rely on the box being open.
		client.findViewById(R.id.tweetbutton).performClick();
		Host.idle();
		assertTrue(client.isTweetBoxVisible());
		return client;
	}

	static EditText box(TwidroidActivity client) {
		return (EditText) client.findViewById(R.id.updateText);
	}

	/** Types the text into the tweet box and presses send. */
	static void send(TwidroidActivity client, String text) {
		box(client).setText(text);
		client.findViewById(R.id.update).performClick();
		Host.idle();
	}

	/**
	 * Reads the user's own posts straight from the service with that user's credentials, so a test
	 * can confirm what arrived, whatever the app shows.
	 */
	static String timeline(String user) throws Exception {
		return Host.call("GET", "/statuses/user_timeline/" + user + ".json", user, "pw");
	}

	/**
	 * Joins title and message with ": " so one string comparison checks both; it needs an alert to
	 * have been shown, which is why the rate-limit test checks for null before calling it.
	 */
	static String latestAlert() {
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return d.getTitle() + ": " + d.getMessage();
	}

	@Test
	public void aTweetFromTheBoxReachesTheServiceAndEmptiesTheBox() throws Exception {
		String me = "tb" + Host.unique();
		final TwidroidActivity client = openTweetBox(me);
		send(client, "first words from the box");
		// Two separate waits: the post shows up on the service first, and clearing and hiding the
		// box may come later on the main looper.
		Host.waitFor(() -> timeline(me).contains("first words from the box"));
		Host.waitFor(() -> box(client).getText().length() == 0 && !client.isTweetBoxVisible());
	}

	@Test
	public void theTweetDialogQuotesForRtWithCommentAndRepliesToAllButMe() throws Exception {
		String me = "ra" + Host.unique(), author = "au" + Host.unique(), carl = "ca" + Host.unique();
		String id = new JSONObject(Host.call("POST", "/statuses/update.json", author, "pw", "status",
				"lunch @" + me + " @" + carl + "?")).getString("id");
		// The author is followed before sign-in, so the first timeline load already holds the
		// author's tweet.
		Host.call("POST", "/friendships/create/" + author + ".json", me, "pw");
		Host.signIn(me, "pw");
		final TwidroidActivity client = (TwidroidActivity) Host.start(LAUNCHER);
		Host.waitFor(() -> Host.shown(client.getListView()).contains("lunch"));

		TweetActionsTest.open(client, "lunch").findViewById(R.id.buttonReTweetwithComment).performClick();
		Host.idle();
		// The box is prefilled with "RT @", the author, the original text and a trailing space,
		// for example "RT @auX lunch @me @carl? ".
		assertEquals("RT @" + author + " lunch @" + me + " @" + carl + "? ", box(client).getText().toString());

		TweetActionsTest.open(client, "lunch").findViewById(R.id.buttonReplyAll).performClick();
		Host.idle();
		// my own name is left out
		assertEquals("@" + author + "  @" + carl + " ", box(client).getText().toString());
		// The reply is sent from the prefilled text, so the in_reply_to id checked below has to
		// come from the reply-all path itself.
		box(client).append("yes");
		client.findViewById(R.id.update).performClick();
		Host.waitFor(() -> timeline(me).contains("yes"));
		JSONObject reply = new JSONArray(timeline(me)).getJSONObject(0);
		// The newest post is at index 0 of my timeline, and it must name the author's tweet as the
		// one it answers.
		assertEquals(id, reply.getString("in_reply_to_status_id"));
	}

	@Test
	public void overlongAndDirectMessageTextsAreRefusedAndNothingIsSent() throws Exception {
		String me = "rf" + Host.unique();
		TwidroidActivity client = openTweetBox(me);
		StringBuilder longText = new StringBuilder();
		// "too long " has 9 characters, so the loop stops at 153 (16 pieces make 144, which is
		// below 150); that is well past 140.
		while (longText.length() < 150) {
			longText.append("too long ");
		}
		send(client, longText.toString());
		// the part past 140 turns red and the long-post offer comes up
		Spanned shown = box(client).getText();
		// The first foreground-colour span is taken as the overflow mark; a start at index 140
		// means everything from the 141st character is marked.
		ForegroundColorSpan red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals(140, shown.getSpanStart(red));
		assertEquals(client.getText(R.string.twitlonger_shorten_text_title), 
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A text of "d", a space and a name is read as a direct message, and the box refuses it
		// with an alert.
		send(client, "d " + me + " psst");
		assertEquals("Sending Direct Messages: Please use the direct message screen of Twidroyd to send direct messages.",
				latestAlert());
		// An empty JSON array shows that neither the overlong text nor the direct message reached
		// the service.
		assertEquals("[]", timeline(me));
	}

	@Test
	public void withFewerThanTwoCallsLeftTheRateLimitDialogComesInsteadOfSending() throws Exception {
		String me = "rl" + Host.unique();
		TwidroidActivity client = openTweetBox(me);
		// Reads how many calls the account has left; the burst below is sized from this number.
		int left = new JSONObject(Host.call("GET", "/account/rate_limit_status.json", me, "pw")).getInt("remaining_hits");
		// spend all but one of this hour's calls, as another busy client of the account would
		ExecutorService pool = Executors.newFixedThreadPool(50);
		// Runs left − 1 calls on 50 threads: with 150 left, 149 requests go out and one call
		// remains. invokeAll returns only when all of them are done, so the count is final before
		// the send.
		pool.invokeAll(Collections.nCopies(left - 1,
				(Callable<String>) () -> Host.call("GET", "/account/verify_credentials.json", me, "pw")));
		pool.shutdown();
		send(client, "one call too many");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& latestAlert().startsWith(client.getText(R.string.alert_rate_limit_title).toString()));
		// The dialog must come instead of the post, not after it.
		assertFalse(timeline(me).contains("one call too many"));
	}

	@Test
	public void theDraftIsKeptWhenTheScreenPausesAndBackOnTheNextStart() throws Exception {
		Host.signIn("dr" + Host.unique(), "pw");
		// Built directly rather than through Host.start, so the test can drive pause, stop and
		// destroy itself.
		ActivityController<TwidroidClient> first = Robolectric.buildActivity(TwidroidClient.class, LAUNCHER).setup();
		first.get().findViewById(R.id.tweetbutton).performClick();
		box(first.get()).setText("half a thought");
		// Taking the first screen through to destroy is what has to keep the draft; the idle runs
		// any posted work before the second start reads it.
		first.pause().stop().destroy();
		Host.idle();
		assertEquals("half a thought", box((TwidroidActivity) Host.start(LAUNCHER)).getText().toString());
	}

	@Test
	public void atAndHashOpenTheirListsFilledFromFollowersAndPostedTags() throws Exception {
		String me = "ac" + Host.unique(), fan = "fan" + Host.unique();
		final TwidroidActivity client = openTweetBox(me);
		Host.call("POST", "/account/update_profile.json", fan, "pw", "description", "likes foxes");
		Host.call("POST", "/friendships/create/" + me + ".json", fan, "pw");

		// "@f" opens the name list seeded with "f"; nothing is stored yet, so refresh it
		box(client).append("hi @");
		box(client).append("f");
		Host.idle();
		Dialog names = ShadowDialog.getLatestDialog();
		assertEquals("f", ((EditText) names.findViewById(R.id.autocomplete)).getText().toString());
		assertEquals(0, ((ListView) names.findViewById(R.id.list)).getCount());
		// a refresh is dropped while the timeline is loading
		Host.waitFor(() -> !TwidroidActivity.isUpdating);
		names.findViewById(R.id.buttonRefresh).performClick();
		// Refresh loads followers into the app's database through capi; the fan followed me above,
		// so at least one follower must appear.
		Host.waitFor(() -> TwidroidActivity.capi.DBgetFollowers().size() > 0);
		TwitterApiWrapper.User stored = TwidroidActivity.capi.DBgetFollowers().get(0);
		// The stored follower keeps the profile description that was set before the follow.
		assertEquals(fan + " likes foxes", stored.getScreenName() + " " + stored.description);

		// Posting a tweet with the tag is what makes it available to the # list; the wait below
		// shows the post went through.
		send(client, "reading about #" + fan + "tag");
		Host.waitFor(() -> box(client).getText().length() == 0);
		client.findViewById(R.id.tweetbutton).performClick();
		box(client).append("#");
		box(client).append("f");
		Host.idle();
		final ListView tags = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The tag list can fill after its dialog is shown, so the count is awaited; exactly one
		// entry is expected for the "f" prefix.
		Host.waitFor(() -> tags.getCount() == 1);
		tags.performItemClick(null, 0, 0);
		Host.idle();
		// Picking the entry puts the full tag in the box; trim ignores any spacing the pick adds
		// around it.
		assertEquals("#" + fan + "tag", box(client).getText().toString().trim());
	}
}
