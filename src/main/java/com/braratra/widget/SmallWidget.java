/*
 * Drives the 4x1 home-screen widget, which shows no tweet content: only a status box, a robot icon
 * that opens the main client, and a search button. Its callbacks follow MediumWidget. onEnabled
 * and onDisabled toggle the provider component, onReceive routes deletion broadcasts to onDeleted,
 * and onUpdate and the app broadcast receiver call the static updateAppWidget. That method builds
 * a new RemoteViews on each call and pushes it to every instance, guarded by the static
 * receiverRunning flag.
 */
package com.braratra.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.braratra.R;
import com.braratra.SendTweet;
import com.braratra.TwidroidClient;
import com.braratra.TwitterSearch;

public class SmallWidget extends AppWidgetProvider {
   	private static final String TAG = "SmallWidget";
   	

	/**
	 * Re-entrancy guard: it is set while updateAppWidget runs, so a second call in that time
	 * returns without building a layout.
	 */
	static boolean receiverRunning = false;

	static RemoteViews views = null;
    static final int LAYOUT_RESOURCE_ID = R.layout.widget_4x1;
    /**
     * Same layout resource as LAYOUT_RESOURCE_ID.
     */
    static final int LAYOUT_RESOURCE_ID_EMPTY = R.layout.widget_4x1;
    
    static SharedPreferences settings = null;
    
    /**
     * Reset by onUpdate; ScrollReceiver does not change it.
     */
    static int page;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		page=0;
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
		receiverRunning = false;
		views = null;
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.braratra", "com.braratra.widget.SmallWidget"),PackageManager.COMPONENT_ENABLED_STATE_ENABLED ,PackageManager.DONT_KILL_APP);
		
	}
	
	/**
	 * Filters broadcasts the same way as MediumWidget.onReceive. A configuration change clears the
	 * cached layout and still reaches super.onReceive, while a deletion broadcast with a valid id
	 * goes only to onDeleted.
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
		views = null;
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.braratra", "com.braratra.widget.SmallWidget"),PackageManager.COMPONENT_ENABLED_STATE_DISABLED ,PackageManager.DONT_KILL_APP);
	}

	/**
	 * Builds a new layout and publishes it to all instances through the provider's ComponentName;
	 * the appWidgetId argument is not read.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		if (receiverRunning) {
			Log.i(TAG, "receiver Running!");
			return;
		}
		
		receiverRunning = true;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			views = new RemoteViews(context.getPackageName(), LAYOUT_RESOURCE_ID);
            
			// On HTC models, the status box opens the client with the tweet-box flag set. The
			// elapsedRealtime data URI keeps each intent distinct, so the PendingIntent is not
			// reused with older extras. Other models open SendTweet.
			if (Build.MODEL.contains("HTC"))
				views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, 
						new Intent(context, TwidroidClient.class).putExtra("twidroid.open_tweet_box",true).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())), 0));
			else
		    	views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(context, SendTweet.class), 0));

			Intent twidroid = new Intent(context, TwidroidClient.class);
	    	Intent twidroidSearch = new Intent(context, TwitterSearch.class);
	    	
	    	views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0, twidroid, 0));
	    	views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 0, twidroidSearch, 0));

	    	
		    try {
				long timer = System.currentTimeMillis();
				appWidgetManager.updateAppWidget(new ComponentName(context, SmallWidget.class), views);
				Log.i("HomeScreen", AppWidgetManager.class.getName() +".updateAppWidget " +
						(System.currentTimeMillis()- timer) + "ms");
			} catch (Exception e) {
				receiverRunning = false;

				e.printStackTrace();
			}
			// The guard is cleared whether publishing succeeds or throws.
			receiverRunning = false;
	}
}
