/*
 * Pages through a user search for the current slug on a background thread, appending each page on
 * the handler's thread. The page to request is derived from how many users are already held, so
 * the next page is correct only while every earlier page was full. Errors show a popup and a
 * dialog and stop paging.
 */
package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.List;

public class SearchUsersAdapter extends FollowersAdapter {
	protected static final String TAG = "SearchUsersAdapter";
	
	boolean isFillBuffer = false;
	
	public SearchUsersAdapter(TwidroidActivity ctx, Handler handler,
			int fontSize, TwitterApiWrapper api, String username,
			boolean invertColors) {
		super(ctx, handler, fontSize, api, username, invertColors);
	}

	@Override
	public void fillBuffer() {
		if (!isFillBuffer) {
			isFillBuffer = true;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						// 20 users per page; a full page means more may follow
						final List<TwitterApiWrapper.User> newusers = api.getSearchUsers(users.size() / 20, slug);
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								users.addAll(newusers);
								// With 40 users held, the request asked for page 2; a reply of 20
								// keeps paging on, while 19 or fewer stops it.
								hasMoreUsers = newusers.size() > 19;
								notifyDataSetChanged();
							}
						});

					} catch (Exception e) {
						Log.i(TAG, ">>>" + e.toString());
						// The over-capacity message is chosen when the error says the reply was
						// not a JSON array.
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
