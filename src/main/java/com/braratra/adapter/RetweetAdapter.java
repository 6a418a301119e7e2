package com.braratra.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists retweets for one of three filters, fetched one page at a time on a background thread and
 * appended to the tweet list.
 */
public class RetweetAdapter extends TweetAdapter {
	
	static final String TAG="RetweetAdapter";

	int page = 1;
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
		// request throws.
		if (!isFillBuffer){
			isFillBuffer = true;
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						List<TwitterApiWrapper.Tweet> newtweets = null;
						Log.i(TAG, "Loading retweets page  " +page );
						
						// RETWEETS_TO_ME is handled by the default branch, so any filter other
						// than the first two requests retweeted_to_me.
						switch (currentFilter) {
						case RETWEETS_OF_ME:
							newtweets = api.getRetweets_of_me(page);
							break;
						case RETWEETS_BY_ME:
							newtweets = api.getRetweeted_by_me(page);
							break;
						default:
							newtweets = api.getRetweeted_to_me(page);
							break;
						}
	
						// The page advances only when a list came back, so after a null result the
						// next load asks for the same page again.
						if (newtweets != null)
						{
							page ++;
							addThreadedList(newtweets);
						}
						
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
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
					finally
					{
						isFillBuffer=false;
					}
					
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

	/**
	 * Empties the list and restarts from page 1. hasMoreUsers is set true again so loading can
	 * resume after an earlier failure.
	 */
	public void reload() {
		tweets.clear();
		notifyDataSetChanged();
		hasMoreUsers = true;
		page = 1;
		fillBuffer();
	}

}
