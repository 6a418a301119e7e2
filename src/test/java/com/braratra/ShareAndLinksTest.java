package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;


import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15, J16, J19, J20: sharing into the app, posting by broadcast, short links and long posts. */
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
		assertEquals("worth reading ", ((EditText) screen.findViewById(R.id.updateText)).getText().toString());
		screen.findViewById(R.id.update).performClick();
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
		assertEquals(MessageReceiver.class.getName(), to.get(0).activityInfo.name);
		new MessageReceiver().onReceive(RuntimeEnvironment.getApplication(), post);
		Host.waitFor(() -> ComposeTest.timeline(me).contains("sent by another app"));
	}

	@Test
	public void theShortenButtonReplacesLinksWithTinyurlLinksThatLeadBack() throws Exception {
		TwidroidActivity client = ComposeTest.openTweetBox("sl" + Host.unique());
		final EditText box = ComposeTest.box(client);
		box.setText("see http://example.org/a/very/long/path?with=query");
		client.findViewById(R.id.shorten).performClick();
		Host.waitFor(() -> box.getText().toString().startsWith("see http://tinyurl.com/"));
		HttpURLConnection c = (HttpURLConnection) new URL(box.getText().toString().substring(4)).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals("http://example.org/a/very/long/path?with=query", c.getHeaderField("Location"));
	}

	@Test
	public void aTlGdLinkOpensTheViewerWithTheWholeText() throws Exception {
		String me = "tl" + Host.unique();
		StringBuilder text = new StringBuilder("A long story:");
		while (text.length() < 300) {
			text.append(" and then");
		}
		String id = postLong(me, text.toString());
		final TwitlongerViewer viewer = (TwitlongerViewer) Host.start(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://tl.gd/" + id)));
		final TextView shown = (TextView) viewer.findViewById(R.id.webView);
		Host.waitFor(() -> shown.getText().toString().contains(text.toString()));
	}

	/** Posts a long text to the long-post stand-in as another client would; gives its id. */
	static String postLong(String user, String text) throws Exception {
		String reply = Host.call("POST", "http://www.twitlonger.com/api_post", user, "pw", "application", "test",
				"username", user, "message", text);
		return reply.replaceAll("(?s).*<id>([^<]+)</id>.*", "$1");
	}
}
