/*
 * Backs a list of retweets that loads pages on a background thread and applies them on the
 * handler's thread. The chosen filter picks which API call fetches each page, and reload resets
 * the list, page counter and load flag before starting a fresh load. A generation counter, bumped
 * by each reload, tags every load so that results, errors and flag clearing from an older load are
 * ignored once a newer one has begun.
 */
package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.ArrayList;
import java.util.List;

public class RetweetAdapter extends TweetAdapter {
	
	static final String TAG="RetweetAdapter";

	int page = 1;
	/**
	 * Read on both the worker thread and the handler thread; volatile so a running worker sees a
	 * reload's increment.
	 */
	volatile int generation = 0;
	public enum RETWEET_FILTER{
		RETWEETS_OF_ME,
		RETWEETS_BY_ME,
		RETWEETS_TO_ME
	};

	private RETWEET_FILTER currentFilter = RETWEET_FILTER.RETWEETS_OF_ME;

	String username;

	TwitterApiWrapper api;
	
	public RetweetAdapter(TwidroidActivity ctx,  Handler mHandler, int fontSize, TwitterApiWrapper api, String username, boolean invertColors, boolean enableAvatars, boolean displayScreenNames, RETWEET_FILTER currentFilter) {
		super(new ArrayList<TwitterApiWrapper.Tweet>(), mHandler, fontSize, displayScreenNames, ctx, enableAvatars, invertColors);
		
		this.username=username;
		this.api=api;
		this.currentFilter = currentFilter;
		this.reload();
	}
	
	public void setFilter(RETWEET_FILTER filter){
		this.currentFilter = filter;
		this.reload();
	}

	@Override
	public void fillBuffer() {
		// Only one load runs at a time; the finally block below clears the flag even when the
		// request throws, unless a reload has already started a newer load.
		if (!isFillBuffer){
			isFillBuffer = true;
			// Captured so each posted callback can tell whether a reload happened meanwhile; a
			// load started at generation 3 is dropped once reload has made it 4.
			final int gen = generation;
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						List<TwitterApiWrapper.Tweet> newtweets = null;
						Log.i(TAG, "Loading retweets page  " +page );
						
						switch (currentFilter) {
						case RETWEETS_OF_ME:
							newtweets = api.getRetweets_of_me(page);
							break;
						case RETWEETS_BY_ME:
							newtweets = api.getRetweeted_by_me(page);
							break;
						// RETWEETS_TO_ME lands here.
						default:
							newtweets = api.getRetweeted_to_me(page);
							break;
						}
	
						if (newtweets != null)
						{
							final List<TwitterApiWrapper.Tweet> result = newtweets;
							mHandler.post(new Runnable() {
								public void run() {
									if (gen != generation)
										return;
									// The page advances only when a result is applied, so a stale
									// or failed load leaves it unchanged; an empty page ends
									// paging.
									page ++;
									tweets.addAll(result);
									hasMoreUsers = result.size() > 0;
									notifyDataSetChanged();
								}
							});
						}
						
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
						if (gen == generation) {
						hasMoreUsers = false;
						twidroid.setPopUpMessage(twidroid.getText(R.string.alert_connection_failed).toString());
						mHandler.post(new Runnable(){
							@Override
							public void run()
							{
								twidroid.myShowDialog(1);
							}
						});
						}
					}
					finally
					{
						mHandler.post(new Runnable() {
							public void run() {
								if (gen == generation)
									isFillBuffer=false;
							}
						});
					}
					
					// Posted whether the load succeeded or failed.
					mHandler.post(new Runnable(){
						@Override
						public void run()
						{
							notifyDataSetChanged();
						}
					});
					
				}
			});
			thread.start();
		}
	}

	public void reload() {
		generation++;
		// Cleared here so the fillBuffer call below starts at once, even while an older load is
		// still running.
		isFillBuffer = false;
		tweets.clear();
		notifyDataSetChanged();
		hasMoreUsers = true;
		page = 1;
		fillBuffer();
	}

}
