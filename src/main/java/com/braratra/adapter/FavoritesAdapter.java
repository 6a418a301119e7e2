/*
 * Shows one user's favorite tweets, loaded page by page from the API on a background thread.
 * reload clears the list, resets the page counter to 1 and starts a load. Each successful fetch
 * advances the page and hands the tweets to the inherited addThreadedList. The isFillBuffer flag
 * keeps a second load from starting while one is running.
 */
package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends TweetAdapter {

	static final String TAG = "FavoritesAdapter";
	TwitterApiWrapper api;
	String username;
	/**
	 * Next favorites page to request; counting starts at 1.
	 */
	int page = 1;

	public FavoritesAdapter(TwidroidActivity context, Handler mHandler,	int twitterFontSize, TwitterApiWrapper api, String username,	boolean invertColors, boolean withAvatars, boolean displayScreenNames) {
		super(new ArrayList<TwitterApiWrapper.Tweet>(), mHandler, twitterFontSize, displayScreenNames, context, withAvatars, invertColors);
		this.username = username;
		this.api = api;

		// Loading of the first page starts as soon as the adapter is built.
		reload();
	}

	@Override
	public void fillBuffer() {
		if (isFillBuffer == false) {
			isFillBuffer = true;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "Loading favorites page  " + page);
						List<TwitterApiWrapper.Tweet> newtweets = api.getFavorites(username, page);
						// The page only advances when the API returns a list, so a null result
						// asks for the same page again next time.
						if (newtweets != null) {
							page++;
							addThreadedList(newtweets);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Show Error message
						hasMoreUsers = false;
						twidroid.setPopUpMessage(twidroid.getText(R.string.alert_connection_failed).toString());
						mHandler.post(new Runnable() {
							public void run() {
								twidroid.myShowDialog(1);
							}
						});
					} finally {
						// The guard is released whether the fetch succeeded or failed.
						isFillBuffer = false;
					}

					// Update UI
					mHandler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});

			thread.start();
		}
	}

	public void reload() {
		tweets.clear();
		hasMoreUsers = true;
		page = 1;
		fillBuffer();
	}

}
