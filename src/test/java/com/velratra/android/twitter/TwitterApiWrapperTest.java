package com.velratra.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velratra.android.twitter.TwitterApiWrapper.Tweet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logs in by xAuth as LoginDialog does, posts a status and finds it on the home timeline of a
 * follower, all against the stand-in microblog (stubs/start.sh must be running).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterApiWrapperTest {

	@Test
	public void aPostedStatusReachesTheHomeTimelineOfAFollower() throws Exception {
		// fresh names: the stand-in keeps its users for as long as it runs
		String run = Long.toString(System.nanoTime() % 1000000000L, 36);
		String poster = "ann" + run;
		String follower = "ben" + run;

		// as LoginDialog's save button and TransparentGetCredentialsTask do it
		TwitterAccount account = new TwitterAccount();
		account.setUsername(poster);
		account.setPassword("annpass");
		account.setEnableSSL(false);
		account.setApiUrl(TwitterAccount.TWITTER_API_ENDPOINT);
		account = new TwitterApiWrapper(account).getTransparentOAUTHCredentials(account);
		assertTrue(account.isOAUTH());
		assertEquals(poster, account.getUsername());

		// the follower signs up and follows through the service's own API
		call("POST", "/1/friendships/create/" + poster + ".json", follower, "benpass");

		Tweet sent = new TwitterApiWrapper(account).sendTweet(null, "Hello from the #standin", false, 0, 0, 0);

		TwitterAccount reader = new TwitterAccount(follower, "benpass", TwitterAccount.TWITTER_API_ENDPOINT, false, true,
				0, "", "", false);
		List<Tweet> home = new TwitterApiWrapper(reader).getUserTimeline(follower, 20, 0);
		assertEquals(1, home.size());
		assertEquals(sent.id, home.get(0).id);
		assertEquals("Hello from the #standin", home.get(0).text);
		assertEquals(poster, home.get(0).user_screenname);
	}

	/** A request to the stand-in with Basic auth, as another client of the service would make it. */
	private static void call(String method, String path, String user, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		if (method.equals("POST")) {
			c.setDoOutput(true);
			c.getOutputStream().close();
		}
		assertEquals(200, c.getResponseCode());
		c.getInputStream().close();
	}
}
