package com.braratra;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.provider.SettingsProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * The application under test (robolectric.properties): each test starts as a fresh install. All
 * tests share one JVM and the app keeps state in statics (database handle, cached api objects, the
 * wrapper's account, counters, ...) and backs accounts up to a fixed path outside Robolectric's
 * per-test folders, so these are cleared here. Background work a previous test left running would
 * write these statics again (e.g. reopen the database of that test), so it is waited for first.
 */
public class TestApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		awaitLeftoverWork();
		// what that work posted to the main looper after the previous test was torn down
		((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
		new File(TwitterAccount.BACKUP_FILE_PATH, TwitterAccount.BACKUP_FILENAME).delete();
		// kept at a path fixed when the class loads, outside this test's external storage
		new File(com.velratra.android.api.PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION, "suggested_users.json").delete();
		try {
			set(TwitterApiPlus.class, "db", null);
			set(TwitterApiPlus.class, "MAX_TWEETS", 150);
			set(com.braratra.ui.AccountSpinner.class, "accounts", null);
			set(SendTweet.class, "capi", null);
			set(MessageReceiver.class, "capi", null);
			set(TwidroidActivity.class, "isExiting", false);
			set(TwidroidActivity.class, "firstRun", false);
			set(TwidroidActivity.class, "firstRefresh", true);
			set(TwidroidActivity.class, "is_sending", false);
			for (String ipc : new String[] { "ipc_search_text", "ipc_username", "ipc_listuri", "ipc_reply_text" }) {
				set(TwidroidActivity.class, ipc, null);
			}
			for (String ipc : new String[] { "ipc_tweet_id", "ipc_user_id" }) {
				set(TwidroidActivity.class, ipc, -1L);
			}
			set(TwidroidActivity.class, "ipc_account_id", -1);
			for (String ipc : new String[] { "ipc_showTrends", "ipc_is_list_override", "ipc_opentweetbox_override" }) {
				set(TwidroidActivity.class, ipc, false);
			}
			set(TwitterApiWrapper.class, "account", new TwitterAccount());
			for (String server : new String[] { "server_time_stamp", "server_rate_limit", "server_rate_max",
					"server_rate_reset", "current_cursor" }) {
				set(TwitterApiWrapper.class, server, -1L);
			}
			set(TwitterApiWrapper.class, "server_timestamp_difference", 0L);
			for (String counter : new String[] { "new_mentions", "new_tweets", "new_direct" }) {
				set(SettingsProvider.class, counter, 0);
			}
			set(SettingsProvider.class, "new_text", "");
			set(SettingsProvider.class, "jump_to_tweet", -1L);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		TwidroidActivity.capi = null;
		TwidroidActivity.isUpdating = false;
	}

	private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Waits until no other thread runs app code, as a previous test's updates, uploads and image
	 * loads still may (up to 30 s). Watchdogs that only sleep before cancelling their (long
	 * finished) AsyncTask touch no state and are not waited for.
	 */
	private static void awaitLeftoverWork() {
		long end = System.currentTimeMillis() + 30000;
		String busy;
		while ((busy = busyAppThread()) != null) {
			if (System.currentTimeMillis() > end) {
				System.err.println("TestApp: still running from an earlier test: " + busy);
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static String busyAppThread() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			if (entry.getKey() == Thread.currentThread()) {
				continue;
			}
			StackTraceElement[] stack = entry.getValue();
			int sleeping = 0;
			while (sleeping < stack.length && stack[sleeping].getClassName().equals("java.lang.Thread")
					&& stack[sleeping].getMethodName().equals("sleep")) {
				sleeping++;
			}
			int appFrames = 0;
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().matches("com\\.(braratra|velratra|belvovo)\\..*")) {
					appFrames++;
				}
			}
			boolean watchdog = sleeping > 0 && appFrames == 1 && sleeping < stack.length
					&& stack[sleeping].getMethodName().equals("run") && inAsyncTask(stack[sleeping].getClassName());
			if (appFrames > 0 && !watchdog) {
				return entry.getKey().getName() + " at " + java.util.Arrays.toString(stack);
			}
		}
		return null;
	}

	/** Whether the class is nested in an AsyncTask, as the watchdog threads that cancel a task are. */
	private static boolean inAsyncTask(String className) {
		try {
			return AsyncTask.class.isAssignableFrom(
					Class.forName(className.substring(0, className.lastIndexOf('$')), false, TestApp.class.getClassLoader()));
		} catch (ClassNotFoundException | StringIndexOutOfBoundsException e) {
			return false;
		}
	}
}
