/*
 * Shows the tweets of one list, whose identity comes from a URI taken from the launching intent's
 * data path or from earlier shared state. onResume resolves that URI to a TwitterList, switches to
 * the owning account, works out whether the current account subscribes, resets paging and installs
 * a load-more callback, then calls updateTweets. updateTweets clears tweetlists and calls
 * showTweets, which fetches a page on a worker thread and posts the result to mHandler for the UI
 * thread. isUpdating, tweetlists, current_page and loadmoretriggered are shared between the UI
 * thread and these workers. Subscribe, unsubscribe and the per-account subscription dialog follow
 * the same worker-then-post pattern, and the reading position is saved on pause or reply and
 * restored after a load.
 */
package com.braratra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.misc.StringUtils;
import com.velratra.android.twitter.AccountSelectionInterface;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterApiWrapper.Tweet;
import com.velratra.android.twitter.TwitterApiWrapper.TwitterList;
import com.velratra.android.twitter.TwitterException;
import com.velratra.android.twitter.TwitterListArray;
import com.braratra.adapter.TweetAdapter;
import com.braratra.adapter.TweetAdapter.LoadMoreAdapter;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

import java.util.List;

public class ListTimeline extends TwidroidActivity{
	
	/**
	 * Used both as a menu item id in onPrepareOptionsMenu and as its case in
	 * onOptionsItemSelected, so it must stay distinct from the other menu ids.
	 */
	private static final int TIMELINE_ACTIVITY_ID=27;
	/**
	 * Doubles as the group id for the items re-added on every onPrepareOptionsMenu; the exit item
	 * itself is added to group 0, so removeGroup does not remove it.
	 */
	private static final int QUIT_MENU_ID = Menu.FIRST; 
	private static final int SETTINGS_MENU_ID = Menu.FIRST+1;
	private static final int favorite_MENU_ID = Menu.FIRST+8;
	private static final int profile_MENU_ID = Menu.FIRST+11;
	private static final int accounts_MENU_ID = Menu.FIRST+12;
	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST+18;
	private static final int MENU_TRENDS_CURRENT = Menu.FIRST+20;
	private static final int NEW_TWEET_MENU_ID = Menu.FIRST+40;

	/**
	 * Stays null until onResume resolves the list URI; saveTimelineposition and
	 * jump_to_timeline_position both check for null before using it.
	 */
	TwitterApiWrapper.TwitterList twitterList = null;
	/**
	 * Recomputed only in single-account mode; it picks whether the menu offers subscribe or
	 * unsubscribe.
	 */
	boolean is_subscriber = false;
    /**
     * Set when the adapter asks for an older page and cleared by updateTweets; while set,
     * jump_to_timeline_position does nothing, so paging does not snap the list back.
     */
    private boolean loadmoretriggered =false;
	/**
	 * Page passed to getListTimeline. updateTweets sets it to 1 and each load-more increments it
	 * before fetching, so the first load-more after a refresh asks for page 2.
	 */
	private int current_page=1;
	    
	
	@Override
	public void assignCurrentStatusToSimpleTweetView() {
		webViewactivityText.setText(currentStatus.user_name);
		super.assignCurrentStatusToSimpleTweetView();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_mentions);
        // The adapter wraps the shared tweetlists and takes font size, real-name, avatar and
        // background options from prefs at creation time.
        listadapter = new TweetAdapter(tweetlists,mHandler,prefs.getFontSize(),prefs.isEnableRealNames(),this,prefs.isAvatarsEnabled(),prefs.isInvertBackground());
        setListAdapter(listadapter);
		// When the activity is opened with a data URI, its path, prefixed with "/", becomes the
		// list URI that onResume resolves.
		if(getIntent().getData()!=null) {
			Uri uri_intent = getIntent().getData();
			setIpc_listuri("/"+uri_intent.getPath());
		}
        getListView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The D-pad center key opens dialog 30 for the highlighted row; returning false
                // lets the key event carry on to other handlers.
                if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
                    Log.i(TAG,"KeyDown");
                    if(setCurrentStatus(getListView().getSelectedItemPosition())) myShowDialog(30);
                 }       
            return false;  
        }});        
            
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
                Log.i(TAG,"ItemOnClick");
                // A tap opens the same dialog only when the position maps to a tweet.
                if(setCurrentStatus(position)) myShowDialog(30);
               }
          });            
        actvitySpinner = (ProgressBar)findViewById(R.id.activityspinner);
		activityText = (TextView)findViewById(R.id.progresstext);
		version_view = (TextView)findViewById(R.id.charsleft);		
		textMessage = (MyEditText)findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);
		accountSpinner = (AccountSpinner)findViewById(R.id.account_spinner);
		textMessage.setOnKeyListener(new CharKeyCounterListener());
		assignActionLayouts();
		showTweetBox(false); 
		// The dock layout gets 1 when lists are the startup screen and -1 otherwise.
		assignDockLayouts(prefs.isListOnStartup()?1:-1);
		trackPageView("/list/timeline");
		initLivePreview();

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// A long press opens the live preview and selects the row; returning true consumes the
			// gesture, and false is returned when the row has no tweet.
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if(setCurrentStatus(position)) {
					showLivePreviewWindow(true);
					selectItem(position);
					return true;
				}
				return false;
			}
		});
    }

    @Override
    public void selectItem(int position) {
    	// Delegates only when the position resolves to a tweet, so currentStatus matches the
    	// selected row.
    	if(setCurrentStatus(position)) super.selectItem(position);
	}
	
	@Override
    protected void onPause() {
        // The background service is stopped when the app is exiting and started otherwise, and the
        // reading position is saved on every pause.
        super.onPause();
        if(isExiting) {
        	stopBackgroundService();
        } else {
        	startBackgroundService();
        }
        saveTimelineposition();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        loadprefs(true);
        if(isExiting) finish();
        try {
        	// Switches to the account named as owner in the list URI, then reads the list from the
        	// database; if either step throws, a TwitterList is built directly from the URI.
        	getCachedApi().setAccountByUserName(TwitterList.getListOwnerFromUri(getIpc_listuri()));
        	twitterList = getCachedApi().dbGetTwitterList(getIpc_listuri()); 
        } catch(Exception e) {
        	try {
        		twitterList = new TwitterList(getIpc_listuri(),false);
        	} catch(Exception e2) {
        		// When even the URI cannot be turned into a list, an error popup is shown and the
        		// rest of onResume is skipped.
        		setPopUpMessage("Error loading list "+getIpc_listuri());
        		myShowDialog(1);
        		return;
        	}
        } 
        try {
            // Subscription state is only checked with a single account; the list counts as
            // subscribed when any stored subscribed list has an equal URI.
            if(!accountSpinner.isMultiAccount()){
            	is_subscriber=false;
		        for(TwitterList tl : getCachedApi().DBgetSubscribedTwitterLists()) {
		        	if(tl.getUri().equals(twitterList.getUri())) is_subscriber=true; 
		        }
            }
            if(!twitterList.is_public()) {
            	// For a non-public list the active account becomes the one that owns it, mapped
            	// from account id to order id.
            	getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(twitterList.getAccountId()));
            }
        } catch(Exception e) {
        	setPopUpMessage("Error loading list "+getIpc_listuri());
        	myShowDialog(1);
        	return;
        }
        
    	TextView title_text =(TextView)findViewById(R.id.title_text);    	
    	// The title is shortened to 28 characters by StringUtils.cutString.
    	title_text.setText(StringUtils.cutString(twitterList.toString(),28));
    	// Paging starts over here: page counter, load-more flag and the API cursor are all reset
    	// before the callback is installed.
    	current_page=0;
    	listadapter.setLoadMore(true);
    	getCachedApi().getTwitterApi().resetCursor();
		listadapter.setLoadMoreAdapter(new LoadMoreAdapter(listadapter) {
	        @Override
	        public List loadmore() {
	        	loadmoretriggered = true;
	            Log.i(TAG,"::loadmore$setLoadMoreAdapter");
	        	current_page++;
	        	return getCachedApi().getTwitterApi().getListTimeline(twitterList,current_page);
	        }
	    });    	    	
        // Clears any busy flag left from before the pause, so the updateTweets below is not
        // skipped.
        isUpdating=false;
    	updateTweets();
    }

    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes an open live preview first and otherwise finishes; every other key returns
    	// false and is left unhandled here.
    	boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(isLivePreviewWindowOpen()) {
        		showLivePreviewWindow(false);
        	} else {
        		Log.i(TAG,"Back pressed");
        		finish();
        	}
        	handled = true;
        } 
    	return handled;
    }
	
	
	public void showTweets() {
		// Only one load runs at a time: isUpdating is set here and cleared on the UI thread after
		// the result or error is handled.
		showSpinner(true);
    	if(isUpdating==false){
    		isUpdating=true;
    		new Thread(new Runnable(){
    			public void run() {
    				try {    					    					
	        	    	// Fetches only when tweetlists is empty; updateTweets clears it first, so
	        	    	// a refresh always loads page current_page, and the field is replaced by
	        	    	// the returned list.
	        	    	if(tweetlists.size()==0) tweetlists = capi.getTwitterApi().getListTimeline(twitterList,current_page);
	                    mHandler.post(new Runnable( ){
		    	            public void run() {
		    	            	try {
		    	            		// The old position is saved before the content is replaced
		    	            		// unless the user has not scrolled yet; the flag is then set
		    	            		// so the restore below may run.
		    	            		if(!no_user_scroll_interaction) saveTimelineposition();
		    	                	listadapter.setTweets(tweetlists);
		    	                	no_user_scroll_interaction=true;
		    		                showSpinner(false);
		    		                isUpdating=false;
		    		                // The last-seen position is restored only when the preference
		    		                // is on and the page has tweets.
		    		                if(prefs.isEnableRememberTimeline() && tweetlists.size()>0) {
		    		                	jump_to_timeline_position();
		    		                }
		    	            	} catch(Exception e) {
		    	            		isUpdating=false;
		    	            	}
	    	            	}
		    	        });
	                    
    				} catch(TwitterException e){
	                    popupMessage = e.toString();
	                    isUpdating=false;
	    	            mHandler.post(new Runnable( ){
	    	                public void run() {
	    	            		try {
	    	                	// A "Not found" error is rewritten to name the list, and load-more
	    	                	// is turned off so the adapter stops requesting pages for it.
	    	                	if(popupMessage.contains("Not found")) {
	    	                		popupMessage = "List "+twitterList.getUri()+" not found";
	    	                		listadapter.setLoadMore(false);		                	
	    	                	}
	    	                    showSpinner(false);
	    	                    myShowDialog(1);
	    	            		} catch(Exception e) {
	    	            			
	    	            		}
    	            		}
	    	            });
    				}
    			}
    		}).start();
    	}
	}

	
	@Override
    protected void updateTweets() {
		// Clears the load-more flag so that a refresh may restore the saved position again.
		loadmoretriggered=false;
		if(getCachedApi()==null){  
			Log.i(TAG,"Favourites::updateTweets capi is null?");
		} else {
			// If a load is already running the call only logs; otherwise it shows progress,
			// empties the list, goes back to page 1 and loads.
			if(isUpdating && capi!=null) {
				Log.i(TAG,"::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			} else {
				setProgressAndMessage(4,getText(R.string.info_updating_list));
				tweetlists.clear();
				current_page=1;
	        	showTweets();
			}
		}
	}
	
	@Override
    public void setRecipient(String screen_name) {
    	// Choosing a recipient from this screen starts a direct message to that screen name.
    	sendDirectMessage(screen_name);
    }

	/**
	 * Dialog id 387, used both in onCreateDialog and onPrepareDialog.
	 */
	private final int DIALOG_SHOW_LISTS = 380+7;
	@Override
    protected Dialog onCreateDialog(int id) {
		Log.i(TAG,"ListTimeline.onCreateDialog: "+id);
		// The superclass gets the first chance to build the dialog; only when it returns null is
		// the subscription dialog built, and any other id stays null.
		Dialog d = super.onCreateDialog(id);
		
		if (d == null) {		
			switch (id) {
			case DIALOG_SHOW_LISTS:
				d = new AccountSelectionDialog(this,this.twitterList,this.current_subscriptions);
				break;
			default:
	        	d = null;
				break;
			}
		}
		
		return d;
    }	
	
	@Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	// Android creates a managed dialog once and reuses it, so the current list and
    	// subscriptions are pushed into it again before each show.
    	switch (id) {
    	case DIALOG_SHOW_LISTS:
    		((AccountSelectionDialog)dialog).set(twitterList, current_subscriptions);
    		break;
    	default:
    		break;
    	}
    }
	
	/**
	 * Written by the worker in showSubscriptionDialog and read by the dialog after the handler
	 * post.
	 */
	TwitterListArray current_subscriptions;
	public void showSubscriptionDialog() {
        showLoadingDialog(getText(R.string.info_dialog_loading_subscriptions).toString());
		// All subscriptions are loaded off the UI thread; the loading dialog is hidden and dialog
		// 387 shown only once the load returns.
		new Thread(new Runnable(){
			public void run() {
				current_subscriptions = getCachedApi().getAllListSubscriptions();
	            mHandler.post(new Runnable( ){
	                public void run() {
	                	hideLoadingDialog();
	                	myShowDialog(DIALOG_SHOW_LISTS);
	                }
	            });	
	        }
		}).start();
        
	}
	
    public void subscribe() {
    	showSpinner(true);
        new Thread(new Runnable(){
            public void run() {
                try {
                	// On success the UI thread shows a toast and sets is_subscriber, so the next
                	// menu preparation offers unsubscribe.
                	getCachedApi().getTwitterApi().listSubscribe(twitterList);
                    mHandler.post(new Runnable( ){
                        public void run() {
                        try {
                        	isFollowing=1;	                				
			            	Toast.makeText(ListTimeline.this,
			            			ListTimeline.this.getText(R.string.info_now_following)+" "+twitterList.toString()+".",Toast.LENGTH_LONG).show();
                        	showSpinner(false);
                        	isUpdating=false;
				        	is_subscriber = true;
                        } catch(Exception e) {
                        	e.printStackTrace();
		            		isUpdating=false;
                        }
                        }
                    } );
                  // Syncing runs on the worker after the post, so it may still be running while
                  // the toast is visible.
                  getCachedApi().syncSubscribedLists();                            	
              } catch(Exception e){
            	  Log.i("Subscribe EXEPTION",": "+e.toString());
            	  // Any failure, including in the sync, shows the account's service name followed
            	  // by " Error" in dialog 1.
            	  popupMessage = capi.getAccount().serviceName()+" Error";
                  mHandler.post(new Runnable( ){
                      public void run() {
                          try
                          {
                              myShowDialog(1);
    	                	  showSpinner(false);
                          } catch(Exception ex){
                          }
                      }
                  });
                  isUpdating=false;  
            	  e.printStackTrace();
              };
            };
        }).start();
    }
    
    public void unsubscribe() {
    	showSpinner(true);
        new Thread(new Runnable(){
            public void run() {
                try {
                	// Same flow as subscribe, except that success clears is_subscriber so the menu
                	// offers subscribe again.
                	getCachedApi().getTwitterApi().listUnsubscribe(twitterList);
                    mHandler.post(new Runnable( ){
                        public void run() {
                        try {
                        	isFollowing=1;	                				
			            	Toast.makeText(ListTimeline.this,
			            			ListTimeline.this.getText(R.string.info_no_longer_following)+" "+twitterList.toString()+".",Toast.LENGTH_LONG).show();
                        	showSpinner(false);
                        	isUpdating=false;
				        	is_subscriber = false;
                        } catch(Exception e) {
                        	e.printStackTrace();
		            		isUpdating=false;
                        }
                        }
                    } );
                  getCachedApi().syncSubscribedLists();                            	
              } catch(Exception e){
            	  Log.i("Subscribe EXEPTION",": "+e.toString());
            	  popupMessage = capi.getAccount().serviceName()+" Error";
                  mHandler.post(new Runnable( ){
                      public void run() {
                          try
                          {
                              myShowDialog(1);
    	                	  showSpinner(false);
                          } catch(Exception ex){
                          }
                      }
                  });
                  isUpdating=false;  
            	  e.printStackTrace();
              };
            };
        }).start();
    }
   
    /**
     * These plain ids do not collide with the Menu.FIRST based ids above (Menu.FIRST is 1, giving
     * 1, 2, 9, 12, 13, 19, 21 and 41).
     */
    private final int REFRESH_MENU_ID = 61;
    private final int SUBSCRIBE_MENU_ID = 63;
    private final int UNSUBSCRIBE_MENU_ID = 64;
    private final int SUBSCRIPTIONS_MENU_ID = 65;
    private final int LISTMEMBERS_MENU_ID = 66;
	private final int LISTFOLLOWRES_MENU_ID = 67;
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display: removing the group first keeps the dynamic items from
		// piling up, then they are added again for the current mode.
		menu.removeGroup(QUIT_MENU_ID);	
    	// One account gets a single subscribe or unsubscribe toggle; several accounts get the
    	// per-account subscription dialog instead.
    	if(accountSpinner.isMultiAccount()==false) {
    		if(is_subscriber) {
            	menu.add(QUIT_MENU_ID, UNSUBSCRIBE_MENU_ID, 1, getText(R.string.menu_list_unsubscribe)).setIcon(R.drawable.icon_list_unsubscribe);                
        	} else {
        		menu.add(QUIT_MENU_ID, SUBSCRIBE_MENU_ID, 1, getText(R.string.menu_list_subscribe)).setIcon(R.drawable.icon_list_subscribe);        		
        	}
    	} else {
    		menu.add(QUIT_MENU_ID, SUBSCRIPTIONS_MENU_ID, 1, getText(R.string.menu_list_subscriptions)).setIcon(R.drawable.icon_list_edit_memberships);        		
    	}
    	// A way back to the home timeline is offered only when lists are the startup screen.
    	if(prefs.isListOnStartup()) { 
			menu.add(QUIT_MENU_ID, TIMELINE_ACTIVITY_ID, 1, getText(R.string.menu_view_timeline)).setIcon(R.drawable.icon_home);			
		}
		return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

		// Static items go in group 0, so removeGroup in onPrepareOptionsMenu leaves them; the
		// third argument sets their sort order.
		menu.add(0, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);
        menu.add(0, SETTINGS_MENU_ID, 6, getText(R.string.menu_settings)).setIcon(R.drawable.icon_settings);	
        menu.add(0, QUIT_MENU_ID, 9, getText(R.string.menu_exit)).setIcon(R.drawable.icon_exit);
        menu.add(0, profile_MENU_ID, 7, getText(R.string.menu_profile)).setIcon(R.drawable.icon_edit_profile);
        
		menu.add(0, favorite_MENU_ID, 11, getText(R.string.menu_favorites)).setIcon(R.drawable.icon_fave);        
		menu.add(0, accounts_MENU_ID, 10, getText(R.string.menu_accounts)).setIcon(R.drawable.icon_account_list);
        menu.add(0, MENU_TRENDS_CURRENT, 8, getText(R.string.menu_trends)).setIcon(R.drawable.icon_trends_current);
       	// The literal id 17 matches case 17 in onOptionsItemSelected, which shows dialog 87.
       	menu.add(0, 17, 11, getText(R.string.menu_view_lists)).setIcon(R.drawable.icon_view_lists);        
       	menu.add(0, LISTMEMBERS_MENU_ID, 11, getText(R.string.menu_view_list_members)).setIcon(R.drawable.icon_list_members);        
       	menu.add(0, LISTFOLLOWRES_MENU_ID, 11, getText(R.string.menu_view_list_subscribers)).setIcon(R.drawable.icon_list_followers);        
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean handled = true;
        // Ids not matched here go to the superclass, whose return value is passed on.
        switch (item.getItemId()) {
        case QUIT_MENU_ID:
        	exitApplication(false);            
        	break;
        case SETTINGS_MENU_ID:
        	startSettingsDialog();
        	break;
        case profile_MENU_ID:
        	showProfile(accountSpinner.getSelectedAccount().getUsername());
        	break;
        case accounts_MENU_ID:
        	showAccounts();
        	break;
        case favorite_MENU_ID:
        	startFavorites();
        	break;
    	case MENU_TRENDS_CURRENT:
    		setIpc_showTrends(true);
    		startSearch();
        	break;
    	case 17:
    		this.myShowDialog(87);
    		break;
    	case LISTMEMBERS_MENU_ID:
    		Intent members = new Intent(this,ListMembers.class);
			// A negative request code means Android returns no result to onActivityResult, so this
			// behaves like startActivity.
			startActivityForResult(members,-1);	            			
    		break;
    	case LISTFOLLOWRES_MENU_ID:
    		Intent subscribers = new Intent(this,ListSubscribers.class);
			startActivityForResult(subscribers,-1);	            			
    		break;
    	case NEW_TWEET_MENU_ID:
    		// Sets the list override and then toggles the tweet box, which sets the same flag
    		// again and opens the timeline activity.
    		setIPCListOverride(true);
    		toggleTweetbox();
    		break;
    	case JUMP_TO_TOP_MENU_ID:
			this.jump_to_top();
        	break;
    	case TIMELINE_ACTIVITY_ID:	    	
    		Intent i = new Intent(this,TwidroidClient.class);
    		setIPCListOverride(true);
    		startActivity(i);		
    	break;
    	case REFRESH_MENU_ID: this.updateTweets(); break;
    	case SUBSCRIBE_MENU_ID: subscribe(); break;
    	case UNSUBSCRIBE_MENU_ID: unsubscribe(); break;
    	case SUBSCRIPTIONS_MENU_ID: showSubscriptionDialog(); break;
        default:
        	handled = super.onOptionsItemSelected(item);
        	break;        		
        }
        return handled;
    }


	protected void toggleTweetbox() {
		// Writing is not done here: both override flags are set and the main timeline activity is
		// started to show the box.
		setIPCListOverride(true);
		setIPCTweetBoxOverride(true);
		Intent i = new Intent(this,TwidroidClient.class);
		startActivity(i);
	}	
	
	 /**
	  * Shows one checkbox per account, checked when that account subscribes to the list; saving
	  * compares each box with the stored state and subscribes or unsubscribes only the accounts
	  * that changed.
	  */
	 public class AccountSelectionDialog extends Dialog { 
	    	
	    	AccountSelectionInterface currentSubscriptions;
	    	LinearLayout buttonbox;
	    	TwitterList current_list;
	    	
	    	public AccountSelectionDialog(Context context, TwitterList current_list, AccountSelectionInterface listElements) {
	    		super(context);
	    		this.currentSubscriptions = listElements;
	    		this.current_list = current_list;
	    	}
	    	
	    	/**
	    	 * Called from onPrepareDialog so a reused dialog shows fresh data.
	    	 */
	    	public void set(TwitterList current_list, AccountSelectionInterface listElements) {
	    		this.currentSubscriptions = listElements;
	    		this.current_list = current_list;
	    	}
	    	
	    	@Override
	    	public void onStart() {
	    		Button buttonCancel = (Button) findViewById(R.id.buttonCancel); 
	    		buttonCancel.setOnClickListener(new View.OnClickListener() { 
	    			public void onClick(View v) { 
	    				dismiss();
	    			} 
	    		}); 
	    		this.buttonbox=(LinearLayout)findViewById(R.id.buttonBox);
	    		// onStart runs on every show, so the boxes are removed and rebuilt; adding at
	    		// index 0 puts the last account at the top.
	    		buttonbox.removeAllViews();
    	        CheckBox b;
    	        for (TwitterAccount acc:capi.getAccounts()) {
    	        	b = new CheckBox(getBaseContext());
    	        	// The account id kept in the tag lets the save handler switch to that account
    	        	// for each row.
    	        	b.setTag(new Integer(acc.getAccount_id()));
    			    b.setText(acc.toString());
    			    b.setChecked(currentSubscriptions.is_active(acc,current_list));
    			    Log.i(TAG,"AccountDialog::onStart >> "+acc.toString()); 
    			    buttonbox.addView(b, 0);
    	      	}

	    		Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh); 
    			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
	    		buttonRefresh.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    		        // The worker walks the checkboxes while the dialog is dismissed straight
	    		        // away at the end of this handler.
	    		        showLoadingDialog(getText(R.string.info_lists_savingsubscriptions).toString());
	    		        new Thread(new Runnable(){
	    		            public void run() {
	    		                try {
	    		                	int child_count = buttonbox.getChildCount();
	    		                	// subscribe or unsubscribe each account whose check state changed
	    		                	for(int i=0;i<child_count;i++) {
	    		                		// Each row switches the active account by the id in its
	    		                		// tag, and the returned account is used to look up the
	    		                		// stored state.
	    		                		TwitterAccount acc = getCachedApi().setAccountsByAccountId((Integer)buttonbox.getChildAt(i).getTag());
	    		                		boolean new_value = ((CheckBox)buttonbox.getChildAt(i)).isChecked();
	    		                		// Only a change causes a call: a box checked now but
	    		                		// inactive before subscribes, one unchecked now but active
	    		                		// before unsubscribes, and unchanged rows do nothing.
	    		                		boolean old_value = currentSubscriptions.is_active(acc,current_list);
	    		                		if(new_value!=old_value) { 
	    		                			if(new_value) {
	    		    			                getCachedApi().getTwitterApi().listSubscribe(twitterList);
	    		                			} else {
	    		    			                getCachedApi().getTwitterApi().listUnsubscribe(twitterList);
	    		                			}
	    		                		}
	    		                	}
	    		                    mHandler.post(new Runnable( ){
	    		                        public void run() {
	    		                        try {
	    		                        	hideLoadingDialog();
	    		                        	isUpdating=false;
	    		                        } catch(Exception e) {
	    		                        	e.printStackTrace();
	    				            		isUpdating=false;
	    		                        }
	    		                        }
	    		                    } );
	    		                  // Stored subscriptions are synced after the success post, still
	    		                  // on the worker thread.
	    		                  getCachedApi().syncSubscribedLists();                            	
	    		              } catch(Exception e){
	    		            	  Log.i("SaveSubscription EXEPTION",": "+e.toString());
	    		            	  // Any failure in the loop or the sync shows the service name
	    		            	  // error in dialog 1 and hides the loading dialog.
	    		            	  popupMessage = capi.getAccount().serviceName()+" Error";
	    		                  mHandler.post(new Runnable( ){
	    		                      public void run() {
	    		                          try
	    		                          {
	    		    	                	  myShowDialog(1);
	    		    	                	  hideLoadingDialog();
	    		                          } catch(Exception ex){
	    		                          }
	    		                      }
	    		                  });
	    		                  isUpdating=false;  
	    		            	  e.printStackTrace();
	    		              };
	    		            };
	    		        }).start();

	    				dismiss(); 	
	    			}
	    		}); 
	    		Log.i(TAG,"AccountDialog::onStart finished"); 
	    	}
	    	    	
	    	@Override 
	    	public void onCreate(Bundle savedInstanceState) { 
	    		super.onCreate(savedInstanceState);    
	    		// onCreate runs once per dialog instance, so the description keeps the list name
	    		// that was current at that first show.
	    		setContentView(R.layout.dialog_subscribedlists); 
	    		this.setTitle(getText(R.string.dialog_list_manage_title));
	    		TextView desc = (TextView) findViewById(R.id.dialog_description);
	    		desc.setText(getText(R.string.dialog_list_manage_description)+" "+current_list.toString()+".");
	    		Log.i(TAG,"AccountDialog::onCreate finished"); 
	    	} 
	    }


 	public boolean setCurrentStatus(long position) {
    	// Returns true only when the adapter item at that position could be read and cast to
    	// Tweet; on any exception it logs and currentStatus keeps its old value.
    	boolean status_found = false;
    	try {
        	// The long position is narrowed to int before indexing the adapter.
        	int i = new Long(position).intValue();  
        	Log.i(TAG,"Position: "+position);
        	currentStatus = (Tweet) listadapter.getItem(i);
        	status_found = true;
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return status_found; 
	}

	@Override
	protected void saveTimelineposition() {
		// Stores, per list URI, the creation time of the tweet at the last visible position; if
		// that index is out of range, the current time is stored instead.
		if(tweetlists.size()>0 && twitterList!=null) {
			try {
		        Tweet t = (Tweet)tweetlists.get(last_visibleItem_position);
		        prefs.setLastSeenListTimeStamp(TwitterApiPlus.getDB(this),twitterList.getUri(),t.createdAt);
			} catch(IndexOutOfBoundsException e) {
		        prefs.setLastSeenListTimeStamp(TwitterApiPlus.getDB(this),twitterList.getUri(),System.currentTimeMillis());				
			}
		}
	}
	 
    public void jump_to_timeline_position() {
    	Log.i(TAG,"Jump to timeline position");
    	// Runs only for a loaded list, before any user scroll and not after a load-more; the work
    	// is posted to mHandler to run 110 ms later.
    	if(twitterList!=null && no_user_scroll_interaction && !loadmoretriggered) mHandler.postDelayed(new Runnable(){
    		  public void run() {
    			  try {
    				  Tweet tweet;
    				  int last_seen_timeline_pos=0;
    			      long lastseen_tweet_timestamp = prefs.getLastSeenListTimeStamp(TwitterApiPlus.getDB(ListTimeline.this),twitterList.getUri());
    				  Log.i(TAG,"Jump to timeline position: "+lastseen_tweet_timestamp);
    				  // Scans from the end down to index 1 and keeps the first index whose tweet
    				  // is not older than the saved timestamp; index 0 is never tested and is the
    				  // default.
    				  for(int i=tweetlists.size()-1;i>0;i--) {
    					  tweet = (Tweet)tweetlists.get(i);
    					  if(tweet.createdAt>=lastseen_tweet_timestamp) {last_seen_timeline_pos=i;break;}
    				  }
    				  // Clamps the target so about eight rows stay below it: with 20 tweets a
    				  // match at 15 becomes 12, and with 5 tweets the limit -3 becomes 0.
    				  if(last_seen_timeline_pos>tweetlists.size()-8) last_seen_timeline_pos=tweetlists.size()-8;
    				  if(last_seen_timeline_pos<0) last_seen_timeline_pos=0;
				      last_visibleItem_position=last_seen_timeline_pos;
    	    	      getListView().setSelection(last_seen_timeline_pos);
    				  firstRefresh=false;          				  
    			  } catch(Exception e) {
    				  // Any failure, such as the view no longer being there, is only logged.
    				  Log.i(TAG,"Switched on/off very fast? View was not visible any more");
    			  }
    		  }
    	},110);        		 
    }
    
	@Override
	public void setReply() {
		// The reading position is saved before the superclass starts a reply.
		saveTimelineposition();
		super.setReply();
	}	
}
