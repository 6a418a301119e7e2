/*
 * Renders the 4x3 home-screen widget, which shows up to three recent public tweets from the app's
 * tweet content provider, the mention and direct-message counts, and buttons that open parts of
 * the app. The framework callbacks and the external receivers all lead to the static
 * updateAppWidget. It reads the current page, queries the provider through getTheTweets, fills a
 * new RemoteViews and pushes it to every instance. State is static and shared with those
 * receivers: ScrollReceiver moves page, receiverRunning stops a second refresh from starting while
 * one runs, and the column indices are resolved again from each cursor before rows are read.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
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

public class MediumWidget extends AppWidgetProvider {
   	private static final String TAG = "MediumWidget";
   	/**
   	 * Number of rows skipped per page step when the query offset is computed. Every refresh
   	 * overwrites it from a string resource, so this initial value only matters before the first
   	 * refresh.
   	 */
   	static int tweets_per_page = 4;
   	
    static final int LAYOUT_RESOURCE_ID = R.layout.widget_4x3;
    static final int LAYOUT_RESOURCE_ID_EMPTY = R.layout.widget_4x3_clear;
    
    static SharedPreferences settings = null;
	
   //table column fields
    static int COLUMN_USERID = 0;
	static int COLUMN_MESSAGE = 1;
	static int COLUMN_CREATED = 2;
	static int COLUMN_USERNAME = 3;
	static int COLUMN_AVATAR = 6;
	static int COLUMN_TSOURCE = 9;
	static int COLUMN_REPLYTO = 10;
	static int COLUMN_RETWEET = 11;
	
	/**
	 * Avatar URI of the row being rendered; it is reassigned for each of the three rows.
	 */
	static Uri imageuri;
	
	/**
	 * Re-entrancy guard shared by every path into updateAppWidget: while it is true, further
	 * refresh requests return at once instead of building a second layout.
	 */
	static boolean receiverRunning = false;

	/**
	 * Last layout built. It is cleared on configuration change, on enable and disable, and at the
	 * start of every updateAppWidget call, so each refresh that gets past the guard builds it
	 * again.
	 */
	static RemoteViews views = null;
	
	/**
	 * Zero-based page index. ScrollReceiver moves it and onUpdate resets it to 0; getTweets
	 * multiplies it by tweets_per_page to get the row offset.
	 */
	static int page;
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// A framework update returns the widget to the newest tweets.
		page=0;
		// The id 0 is passed because updateAppWidget targets all instances through the provider's
		// ComponentName, not individual ids.
		updateAppWidget(context, appWidgetManager, 0);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	    super.onDeleted(context, appWidgetIds);
		Log.d(TAG, "onDeleted");
	}

	
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "::onEnabled");
		// Clears state that an earlier run may have left, so the guard does not block the first
		// refresh and that refresh builds a new layout.
		receiverRunning = false;
		views = null;
		PackageManager pm = context.getPackageManager();
		// Enables this provider component without killing the app process; onDisabled reverses
		// this.
		pm.setComponentEnabledSetting(new ComponentName("com.braratra", "com.braratra.widget.MediumWidget"),PackageManager.COMPONENT_ENABLED_STATE_ENABLED ,PackageManager.DONT_KILL_APP);
		// Retrieve the shared preferences
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		
	}
	
	/**
	 * Filters broadcasts before the AppWidgetProvider dispatch. A configuration change drops the
	 * cached layout and still reaches super.onReceive. A deletion broadcast that carries a valid
	 * widget id goes only to onDeleted, not to the default dispatch.
	 */
	public void onReceive(Context context, Intent intent) {
		// Get the action for the current intent
	    String action = intent.getAction();

		// The orientation could have changed, so the layouts are rebuilt
		// on the next update
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
		      // Reload all layouts in this case
			views = null;
		}
		
		// Check if we have got the app widget deleted message
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
		    final Bundle extras = intent.getExtras();
		    // Check that we need to do something
		    if (extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) != AppWidgetManager.INVALID_APPWIDGET_ID) {
		           this.onDeleted(context, new int[] {extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)});
		    }
		} else {
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onDisabled(Context context) {
		// Runs when the last instance is removed: the cached layout is dropped and the component
		// is disabled.
		views = null;
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.braratra", "com.braratra.widget.MediumWidget"),PackageManager.COMPONENT_ENABLED_STATE_DISABLED ,PackageManager.DONT_KILL_APP);
	}

	/**
	 * Queries the tweets content provider for non-deleted public tweets, newest first, and returns
	 * at most 10 rows starting at page*tweets_per_page. For example, page 2 with 4 per page skips
	 * 8 rows. SQLite errors are swallowed and give null.
	 */
	static Cursor getTweets(Context context) {
		Cursor c = null;
		
		try {
			final String AUTHORITY = "twidroid.provider.Tweet";
			final ContentResolver contentResolver = context.getContentResolver();
			final Uri TWEETS = Uri.parse("content://" + AUTHORITY + "/tweets");
			c = contentResolver.query(TWEETS, null, "deleted=0 and is_public=1", null, "created_at desc LIMIT 10 OFFSET " + page*tweets_per_page);
		} catch (SQLiteFullException e) {
		} catch (SQLiteException ex) {
		}
		return c;
	}
	
	static String getImageName(String dir, String screenname, long userid, String url2) {
		String imagename = null;
		if (url2 != null && url2.length() >= 4) {
			String ending = "";
			imagename = "";
			try {
				ending = url2.substring(url2.lastIndexOf('.'));
				imagename = dir + screenname + "_" + userid + ending;
			} catch (Exception e) {
			}
		}
		return imagename;
	}
	
	/**
	 * Wraps getTweets so callers only get a cursor that has rows. A null or empty result is closed
	 * and reported as null, and receiverRunning is cleared in that case and when the database is
	 * corrupt. If counting the rows throws SQLiteFullException, a toast asks the user to free
	 * space and the cursor is still returned.
	 */
	static Cursor getTheTweets(Context context) {
		Cursor c = null;
		try {
		   Cursor tweets = getTweets(context);
	
		   try {
			   // an empty result is reported as no cursor at all
			   if (tweets == null || tweets.getCount() == 0) {   	
					if (tweets != null) tweets.close();
					receiverRunning = false;
					return c;
			   }
		   } catch (SQLiteFullException ex) {
		      	Toast.makeText(context, "Twidroyd Database error: SQLiteFullException: " +
		    	      "Disk is full. Please clear the cache or uninstall not needed applications." , Toast.LENGTH_LONG).show();
		      	receiverRunning = false;
		   }
		   c = tweets;
		} catch (SQLiteDatabaseCorruptException ex) {
			receiverRunning = false;
		}
		return c;
	}
	
	
	/**
	 * Builds and publishes the widget layout. If setup.ok is false, it shows the clear layout with
	 * a message and a robot button that opens the client. Otherwise it wires every button, fills
	 * the mention and direct counts, and renders up to three rows from the current page. The
	 * finally block closes the cursor and resets receiverRunning. A call that finds the guard set
	 * returns before that block is entered.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
    	// Span objects for the bold, coloured screen-name prefix of each tweet line.
    	ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(0xFF5ec8e3);
    	StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
		Cursor c = null;
		// Cleared before the guard check, so the branches below always build a new RemoteViews.
		views = null;
		
		if (receiverRunning) {
			Log.i(TAG, "receiver Running!");
			return;
		}
		try {
			// Rows per page come from a string resource. A non-numeric value falls back to 2, and
			// HTC models override it with 1 just below.
			tweets_per_page = Integer.parseInt(context.getText(R.string.medium_widget_tweet_number).toString());
		} catch (NumberFormatException e){
			tweets_per_page = 2;
			e.printStackTrace();
		}
		
		// HTC devices page one tweet at a time
    	if (Build.MODEL.contains("HTC"))
    		tweets_per_page = 1;
		
		// Set before any preference or provider access, so refresh requests from the scroll and
		// broadcast receivers return early while this one runs.
		receiverRunning = true;
		try {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// setup.ok marks a configured account; without it only the clear layout is shown.
		if (settings.getBoolean("setup.ok", false) == false) {
				if (views == null) {
					
					views = new RemoteViews(context.getPackageName(), LAYOUT_RESOURCE_ID_EMPTY);
					
					if (settings.getBoolean("setup.ok", false))
						views.setTextViewText(R.id.text_content, context.getText(R.string.info_only_available_pro));
				    else
				    	views.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));
					
				    Intent twidroid = new Intent(context, TwidroidClient.class);
		    	    views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, twidroid, 0));
		
	   	    		c = getTheTweets(context); 
		   	    
					if (c != null) {
						// Resolves each column by name from the returned cursor and replaces the
						// static default positions; a column that is missing gives -1.
						COLUMN_USERID = c.getColumnIndex("sender_id");
						COLUMN_MESSAGE = c.getColumnIndex("message");
						COLUMN_CREATED= c.getColumnIndex("created_at");
						COLUMN_USERNAME = c.getColumnIndex("user_screenname");
						COLUMN_AVATAR = c.getColumnIndex("user_avatar");
						COLUMN_TSOURCE = c.getColumnIndex("tsource");
						COLUMN_REPLYTO = c.getColumnIndex("in_reply_to_user_id");
						COLUMN_RETWEET = c.getColumnIndex("retweeted_status_id");
					}
				}
		} else {	    
			String cache;
			// Avatars are cached on external storage when it is readable; otherwise they go in the
			// app's private files directory under the data directory.
			if (Environment.getExternalStorageDirectory().canRead())
				cache = Environment.getExternalStorageDirectory()+"/data/twidroyd/";
			else
				cache = "/data"+Environment.getDataDirectory()+"/com.braratra/files/";
		
		
	   	    c = getTheTweets(context);
	   	    
			    if (views == null) {
			    	views = new RemoteViews(context.getPackageName(), LAYOUT_RESOURCE_ID);
			    	
					// HTC devices hide the second tweet
			    	if (Build.MODEL.contains("HTC"))
			    		views.setViewVisibility(R.id.tweet2_id, View.GONE);
					
			    	Intent twidroid = new Intent(context, TwidroidClient.class);

			    	// On HTC, the status box opens the main client with the tweet-box flag set.
			    	// The data URI built from elapsedRealtime makes each intent distinct under
			    	// Intent.filterEquals, so a new PendingIntent is created instead of reusing
			    	// one with older extras. Other models open SendTweet.
			    	if (Build.MODEL.contains("HTC"))
			    		views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, 
			    		new Intent(context, TwidroidClient.class).putExtra("twidroid.open_tweet_box",true).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0));
			    	else
			    		views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));
				    
			    	Intent twidroidDirects = new Intent(context, DirectMessagesThreads.class);
			    	Intent twidroidMentions = new Intent(context, TwidroidMentions.class);
			    	Intent twidroidSearch = new Intent(context, TwitterSearch.class);
			    	
			    	// The robot icon and all three tweet rows open the main client.
			    	views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	views.setOnClickPendingIntent(R.id.tweet1_id, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	views.setOnClickPendingIntent(R.id.tweet2_id, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	views.setOnClickPendingIntent(R.id.tweet3_id, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	
			    	views.setOnClickPendingIntent(R.id.tweet1_text, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	views.setOnClickPendingIntent(R.id.tweet2_text, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	views.setOnClickPendingIntent(R.id.tweet3_text, PendingIntent.getActivity(context, 0, twidroid, 0));
			    	views.setOnClickPendingIntent(R.id.mentions, PendingIntent.getActivity(context, 0, twidroidMentions, 0));
			    	views.setOnClickPendingIntent(R.id.directs, PendingIntent.getActivity(context, 0, twidroidDirects, 0));
			    	views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 0, twidroidSearch, 0));
			    	
			    	// The scroll buttons send broadcasts with the actions that ScrollReceiver
			    	// checks; it moves page and triggers a refresh.
			    	Intent clickintent = new Intent("twidroid.widget.SCROLLDOWN");
			    	PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0 /* no requestCode */, clickintent, PendingIntent.FLAG_UPDATE_CURRENT);
			    	views.setOnClickPendingIntent(R.id.scroll_down, pendingIntentClick);

			    	Intent clickintent2 = new Intent("twidroid.widget.SCROLLUP");
			    	PendingIntent pendingIntentClick2 = PendingIntent.getBroadcast(context, 0 /* no requestCode */, clickintent2, PendingIntent.FLAG_UPDATE_CURRENT);
			    	views.setOnClickPendingIntent(R.id.scroll_up, pendingIntentClick2);
			    	
				   	if (c != null) {
						COLUMN_USERID = c.getColumnIndex("sender_id");
						COLUMN_MESSAGE = c.getColumnIndex("message");
						COLUMN_CREATED= c.getColumnIndex("created_at");
						COLUMN_USERNAME = c.getColumnIndex("user_screenname");
						COLUMN_AVATAR = c.getColumnIndex("user_avatar");
						COLUMN_TSOURCE = c.getColumnIndex("tsource");
						COLUMN_REPLYTO = c.getColumnIndex("in_reply_to_user_id");
						COLUMN_RETWEET = c.getColumnIndex("retweeted_status_id");
				   	}
			    }
		  	    // The counts are set again on every refresh that reaches this branch.
		  	    views.setTextViewText(R.id.mentions, String.valueOf(TwidroidPreferences.getMentionsCount(context) + " " + context.getText(R.string.widget_label_mentions)));
		 	    views.setTextViewText(R.id.directs, String.valueOf(TwidroidPreferences.getDirectCount(context) + " " + context.getText(R.string.widget_label_directs)));

		 	    // The three slots are filled in cursor order. Because the layout is new, a slot
		 	    // with no matching row shows what the layout resource defines.
		 	    if (c != null) {
					if (c.moveToFirst()) {
				   	    // ImageCache receives the local file name and the remote avatar URL; a
				   	    // null result falls back to the app icon.
				   	    imageuri = ImageCache.getImage(getImageName(cache, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR)), c.getString(COLUMN_AVATAR));
				   	    if (imageuri != null)
				   	    	views.setImageViewUri(R.id.tweet1_icon, imageuri);
				   	    else
				   	    	views.setImageViewResource(R.id.tweet1_icon, R.drawable.appicon_free);
					    views.setTextViewText(R.id.tweet1_source, createInfoText(context, c));
						// Builds "screenname message" and applies bold and colour to the screen
						// name only. For "sam" and "hi" the text is "sam hi", and both spans cover
						// 0 to 3.
						SpannableStringBuilder text = new SpannableStringBuilder();
						text.append(c.getString(COLUMN_USERNAME));
						int lengthOfPart1 = text.length();
						text.append(" ").append(c.getString(COLUMN_MESSAGE));
						text.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						text.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				   	    views.setTextViewText(R.id.tweet1_text, (text));
					}
					if (c.moveToNext()) {
				   	    imageuri = ImageCache.getImage(getImageName(cache, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR)), c.getString(COLUMN_AVATAR));
				   	    if (imageuri != null)
				   	    	views.setImageViewUri(R.id.tweet2_icon, imageuri);
				   	    else
				   	    	views.setImageViewResource(R.id.tweet2_icon, R.drawable.appicon_free);
					    views.setTextViewText(R.id.tweet2_source, createInfoText(context, c));
						SpannableStringBuilder text = new SpannableStringBuilder();
						text.append(c.getString(COLUMN_USERNAME));
						int lengthOfPart1 = text.length();
						text.append(" ").append(c.getString(COLUMN_MESSAGE));
						text.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						text.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				   	    views.setTextViewText(R.id.tweet2_text, (text));
					}
					if (c.moveToNext()) {
				   	    imageuri = ImageCache.getImage(getImageName(cache, c.getString(COLUMN_USERNAME), c.getLong(COLUMN_USERID), c.getString(COLUMN_AVATAR)), c.getString(COLUMN_AVATAR));
				   	    if (imageuri != null)
				   	    	views.setImageViewUri(R.id.tweet3_icon, imageuri);
				   	    else
				   	    	views.setImageViewResource(R.id.tweet3_icon, R.drawable.appicon_free);
					    views.setTextViewText(R.id.tweet3_source, createInfoText(context, c));
						SpannableStringBuilder text = new SpannableStringBuilder();
						text.append(c.getString(COLUMN_USERNAME));
						int lengthOfPart1 = text.length();
						text.append(" ").append(c.getString(COLUMN_MESSAGE));
						text.setSpan(appWidgfetforegroundColor, 0, lengthOfPart1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						text.setSpan(appWidgetBoldStyle, 0, lengthOfPart1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
				   	    views.setTextViewText(R.id.tweet3_text, (text));
					}
		 	    }	    
		}
		
		try {
			long timer = System.currentTimeMillis();
			// The cursor is closed before publishing; the finally block skips cursors that are
			// already closed.
			if ( c != null) c.close();
			// Publishes to every instance of this provider.
			appWidgetManager.updateAppWidget(new ComponentName(context, MediumWidget.class), views);
			Log.i("HomeScreen", AppWidgetManager.class.getName() +".updateAppWidget " +
					(System.currentTimeMillis()- timer) + "ms");
		} catch (Exception e) {
			receiverRunning = false;

			e.printStackTrace();
		}
		receiverRunning = false;
		} finally {
			// Runs on success and on any exception thrown inside the try, releasing both the
			// cursor and the guard.
			if (c != null && !c.isClosed()) c.close();
			receiverRunning = false;
		}
	}
	
    /**
     * Builds the line under a tweet as "<relative time> <from label> <source>". created_at is
     * multiplied by 1000 before getCreatedAsDistance, so it is treated as seconds: 1700 becomes
     * 1700000 ms. It reads COLUMN_CREATED and COLUMN_TSOURCE, which must already be resolved for
     * this cursor.
     */
    public static String createInfoText(Context context, Cursor c) {
		final StringBuilder b = new StringBuilder();
		b.append(TwitterApiPlus.getCreatedAsDistance(c.getLong(COLUMN_CREATED)*1000));
		
		b.append(" ").append(context.getText(R.string.tweet_label_from)).append(" ");
		b.append(c.getString(COLUMN_TSOURCE));
		
		return b.toString();
	}

}
