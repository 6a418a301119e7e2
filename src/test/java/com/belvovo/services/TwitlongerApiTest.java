/*
 * Exercises the long-post round trip in one test. A text of over 400 characters goes into a
 * MyEditText, and a TwitLongerShortenTask runs on the TwitLonger that TwitlongerApi.getInstance
 * builds. The finish callback stores its result in a one-element array, which the anonymous class
 * is able to write. After the main looper is drained, the box must hold at most 140 characters
 * ending in the tl.gd link for the returned message_id. TwitlongerApi.get on that text must then
 * give back the full original text.
 */
package com.belvovo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.ui.MyEditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A text over 140 characters goes to the long-post stand-in, the tweet box gets the short text
 * with its tl.gd link, and expanding that link gives the whole text back. Needs stubs/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitlongerApiTest {

	@Test
	public void longPostRoundTrips() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StringBuilder text = new StringBuilder("A long post:");
		// The loop appends " part i" until the length first reaches 400 or more, far past the
		// 140-character bound checked below.
		for (int i = 0; text.length() < 400; i++) {
			text.append(" part ").append(i);
		}
		MyEditText box = new MyEditText(activity);
		box.setText(text);
		TwitterAccount account = new TwitterAccount("writer", "secret", TwitterAccount.TWITTER_API_ENDPOINT, false, true, 9, "", "", false);

		final TwitlongerApi.TwitLonger[] finished = new TwitlongerApi.TwitLonger[1];
		TwitlongerApi.TwitLonger post = TwitlongerApi.getInstance(activity, box, account, -1, null);
		TwitlongerApi.TwitLongerShortenTask task = new TwitlongerApi.TwitLongerShortenTask() {
			public void onTwitLongerTaskFinished(TwitlongerApi.TwitLonger t) {
				finished[0] = t;
			}
			public void onTwitLongerTaskError(TwitlongerApi.TwitLonger t) {
			}
		};
		task.execute(post);
		// get only waits, for at most 20 seconds, for the task to end. idle() then runs the work
		// queued on the main looper, so that callbacks posted there have run before finished[0] is
		// read.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull("task failed", finished[0]);
		String tweet = box.getText().toString();
		assertTrue(tweet, tweet.length() <= 140 && tweet.endsWith("http://tl.gd/" + finished[0].message_id));
		// set is given the shared HTTP client, the returned message id and a number before get
		// expands the link found in the tweet text.
		TwitlongerApi.set(TwitterApiWrapper.httpClient, finished[0].message_id, 1234567L);
		assertEquals(text.toString(), TwitlongerApi.get(tweet));
	}
}
