/*
 * Asks the user to confirm, then clears the app's caches in the background and closes. onCreate
 * wires a cancel button that finishes the activity, and onStart requests dialog 0 through
 * myShowDialog. onCreateDialog answers with a yes/no alert: yes starts ClearCacheTask and no
 * dismisses and finishes. The task shows the feedback layout, resets the image cache and the
 * cached API's stores off the UI thread, then toasts and finishes.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

public class TwidroidClearCache extends TwidroidActivity {
	static final String TAG = "TwidroydClearCache";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.main_clearcache);
		Button b = (Button) findViewById(R.id.cancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the confirmation reappears each time the activity becomes
		// visible again.
		myShowDialog(0);
	}

	/**
	 * Nothing here to refresh, so the update hook does nothing.
	 */
	@Override
	void updateTweets() {
		
	}
	
	/**
	 * The id is ignored, so any requested dialog id yields this same confirmation.
	 */
	@Override
    public Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.pref_clearcache)
            .setMessage(R.string.dialog_are_you_sure)
            .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	new ClearCacheTask().execute();
                }
            })
            .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    /* User clicked Cancel */
                	dialog.dismiss();
                	finish();
                }
            })
           .create();
    }
	
	/**
	 * AsyncTask order matters: onPreExecute and onPostExecute run on the UI thread around
	 * doInBackground, so the views are touched only before and after the background work.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Log.i(TAG, "Clear Cache Started");
			try {
				TwitterApiPlus cap = getCachedApi();
				// Any exception from either reset is printed and swallowed, so onPostExecute still
				// shows the toast and closes the activity.
				ImageCache.reset();
				cap.clearall();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override protected void onPreExecute() {
			((LinearLayout) findViewById(R.id.userfeedback)).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Toast.makeText(getBaseContext(), getText(R.string.info_cache_cleared), 1).show();
			// Closing here ends the flow, since onStart would otherwise ask again.
			finish();
		}
    }
	
}
