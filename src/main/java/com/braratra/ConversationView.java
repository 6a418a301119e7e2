/*
 * Shows one conversation as a list by following reply links backward from a single tweet. onCreate
 * reads the tweet id passed through the shared ipc field, clears that field, binds views and list
 * listeners, and may switch the API to a requested account. Each onResume calls showTweets, which
 * runs on a worker thread and either redraws the list from tweetlists on the UI handler or, when
 * that list is empty, calls updateTweets to rebuild it. updateTweets skips a new load while the
 * static isUpdating flag is set and capi exists, fetches each tweet through getTweet (cache first,
 * then the API), and reports failures through progress text, pop-up messages and dialog 1.
 */
package com.braratra;

import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

public class ConversationView extends TwidroidActivity
{
	/**
	 * Tweet the reply chain starts from; onCreate also makes it the reply-to target for new
	 * tweets.
	 */
	long conversation_tweet_id;
	/**
	 * When true, showTweets sets the adapter on the list again instead of only updating its data.
	 */
	boolean forceRefresh = false;
	String TAG = "ConversationView";

	private static final int JUMP_TO_TOP_MENU_ID = 19;
	private static final int NEW_TWEET_MENU_ID 	= 41;
	private final int REFRESH_MENU_ID = 61;

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		setContentView(R.layout.main_mentions);

		//Set title
		actvitySpinner 	= (ProgressBar) findViewById(R.id.activityspinner);
		activityText	= (TextView) findViewById(R.id.progresstext);
		TextView title_text		= (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_conversations));
		version_view	= (TextView) findViewById(R.id.charsleft);
		
		textMessage = (MyEditText) findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);

		if (prefs.isEnableAutocomplete()) {
			// With autocomplete enabled, the AT button of the edit box opens dialog 372.
			textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				public void buttonPress(String text) {
					myShowDialog(372);
				}
			});
		}

		accountSpinner	= (AccountSpinner) findViewById(R.id.account_spinner);
		//get the id to follow the conversation
		conversation_tweet_id = this.getIpc_tweet_id();
		//Reset ipc id
		this.setIpc_tweet_id(-1);
		this.setTweetReplyToId(conversation_tweet_id);
		
		textMessage.setOnKeyListener(new CharKeyCounterListener());

		getListView().setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v,int keyCode, KeyEvent event) {
				// Only the centre key opens dialog 30 for the selected row. Returning false lets
				// the list still handle the key normally.
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
				{
					Log.i(TAG,"KeyDown");
					if(setCurrentStatus(getListView().getSelectedItemPosition())){
						myShowDialog(30);
					}
				}
				return false;
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1,int position,long id){
				Log.i(TAG,"ItemOnClick");
				if(setCurrentStatus(position)){
					myShowDialog(30);
				}
			}
		});

		assignDockLayouts(-1);
		assignActionLayouts();
		assignHoverButtonLayouts(accountSpinner);
		int user_account_id = getIPCAccountId();
		// The request carries an account id, not a list index, so it is first mapped to the
		// account's position in the cached account list. Values of 0 or less keep the current
		// account.
		if(user_account_id > 0)
			getCachedApi().getTwitterApi().setAccount((TwitterAccount) getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(user_account_id)));

		//Default view - hide spinner, tweetbox and clear account name
		showSpinner(false);
		showTweetBox(false);
		if(mAccountNameView != null)
			mAccountNameView.setText("");
	}

	@Override
    protected void onResume() {
		super.onResume();
		loadprefs(true);
		getCachedApi();
		showTweets(true);
		this.trackPageView("/conversations");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled = false;
		// Only Back is handled, by closing the activity. Every other key returns false without
		// calling the superclass.
		if((keyCode==KeyEvent.KEYCODE_BACK)){
			Log.i(TAG,"Back pressed");
			finish();
			handled = true;
		}
		return handled;
	}

    /** Show the loaded conversation, or load it if the list is empty **/
	@Override
    public void showTweets(final boolean jump_to_timeline){
		new Thread(new Runnable() {
			public void run() {
				try{
					// An empty list means nothing is loaded yet, so the chain is fetched.
					// Otherwise the stored tweets are pushed to the adapter on the UI thread,
					// because views can't be touched from this worker thread.
					if(tweetlists.size() == 0){
						updateTweets();
					}else{
						mHandler.post(new Runnable(){
							public void run(){
								try{
									listadapter.setTweets(tweetlists);
									if(forceRefresh){
										Log.i(TAG,"force move to top");
										setListAdapter(listadapter);
									}
									showSpinner(false);
								}catch(Exception te){}
							}
						});
					}
				}catch(TwitterException e){
					popupMessage = e.toString();
					Log.i(TAG, "showTweets error is "+e.toString());
					mHandler.post(new Runnable(){
						public void run(){
							try{
								setProgressAndMessage(100, getText(R.string.alert_connection_failed));
								myShowDialog(1);
							}catch (Exception te){}
						}
					});
				}
			}
		}).start();
    }
	
	
	/**
	 * Update the twitter data from the internet
	 */
	@Override
    public void updateTweets(){
		//Dont run more than one update at once
		if(TwidroidActivity.isUpdating && capi != null){ 		
			Log.i(TAG,"Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
		} else {
			Log.i(TAG,"updateInbox");
			TwidroidActivity.isUpdating = true;
            showSpinner(true);
			new Thread(new Runnable() {
				public void run() {
					try {
						// This message goes to mHandler before any network work, so the loading
						// text is shown while the chain is fetched.
						Message msg = new Message();
		    			msg.what = 18888;
		    			msg.arg1 = 4;
		    			msg.obj = getText(R.string.info_loading_conversation);
						mHandler.sendMessage(msg);
						//Walk the reply chain back from the conversation tweet
						long next_tweet_id = conversation_tweet_id;
						tweetlists.clear();
						TwitterApiWrapper.Tweet t;
						// Each tweet's in_reply_to_status_id becomes the next id, and the walk
						// stops at an id of 1 or less. Example: 300 replies to 200, 200 replies to
						// 100, and 100 has 0, so tweets 300, 200 and 100 are added in that order.
						// A null tweet from getTweet throws NullPointerException here, which the
						// first catch handles.
						while(next_tweet_id > 1){
							t = getTweet(next_tweet_id);
							listadapter.addTweet(t);
							next_tweet_id = t.in_reply_to_status_id;
						}

				        mHandler.post(new Runnable() {
				        	public void run() {
				    			showSpinner(false);
				    		}
				    	}
				        );
					} // end try
					catch (NullPointerException e) {
						try{
							isUpdating = false;
							// The flag is cleared before the message is built. If building it
							// throws as well, both exceptions are only logged.
							setProgressAndMessage(100, getCachedApi().getTwitterApi().getAcount().serviceName() +" " + getText(R.string.alert_connection_failed));
							mHandler.post(new Runnable() {
			        			public void run(){
									myShowDialog(1);
								}
							});
						}catch (Exception e1){
							Log.i(TAG, "Exception " + e.toString() + " / " + e1.toString());
						}
					}
					catch (TwitterException e) {
						e.printStackTrace();
						isUpdating = false;
						// Authentication failure is detected by text in the exception message, not
						// by a reason code.
						if(e.toString().contains("Could not authenticate you")){
							setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
							setProgressAndMessage(100, getText(R.string.alert_authentication_failed));
							mHandler.post(new Runnable() {
								public void run() {
		    						myShowDialog(1);
								}
	    					});
						}else{
							// On the first refresh with reason 1, only the progress text is set.
							// No dialog is shown and the spinner is not hidden here.
							if(firstRefresh && e.getReason()==1){
								setProgressAndMessage(100, getText(R.string.alert_connection_failed));
							}else if(e.getReason() == 6){
								setPopUpMessage(getText(R.string.alert_no_view_permission).toString());
								mHandler.post(new Runnable() {
									public void run() {
										setProgressAndMessage(100, getText(R.string.alert_no_view_permission).toString());
										showSpinner(false);
			    						myShowDialog(1);
									}
		    					});
								isUpdating = false;
							} else if(e.toString().contains("Twitter is over capacity.")){
								setPopUpMessage(getText(R.string.alert_over_capacity).toString());
								mHandler.post(new Runnable() {
									public void run() {
										setProgressAndMessage(100, getText(R.string.alert_over_capacity).toString());
										showSpinner(false);
			    						myShowDialog(1);
									}
		    					});
								isUpdating = false;
							} else {
								try{
								// Other errors are split by the remaining rate limit. A value
								// below 1 gives the rate-limit message, and anything else gives a
								// connection failure prefixed with the account's service name.
								int ratelimit = capi.getTwitterApi().getRateLimitStatus();
								Log.d(TAG, "Rate Limit " + ratelimit);
								if(ratelimit < 1){
									setPopUpMessage(getText(R.string.alert_rate_limit).toString());
									isUpdating = false;
									setProgressAndMessage(100, getText(R.string.alert_rate_limit));
								} else {
									isUpdating = false;
									setProgressAndMessage(100, getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed));
									setPopUpMessage(getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed));
								}
								mHandler.post(new Runnable() {
								public void run() {
									showSpinner(false);
				            		myShowDialog(1);
								}
								});
								}catch (Exception e1){
									Log.i(TAG, "Exception " + e.toString() + " / " + e1.toString());
								}
							}
						}
						isUpdating = false;
					} // end catch
					// Reached after success and after every handled exception, so the flag is
					// always released when the thread finishes. Exceptions of any other type skip
					// this line.
					isUpdating = false;
				} // end run()
			}).start();
		}//end else
    }


	@Override
	public void setRecipient(String recepient) {
		// Forwards the chosen recipient straight to sendDirectMessage.
		sendDirectMessage(recepient);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        return true;
    }

    /** When menu button option selected */
	@Override
    public boolean onOptionsItemSelected (MenuItem item){
        // Ids not matched here fall through to the superclass handler.
        switch (item.getItemId()) {
			case NEW_TWEET_MENU_ID:
				toggleTweetbox();
                return true;
            case REFRESH_MENU_ID:
				updateTweets();
                return true;
			case JUMP_TO_TOP_MENU_ID:
				jump_to_top();
                return true;	
        }
		return super.onOptionsItemSelected(item);
	}

    /** Get a tweet from the cache, or from the API if it is not cached */
    public TwitterApiWrapper.Tweet getTweet(long tweet_id){
		TwitterApiWrapper.Tweet tweet;
		try{
			tweet = getCachedApi().getTweet(tweet_id);
		}catch(CursorIndexOutOfBoundsException e){
			tweet = getCachedApi().getTwitterApi().getTweet(tweet_id);
		}
		return tweet;
    }

    /**
     * Set the current status from a list position
     */
	@Override
    public boolean setCurrentStatus(long pos){
    	try{
			int position = new Long(pos).intValue();
			Log.i(TAG,"Position: "+pos);
    		currentStatus = ((TwitterApiWrapper.Tweet)(listadapter.getItem(position)));
    		return true;
    	}
		catch (Exception e) {
			e.printStackTrace();
            return false;
		}
    }
}
