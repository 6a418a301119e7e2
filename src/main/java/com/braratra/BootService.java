/*
 * Reacts to a broadcast (its log names BOOT_COMPLETED) by loading preferences and the stored
 * account on a background thread. Back on the UI thread it schedules a repeating wakeup alarm that
 * starts BackgroundService, and it can also post an ongoing status-bar notification. On Honeycomb
 * and later, goAsync holds the broadcast open until onPostExecute calls finish. The fields prefs
 * and account are written in doInBackground and read only in onPostExecute, which AsyncTask runs
 * after it.
 */
package com.braratra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.misc.TwitterApiPlus;

public class BootService extends BroadcastReceiver {
    
	TwitterAccount account;

	final String TAG = "TwidroydBootService";

	protected PendingIntent mAlarmSender;

	public TwidroidPreferences prefs;

	// keeps the broadcast, and so the process, alive until the task has scheduled the alarm
	// (goAsync exists from Honeycomb on)
	PendingResult pendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			pendingResult = goAsync();
		(new InitTask()).execute(context);
	
		Log.i(TAG,"::onReceive android.intent.action.BOOT_COMPLETED finished");
	}
	
	private class InitTask extends AsyncTask<Context, Void, Context> {

	    protected Context doInBackground(Context... params) {

		
			prefs =  new TwidroidPreferences(params[0]);
			account =  new TwitterAccount(TwitterApiPlus.getDB(params[0]));
			
			return params[0];
	    }

	    protected void onPreExecute() {
	    	
	    }

	    protected void onPostExecute(Context ctx) {

        	if ( prefs.isEnableStartAtBootTime() && prefs.isEnableBackgroundNotifications() ) {
    	        try {
					mAlarmSender = PendingIntent.getService(ctx,
					        0, new Intent(ctx, BackgroundService.class)
					        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
	        		
		    		// The first alarm fires a third of the update interval after now, with the
		    		// interval in minutes converted to ms; for an interval of 15 that is
		    		// 15/3*1000*60 = 300000 ms.
		    		long firstTime = SystemClock.elapsedRealtime() + prefs.getUpdateInterval()/3*1000*60;
		    		
		    		// An account without credentials, or an interval of 10000 minutes or more,
		    		// leaves no alarm scheduled and takes the else branch's log.
		    		if ( account.has_credentials() && prefs.isEnableBackgroundNotifications() && prefs.isEnableStartAtBootTime() && prefs.getUpdateInterval() < 10000 ) {
			            // Schedule the alarm!
		    			Log.i(TAG,"::onReceive ++++++++++++++ Launching Twidroid Service - interval: "+prefs.getUpdateInterval()+" +++++++++++++");
			            AlarmManager am = (AlarmManager)ctx.getSystemService(ctx.ALARM_SERVICE);
			            // Inexact repeating lets the system batch wakeups. ELAPSED_REALTIME_WAKEUP
			            // matches the elapsedRealtime base of firstTime and wakes the device, and
			            // the period is the interval in minutes converted to ms.
			            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			    		        firstTime, prefs.getUpdateInterval()*1000*60 , mAlarmSender);
			            // show persistent info message
			    		if ( prefs != null && prefs.isShow_notification_icon() ){
			    			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 
			    					0, new Intent(ctx, TwidroidClient.class)
			    	                .putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND), 0);
			    	
			    			NotificationManager mNM = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
			    			Notification notification = new Notification(R.drawable.icon_statusbar_i,
			    					null, System.currentTimeMillis());
			    	
							notification.setLatestEventInfo(ctx,
									ctx.getText(R.string.twidroid_service_label),
									null, contentIntent);
			    	
			    			// Ongoing and no-clear keep the notification in the status bar until
			    			// code cancels it; it is posted under the id R.string.info_new_tweets,
			    			// so a later notify with that id replaces it.
			    			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			    			mNM.notify(R.string.info_new_tweets, notification);	
			    		}	    			
		    		}
		    		else{
		    			Log.i(TAG,"++++++++++ Twidroid Background Notifications ***DISABLED*** +++++++++++");
		    		}
				} catch (Exception e) {
					// A failure while building the alarm or the notification is only logged, and
					// the finish below still runs.
					Log.i(TAG,"::onReceive ++++++++++++++ Twidroid Service start failed. +++++++++++++++ "+e.toString());
				}

        	}
        	// pendingResult stays null before Honeycomb, where goAsync was not called.
        	if (pendingResult != null)
        		pendingResult.finish();
	    }
    }
}
