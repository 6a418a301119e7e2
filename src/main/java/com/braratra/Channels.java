/*
 * Activity that first shows a grid of channel lists and, when one is picked, swaps to a gallery of
 * the same lists above a paged tweet list for the chosen one. One TwitterListGridAdapter feeds
 * both the grid and the gallery and tells them apart by the parent view. The visibility of
 * channelsMenu is the shared state that decides two things: what showTweets loads on its worker
 * thread (the channel catalogue or the selected list's tweets) and what the Back key does. Results
 * reach the UI thread through mHandler, and tweetlists, twitterList and current_page hold the
 * selected list's state, which showChannel resets.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.PostUpService;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.misc.UIHelper;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.velratra.android.twitter.TwitterListArray;
import com.braratra.adapter.TweetAdapter;
import com.braratra.ui.AccountSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Channels extends TwidroidActivity {
    static final String TAG = "Channels";

    Gallery channelGallery ;
    GridView channelsMenu ;
    TwitterListGridAdapter channelAdapter;
    /**
     * Replaced as a whole by showTweets when the catalogue loads; the adapter holds its own
     * reference, so it gets the new array through setTwitterLists.
     */
    TwitterListArray twitterLists = new TwitterListArray(); // available channel lists
    TwitterApiWrapper.TwitterList twitterList = null;
	protected LayoutInflater mInflater;
	/**
	 * Authors seen in the loaded pages, keyed by screen name; cleared each time another list is
	 * shown.
	 */
	HashMap<String,TwitterApiWrapper.User> listUsers = new HashMap<String,TwitterApiWrapper.User>();

	private int current_page = 1;

	/**
	 * Used both as the options menu item id and as the managed dialog id, so onOptionsItemSelected
	 * can pass it straight to myShowDialog.
	 */
	public final int DIALOG_CHANNEL_FEEDBACK =1665121;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        overrideInvertedBackground = true;
		setAdTargetingKeywords("uberchannels");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_channels);
        
        channelsMenu = (GridView) findViewById(R.id.channels_menu);
        channelGallery = (Gallery) findViewById(R.id.gallery);
        findViewById(R.id.dock_holder).setVisibility(View.GONE);
        
        assignDockLayouts(-1);
		disableShake = true;
        
        channelAdapter = new TwitterListGridAdapter(this, twitterLists); // shows the channel lists
        accountSpinner = ((AccountSpinner)findViewById(R.id.account_spinner)); 
        accountSpinner.setVisibility(View.GONE);
        channelsMenu.setAdapter(channelAdapter);
        channelGallery.setAdapter(channelAdapter);
        channelGallery.setVisibility(View.GONE);
        // Only the grid is visible at start, so the first showTweets, from onStart, loads the
        // channel catalogue.
        getListView().setVisibility(View.GONE);
		mInflater = LayoutInflater.from(this);
        
        // Set item click listeners
        channelsMenu.setOnItemClickListener(new GridView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                    // Picking from the grid also moves the gallery to the same position, so the
                    // gallery opens on the chosen list.
                    showChannel(( TwitterApiWrapper.TwitterList ) channelAdapter.getItem(position) );
                    channelGallery.setSelection(position);
			}        	
        });  
        
        channelGallery.setOnItemClickListener(new Gallery.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
                    showChannel(( TwitterApiWrapper.TwitterList ) channelAdapter.getItem(position) );
			}
        	
        });  
        
        initLivePreview();
		
        getListView().setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
	    		// Only when setCurrentStatus accepts the row id is the position kept, dialog 30
	    		// opened and the live preview closed.
	    		if ( setCurrentStatus(id) ) {
		    		selectable_item = position;
		    		myShowDialog(30);
		    		showLivePreviewWindow(false);	    			
	    		}
	        }
	    });
		// The black cache hint matches the black background, so scrolling draws with the same
		// colour.
		getListView().setCacheColorHint(Color.BLACK);
		getListView().setBackgroundColor(Color.BLACK);
		if ( getListView().getEmptyView() != null ) {
			getListView().getEmptyView().setBackgroundColor(Color.BLACK);
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean retVal = true;

    	// Back moves back one level: from an open list to the grid, then it closes an open live
    	// preview, and only after that does it finish the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (channelsMenu.getVisibility() == View.GONE) {
				channelsMenu.setVisibility(View.VISIBLE);
				channelGallery.setVisibility(View.GONE);
				getListView().setVisibility(View.GONE);
			}
			else {
				if ( isLivePreviewWindowOpen() ){
					showLivePreviewWindow(false);
				}
				else{
					finish();
					retVal=super.onKeyDown(keyCode, event);
				}
			}			    		
    	}
    	else{
    		retVal=super.onKeyDown(keyCode, event);
    	}
    	
        return retVal;
    }

    /**
	 * Collects the authors of the given tweets, keyed by screen name.
	 * 
	 * @param tweetlists
	 */
	public void userCollector(List tweetlists) {
		// Treats the list as an ArrayList of Tweet. A later tweet by the same screen name replaces
		// the earlier entry, so the map keeps one user per author, built from tweet fields with
		// fixed empty strings and false for the rest.
		for (TwitterApiWrapper.Tweet t : (ArrayList<TwitterApiWrapper.Tweet>)tweetlists ){
    		listUsers.put( t.user_screenname, 
    				new TwitterApiWrapper.User(t.sender_id,t.user_name ,t.user_screenname,
    						"", t.description , t.user_avatar, "", false)
    				);
    	}
	}
	
	public void resetUserCollector() {
		listUsers.clear();
	}

	public void showChannel(TwitterApiWrapper.TwitterList mList) {
	    
		if ( isLivePreviewWindowOpen() ){
			showLivePreviewWindow(false);
		}

		setAdTargetingKeywords("uberchannels,uber-"+mList.getListname());
		twitterList = mList;
		channelsMenu.setVisibility(View.GONE);
		channelGallery.setVisibility(View.VISIBLE);
		// Redraws the gallery items with the new twitterList, which getView uses to grey out the
		// lists not chosen.
		channelAdapter.notifyDataSetChanged();
		getListView().setVisibility(View.VISIBLE);
		// A new adapter over the shared tweetlists is built on each selection, so load-more state
		// from the previous list is dropped.
		listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), true);
		setListAdapter(listadapter);
		// The first fetch in showTweets uses page 1 (the service counts from 1 and takes 0 as 1).
		// loadmore increments before fetching, so it then asks for pages 2, 3, and so on.
		current_page = 1;
		listadapter.setLoadMore(true);
		getCachedApi().getTwitterApi().resetCursor();
		resetUserCollector();
		
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			
			@Override
			public List loadmore() {
				current_page++;
				// Load-more pages come from the read-only list timeline, while the first page in
				// showTweets comes from capi's list timeline; each page's authors are added to
				// listUsers.
				List<TwitterApiWrapper.Tweet> tweetListResponse = TwitterApiWrapper.getReadOnlyListTimeline(twitterList, current_page);
				userCollector(tweetListResponse);
				return tweetListResponse;
			}
		});

		// Emptying tweetlists is what makes showTweets fetch page 1, because it only fetches while
		// the list is empty.
		tweetlists.clear();
		listadapter.notifyDataSetChanged();
		showTweets(true);

		trackEvent("/channels", "view", mList.getUri());
		
	}
	
	public void showTweets(final boolean jump_to_timeline) {
		
		showLoadingDialog(getText(R.string.info_loading).toString());
		
		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {
					// The grid's visibility picks the branch: visible means the catalogue is
					// reloaded, hidden means a list is open.
					if (channelsMenu.getVisibility() == View.VISIBLE) {
						// The catalogue is fetched with the image cache path, the same folder
						// asssignIcon reads icons from.
						twitterLists = TwitterApiWrapper.getChannels(TwidroidPreferences.imageCachePath);
						
						// Views and adapters are changed only inside Runnables posted to mHandler,
						// never on this worker thread.
						mHandler.post(new Runnable() {
							public void run() {
								Channels.this.hideLoadingDialog();
								channelAdapter.setTwitterLists(twitterLists);								
							}	
						});
					}
					else { 
						// load twitter list statuses (i.e. tweets) ... same as timeline tweets
						if(tweetlists.size() == 0) {
							// Because it fetches only when empty, a call from onStart or
							// updateTweets with tweets already loaded re-applies the current
							// tweets instead of reloading them.
							tweetlists = capi.getTwitterApi().getListTimeline(twitterList, current_page);
							userCollector(tweetlists);
						}
						
						mHandler.post(new Runnable() {
							public void run() { 

									try{
			                        	Channels.this.hideLoadingDialog();
				
										// The timeline position is saved only while the flag is
										// false, and the flag is set true right after, so later
										// refreshes skip saving until something clears it.
										if (!no_user_scroll_interaction) {
											saveTimelineposition();
										}
					                    listadapter.setTweets(tweetlists);
					    				no_user_scroll_interaction = true;
					                    showSpinner(false);
					                    isUpdating = false;
					                    // Jumping to the remembered position is skipped for an
					                    // empty list.
					                    if (prefs.isEnableRememberTimeline() && tweetlists.size() > 0) {
											jump_to_timeline_position();
					                    }
									} catch (Exception e) {
										// A failure while applying the result still clears
										// isUpdating.
										isUpdating = false;
									}
	            				}
	            			});
					}
				} catch(TwitterException e){
					mHandler.post( new Runnable() {
						public void run() {
							Channels.this.hideLoadingDialog();
						}
					});
					// Runs on this worker thread, after the dialog hide has been queued.
					handleTwitterException_is_recoverable(e, 1);
				} catch (Exception e) {
					e.printStackTrace();
					// The failure text is stored in popupMessage, then dialog 1 is opened on the
					// UI thread.
					popupMessage=e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							Channels.this.hideLoadingDialog();
							showSpinner(false);
							myShowDialog(1);
						}	
					});
				}
			}
		});	    	
		thread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onStart() {
	    super.onStart();
        // Runs on every start, including a return to the activity: with the grid visible the
        // catalogue reloads, otherwise the loaded tweets are applied again.
        showTweets(true);
        trackPageView("/channels");
	}

	@Override
	void updateTweets() {
		// Refreshes go through showTweets with jump_to_timeline false.
		showTweets(false);
	}
	
	@Override
	protected void toggleTweetbox() {
		// Hands the reply to TwidroidClient, then closes this screen.
		this.setReply();
		finish();
	}
	
	/** 
	 * Opens the tweet box replying to the current status, or to the current user.
	 */
	@Override
	public void setReply() {
		// Both overrides are set before TwidroidClient starts. With no current status the reply
		// goes to current_username with tweet id -1 and no reply text set.
		setIPCListOverride(true);
		setIPCTweetBoxOverride(true);
		Intent intent = new Intent(this, TwidroidClient.class);
	    if ( currentStatus != null ) {
	    	setIPCUsername(currentStatus.user_screenname);
	    	setIPCReplyText(currentStatus.text);
	    	setIpc_tweet_id(currentStatus.id);
	    }
	    else {
	    	setIPCUsername(current_username);
	    	setIpc_tweet_id(-1);
	    }
	    
	    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    startActivity(intent);
	}

	/** 
	 * @param tweet
	 */
	@Override
	public void addTweetText(String tweet) {
		Intent intent = new Intent(this, TwidroidClient.class);
	    // A null username with the text as reply text hands plain text to the tweet box, and then
	    // this activity finishes.
	    setIPCUsername(null );
	    setIPCReplyText( tweet );
	    startActivity(intent);
		finish();
	}

	/*
	 * Drawn on touch of the menu key
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	// Order 6 in group 0; the id is also the dialog id.
    	menu.add(0, DIALOG_CHANNEL_FEEDBACK , 6, getText(R.string.menu_channel_feedback)).setIcon(R.drawable.gridmenu_suggest_a_feature);
		return true;
	}

	/*
	 * Menu click events
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case DIALOG_CHANNEL_FEEDBACK:
        	myShowDialog(DIALOG_CHANNEL_FEEDBACK);
        	break;
        default:
        	result=false;
        }
        return result;
    }

	/**
	 * Pass update text to the Tweet box
	 * 
	 * @param text
	 */
	@Override
	public void setUpdateText(String text){
    	Intent intent = new Intent(this, TwidroidClient.class);
    	
	    setIPCUsername(null);
	    setIPCReplyText( text );
	    
	    startActivity(intent);
		finish();
	}
	
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		// The base activity gets the first chance at every id. Only when it returns null are this
		// class's dialogs built, and unknown ids give null.
		Dialog d=super.onCreateDialog(id);
		if ( d == null ) {
			switch (id) {
				case DIALOG_CHANNEL_FEEDBACK:
			    	// Inflated each time the dialog is created; the OK listener reads the field
			    	// from this same view.
			    	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
		            d = new AlertDialog.Builder(this)
		                .setIcon(R.drawable.owlbot)
		                .setMessage(R.string.dialog_channel_feedback_description_channel)
		                .setTitle(R.string.menu_channel_feedback)
		                .setView(textEntryView)
		                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int whichButton) {
		                		
		                		EditText feedbackText=(EditText)textEntryView.findViewById(R.id.text_edit);
		                		submitFeatureSuggestion(feedbackText.getText().toString());
		                		// Cleared because the Activity keeps managed dialogs, so the next
		                		// showing would otherwise still hold the sent text.
		                		feedbackText.setText("");
		                	}
		                })
		                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int whichButton) {
		                	}
		                })
		                .create();
		            break;
				default:
					d=null;
			}
		}
		return d;
	}



	
	/**
	 * @param description
	 */
	public void submitFeatureSuggestion(String description) {
		// Thanks are shown before sending. submitChannelFeedback gets the text and the account
		// from the cached API, and then the spinner is turned on.
		Toast.makeText(this, getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
		PostUpService.submitChannelFeedback(description, getCachedApi().getTwitterApi().getAcount());
		showSpinner(true);
    }    

    
	private class TwitterListGridAdapter extends BaseAdapter {
	    private TwitterListArray twitterLists ;
	    /**
	     * Gallery item size in pixels, replaced in the constructor based on screen density.
	     */
	    int columnWidth = 150;
	    int columnHeight = 128;
	    
	    public TwitterListGridAdapter(Context context, TwitterListArray twitterLists_new) {
			super();
			twitterLists = twitterLists_new;
			// Density above 1.001 gives 160x120, below 0.99 gives 70x60, and anything in between
			// gives 90x80; the small tolerances keep a density of exactly 1.0 in the middle case.
			if ( Channels.this.getBaseContext().getResources().getDisplayMetrics().density > 1.001 ) {
				columnHeight = 120;
				columnWidth = 160;
			}
			else if ( Channels.this.getBaseContext().getResources().getDisplayMetrics().density < 0.99 ) {
				columnHeight = 60;
				columnWidth = 70;
			}
			else {
				columnHeight = 80;
				columnWidth = 90;
			}
		}
	    
	    public void setTwitterLists( TwitterListArray twlist) {
	    	twitterLists=twlist;
	    	notifyDataSetChanged();
	    }
	    
		public int getCount() {
			return twitterLists.size();
		}

		public Object getItem(int position) {
			return twitterLists.get(position); // return twitter lists
		}

		public long getItemId(int position) {
			// The position is also the item id; showChannel gets the list from getItem, not from
			// this id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			final TwitterApiWrapper.TwitterList mList = twitterLists.get(position);
			
			ViewHolder holder;

			// Recycled views keep their ViewHolder in the tag, so the lookups and font setup run
			// only when an item is first inflated.
			if (convertView == null){
				
				convertView = mInflater.inflate(R.layout.gridmenu_item, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text1);
				holder.text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
				holder.text.setTextColor(Color.WHITE);
				holder.icon = (ImageView) convertView.findViewById(R.id.image1);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
            // Only in the gallery, and only once a list is chosen, are the other lists greyed. The
            // else sets white again because a recycled view may still be grey. For example, with
            // list B chosen the gallery shows A and C grey and B white, while in the grid all are
            // white.
            if ( !(parent instanceof GridView) && twitterList != null && ! twitterList.equals(mList) ) {
            	holder.text.setTextColor(Color.GRAY);
            }
            else{
            	holder.text.setTextColor(Color.WHITE);
            }
            
            holder.text.setText(mList.descriptiveName);
            asssignIcon(mList, holder.icon);
            
            // Gallery items need Gallery.LayoutParams with the density-based size, while the grid
            // lays out its own cells.
            if ( !(parent instanceof GridView) ) {
    			convertView.setLayoutParams(new Gallery.LayoutParams(columnWidth, 
    					columnHeight));
    			
            }
            
			return convertView;
		}
		
		public void asssignIcon(final TwitterApiWrapper.TwitterList mList, final ImageView mIcon){
			
			// Icons are cached as files named by the list's image hash in the shared image cache
			// folder.
			File f = new File(
					TwidroidPreferences.imageCachePath + mList.getImageHash());
				

			if (f.exists()) {
				Bitmap m = BitmapFactory.decodeFile(TwidroidPreferences.imageCachePath
						+ mList.getImageHash());
	            mIcon.setImageBitmap(m);
			}
			else {
	            mIcon.setImageBitmap(null);	
			}
	
			// refresh the cached icon if it is missing or older than 170 minutes
			if ( f.lastModified() < System.currentTimeMillis()-10200000 || !f.exists() ) {
				HttpTransport.SaveResourceToLocalStorageTask thread = new HttpTransport.SaveResourceToLocalStorageTask(mList.getImageUri(UIHelper.screenDensityPostfix(Channels.this)), TwidroidPreferences.imageCachePath
		        		+ mList.getImageHash(), HttpTransport.asMap("Accept","application/json")) {

					@Override
					public void onDownloadComplete(String fileName) {
						// The download finishes off the UI thread, so the decode and
						// setImageBitmap are posted through mHandler.
						mHandler.post(new Runnable() {
							public void run() {
								Bitmap m = BitmapFactory.decodeFile(TwidroidPreferences.imageCachePath
										+ mList.getImageHash());
					            mIcon.setImageBitmap(m);
							}
						});
					}
				};
				
				thread.start();

			}
			
		}
	
		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	
	}

}
