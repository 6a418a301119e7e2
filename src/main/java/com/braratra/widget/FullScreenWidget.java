/*
 * Builds the RemoteViews for a home-screen widget showing the newest public tweets and pushes them
 * to every instance of this provider. Tweets come from a content provider query that getTheTweets
 * wraps and returns as a cursor. updateAppWidget then fills up to three rows with avatar, name,
 * text and a date/source line. State is held in static fields shared across calls: the cached
 * views, the page and page size used for the query offset, the resolved column indices and the
 * receiverRunning flag. That flag stops a second update from starting while one is in progress.
 */
package com.braratra.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.braratra.DirectMessagesThreads;
import com.braratra.R;
import com.braratra.SendTweet;
import com.braratra.TwidroidClient;
import com.braratra.TwidroidMentions;
import com.braratra.TwidroidPreferences;
import com.braratra.TwitterSearch;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

public class FullScreenWidget extends AppWidgetProvider {
	private static final String TAG = "FullScreenWidget";

	/**
	 * The full layout is used once setup is done; the clear layout shows only an icon and a hint
	 * text when there is no account.
	 */
	static final int LAYOUT_RESOURCE_ID = R.layout.widget_4x4;
	static final int LAYOUT_RESOURCE_ID_EMPTY = R.layout.widget_4x4_clear;

    /**
     * The query skips page * tweets_per_page rows, so page 2 with 4 per page gives OFFSET 8;
     * onUpdate resets page to 0.
     */
    static int page =0;
    static int tweets_per_page = 4;

    /**
     * These are default indices only; updateAppWidget overwrites them from the live cursor through
     * getColumnIndex before any row is read.
     */
    static int COLUMN_USERID = 0;
    static int COLUMN_MESSAGE = 1;
    static int COLUMN_CREATED = 2;
    static int COLUMN_USERNAME = 3;
    static int COLUMN_AVATAR = 6;
    static int COLUMN_TSOURCE = 9;
    static int COLUMN_REPLYTO = 10;
    static int COLUMN_RETWEET = 11;

    static Uri imageuri;

	/**
	 * This is set while updateAppWidget builds and pushes an update, and every exit path clears it
	 * so the next call is not skipped for good.
	 */
	static boolean receiverRunning = false;

    static SharedPreferences settings;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The widget id passed on is ignored, because updateAppWidget pushes by ComponentName,
		// which refreshes every instance at once.
		page = 0;
		updateAppWidget(context, appWidgetManager, 0);
	}

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(TAG, "onDeleted");
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
        }
    }

    @Override
    public void onEnabled(Context context) {
    	Log.d(TAG, "::onEnabled");

    	// Clears the shared state so the first update after enabling starts from a fresh layout.
    	receiverRunning = false;

    	views = null;

		PackageManager pm = context.getPackageManager();
		// Enables this provider component by name without killing the app process; onDisabled
		// reverses it.
		pm.setComponentEnabledSetting(new ComponentName("com.braratra", "com.braratra.widget.FullScreenWidget"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

	/**
	 * The RemoteViews are cached here; configuration changes, onEnabled and onDisabled null them,
	 * and updateAppWidget clears them at its start, so each update builds a new layout.
	 */
	static RemoteViews views = null;
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
		// A configuration change can alter resources such as layout or strings, so the cached
		// views are dropped.
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			views = null;
		}

	    // Deletion broadcasts go straight to onDeleted when they carry a valid id; all other
	    // actions go to the base class, which dispatches them to onUpdate, onEnabled and the like.
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            this.onDeleted(context, new int[] { appWidgetId });
	        }
	    } else {
			super.onReceive(context, intent);
	    }
	}

    @Override
    public void onDisabled(Context context) {
    	views = null;

		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.braratra", "com.braratra.widget.FullScreenWidget"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Runs the query and returns its cursor, or null if the query throws an SQLite error, so
     * callers must handle a null result.
     */
    static Cursor getTweets(Context context){
    	Cursor tweets_cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
		    Uri allTweets = Uri.parse("content://twidroid.provider.Tweet/tweets");
			String[] projection = null;

			// LIMIT and OFFSET ride on the sort-order string; with page 1 and 4 per page this ends
			// in "created_at desc LIMIT 10 OFFSET 4".
			tweets_cursor = resolver.query(allTweets, projection, "deleted=0 and is_public=1", null, "created_at desc LIMIT 10 OFFSET " + page * tweets_per_page);
		} catch (SQLiteFullException sqle) {
		} catch (SQLiteException e) {
		}
		return tweets_cursor;
    }

	/*
	 * Returns fullpath and filename of avatar image based on screen name and user_id;
	 */
	static String getImageName(String cacheRoot, String user_screen_name, long user_id, String user_avatar_url) {
		
		String baseName;
		String filename=null; 
		
		if (user_avatar_url == null || user_avatar_url.length() < 4) {
			return null;
		}
		
		String suffix;
		try {
			suffix = user_avatar_url.substring(user_avatar_url.lastIndexOf('.'));
		} catch (Exception e) {
			return "";
		}

		baseName = user_screen_name + "_" + user_id;
	
		try {
			filename = cacheRoot + baseName + suffix;
		} catch (Exception e) {
			filename = "";
		}
		
		return filename;
	}

	/**
	 * Returns null when the query failed or found no rows, closing the empty cursor and clearing
	 * receiverRunning. Otherwise it returns the open cursor, which the caller must close.
	 */
	static Cursor getTheTweets(Context context) {
		Cursor cursor = null;
		try {
			Cursor c = getTweets(context);
			try {
				if (c == null) {
					// database might be corrupted, can't retrieve anything
					receiverRunning = false;
					return cursor;
				} else if (c.getCount() == 0) {
					// no tweets, nothing to do
					c.close();
					receiverRunning = false;
					return cursor;
				}
			} catch (SQLiteFullException e) {
				Toast.makeText(context, "Twidroyd Database error: SQLiteFullException: Disk is full. Please clear the cache or uninstall not needed applications.", Toast.LENGTH_LONG).show();
				receiverRunning = false;
			}
			cursor = c;
		} catch (SQLiteDatabaseCorruptException e){
			receiverRunning = false;
		}
		return cursor;

	}

  /**
   * Builds the layout for either the no-account or the set-up case, fills the tweet rows from one
   * cursor, pushes the result and always resets receiverRunning in its finally block.
   */
  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

	// Both spans are reused for the name prefix of each row.
	ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(0xff5ec8e3);
	StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);

	views = null;

	// If an earlier update is still running, this call only logs and does nothing.
	if (receiverRunning) {
		Log.i(TAG, "receiver Running!");
	} else {

    try {
		// The page size comes from a string resource so it can differ by configuration; a value
		// that is not a number falls back to 4.
		tweets_per_page = Integer.parseInt(context.getText(com.braratra.R.string.widget_tweet_number).toString());
	} catch (NumberFormatException ne) {
		tweets_per_page = 4;
		ne.printStackTrace();
	}

    Cursor c = null;
    // now running
    receiverRunning = true;
    try {

	settings = PreferenceManager.getDefaultSharedPreferences(context);
	// Build the widget update
	// if we have no account, show only the icon and press it to go access TwidroidClient
    if (!settings.getBoolean("setup.ok", false)){

		if (views == null) {
			views = new RemoteViews(context.getPackageName(), com.braratra.R.layout.widget_4x4_clear);

			if (settings.getBoolean("setup.ok", false)){
				views.setTextViewText(R.id.text_content, context.getText(R.string.info_only_available_pro));
			} else {
				views.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));
			}

			Intent twidroid = new Intent(context, TwidroidClient.class);
			views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, twidroid , 0));

			c = getTheTweets(context);

			if (c != null) {
				COLUMN_USERID = c.getColumnIndex("sender_id");
				COLUMN_MESSAGE = c.getColumnIndex("message");
				COLUMN_CREATED = c.getColumnIndex("created_at");
				COLUMN_USERNAME = c.getColumnIndex("user_screenname");
				COLUMN_AVATAR = c.getColumnIndex("user_avatar");
				COLUMN_TSOURCE= c.getColumnIndex("tsource");
				COLUMN_REPLYTO= c.getColumnIndex("in_reply_to_user_id");
				COLUMN_RETWEET= c.getColumnIndex("retweeted_status_id");
			}

		}
	} else {

		String cacheRoot;
		// Avatar files are looked up under external storage when it is readable, otherwise under
		// the app's data directory; getImageName appends the file name to this root.
		if (Environment.getExternalStorageDirectory().canRead()) {
			cacheRoot = Environment.getExternalStorageDirectory() + "/data/twidroyd/";
		} else {
			cacheRoot = "/data" + Environment.getDataDirectory() +"/com.braratra/files/";
		}

			c = getTheTweets(context);

		if (views == null){

		views = new RemoteViews(context.getPackageName(), com.braratra.R.layout.widget_4x4);

		Intent twidroid = new Intent(context, TwidroidClient.class);
		// On HTC models the status area opens the client with a flag asking for the tweet box. The
		// unique data URI built from elapsedRealtime keeps this intent from matching an earlier
		// PendingIntent.
		if (Build.MODEL.contains("HTC")) {
			views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, TwidroidClient.class)
					.putExtra("twidroid.open_tweet_box", true)
					.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0));
		} else {
			views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));
		}

		Intent twidroidDirects = new Intent(context, DirectMessagesThreads.class);
		Intent twidroidMentions = new Intent(context, TwidroidMentions.class);
		Intent twidroidSearch = new Intent(context, TwitterSearch.class);
		views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.tweet1_id, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.tweet2_id, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.tweet3_id, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.tweet1_text, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.tweet2_text, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.tweet3_text, PendingIntent.getActivity(context, 0, twidroid , 0));
		views.setOnClickPendingIntent(R.id.mentions, PendingIntent.getActivity(context, 0, twidroidMentions , 0));
		views.setOnClickPendingIntent(R.id.directs, PendingIntent.getActivity(context, 0, twidroidDirects , 0));
		views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 0, twidroidSearch , 0));

		// pending intent for scrolling down
		Intent clickintent = new Intent("twidroid.widget.SCROLLDOWN");
		// Both scroll buttons use request code 0, but their actions differ, so they get separate
		// PendingIntents; FLAG_UPDATE_CURRENT refreshes any existing one.
		PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
		    views.setOnClickPendingIntent(R.id.scroll_down, pendingIntentClick);

		// pending intent for scrolling up
		clickintent = new Intent("twidroid.widget.SCROLLUP");
		pendingIntentClick = PendingIntent.getBroadcast(context, 0, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
		    views.setOnClickPendingIntent(R.id.scroll_up, pendingIntentClick);

		// Indices are resolved from this cursor because the query uses a null projection, so
		// column positions follow the provider's table.
		if (c != null) {
			COLUMN_USERID = c.getColumnIndex("sender_id");
			COLUMN_MESSAGE = c.getColumnIndex("message");
			COLUMN_CREATED = c.getColumnIndex("created_at");
			COLUMN_USERNAME = c.getColumnIndex("user_screenname");
			COLUMN_AVATAR = c.getColumnIndex("user_avatar");
			COLUMN_TSOURCE= c.getColumnIndex("tsource");
			COLUMN_REPLYTO= c.getColumnIndex("in_reply_to_user_id");
			COLUMN_RETWEET= c.getColumnIndex("retweeted_status_id");
		}
		}

	    // mentions count from preferences
		views.setTextViewText(R.id.mentions, String.valueOf(TwidroidPreferences.getMentionsCount(context) + " " +
		context.getText(R.string.widget_label_mentions)));

		// direct messages count from preferences
		views.setTextViewText(R.id.directs, String.valueOf(TwidroidPreferences.getDirectCount(context) + " " +
		context.getText(R.string.widget_label_directs)));

		// Fills rows 1 to 3 in cursor order. When the cursor has fewer rows, the moveToNext calls
		// return false and those rows keep their layout defaults.
		if (c != null) {

			if (c.moveToFirst()) {
		        // A null image URI falls back to the app icon, for example when getImageName
		        // returned null for a missing avatar url.
		        imageuri = ImageCache.getImage(getImageName(cacheRoot, c.getString(COLUMN_USERNAME),
		        		c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR)), c.getString(COLUMN_AVATAR));
				if (imageuri != null) {
					views.setImageViewUri(R.id.tweet1_icon, imageuri);
				} else {
					views.setImageViewResource(R.id.tweet1_icon, com.braratra.R.drawable.appicon_free);
				}

				// relative date + source
				views.setTextViewText(R.id.tweet1_source, createInfoText(context, c));

				// len is taken before the space, so for "bob" the bold and colour spans cover
				// characters 0 to 3 and the message stays plain.
				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(c.getString(COLUMN_USERNAME));
				int len = str.length();
				str.append(" ");
				str.append(c.getString(COLUMN_MESSAGE));
				str.setSpan(appWidgetBoldStyle, 0, len, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(appWidgfetforegroundColor, 0, len, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				views.setTextViewText(R.id.tweet1_text, str);

			}
			if (c.moveToNext()) {
		        imageuri = ImageCache.getImage(getImageName(cacheRoot, c.getString(COLUMN_USERNAME),
		        		c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR)), c.getString(COLUMN_AVATAR));
		        if (imageuri != null) {
					views.setImageViewUri(R.id.tweet2_icon, imageuri);
		        } else {
					views.setImageViewResource(R.id.tweet2_icon, com.braratra.R.drawable.appicon_free);
		        }

		        // relative date + source
		        views.setTextViewText(R.id.tweet2_source, createInfoText(context, c));

				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(c.getString(COLUMN_USERNAME));
				int len = str.length();
				str.append(" ");
				str.append(c.getString(COLUMN_MESSAGE));
				str.setSpan(appWidgetBoldStyle, 0, len, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(appWidgfetforegroundColor, 0, len, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		        views.setTextViewText(R.id.tweet2_text, str);
			}

			if (c.moveToNext()) {
		        imageuri = ImageCache.getImage(getImageName(cacheRoot, c.getString(COLUMN_USERNAME),
		        		c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR)), c.getString(COLUMN_AVATAR));
		        if (imageuri != null) {
					views.setImageViewUri(R.id.tweet3_icon, imageuri);
		        } else {
					views.setImageViewResource(R.id.tweet3_icon, com.braratra.R.drawable.appicon_free);
		        }

				// relative date + source
				views.setTextViewText(R.id.tweet3_source, createInfoText(context, c));

				SpannableStringBuilder str = new SpannableStringBuilder();
				str.append(c.getString(COLUMN_USERNAME));
				int len = str.length();
				str.append(" ");
				str.append(c.getString(COLUMN_MESSAGE));
				str.setSpan(appWidgfetforegroundColor, 0, len, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				str.setSpan(appWidgetBoldStyle, 0, len, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		        views.setTextViewText(R.id.tweet3_text, str);
			}

		}
    }

	// Push update for this widget to the home screen
	try {
		// The cursor is closed before the push because every value has already been copied into
		// the views; the log line records how long updateAppWidget took.
		long millis = System.currentTimeMillis();
		if (c != null) c.close();

		// Pushing by ComponentName sends the same views to all placed instances of this widget.
		appWidgetManager.updateAppWidget(new ComponentName(context, FullScreenWidget.class), views);

		Log.i("HomeScreen", "android.appwidget.AppWidgetManager.updateAppWidget " + (System.currentTimeMillis() - millis) + "ms");
	} catch (Exception e) {
		receiverRunning = false;
		e.printStackTrace();
	}

	receiverRunning = false;
    } finally {
		// This catches exits through exceptions thrown before the push, so the cursor is not left
		// open and later updates are not blocked.
		if (c != null && !c.isClosed()) c.close();
		receiverRunning = false;
    }
	}

  }

  /**
   * created_at is stored in seconds, so it is multiplied by 1000 to give the milliseconds the
   * distance formatter takes. The result reads "<relative time> <from label> <source>".
   */
  public static String createInfoText(Context context, Cursor c) {
		StringBuilder b = new StringBuilder();
		b.append(TwitterApiPlus.getCreatedAsDistance(c.getLong(COLUMN_CREATED) * 1000L)).append(" ");
		b.append(context.getText(com.braratra.R.string.tweet_label_from)).append(" ");
		b.append(c.getString(COLUMN_TSOURCE));
		return b.toString();
  }

}
