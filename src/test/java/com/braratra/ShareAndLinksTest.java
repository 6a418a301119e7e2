/*
 * Robolectric tests for text and images shared into the app, posts sent by broadcast or by link,
 * the shorten button, and long posts. They start the app's activities with the intents other apps
 * would send, or call its receiver directly, and then check the user's timeline as read by
 * ComposeTest.timeline. Most tests sign in a user unique to that run, so timelines from other
 * tests cannot match. postLong, at the end, posts a long text the way another client would and
 * returns its id.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sharing into the app, posting by broadcast, short links and long posts. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndLinksTest {
	@Test
	public void sharedTextIsSentFromTheSendScreen() throws Exception {
		String me = "sh" + Host.unique();
		Host.signIn(me, "pw");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "worth reading");
		// the chooser offers the send screen (and the Facebook plugin); the user picks the first
		assertEquals(2, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0).size());
		SendTweet screen = (SendTweet) Host.start(share.setClassName("com.braratra", SendTweet.class.getName()));
		// The shared text lands in the box with a trailing space.
		assertEquals("worth reading ", ((EditText) screen.findViewById(R.id.updateText)).getText().toString());
		screen.findViewById(R.id.update).performClick();
		// Sending finishes the screen; the timeline is read only after that.
		Host.waitFor(() -> screen.isFinishing());
		assertTrue(ComposeTest.timeline(me).contains("worth reading"));
	}

	@Test
	public void aTextTwitterBroadcastPostsSilentlyWithTheDefaultAccount() throws Exception {
		String me = "br" + Host.unique();
		Host.signIn(me, "pw");
		Intent post = new Intent(Intent.ACTION_SEND).setType("text/twitter").putExtra(Intent.EXTRA_TEXT, "sent by another app");
		// delivered as Android would: Robolectric's own delivery drops the manifest filter's data type
		List<ResolveInfo> to = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(post, 0);
		// The manifest's filter for the text/twitter type routes this intent to MessageReceiver
		// first.
		assertEquals(MessageReceiver.class.getName(), to.get(0).activityInfo.name);
		// an overlong text is refused without taking the app down
		new MessageReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(post).putExtra(Intent.EXTRA_TEXT, "far too long " + new String(new char[140]).replace('\0', 'x')));
		new MessageReceiver().onReceive(RuntimeEnvironment.getApplication(), post);
		Host.waitFor(() -> ComposeTest.timeline(me).contains("sent by another app"));
		// Checked only after the valid post has appeared, so the refused one had the same time to
		// arrive.
		assertTrue(!ComposeTest.timeline(me).contains("far too long"));
	}

	@Test
	public void theShortenButtonReplacesLinksWithLinksOfEachServiceThatLeadBack() throws Exception {
		TwidroidActivity client = ComposeTest.openTweetBox("sl" + Host.unique());
		final EditText box = ComposeTest.box(client);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(client);
		// Stores a bit.ly login and key, so the bit.ly round of the loop has credentials.
		settings.edit().putString("bitly.login", "bl" + Host.unique()).putString("bitly.apikey", "key").commit();
		// tinyurl (the default) and is.gd answer with the short link as text, bit.ly with JSON
		for (final String service : new String[] { "tinyurl.com", "is.gd", "bit.ly" }) {
			settings.edit().putString("urlshortener_provider", service).commit();
			box.setText("see http://example.org/a/very/long/path?with=query");
			client.findViewById(R.id.shorten).performClick();
			// Each round waits until the box reads "see " and then a link of the service chosen
			// for that round.
			Host.waitFor(() -> box.getText().toString().startsWith("see http://" + service + "/"));
			// substring(4) drops "see ", and redirects are left unfollowed so the Location header
			// of the short link can be read.
			HttpURLConnection c = (HttpURLConnection) new URL(box.getText().toString().substring(4)).openConnection();
			c.setInstanceFollowRedirects(false);
			assertEquals("http://example.org/a/very/long/path?with=query", c.getHeaderField("Location"));
		}
	}

	@Test
	public void aTlGdLinkOpensTheViewerWithTheWholeText() throws Exception {
		String me = "tl" + Host.unique();
		StringBuilder text = new StringBuilder("A long story:");
		// Each pass adds 9 characters to the 13 of the opening, stopping at the first length of at
		// least 300: 32 passes give 301.
		while (text.length() < 300) {
			text.append(" and then");
		}
		String id = postLong(me, text.toString());
		final TwitlongerViewer viewer = (TwitlongerViewer) Host.start(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://tl.gd/" + id)));
		final TextView shown = (TextView) viewer.findViewById(R.id.webView);
		// The view with id webView is used as a TextView here and must end up holding the whole
		// text.
		Host.waitFor(() -> shown.getText().toString().contains(text.toString()));
	}

	@Test
	public void yesToTheLongPostOfferStoresTheWholeTextAndTweetsItsShortLink() throws Exception {
		String me = "lp" + Host.unique();
		final TwidroidActivity client = ComposeTest.openTweetBox(me);
		StringBuilder text = new StringBuilder("My long thoughts:");
		// Each pass adds 13 characters to the 17 of the opening; 15 passes give 212, more than
		// 140, so sending prompts the long-post offer.
		while (text.length() < 200) {
			text.append(" more of them");
		}
		ComposeTest.send(client, text.toString());
		// Yes on the offer stores the text and rewrites the box to hold its link.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> ComposeTest.box(client).getText().toString().contains("http://tl.gd/"));
		String tweet = ComposeTest.box(client).getText().toString();
		// The rewritten tweet must fit in 140 characters and still begin with the text's opening
		// words.
		assertTrue(tweet, tweet.length() <= 140 && tweet.startsWith("My long thoughts: more"));
		client.findViewById(R.id.update).performClick();
		Host.waitFor(() -> ComposeTest.timeline(me).contains("http://tl.gd/"));
		// The user is new to this run and has posted only this tweet, so item 0 is the tweet that
		// was sent.
		JSONObject sent = new JSONArray(ComposeTest.timeline(me)).getJSONObject(0);
		assertEquals(tweet, sent.getString("text"));
		// the stand-in keeps the whole text and learns which tweet carries its link
		String id = tweet.substring(tweet.indexOf("http://tl.gd/") + 13);
		// Polled because the long post records the id of its tweet only after that tweet has been
		// sent.
		Host.waitFor(() -> Host.call("GET", "http://www.twitlonger.com/api_read/" + id, me, "pw")
				.contains("<twitter_id>" + sent.getString("id") + "</twitter_id>"));
		assertTrue(Host.call("GET", "http://www.twitlonger.com/api_read/" + id, me, "pw").contains(text.toString()));
	}

	@Test
	public void twidroidAndTwitterLinksPutTheirQueryInTheSendScreen() throws Exception {
		String me = "ln" + Host.unique();
		Host.signIn(me, "pw");
		// The query of the link fills the box, with + read as a space.
		SendTweet screen = (SendTweet) Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("twidroid://post?hello+from+a+link")));
		assertEquals("hello from a link", ((EditText) screen.findViewById(R.id.updateText)).getText().toString());
		// The query is percent-encoded UTF-8; %C3%A9 becomes é and %20 a space.
		final SendTweet other = (SendTweet) Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://post?caf%C3%A9%20" + me)));
		assertEquals("caf\u00e9 " + me, ((EditText) other.findViewById(R.id.updateText)).getText().toString());
		other.findViewById(R.id.update).performClick();
		Host.waitFor(() -> other.isFinishing());
		assertTrue(ComposeTest.timeline(me).contains("caf\u00e9 " + me));
	}

	@Test
	public void aSilentShareIsSentWithoutShowingTheScreen() throws Exception {
		String me = "si" + Host.unique();
		Host.signIn(me, "pw");
		// with location on but no fix yet, the tweet goes without a position
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enableGPS", true).commit();
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SendTweet screen = (SendTweet) Host.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "quietly shared").putExtra("com.braratra.extra.SILENTSEND", true)
				.setClassName("com.braratra", SendTweet.class.getName()));
		// The silent extra finishes the screen straight after its start, without waiting for the
		// post.
		assertTrue(screen.isFinishing());
		Host.waitFor(() -> ComposeTest.timeline(me).contains("quietly shared"));
		// With no position available, the sent tweet's geo field is null.
		assertTrue(new JSONArray(ComposeTest.timeline(me)).getJSONObject(0).isNull("geo"));
	}

	@Test
	public void thePromoBarSendsTheRecommendationOrAsksAgainLater() throws Exception {
		String me = "pr" + Host.unique();
		Host.signIn(me, "pw");
		// as the home screen asks a user who has used the app a while to recommend it
		Intent promo = new Intent(RuntimeEnvironment.getApplication(), SendTweet.class)
				.putExtra(Intent.EXTRA_TEXT, "try this app " + me)
				.putExtra(SendTweet.EXTRA_TWIDROYD_DESCRIPTION, "Recommend this app")
				.putExtra(SendTweet.EXTRA_DISABLE_ATTACH_BUTTONS, true);
		final SendTweet screen = (SendTweet) Host.start(promo);
		// EXTRA_DISABLE_ATTACH_BUTTONS hides the whole button palette.
		assertEquals(View.GONE, screen.findViewById(R.id.button_palette).getVisibility());
		screen.findViewById(R.id.send).performClick();
		Host.waitFor(() -> screen.isFinishing());
		assertTrue(ComposeTest.timeline(me).contains("try this app " + me));

		// The same promo intent is started again to test the other answer.
		SendTweet later = (SendTweet) Host.start(promo);
		later.findViewById(R.id.remind_later).performClick();
		assertTrue(later.isFinishing());
		// Remind later pushes firsttime_startup past the current time.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(later).getLong("firsttime_startup", 0) > System.currentTimeMillis());
	}

	@Test
	public void withNoAccountTheSendScreenSaysSoAndCloses() throws Exception {
		// No account is signed in for this test.
		SendTweet screen = (SendTweet) Host.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "nobody to send it").setClassName("com.braratra", SendTweet.class.getName()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the app's no-account text, and OK closes the screen.
		assertEquals(screen.getText(R.string.send_tweet_info_no_account), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSharedImageOpensTheCaptionDialogWithTheSharedText() throws Exception {
		Host.signIn("im" + Host.unique(), "pw");
		// An image share with text opens the caption dialog instead of the send screen.
		Host.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "my cat")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1")));
		// the upload from here on is AttachmentsTest's
		Dialog caption = ShadowDialog.getLatestDialog();
		// The shared text becomes the caption, again with a trailing space.
		assertEquals("my cat ", ((EditText) caption.findViewById(R.id.caption)).getText().toString());
	}

	/** Posts a long text to the long-post stand-in as another client would; gives its id. */
	static String postLong(String user, String text) throws Exception {
		// Sends the application, user name and text as form fields, in the way another client
		// would.
		String reply = Host.call("POST", "http://www.twitlonger.com/api_post", user, "pw", "application", "test",
				"username", user, "message", text);
		// (?s) lets . match across line breaks, so the id is taken from <id> anywhere in the XML
		// reply; with no match, replaceAll returns the whole reply unchanged.
		return reply.replaceAll("(?s).*<id>([^<]+)</id>.*", "$1");
	}
}
