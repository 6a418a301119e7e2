/*
 * Sends queued tweets from the outbox once the device has a network. register_CONNECTIVITY_CHANGE
 * installs a one-shot receiver on the application context. When a broadcast arrives with an
 * available network, the receiver unregisters itself and starts OutboxSendingTask. That task
 * probes the API and processes the outbox, or registers the receiver again if the probe fails. The
 * static flags is_updating and is_cleaning are shared by all receiver and task instances.
 */
package com.braratra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.braratra.misc.TwitterApiPlus;

import java.text.Format;
import java.text.SimpleDateFormat;

public class ConnectionAvailableReceiver {

    final static String TAG = "ConnectionAvailableReceiver";

    /**
     * is_updating is true from onPreExecute until the probe succeeds or the task ends, and
     * is_cleaning is true only while process_outbox runs.
     */
    private static boolean is_updating=false;
    private static boolean is_cleaning=false;
    
    
	/**
	 * On network status change, run outbox processing
	 * 
	 */
	static public void register_CONNECTIVITY_CHANGE(Context ctx) {
		ConnectionObserverReceiver mConnectionWatchingReceiver = new ConnectionObserverReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		Log.i(TAG,"Now watching android.net.conn.CONNECTIVITY_CHANGE to send tweets from outbox");
		// Registered on the application context, matching the application context that onReceive
		// unregisters from.
		ctx.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, filter);
	}
    
	private static class OutboxSendingTask extends AsyncTask<Context, Void, Context> {

	    protected Context doInBackground(Context... params) {

			TwitterApiPlus capi = new TwitterApiPlus(params[0],50);

		    // hh:mm a gives a 12-hour time with AM/PM, used only in the log line.
		    final Format formatter = new SimpleDateFormat("hh:mm a");
    		
	        Log.i(TAG,formatter.format(System.currentTimeMillis())+" sending tweets in background");

	        try {
	        	// Any exception from this call sends control to the outer catch, which treats the
	        	// network as not ready yet.
	        	capi.getTwitterApi().getRateLimitStatusUncaught();
	        	try {
					is_updating = false;
					// Skips processing while another task is already inside process_outbox.
					if ( !is_cleaning ) {
						is_cleaning = true;
						try{
							capi.process_outbox(params[0]);
						}
						catch (Exception e){
							e.printStackTrace();
						}
						// Reset after the inner catch, so a failing process_outbox does not leave
						// the flag stuck at true.
						is_cleaning = false;
					}			
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG,"::run >> Update Receiver failed "+e.toString());
				}	            	
	        }
	        catch (Exception e){
	        	// not online yet: wait for the next connectivity change
	        	try{
	        		// Registering again is how this class retries, since the receiver unregistered
	        		// itself before starting the task.
	        		register_CONNECTIVITY_CHANGE(params[0]);
	        	}
	        	catch(Exception e2){
	        		e2.printStackTrace();
	        		Log.i(TAG,"::run >> Update Receiver failed "+e2.toString());
	        	}
	        }
	    	
	    	return params[0];
	    }

	    protected void onPreExecute() {
	    	is_updating = true;
	    }

	    protected void onPostExecute(Context ctx) {
	    	is_updating = false;
	    }

    }

    public static class ConnectionObserverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager 
	        connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
			
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			
	        Log.i(TAG,"android.net.conn.CONNECTIVITY_CHANGE received");
	        
	        if( activeNetInfo != null && activeNetInfo.isAvailable() ) {
	        	// Unregistered before the check below, so even a skipped broadcast leaves the
	        	// receiver off until register_CONNECTIVITY_CHANGE is called again.
	        	context.getApplicationContext().unregisterReceiver(this);

	        	if(is_updating) return;
	        	
	        	(new OutboxSendingTask()).execute( context );	        	
			    	                	
	        }
		}        
	}    
    
}
