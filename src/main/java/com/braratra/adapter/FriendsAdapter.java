/*
 * Builds the same paged list as the followers adapter, but fills it from the API's friends call.
 * fillBuffer fetches page users.size() / 100 for slug on a background thread and passes the result
 * to the inherited addThreadedList on the handler. On failure it hides the load-more row and shows
 * the connection-failed dialog.
 */
package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.List;

public class FriendsAdapter extends FollowersAdapter {

	protected static final String TAG = "FriendsAdapter";
	/**
	 * Hides the isFillBuffer field of FollowersAdapter; the fillBuffer below reads and sets this
	 * copy.
	 */
	boolean isFillBuffer = false;
	
	public FriendsAdapter(TwidroidActivity ctx, Handler handler, int twitterFontSize, TwitterApiWrapper api, String username, boolean invertColors) {
		super(ctx, handler, twitterFontSize, api, username, invertColors);
	}
	
	@Override
	public void fillBuffer() {
		if (isFillBuffer == false) {
			Log.i(TAG, "++++>>::Fillbuffer");
			isFillBuffer = true;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {		
						// The page index comes from the loaded count, e.g. 200 friends already
						// loaded requests page 2.
						List<TwitterApiWrapper.User> newusers = api.getFriends((users.size() / 100), slug);
						// The list is extended on the handler's thread; 100 or more results means
						// another page may exist.
						addThreadedList(newusers);
						
					} catch (Exception e) {
						Log.i(TAG, e.toString());
						
						// Show Error message
						hasMoreUsers = false;
						ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
						mHandler.post(new Runnable() {
							public void run() {
								ctx.myShowDialog(1);
							}
						});			
					} finally {
						clearFillBufferLater();
					}

					// Update UI
					mHandler.post(new Runnable() {
						public void run() {
							FriendsAdapter.this.notifyDataSetChanged();
						}
					});	
				}
			});

			thread.start();
		}	
	}
}
