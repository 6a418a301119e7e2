/*
 * Searches users near a given location for the current slug on a background thread and adds them
 * to the list in one go. Only one request is made, so after any outcome hasMoreUsers is false and
 * no further page is asked for. Failures set a popup message and post a dialog; a list refresh is
 * posted after every attempt.
 */
package com.braratra.adapter;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.List;

public class SearchTweetUpAdapter extends SearchUsersAdapter {
	protected static final String TAG = "SearchTweetUpAdapter";
	/**
	 * Set only by the constructor and passed unchanged to each search.
	 */
	Location current_location = null;
	boolean isFillBuffer = false;

	public SearchTweetUpAdapter(TwidroidActivity ctx, Handler handler,
			int fontSize, TwitterApiWrapper api, String username,
			boolean invertColors, Location current_location) {
		super(ctx, handler, fontSize, api, username, invertColors);
		
		this.current_location = current_location;
	}

	@Override
	public void fillBuffer() {
		if (!isFillBuffer) {
			isFillBuffer = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						final List<TwitterApiWrapper.User> newusers = api.searchTweetUp(slug, current_location, 0);
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								users.addAll(newusers);
								hasMoreUsers = false;
							}
						});

					} catch (Exception e) {
						Log.i(TAG, ">>>" + e.toString());
						// An error text saying the reply was not a JSON array is reported as over
						// capacity rather than as a connection failure.
						if (e.toString().contains("A JSONArray text must start with '['")) {
							Log.i(TAG, "Too many tweets detected!");
							ctx.setPopUpMessage(ctx.getText(R.string.alert_over_capacity).toString());
						} else {
							ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
						}
						
						hasMoreUsers = false;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								ctx.myShowDialog(1);
							}
						});
						
					} finally {
						clearFillBufferLater();
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});

				}
			});

			thread.start();
		}
	}	
}
