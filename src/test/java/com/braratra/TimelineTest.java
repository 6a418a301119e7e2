package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The home timeline in TwidroidClient. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage("com.braratra");

	@Test
	public void showsRefreshesLoadsMoreAndFollowsBroadcasts() throws Exception {
		String me = "tl" + Host.unique(), friend = "tf" + Host.unique();
		// 26 tweets: the first fetch takes the newest 25, load more the oldest
		for (int i = 1; i <= 26; i++) {
			Host.call("POST", "/statuses/update.json", friend, "pw", "status", "tweet " + i + " of " + friend);
		}
		long posted = System.currentTimeMillis();
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		ContentValues counter = new ContentValues();
		counter.put("new.tweets", 1);
		counter.put("value", 3);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), counter);

		final TwidroidClient client = (TwidroidClient) Host.start(LAUNCHER);
		// always-refresh (the default) fetches the home timeline on resume; showing it resets the counter
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("tweet 26 of " + friend));
		assertEquals(0, TwidroidPreferences.getTweetsCount(client));

		// one fetch at a time: a reload while the first fetch still runs is dropped, so wait for it
		settle(client);
		laterSecond(posted);
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "after reload");
		posted = System.currentTimeMillis();
		client.findViewById(R.id.reload).performClick();
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("after reload"));

		// load more at the end of the list brings the oldest tweet; the menu jumps back to the top
		settle(client);
		flingToEnd(client.getListView());
		Host.waitFor(() -> texts(client.getListAdapter()).endsWith("tweet 1 of " + friend + "\n"));
		shadowOf(client).clickMenuItem(19);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(0, client.getListView().getFirstVisiblePosition());

		// the background service stores new tweets and broadcasts: the open timeline shows them
		settle(client);
		laterSecond(posted);
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "from the background");
		TwidroidActivity.capi.updateAllMessages(false, false);
		client.sendBroadcast(new Intent("twidroid.broadcast"));
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("from the background"));
	}

	@Test
	public void twoAccountsOpenOnTheMergedColumnAndTheArrowsCycleIt() throws Exception {
		String first = "ma" + Host.unique(), second = "mb" + Host.unique();
		Host.call("POST", "/statuses/update.json", first, "pw", "status", "from " + first);
		Host.call("POST", "/statuses/update.json", second, "pw", "status", "from " + second);
		Host.signIn(first, "pw");
		Host.signIn(second, "pw");
		final TwidroidClient client = (TwidroidClient) Host.start(LAUNCHER);
		TextView column = (TextView) client.findViewById(R.id.columntext);
		Host.waitFor(() -> texts(client.getListAdapter()).contains("from " + first)
				&& texts(client.getListAdapter()).contains("from " + second));
		StringBuilder cycle = new StringBuilder(column.getText() + "|");
		for (int i = 0; i < 3; i++) {
			settle(client);
			client.findViewById(R.id.next_image).performClick();
			Host.idle();
			cycle.append(column.getText()).append('|');
			if (i == 0) {
				Host.waitFor(() -> texts(client.getListAdapter()).equals("from " + first + "\n"));
			}
		}
		settle(client);
		client.findViewById(R.id.prev_image).performClick();
		Host.idle();
		cycle.append(column.getText());
		assertEquals("All accounts|@" + first + "|@" + second + "|All accounts|@" + second, cycle.toString());
	}

	@Test
	public void anEmptyTimelineStopsRefreshingOnItsOwnBroadcast() throws Exception {
		Host.signIn("te" + Host.unique(), "pw");
		TwidroidClient client = (TwidroidClient) Host.start(LAUNCHER);
		long before = -1, after = refreshes();
		for (int i = 0; i < 10 && after != before; i++) {
			before = after;
			Host.waitFor(() -> !TwidroidActivity.isUpdating);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(1000);
			after = refreshes();
		}
		// the refresh on resume and the one for the empty list, no more
		assertEquals(2, after);
		assertEquals("", texts(client.getListAdapter()));
	}

	/**
	 * Waits until the timeline's own work is over: no fetch (isUpdating), no showTweets run
	 * (in_showtweets, which drops a second request while set) and no worker thread of the screen.
	 */
	static void settle(TwidroidClient client) throws Exception {
		Host.waitFor(() -> !TwidroidActivity.isUpdating && !client.in_showtweets
				&& !running("com.braratra.TwidroidClient$"));
	}

	/**
	 * The service stamps tweets to the second and the timeline sorts by that stamp, so a tweet
	 * posted in the same second as the previous one is not "newer": wait for the next second.
	 */
	static void laterSecond(long posted) throws Exception {
		Host.waitFor(() -> System.currentTimeMillis() / 1000 > posted / 1000);
	}

	/** Whether a live thread is running code of classes whose names start with the prefix. */
	static boolean running(String prefix) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	static long refreshes() {
		Host.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> "twidroid.broadcast".equals(sent.getAction())).count();
	}

	/** Flings the list as a user does until its last row is shown. */
	static void flingToEnd(ListView list) {
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.smoothScrollBy(list.getHeight() * 10, 50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	static String texts(ListAdapter adapter) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof TwitterApiWrapper.Tweet) {
				out.append(((TwitterApiWrapper.Tweet) adapter.getItem(i)).text).append('\n');
			}
		}
		return out.toString();
	}
}
