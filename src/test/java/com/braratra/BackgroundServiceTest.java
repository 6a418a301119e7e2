/*
 * Runs BackgroundService once, as its alarm would, and checks what it leaves behind:
 * notifications, broadcasts, counters, stored messages, the outbox and the alarm. Each test
 * creates users and posts over HTTP with Host.call and signs in one account. It then calls run,
 * which starts the service, waits for it to stop itself and destroys it. setUp resets the three
 * new-item counters and empties the accounts table before each test. stored and find read the
 * messages table and the broadcast list afterwards.
 */
package com.braratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.braratra.misc.TwitterApiPlus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** BackgroundService, as the alarm starts it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	/**
	 * Both fields are set in setUp and used by the tests and helpers.
	 */
	Application app;
	NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// the counters live in SettingsProvider for the life of the process: start them at 0
		for (String counter : new String[] { "new.tweets", "new.mentions", "new.direct" }) {
			// Each insert names one counter as a key and puts the number to store under "value".
			ContentValues values = new ContentValues();
			values.put(counter, 1);
			values.put("value", 0);
			app.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
		}
		// the new database restores the account backup that other test runs on this machine write
		TwitterApiPlus.getDB(app).delete("accounts", null, null);
	}

	/** Starts the service as the alarm does and lets its check run to the end (stopSelf, then onDestroy). */
	ServiceController<BackgroundService> run() throws Exception {
		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<BackgroundService> service = Robolectric
				.buildService(BackgroundService.class, new Intent(app, BackgroundService.class)).create().startCommand(0, 1);
		Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		return service;
	}

	@Test
	public void fetchesNotifiesBroadcastsAndSkipsMutedUsers() throws Exception {
		// The muted user's name is the friend's with an x in front, so it stays unique as well.
		String me = "bgm" + Host.unique(), friend = "bgf" + Host.unique(), muted = "x" + friend;
		Host.call("POST", "/statuses/update.json", muted, "pw", "status", "muted talk");
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "plain news");
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.call("POST", "/friendships/create/" + muted + ".json", me, "pw");
		Host.signIn(me, "pw");
		// The mute lasts 3600000 ms, one hour from now, which is well past the run.
		new TwitterApiPlus(app, 20).muteUser(muted, System.currentTimeMillis() + 3600000);
		// The mention and DM ids are kept so the broadcast extras can be matched against them.
		long mention = new JSONObject(Host.call("POST", "/statuses/update.json", friend, "pw", "status", "@" + me + " hello"))
				.getLong("id");
		long dm = new JSONObject(Host.call("POST", "/direct_messages/new.json", friend, "pw", "user", me, "text", "psst"))
				.getLong("id");

		run();

		// one summary per kind; each opens its screen
		Notification dms = shadowOf(nm).getNotification(R.string.info_new_directs);
		// Summaries are looked up by their string resource ids, which serve as the notification
		// ids.
		assertEquals("psst", shadowOf(dms).getContentText());
		Intent open = shadowOf(dms.contentIntent).getSavedIntent();
		assertEquals(DirectMessageInbox.class.getName(), open.getComponent().getClassName());
		assertEquals(dm, open.getLongExtra("message_id", -1));
		assertEquals(friend, open.getStringExtra("twidroid.sender_name"));
		Notification mentions = shadowOf(nm).getNotification(R.string.info_new_mentions);
		assertEquals("@" + me + " hello", shadowOf(mentions).getContentText());
		assertEquals(TwidroidMentions.class.getName(),
				shadowOf(mentions.contentIntent).getSavedIntent().getComponent().getClassName());
		Notification tweets = shadowOf(nm).getNotification(R.string.info_new_tweets);
		assertEquals("plain news", shadowOf(tweets).getContentText());
		// Everything up to the last " - " is cut off, so for example "x - 1 New tweets" becomes "1
		// New tweets".
		assertEquals("1 New tweets", shadowOf(tweets).getContentTitle().toString().replaceAll(".* - ", ""));
		assertEquals(TwidroidClient.class.getName(),
				shadowOf(tweets.contentIntent).getSavedIntent().getComponent().getClassName());

		// the counters other apps and the widgets read
		assertEquals(1, TwidroidPreferences.getTweetsCount(app));
		assertEquals(1, TwidroidPreferences.getMentionsCount(app));
		assertEquals(1, TwidroidPreferences.getDirectCount(app));

		// broadcasts with the new ids, then the plain one
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Each kind's broadcast carries the new ids as a long array, and the tweets one must hold
		// exactly one id.
		assertArrayEquals(new long[] { dm }, find(sent, "twidroid.directs").getLongArrayExtra("ids"));
		assertArrayEquals(new long[] { mention }, find(sent, "twidroid.replies").getLongArrayExtra("ids"));
		assertEquals(1, find(sent, "twidroid.tweets").getLongArrayExtra("ids").length);
		// The plain broadcast must be the last one sent.
		assertEquals("twidroid.broadcast", sent.get(sent.size() - 1).getAction());

		// the muted user's tweet was not stored
		assertEquals(0, stored("muted talk"));
		assertEquals(1, stored("plain news"));
	}

	@Test
	public void withNothingToDoItCancelsItsAlarmAndNotifications() throws Exception {
		Host.signIn("bgo" + Host.unique(), "pw");
		// With background notifications off, the service has nothing to fetch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_background_notifications", false).commit();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// A repeating alarm every 300000 ms (five minutes) and one notification are set up so the
		// test can see the service remove both.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000,
				PendingIntent.getService(app, 0, new Intent(app, BackgroundService.class), 0));
		nm.notify(R.string.info_new_tweets, new Notification());

		// Unlike run, this keeps the service running and waits separately for the alarm, the
		// notifications and stopSelf.
		BackgroundService service = Robolectric.buildService(BackgroundService.class, new Intent(app, BackgroundService.class))
				.create().startCommand(0, 1).get();

		Host.waitFor(() -> shadowOf(am).getScheduledAlarms().isEmpty());
		Host.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nearTheRateLimitItSkipsTheUpdateButCleansTheDbAndSendsTheOutbox() throws Exception {
		String me = "bgr" + Host.unique(), friend = "bgs" + Host.unique();
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "unseen");
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		TwitterApiPlus api = new TwitterApiPlus(app, 20);
		int account = api.getAccounts().get(0).getAccount_id();
		// One message is queued in the outbox to check that it is still sent when the update is
		// skipped.
		api.sendDeferred(app, 0, account, "queued while offline", false, 0, 0, null);
		// 853 stored tweets: the cleanup keeps the newest ones
		SQLiteDatabase db = TwitterApiPlus.getDB(app);
		db.beginTransaction();
		// The 853 rows go in one transaction; afterwards ids 1 and 2 must be gone while 3 and 853
		// remain.
		for (int id = 1; id <= 853; id++) {
			db.execSQL("insert into messages (id, message, account) values (?, ?, ?)", new Object[] { id, "old " + id, account });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		// at most 10 calls left this hour
		int left;
		// Each round reads remaining_hits and fires that many minus 10 verify_credentials calls on
		// 16 threads; for example, 150 left gives 140 calls. The check repeats until 10 or fewer
		// remain.
		while ((left = new JSONObject(Host.call("GET", "/account/rate_limit_status.json", me, "pw")).getInt("remaining_hits")) > 10) {
			ExecutorService pool = Executors.newFixedThreadPool(16);
			for (int i = 10; i < left; i++) {
				pool.submit(() -> Host.call("GET", "/account/verify_credentials.json", me, "pw"));
			}
			pool.shutdown();
			pool.awaitTermination(5, TimeUnit.MINUTES);
		}

		run();

		// Near the limit, nothing is fetched: the friend's status is not stored, nothing is
		// broadcast and no tweet summary exists.
		assertEquals(0, stored("unseen"));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertNull(shadowOf(nm).getNotification(R.string.info_new_tweets));
		assertEquals(0, stored("old 1") + stored("old 2"));
		assertEquals(1, stored("old 3") * stored("old 853"));
		// The outbox must be empty, and the queued text must be the newest status on the user's
		// timeline as read by the friend.
		assertEquals(0, api.outboxCount());
		JSONArray mine = new JSONArray(Host.call("GET", "/statuses/user_timeline/" + me + ".json", friend, "pw"));
		assertEquals("queued while offline", mine.getJSONObject(0).getString("text"));
	}

	@Test
	public void fullNotificationsShowEachStatusAndOpenTheMessage() throws Exception {
		String me = "bgn" + Host.unique(), friend = "bgp" + Host.unique();
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "first");
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_fullnotification", true).commit();
		long tweet = new JSONObject(Host.call("POST", "/statuses/update.json", friend, "pw", "status", "second")).getLong("id");
		long dm = new JSONObject(Host.call("POST", "/direct_messages/new.json", friend, "pw", "user", me, "text", "whisper"))
				.getLong("id");

		run();

		// In full mode, each item has its own notification, keyed by its id cast to int.
		Notification shown = shadowOf(nm).getNotification((int) tweet);
		// The custom view is inflated and its text read, with the sender name first and the status
		// text last.
		String text = Host.shown(shown.contentView.apply(app, null));
		assertTrue(text, text.startsWith(friend + "\n") && text.endsWith("\nsecond\n"));
		// Exactly three notifications must exist; two of them are looked up by id here.
		assertEquals(3, shadowOf(nm).getAllNotifications().size());
		Notification message = shadowOf(nm).getNotification((int) dm);
		Intent open = shadowOf(message.contentIntent).getSavedIntent();
		// Starting the DM's intent must open the inbox, which then shows the message text.
		DirectMessageInbox inbox = (DirectMessageInbox) Host.start(open);
		Host.waitFor(() -> Host.shown(inbox.getWindow().getDecorView()).contains("whisper"));
	}

	/**
	 * Counts rows in messages whose text equals the given string exactly, so 0 means not stored.
	 */
	int stored(String text) {
		android.database.Cursor c = TwitterApiPlus.getDB(app).rawQuery("select count(*) from messages where message=?",
				new String[] { text });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Returns the first intent with the action, or null if none matches, in which case the
	 * caller's next call throws.
	 */
	static Intent find(List<Intent> intents, String action) {
		for (Intent i : intents) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}
}
