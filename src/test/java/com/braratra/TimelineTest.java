package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velratra.android.twitter.TwitterApiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** J7: the home timeline in TwidroidClient. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage("com.braratra");

	@Test
	public void showsRefreshesLoadsMoreAndFollowsBroadcasts() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
		String me = "tl" + Host.unique(), friend = "tf" + Host.unique();
		// 26 tweets: the first fetch takes the newest 25, load more the oldest
		for (int i = 1; i <= 26; i++) {
			Host.call("POST", "/statuses/update.json", friend, "pw", "status", "tweet " + i + " of " + friend);
		}
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		ContentValues counter = new ContentValues();
		counter.put("new.tweets", 1);
		counter.put("value", 3);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), counter);

		final TwidroidClient client = (TwidroidClient) Host.start(LAUNCHER);
		// always-refresh (the default) fetches the home timeline on resume
		try { Host.waitFor(() -> texts(client.getListAdapter()).startsWith("tweet 26 of " + friend)); } catch (AssertionError e) { //DEBUG
			for (TwitterApiWrapper.Tweet t : TwidroidActivity.capi.DBgetTimeline(-1, -1, -1)) System.out.println("DBG t " + t.id + " " + t.user_screenname + " " + t.text + " acc=" + t.account_id);
			System.out.println("DBG me=" + me + " friend=" + friend + " db=" + TwidroidActivity.capi.DBgetTimeline(-1, -1, -1).size() + " adapter=" + texts(client.getListAdapter()) + " col=" + client.accountSpinner.getSelectedColumn()+ " acc=" + client.accountSpinner.getCurrentAccountId()); throw e; }
		assertEquals(0, TwidroidPreferences.getTweetsCount(client));

		// the reload button
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "after reload");
		client.findViewById(R.id.reload).performClick();
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("after reload"));

		// load more at the end of the list brings the oldest tweet
		flingToEnd(client.getListView());
		Host.waitFor(() -> texts(client.getListAdapter()).endsWith("tweet 1 of " + friend + "\n"));

		// the background service stores new tweets and broadcasts: the open timeline shows them
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "from the background");
		TwidroidActivity.capi.updateAllMessages(false, false);
		client.sendBroadcast(new Intent("twidroid.broadcast"));
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("from the background"));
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
