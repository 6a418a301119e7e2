/*
 * Drives the home screen widgets under Robolectric with WidgetHostShadow installed, so updates
 * addressed to a widget provider reach every widget placed for it. Each test first clears stored
 * accounts. setUp then creates fresh users through Host, lets a friend post numbered tweets a
 * second apart, follows the friend, signs in and marks setup complete. The tests check what the
 * widgets show after a background update or a scroll click, and which activity a click starts.
 */
package com.braratra.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.braratra.BackgroundService;
import com.braratra.Host;
import com.braratra.R;
import com.braratra.SendTweet;
import com.braratra.TwidroidClient;
import com.braratra.TwidroidPreferences;
import com.braratra.misc.TwitterApiPlus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen widgets and their receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetsTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow acts as the home screen: createWidget places a widget with a layout and
	 * getViewFor returns what it currently shows.
	 */
	final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

	@Before
	public void noForeignAccounts() {
		// the new database restores the account backup that other test runs on this machine write
		TwitterApiPlus.getDB(app).delete("accounts", null, null);
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Signs in, marks the setup done as LoginDialog does, and lets friend post tweets 1..n. */
	String me;

	String setUp(int n) throws Exception {
		me = "wm" + Host.unique();
		String friend = "wf" + Host.unique();
		for (int i = 1; i <= n; i++) {
			// No pause before the first tweet and one second before each later one, so created_at
			// differs; with n=4 this takes about 3 seconds.
			Thread.sleep(i > 1 ? 1000 : 0); // the widgets order by created_at, which counts seconds
			Host.call("POST", "/statuses/update.json", friend, "pw", "status", "tweet " + i);
		}
		// Following after the tweets were posted still shows them, since the home timeline filters
		// by author, not by when the follow began.
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		new TwidroidPreferences(app).setSetupComplete();
		return friend;
	}

	@Test
	public void widgetsShowWhatTheBackgroundUpdateFetched() throws Exception {
		String friend = setUp(2);
		// Sent after setUp, in which me followed friend; the service refuses a message to a user
		// who does not follow the sender.
		Host.call("POST", "/direct_messages/new.json", friend, "pw", "user", me, "text", "hi");
		for (String counter : new String[] { "new.mentions", "new.direct" }) { // kept by SettingsProvider for the process
			ContentValues zero = new ContentValues();
			// Value 0 resets each counter, so the counts shown come from this run alone.
			zero.put(counter, 1);
			zero.put("value", 0);
			app.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), zero);
		}
		// Each widget class gets its own layout; the assertion after these three shows that
		// placing a MediumWidget leaves its component enabled.
		int medium = home.createWidget(MediumWidget.class, R.layout.widget_4x3);
		int full = home.createWidget(FullScreenWidget.class, R.layout.widget_4x4);
		int small = home.createWidget(SmallWidget.class, R.layout.widget_4x1);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MediumWidget.class)));

		// the background update broadcasts "twidroid.broadcast": QuickTweetBroadcastReceiver redraws them
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
		Host.idle();

		// Both larger widgets must show the two tweets newest on top, no mentions, and one direct
		// message, the one sent above.
		for (int widget : new int[] { medium, full }) {
			View view = home.getViewFor(widget);
			assertEquals(friend + " tweet 2", text(view, R.id.tweet1_text));
			assertEquals(friend + " tweet 1", text(view, R.id.tweet2_text));
			assertEquals("0 Mentions", text(view, R.id.mentions));
			assertEquals("1 DMs", text(view, R.id.directs));
		}
		// the small one's text field opens the tweet box
		home.getViewFor(small).findViewById(R.id.statusmessage).performClick();
		assertEquals(SendTweet.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scrollButtonsPageThroughTheTweets() throws Exception {
		String friend = setUp(4);
		// Fetches and stores the timeline directly rather than through BackgroundService, so all
		// four tweets are stored before the widget is placed.
		new TwitterApiPlus(app, 20).updateAllMessages(false, false);
		int medium = home.createWidget(MediumWidget.class, R.layout.widget_4x3);
		View view = home.getViewFor(medium);

		// a page is three tweets (R.string.medium_widget_tweet_number)
		view.findViewById(R.id.scroll_down).performClick();
		Host.idle();
		// With four tweets stored newest first (4, 3, 2, 1), one page down starts at the fourth,
		// tweet 1; one page up returns to tweet 4.
		assertEquals(friend + " tweet 1", text(home.getViewFor(medium), R.id.tweet1_text));
		view.findViewById(R.id.scroll_up).performClick();
		Host.idle();
		assertEquals(friend + " tweet 4", text(home.getViewFor(medium), R.id.tweet1_text));
		// up stops at the newest
		view.findViewById(R.id.scroll_up).performClick();
		Host.idle();
		assertEquals(friend + " tweet 4", text(home.getViewFor(medium), R.id.tweet1_text));
	}

	@Test
	public void beforeSetupTheWidgetAsksForAnAccount() throws Exception {
		// No setUp and no accounts here, so the widget has no account: the clear 4x4 layout shows
		// the no-account text and its robot button opens TwidroidClient.
		int full = home.createWidget(FullScreenWidget.class, R.layout.widget_4x4_clear);
		View view = home.getViewFor(full);
		assertEquals(app.getString(R.string.send_tweet_info_no_account), text(view, R.id.text_content));
		view.findViewById(R.id.robot).performClick();
		assertEquals(TwidroidClient.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
