package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;

import com.velratra.android.twitter.TwitterApiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
			System.out.println("DBG db=" + TwidroidActivity.capi.DBgetTimeline(-1, -1, -1).size() + " adapter=" + texts(client.getListAdapter()) + " col=" + client.accountSpinner.getSelectedColumn()+ " acc=" + client.accountSpinner.getCurrentAccountId()); throw e; }
		assertEquals(0, TwidroidPreferences.getTweetsCount(client));

		// the reload button
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "after reload");
		client.findViewById(R.id.reload).performClick();
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("after reload"));

		// load more at the end of the list brings the oldest tweet
		System.out.println("DBG children=" + client.getListView().getChildCount() + " h=" + client.getListView().getHeight());
		client.getListView().smoothScrollToPosition(client.getListAdapter().getCount() - 1);
		for (int k = 0; k < 30; k++) { Thread.sleep(50); org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }
		System.out.println("DBG children=" + client.getListView().getChildCount() + " last=" + client.getListView().getLastVisiblePosition() + " nsi=" + client.no_user_scroll_interaction);
		Host.waitFor(() -> texts(client.getListAdapter()).endsWith("tweet 1 of " + friend + "\n"));

		// the background service stores new tweets and broadcasts: the open timeline shows them
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "from the background");
		TwidroidActivity.capi.updateAllMessages(false, false);
		client.sendBroadcast(new Intent("twidroid.broadcast"));
		Host.waitFor(() -> texts(client.getListAdapter()).startsWith("from the background"));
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
