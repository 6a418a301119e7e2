/*
 * Runs the main tweet timeline screen: it builds the list and compose box, wires autocomplete
 * helpers to the text field, and keeps the list in step with the network and the local database.
 * updateTweets fetches new messages on a background thread and posts back to the UI handler, which
 * calls showTweets; showTweets loads the timeline from the database on another thread and hands it
 * to the list adapter. Launch intents and later intents both go through handleStartupParams, which
 * may jump to a tweet, open a profile or list, or download a theme. Flags such as isUpdating,
 * in_showtweets, firstRefresh and delayLivePreviewOpening coordinate these threads with the
 * lifecycle callbacks. One broadcast receiver lives from onCreate to onDestroy, the other from
 * onStart to onStop.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.PostUpService;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.TweetAdapter;
import com.braratra.misc.ThemeProvider;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;


/**
 * Fields used here but not declared, such as listadapter, prefs, capi, mHandler and isUpdating,
 * are not defined in this class and are reached from TwidroidActivity or its ancestors.
 */
public class TwidroidClient extends TwidroidActivity 
{
	static final String TAG = "TwydroydClient".equals("") ? "" : "TwidroydClient";
	
	/**
	 * Set to the current time at the start of every updateTweets call, including calls that then
	 * return early because there are no accounts or an update is already running.
	 */
	public static long lastUpdateTime = 0;
	
	/**
	 * Passed to myShowDialog and matched in onCreateDialog; it sits apart from the small ids 1,
	 * 12, 30 and 86 handled in the same switch.
	 */
	final static int DIALOG_SHOW_EULA = 287712;

	/**
	 * Item ids for the menu entries added in onCreateOptionsMenu and matched in
	 * onOptionsItemSelected.
	 */
	private static final int JUMP_TO_TOP_MENU_ID = 19;
	private static final int LICENSE_MANAGER     = 24;

	
	/**
	 * Final, so the instance registered in registerIntentReceivers is the one onDestroy
	 * unregisters.
	 */
	private final BroadcastReceiver mMessageReceiver = new MessageReceiver();

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts redraw the list only while
	 * the activity is visible.
	 */
	private final ForegroundUpdateReceiver mForegroundUpdateReceiver = new ForegroundUpdateReceiver();

    boolean twidroidThemeReceived     = false;                     // Set while a received theme link is being installed
    boolean delayLivePreviewOpening   = true;                      // Keeps the Live Preview from opening right after resuming
    
    /**
     * Set on the UI thread before showTweets starts its loader thread and cleared in that thread's
     * finally block; while set, further showTweets calls do nothing.
     */
    boolean in_showtweets             = false;


	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Paired with the unregisterReceiver call in onDestroy.
        registerIntentReceivers();

		isLivePreviewEnabled = true;		
		delayLivePreviewOpening = true;

		// Lets showTweets start one network update if the database timeline turns out to be empty.
		firstRefresh = true;
        
        //no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Inflate our UI from its XML layout description.
        setContentView(R.layout.main_tweets);

        // Must follow setContentView, because findViewById returns null until the layout has been
        // inflated.
        layoutAssigments();
	
        showTweetBox(false);
        
       /*
        * restoreState is just a helper function which sets the last update view back
        */

           try 
           {
                // A failure here is only logged, so a bad saved state does not stop the activity
                // from starting.
                restoreState();
           }
           catch (Exception e)
           {
        	   Log.i(TAG, TAG+".onCreate restoreState Exception:  " + e.toString());
           }       
        
        
        // onNewIntent sends later intents through the same method, so launch and relaunch behave
        // alike.
        handleStartupParams(getIntent());

        // Show the info box until the user has tapped it once
    	if (!prefs.isLinkExplorerAdsShown() && TwidroidCustomization.SDK_COMPAT_VERSION > 4) {
    		findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
    		findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					findViewById(R.id.hover_info_box).setVisibility(View.GONE);
					prefs.setLinkExplorerAdsShown();
				}
    		});
    	}
    	initLivePreview();
    }
    


	 public void selectItem(int position ) 
	 	{       
		 		// The row position is mapped to its tweet, and the base selection runs only if
		 		// setCurrentStatus accepts that tweet's id.
		 		TwitterApiWrapper.Tweet selectedtweet = (TwitterApiWrapper.Tweet) listadapter.getItem(position);
		 	
		 		if (setCurrentStatus(selectedtweet.id))
		 			super.selectItem(position);
	 	}

    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Opens the link preview when the device turns to landscape, but only if the model string
		// differs from the excluded one, the default account has credentials, the compose box is
		// absent or hidden, the preference is on, no theme install is pending, and no resume is in
		// progress.
		super.onConfigurationChanged(newConfig);
		
		LinearLayout et = (LinearLayout) findViewById(R.id.tweetentrybox);
		
		if (!Build.MODEL.equals("MotoMB511")) {
			if (getCachedApi().getDefaultAccount().has_credentials() && TwidroidCustomization.SDK_COMPAT_VERSION > 4) {
				if ((et == null || et.getVisibility() != View.VISIBLE) && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
						prefs.isEnableLinkExplorer() && !twidroidThemeReceived && !delayLivePreviewOpening) {
			    	startLinkPreview();
				}
			}
		}
	}

    
    @Override
    public void assignCurrentStatusToSimpleTweetView() {
    		// The header shows the author's user name before the base class fills in the rest;
    		// currentStatus must be non-null here.
    		webViewactivityText.setText(currentStatus.user_name);
    		super.assignCurrentStatusToSimpleTweetView();
    	}
    
	public void layoutAssigments() {
		showSpinner(false);
		
        version_view = (TextView) 		      findViewById(R.id.charsleft);

        actvitySpinner = (ProgressBar) 		  findViewById(R.id.activityspinner);
        activityText = (TextView)             findViewById(R.id.progresstext);
        
        textMessage = (MyEditText) findViewById(R.id.updateText);
        
        // The chars-left view counts characters as the user types.
        textMessage.setCharCounterText(version_view);
        
        // Listeners are installed only if autocomplete is on when the layout is built. The @
        // listener checks the preference again on each press, so turning it off later stops the
        // dialog.
        if (prefs.isEnableAutocomplete()) {
	        textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				@Override
				public void buttonPress(String text) {
					if (prefs.isEnableAutocomplete()) { 
						// Id 372 is not handled in this class's onCreateDialog switch, so it must
						// be created by super.onCreateDialog.
						myShowDialog(372);
					}
				}
	        });
	        
	        textMessage.setEmptyFieldListener(new MyEditText.OnEmptyTextFieldListener() {

				@Override
				public void emptyText() {
					// Clearing the box resets the reply target to -1, so the next post is no
					// longer sent as a reply.
					setTweetReplyToId(-1);
				}
	        	
	        });
	        
	        textMessage.setHashKeyListener(new MyEditText.OnHashButtonListener() {

				@Override
				public void buttonPress(String text) {
					if (prefs.isEnableAutocompleteHashtags()) {
						AutocompleteHashtagsDialog dialog = new AutocompleteHashtagsDialog(TwidroidClient.this) {
							@Override
							public void onRefreshClick() {
								acceptAndClose();
							}
							@Override
							public void onUserSelect(String text) {
								// If the second-to-last character is '#', that '#' and the
								// character after it are replaced by the choice. With "hi #a", the
								// test reads index 3 ('#'), so the text becomes "hi " + choice + "
								// ". With "hi #", the test reads the space, so the choice is
								// appended instead.
								if (textMessage.getText().length()>1 && textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()-1).toString().equals("#"))
									setUpdateText(textMessage.getText().subSequence(0, textMessage.getText().length()-2) + text + " ");
								else
									addTweetText(text+" ");
							}
						};
						if (textMessage.getText().length()>1)
							dialog.setText(textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()).toString());
						dialog.setText(text);
						dialog.show();
					}
				}
	        });
        }
        
        accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
        
        /*
         * Manual assignments to Current Selected Tweet
         */
        	getListView().setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    	{
		    	// The D-pad center key makes the highlighted row current and queues dialog 30 on
		    	// the handler. The method returns false, so the list still handles the key itself.
		    	if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		    		if (setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()))) 
							{
								mHandler.post(new Runnable()
									{
										@Override
										public void run() {
										myShowDialog(30);		
										}
									}
								);							
							}
		    					return false;
		    	}
        	});        
		
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				
				// The adapter row id is used as the tweet id. The dialog opens only when that
				// tweet can be made current, and the live preview is then hidden.
				if (setCurrentStatus(id)) 
				{
    				selectable_item = position;            // In case we are using Link Explorer and potentially disable it
                    myShowDialog(30);			
                    showLivePreviewWindow(false);	
				}
			}
		});        
        
        TextView title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(getText(R.string.activity_title_tweets));
        
        textMessage.setOnKeyListener(new CharKeyCounterListener());

		// Dock, action and hover-button layouts come from the base class; the hover buttons
		// receive the account spinner.
		this.assignDockLayouts(1);
		assignActionLayouts();
		assignHoverButtonLayouts(accountSpinner);
		
		// The adapter calls this when it needs older rows. It returns up to MAX_LOAD_MORE tweets
		// from the selected account's timeline that come before getMaxId.
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			
			@Override
			public List loadmore() {
				List<TwitterApiWrapper.Tweet> _tweets;
		        try {
		        	// onResume and the post-update redraw set this flag so that a scroll the user
		        	// did not make returns an empty page instead of starting a network request.
		        	if (no_user_scroll_interaction)
		        	{
		        		_tweets = new ArrayList<TwitterApiWrapper.Tweet>(); 
		        	}
		        	else
		        	{
			        	trackPageView("/mainview");
                        // The shared API object holds one account, so it is pointed at the
                        // spinner's account before the request.
                        getCachedApi().getTwitterApi().setAccount(TwidroidClient.this.accountSpinner.getSelectedAccount());
                        _tweets = getCachedApi().getTwitterApi().getUserTimelineBefore(accountSpinner.getSelectedAccount().getUsername(), MAX_LOAD_MORE, getMaxId());		    			
		        	}
					} catch (TwitterException e) {
					Log.i(TAG, "::loadmore$setLoadMoreAdapter Exception " + e.toString());
					listadapter.setLoadMore(false);		    				    			
					_tweets = new ArrayList<TwitterApiWrapper.Tweet>(); 
				}
				return _tweets;
			}
		}
	);
		
	}

	
	@Override
	  public void onStart() 
	  	{
	    	super.onStart();
			showOnScreenControls();
			scheduleDismissOnScreenControls();
			// Reset on each start, so every return to the foreground may trigger one refresh if
			// the list is empty.
			firstRefresh = true;
			
	    	// Paired with unRegisterSNSUpdateReceiver in onStop.
	    	registerSNSUpdateReceiver();
	  	}    	
	
	@Override
	public void onStop()
		{
		super.onStop();
		// The scroll position is saved before the update receiver is removed.
		saveTimelineposition();
		unRegisterSNSUpdateReceiver();
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Set before the base handling runs, for every request code.
		setIPCListOverride(true);
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 1 comes from startSetupDialog. If no account exists and the login returned
		// 99, the activity finishes; otherwise the API is rebound to the account.
		if (requestCode==1)
		{
           Cursor c = TwitterAccount.getAccountsCursor( TwitterApiPlus.getDB(getBaseContext()));    
           if (c.getCount()==0)
           {
        	   c.close();
        	   if (resultCode==99) {
        		   this.finish();
        	   }
           }    
           c.close();
           
	        // Preferences are reloaded first so that setMaxTweets and the account binding below
	        // use the values the login may have changed.
	        loadprefs(true);			
			try {
				getCachedApi().getTwitterApi().setAccount(capi.getAccount());
			} catch (Exception e1) {
				// If binding the account fails, dialog 35 is shown and the rest of this branch is
				// skipped.
				myShowDialog(35);				
				return;
			}
			// Prepared ahead of time so dialog 1 has a message if a later connection fails.
			popupMessage = getCachedApi().getTwitterApi().getAcount().serviceName() + " " + this.getText(R.string.alert_connection_failed)+".";
			prefs.setUpdateFollowers(TwitterApiPlus.getDB(this),true);
			capi.setMaxTweets(prefs.getMaxTweets());
			isUpdating = false;

			// A successful login fetches from the network; any other result just shows what is
			// already stored.
			if (resultCode==RESULT_OK)
				{
					updateTweets();
				}
			else
				{
					showTweets(true);					
				}
		}
		if (requestCode==3 && resultCode==RESULT_OK) {
			this.startSetupDialog();
		}
		if (requestCode == 101) {
			accountSpinner.updateAccounts();
		}
		
		
		if (requestCode==9 && resultCode==RESULT_OK)
		{
			try
			{
			String url = intent.getAction();
			Log.i(TAG,"Got Reply + "+url);
			
			if (url.equals("setup"))
			{
				this.startSetupDialog();
			}
			else if (url.startsWith("retweet://")) {
				setUpdateText(url.substring(10));
                showTweetBox(true);					
			}
			else if (url!=null && url.length()>0)
			{
			String st = url;			
				
			this.setTweetReplyToId(Long.parseLong((String) st.subSequence(0,st.indexOf(":"))));
			this.setUpdateText("@"+st.substring(st.indexOf(":")+1)+" ");
			int l = ("@"+st.substring(st.indexOf(":")+1)+" ").length();
			
			try
			{
				textMessage.setSelection(l,l);   // May throw when the EditText view isn't visible
			}
			catch(Exception e) {}
			
	       	showTweetBox(true);
			}
			}
			catch (Exception e){e.printStackTrace();Log.i(TAG,"Nothing returned from search");}
		}
		
		
		// The spinner is hidden whatever the request code was.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showSpinner(false);				
			}
		});	

	}


	@Override
	protected Dialog onCreateDialog(int id) 
		{
		// The base class gets the first chance; the local switch runs only when it returns null.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
	        switch (id) {
	        case 30:
	        			// Returns null when no tweet is current, so dialog 30 depends on
	        			// setCurrentStatus having succeeded first.
	        			if (currentStatus==null)
	        			{
	        				Log.i(TAG,"Open Dialog for Tweet failed - currentStatus is null");
	        				dialog = null;
	        			}
	        			else
	        			{
	        			dialog = new TweetDialog(this);
	        			}
	                    break;
	        case 1: 
                // Generic message dialog that shows whatever popupMessage held when it was built.
                dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(popupMessage)
                .setTitle(getText(R.string.dialogtitle))
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
                })
                .create();

            break;

	        case 12:	
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setMessage(popupMessage)
                    .setTitle(getText(R.string.info_update_available))
                    .setPositiveButton(getText(R.string.general_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                    })
                    .create();
                break;                    
                
	        case 86:
                // The follow prompt queued by updateTweets; "yes" follows the configured account.
                dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(getText(R.string.question_follow_twidroid_user))
                .setTitle(R.string.question_follow_twidroid_user_title)
                .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	follow(TwidroidCustomization.TWIDROID_TWITTER_NAME,false);
                	}
                })
                .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }
                )
                .create();

            break;
        case DIALOG_SHOW_EULA:
    		// Accepting records acceptance and stamps the last direct-message check with the
    		// current time. Declining logs an event, shows a toast and exits the app.
    		dialog = new AlertDialog.Builder(TwidroidClient.this).setIcon(R.drawable.alert_dialog_icon)
    			.setTitle(R.string.info_eula_title)
    			.setMessage(R.string.info_eula)
    			.setPositiveButton(R.string.general_accept,
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
				        	prefs.setEULAAcccept();
				        	prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(TwidroidClient.this),new GregorianCalendar().getTimeInMillis()); 
						}
					}
				)
				.setNegativeButton(R.string.alert_dialog_cancel,
	    			new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							trackEvent("eula", "denied");
					        Toast.makeText(TwidroidClient.this,
					        	getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
					        exitApplication(false);
						}
	    			}
			)
    			.create();
    		break;
	        default:
	                dialog = null;
	        }
		}
        return dialog;
	}

	


	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Undoes the registration made in onCreate.
		unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onPause() 
	{
		// Set before anything else so that the next onResume cannot open the preview until it has
		// finished.
		delayLivePreviewOpening = true;
		super.onPause();
		
		saveTimelineposition();
		
		// The background service runs only while the activity is out of the foreground and the app
		// is not exiting.
		if (isExiting) {
			stopBackgroundService();						
		} else {
			startBackgroundService();
		}		
	}
	
	private void registerIntentReceivers() {
        // IntentFilter.addDataType throws MalformedMimeTypeException for a malformed type. That is
        // caught here, and the receiver is then registered with the action alone.
        IntentFilter filter = new IntentFilter("android.intent.action.SEND");
        
        try {
        	filter.addDataType("text/twitter");
        }
        catch (Exception e) {
        	Log.i(TAG,"Cannot set datatype on IntentFilter: "+ e.toString());
        }
       	
        this.registerReceiver(mMessageReceiver, filter);
	}    	

    private void registerSNSUpdateReceiver() {
		// Register UI update receiver
		IntentFilter uiFilter = new IntentFilter();
		// The same action that updateTweets' work is expected to broadcast; each one triggers
		// showTweets.
		uiFilter.addAction("twidroid.broadcast");
		this.registerReceiver(mForegroundUpdateReceiver, uiFilter);    	
	}
    
    private void unRegisterSNSUpdateReceiver() {
    	this.unregisterReceiver(mForegroundUpdateReceiver);
	}
    
    
	@Override
	protected void onResume() 
		{
		super.onResume();
		// Suppresses load-more network fetches while the restored list settles.
		this.no_user_scroll_interaction = true;
		this.accountSpinner.updateAccounts();
		getCachedApi().reloadAccounts();
		// With no usable default account, the backup file is tried first. If that still yields
		// none, login starts and the rest of onResume is skipped, leaving delayLivePreviewOpening
		// true.
		if (!getCachedApi().reloadDefaultAccount().has_credentials())
		{				
			TwitterAccount.checkBackupFile(TwitterApiPlus.getDB(this.getBaseContext()));
			if (!getCachedApi().reloadDefaultAccount().has_credentials()) {
				startSetupDialog();
				return;
			} 
		}
		
		if (!prefs.isEulaAccepted()) {
			myShowDialog(DIALOG_SHOW_EULA);
		}
		
		if (!prefs.isSetupComplete())
		{
			prefs.setSetupComplete();
		}

		if (!isExiting) {
			checkStartwithListOnDefault();
		}
		
		if (prefs.isAlwaysRefresh())
		{
			updateTweets();
		}

		setupDismissOnScreenControlRunnable();
		cancelNotifications();
		
		// finish() only asks for the activity to close; the rest of onResume still runs.
		if (isExiting) finish();
		
		            /* Pending @reply handed over to this activity */
		if (getIPCUsername() != null && !is_showuser_override) {
			is_showuser_override=false;
			showTweetBox(true);
			this.setUpdateText("@"+getIPCUsername());
	    	setIPCUsername(null);
	    	// The pending reply id is applied once and then reset to -1.
	    	if (getIpc_tweet_id() > 0) {
	    		setTweetReplyToId(getIpc_tweet_id());
	    		setIpc_tweet_id(-1);
	    	}
		}
		
		if (getIPCReplyText() != null) {
			this.showTweetBox(true);
			this.addTweetText(getIPCReplyText());
			this.setIPCReplyText(null);
		}

		if (isIPCTweetBoxOverride()) {
			setIPCTweetBoxOverride(false);
			this.showTweetBox(true);
		}
		
		// Landscape is detected from the display's width and height rather than from the
		// Configuration object.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (!Build.MODEL.equals("MotoMB511")) {
			if (getCachedApi().getDefaultAccount().has_credentials() && TwidroidCustomization.SDK_COMPAT_VERSION > 4) {
				// If we are in landscape orientation and the users has enabled the Link Explorer, pop up the Live Preview
				if ((display.getWidth() > display.getHeight()) && prefs.isEnableLinkExplorer()) {
					// Skip if we are coming back from a plugin
					if (is_return_from_plugin) {
						// Returning from a plugin uses up the flag and returns early, which skips
						// the page-view tracking and leaves delayLivePreviewOpening true.
						is_return_from_plugin = false;
						return;
						}
					else {
						if (!twidroidThemeReceived && !delayLivePreviewOpening)
							startLinkPreview();	
					    }
							}
					}
		}
		
		trackPageView("/mainview");

		// Cleared only at the end of a full resume, which is what allows onConfigurationChanged to
		// open the preview.
		delayLivePreviewOpening = false;

	}

	public void startSetupDialog() {
	    Intent intent = new Intent(this, LoginDialog.class);
	    // Request code 1 is matched in onActivityResult.
	    startActivityForResult(intent,1);		
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
    		startcamera();
    	} 

        else if (keyCode == KeyEvent.KEYCODE_SEARCH) {

    		startSearch();
    		
        } else if (keyCode == KeyEvent.KEYCODE_BACK){
    		// Back closes the innermost open layer in this order: live preview, compose box, grid
    		// menu. Only when none is open does it finish the activity.
    		if (isLivePreviewWindowOpen())
    			showLivePreviewWindow(false);
    		else if (isTweetBoxVisible()) {
    			showTweetBox(false);
            } 
    		else if (isGridMenuOpen()) {
    			closeGridMenu();
    		}
    		else finish();
        } else {
    		// Other keys go first to the @-autocomplete handler and then to the base class; the
    		// camera, search and back keys are always reported as consumed.
    		consumed = (handleATKeywithAutocompleteDialog(keyCode,event)) || super.onKeyDown(keyCode, event);
    	}
    	return consumed;
    }

    
	protected void updateTweets() 
	{
		lastUpdateTime = System.currentTimeMillis();

		if (TwitterAccount.getAccounts(TwitterApiPlus.getDB(this.getBaseContext())).size()==0)
		{
			return;
		}
		if (isUpdating && capi != null)
		{
			Log.i(TAG,"Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			return;
		}
		// Set on the calling thread before the worker starts, so a second call made at once sees
		// the guard.
		isUpdating = true;
		
		
		if (getCachedApi()==null)
		{
			Log.i(TAG,"++Update Tweets canceled -> capi null");
			isUpdating = false;
			return;
		}
		
		/*
		 * Set the initial state of the progress dialog
		 */
		
				mHandler.post(new Runnable()
				{
					@Override
					public void run() {
					actvitySpinner.setProgress(0);
					showSpinner(true);				
					}
				});	
				
		/*
		 * Lets go now and start the update operation on a seperate thread, so syncing can run async and user still works with the app
		 */
		Thread background = new Thread(new Runnable() {
			public void run() {

				try 
				{
					
					if (getCachedApi()==null)
					{
						return;
					}
					
					// This build stops updating after a fixed date
					DateFormat df = new SimpleDateFormat( "MM/dd/yy" );
					try {
						Date expireDate = df.parse("13/09/2040");
						if (expireDate.before(new Date())) {
							setPopUpMessage(getText(R.string.alert_version_export).toString());
							mHandler.post(new Runnable() {
							@Override
							public void run() {
								showSpinner(false);				
								myShowDialog(1);
							}});
							isUpdating = false;
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					boolean invalidated = false;
						
					setProgressAndMessage(4, getText(R.string.info_updating_tweets));
					// The last-seen timestamp tells the adapter which incoming tweets to mark as
					// new.
					listadapter.setTreatAsNewTweet(prefs.getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(TwidroidClient.this)));
					// updateAllMessages returns the new messages. Only a non-empty result causes a
					// save, a redraw and a reset of the scroll flag. The second argument is true
					// when prefs is null or auto-expand is on.
					if (capi.updateAllMessages(false, prefs == null || prefs.isEnableTwitlongerAutoExpand()).size()>0)
						invalidated=true;
				
					final boolean i = invalidated;
					// View changes must happen on the UI thread, so the results are posted to the
					// handler instead of being applied from this worker.
					mHandler.post(new Runnable()
					{
						@Override
						public void run() {
						if (i) {
							saveTimelineposition();
							no_user_scroll_interaction = true;
							showTweets(true);
						}
						
						checkMessageIndicators();
						showSpinner(false);
						isUpdating = false;
						
						notifyTwidroidUpdates();
						}
					});
					
					
					setProgressAndMessage(100, getText(R.string.info_finishing));
					
					/*
					 * Clean up the database unless the last cleanup was less than 60 ms ago
					 */
						
					GregorianCalendar now = new GregorianCalendar();
					if (now.getTimeInMillis()-60> (prefs.getLastCleanupCheck(TwitterApiPlus.getDB(TwidroidClient.this))))
					{
					// A failed cleanup and a failed preference save are caught separately, so the
					// check time is still recorded after a cleanup error.
					try
					{
						capi.cleanupdb();
					}
					catch (Exception e)
					{
						Log.i(TAG,"::run cleanupdb failed: "+ e.toString());
					}
						try
						{
							prefs.setLastCleanupCheck(TwitterApiPlus.getDB(TwidroidClient.this),now.getTimeInMillis());
						}
						catch (Exception e)
						{
							Log.i(TAG,"::run saving prefs failed: "+ e.toString());
						}
					}
				
					// firstRun is cleared after the first attempt whether it succeeded or failed
					// with a TwitterException, but not after other exceptions.
					if (TwidroidActivity.firstRun) {
						TwidroidActivity.firstRun = false;
					}
					
					
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e,1);
					if (TwidroidActivity.firstRun) {
						TwidroidActivity.firstRun = false;
					}
				} catch (Exception e1) {
		    		// Other failures put the exception text into popupMessage and show dialog 1.
		    		e1.printStackTrace();
		    		popupMessage=e1.toString();	    		
		    		mHandler.post(new Runnable()
		    		{
						@Override
						public void run() {
							showSpinner(false);			
							myShowDialog(1);
						}
		    			
		    		});
				} finally {        
					// Runs on every exit path, including the early returns and the exceptions, so
					// the guard is always released.
					isUpdating = false;
				}
			}
		});
				
		background.start();
				
		// Runs at most once: the preference is set to NO right after the check thread starts,
		// whatever the friendship lookup finds. A result of 0 queues dialog 86.
		if (prefs.isAskFollowTwidroid()) {
			TwitterAccount account = new TwitterAccount(
					TwitterApiPlus.getDB(this.getBaseContext()));

			if (account.has_credentials()) {
				Thread background2 = new Thread(new Runnable() {
					public void run() {
						try {
							TwidroidActivity.capi.getTwitterApi().setAccount(
									TwidroidActivity.capi.reloadDefaultAccount());
							if (TwidroidActivity.capi.getAccount().isTwitter()) {
								int s = TwidroidActivity.capi
										.getTwitterApi()
										.isFriendship(
												getCachedApi()
														.getAccount()
														.getUsername(),
												TwidroidCustomization.TWIDROID_TWITTER_NAME);
								if (s == 0) {
									mHandler.post(new Runnable() {
										public void run() {
											try {
												myShowDialog(86);
											} catch (Exception e) {
												// Ignore this error, non critical.
											}
										}
									});
								}
							}
						} catch (Exception e1) {
							// Ignore this error, non critical.
							Log.i(TAG,
									"Error asking for @twidroid friendship. Non-Issue discarding exception.");
							e1.printStackTrace();
						}
					}
				});
				background2.start();

				prefs.setAskFollowTwidroidNO();
			}

		}
}	
	
	public void showTweets(boolean jump_to_timeline) {
		
		// Prevent showTweets() to be called multiple times at the same time.
		// Can only start a new Thread when no other showTweets() is running.
	  if (!in_showtweets) {
		 // Set before the thread starts; the finally block and each early return clear it.
		 in_showtweets = true;

		
	Thread background = new Thread(new Runnable() {
			public void run() {
				try {
					if (getCachedApi()==null)
					{
						in_showtweets = false;
						return;
					}
				} catch (Exception e1) {
					in_showtweets = false;
					TwidroidClient.this.myShowDialog(35);
					return;
				}

				try {
				// Jump to the requested tweet; if it isn't in the database,
				// fetch it from the network
				if (jump_to_tweet_id > 0) {
					if (!setCurrentStatus(jump_to_tweet_id)) {
						Log.i(TAG, "Tweet id " + jump_to_tweet_id
								+" not found in database. Will try to get it from the network.");

						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
							    try {
						    	  showLoadingDialog(TwidroidClient.this.getText(R.string.info_loading).toString());					    	  
							    } catch (Exception e) {;}
							}
						});				
						
				    	capi.getRemoteTweet(jump_to_tweet_id, 
				    	prefs == null || prefs.isEnableTwitlongerAutoExpand());
				    	mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									try {hideLoadingDialog();}catch (Exception e) {;}
								}
							});
					}	
					listadapter.setHighLightTweetId(jump_to_tweet_id);
				} else {
					listadapter.setHighLightTweetId(-1);					
				}
				    // A selected column of -1 loads the combined timeline (account -1); otherwise
				    // only the current account's rows are loaded.
				    if (accountSpinner.getSelectedColumn() == -1) {
						tweetlists = capi.DBgetTimeline(-1,jump_to_tweet_id,-1);
						
					} else {
						tweetlists = capi.DBgetTimeline(accountSpinner.getCurrentAccountId(),jump_to_tweet_id,-1);
						
					}
	
					// The empty list is still handed to the adapter. At most one refresh starts,
					// and only when no update is running.
					if (tweetlists.size() == 0) {
						if (firstRefresh && !isUpdating)
						{
							// once only: the update's broadcast shows a still-empty list again
							firstRefresh = false;
							updateTweets();
						}

							mHandler.post(new Runnable() {
												
								@Override
								public void run() {
								try {
									listadapter.setTweets(tweetlists);
									showSpinner(false);
								} catch (Exception e) {;}
								}
								});				
					} else {
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
							try {
								listadapter.setTweets(tweetlists);
								showSpinner(false);
								// Message counters are reset only when there are tweets to show.
								prefs.resetMessageCounters(TwidroidClient.this);
							} catch (Exception e) {
								Log.i(TAG,"Switched on/off very fast? View was not visible any more");
							}
							}
							});	
						
						// A jump target takes priority over the remembered timeline position.
						if (jump_to_tweet_id > 0) {
							jump_to_tweetid_position(jump_to_tweet_id);
						} else  if (prefs.isEnableRememberTimeline()) {
							jump_to_timeline_position();
						}
						firstRefresh = false;
					}
	
					// Ask the user to rate the app
					if (prefs.canShowRateTwidroydDialog()) {
						// The flag is recorded before the dialog is posted, so one check leads to
						// at most one showing.
						prefs.setRateTwidroydWindowShow();
						mHandler.post(new Runnable() {
							public void run() {
								try {
									Dialog d = new AlertDialog.Builder(
													TwidroidClient.this)
													.setIcon(
															R.drawable.owlbot)
													.setTitle(
															R.string.dialog_title_rate)
													.setMessage(
															R.string.dialog_text_rate)
													.setPositiveButton(
															R.string.dialog_button_rate,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	Intent intent = new Intent(
																			Intent.ACTION_VIEW,
																			Uri.parse("market://details?id="+ 
																					TwidroidActivity.class.getPackage().getName().toString()));
																	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																	startActivity(intent);
																}
															})
													.setNegativeButton(
															R.string.alert_dialog_cancel,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																}
															})
													.create();
										d.show();
	                              
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					
					// Ask the user to recommend the app
					if (prefs.canShowRecommenTwidroydDialog()) {
						prefs.setRecommendTwidroydWindowShow();
						mHandler.post(new Runnable() {
							public void run() {
								try {
									// Opens the compose activity with promo text, a display
									// message, and the attach buttons disabled.
									Intent recomendIntent = new Intent(TwidroidClient.this, SendTweet.class);
									recomendIntent.putExtra(Intent.EXTRA_TEXT, PostUpService.getPromoText(
											TwidroidClient.this.getText(R.string.recommend_twidroyd_text_alternative).toString()));
									recomendIntent.putExtra("twidroyd_display_message", 
											TwidroidClient.this.getText(R.string.recommend_twidroyd_title).toString());
									recomendIntent.putExtra("twidroyd_disable_attach_buttons", true);
									TwidroidClient.this.startActivity(recomendIntent);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

				} catch (TwitterException e) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
						try {
							showSpinner(false);
						} catch (Exception e) {
							Log.i(TAG,"Switched on/off very fast? View was not visible any more");
						}			
						}
						});	
					e.printStackTrace();
				} finally {
					// Clears the guard even after a TwitterException, so a later call can load
					// again.
					in_showtweets = false;
				}
			}
		});
	    background.start();
	  }
	}

	public void jump_to_tweetid_position(long id) {
		int position = 0;
		// Scans from the end for the last entry whose id is greater than the target and selects
		// the entry after it. For ids [50, 40, 30, 20] and target 30, index 1 (40) matches, so the
		// position is 2, the tweet 30 itself. If no id is greater, the position is 0.
		for (int i = tweetlists.size()-1; i >= 0; i--) {	
			if (((TwitterApiWrapper.Tweet)tweetlists.get(i)).id > id) {
				position = i + 1;
				break;
			}
		}
		last_visibleItem_position = position;
		selectable_item = position;
		
		// Update the Live Preview window with the selected tweet
		if (isLivePreviewWindowOpen())
			mHandler.post(new Runnable() {
				public void run() {
					try {selectItem(selectable_item); } catch (Exception e) {}				
				}
			});
		
		// Give the UIs some time to get rendered and then try to jump to the matching tweet
		// Repeating helps getting the deepest post into view
        mHandler.postDelayed(new Runnable() {
			// Each delayed runnable reads selectable_item when it runs, so a later change to it
			// redirects the jumps still waiting.
			public void run() {
				try {getListView().setSelection(selectable_item);} catch (Exception e) {Log.i(TAG,"Switched on/off very fast? View was not visible any more");}
			}
        	}, 40L);
        mHandler.postDelayed(new Runnable() {
			public void run() {
				try {getListView().setSelection(selectable_item);} catch (Exception e) {Log.i(TAG,"Switched on/off very fast? View was not visible any more");}
			}
        	}, 60L);        
        mHandler.postDelayed(new Runnable() {
			public void run() {
				try {getListView().setSelection(selectable_item);} catch (Exception e) {Log.i(TAG,"Switched on/off very fast? View was not visible any more");}
			}
        	}, 80L);        
        mHandler.postDelayed(new Runnable() {
			public void run() {
				try {getListView().setSelection(selectable_item);} catch (Exception e) {Log.i(TAG,"Switched on/off very fast? View was not visible any more");}
			}
        	}, 110L);        
        mHandler.postDelayed(new Runnable() {
			public void run() {
				try {getListView().setSelection(selectable_item);} catch (Exception e) {Log.i(TAG,"Switched on/off very fast? View was not visible any more");}
			}
        	}, 140L);        
	}
	
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Jump-to-top uses menu order 6; the upgrade entry is added only when PREMIUM_ENABLE is
		// off.
		MenuItem jumpToTop = menu.add(Menu.NONE, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top));
		jumpToTop.setIcon(R.drawable.icon_jump_to_top);
		if (!TwidroidCustomization.PREMIUM_ENABLE) {
			menu.add(Menu.NONE, LICENSE_MANAGER,  14, getText(R.string.menu_pro_upgrade));
		}
		return true;
	}

	public void postLocation() {
	      // Reads the last known location from the best enabled provider and only logs its
	      // coordinates. Any exception, such as one from a null provider, is logged, and
	      // currentLocation stays null.
	      String provider = null;

  		  Location currentLocation = null;

        try
  	      {
  		  	String locationREC = Context.LOCATION_SERVICE;
  		  	LocationManager locationManager;
  		  	locationManager = (LocationManager)getSystemService(locationREC);

  		  	provider = locationManager.getBestProvider(new Criteria(), true);	        
  		  	currentLocation = locationManager.getLastKnownLocation(provider);
        
        }
        catch (Exception e)
          {
      	  Log.i(TAG,"LocationManager Exception: "+ e.toString());
          }
          
  		if (currentLocation != null)
  			Log.i(TAG,"Location "+  (new Double(currentLocation.getLatitude())).toString() + " / " + (new Double(currentLocation.getLongitude())).toString());
  	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case JUMP_TO_TOP_MENU_ID:
            jump_to_top();
    		return true;
    	case LICENSE_MANAGER:
    		// There is no return after starting the activity, so control falls into default and
    		// the base class also receives this item.
    		Intent lm = new Intent(this, LicenseManager.class);
    		startActivity(lm);
    	default:
    		break;
    	}
        return super.onOptionsItemSelected(item);
    }
	
	public void handleStartupParams(Intent intent) {
	    /*
	     * Handle all Bundle startup Params here
	     */
        Bundle extras = intent.getExtras();
        
        // Theme links
        if (intent != null && intent.getData() != null) {
			
        	// A link that contains any of the four markers is treated as a theme. The custom
        	// scheme is rewritten to http before the download, and twidroidThemeReceived then
        	// blocks the live preview from opening.
        	if (intent.getData().toString().contains("shortener.example") ||
        		intent.getData().toString().contains("redirect.example") ||
        		intent.getData().toString().contains("themeserver.example") ||
        		intent.getData().toString().contains("twidroydtheme://")) {
        		showInstallConfigurationPopUp(intent.getData().toString().replace("twidroydtheme://", "http://"));
        		setIPCListOverride(true);
        		twidroidThemeReceived = true;
        	}
        	
        }
        
                                       
        if (extras != null ) {
        

            if (extras.containsKey("twidroid.timestamp")) {
        		setIPCListOverride(true);
            }
            
        	if ( extras.containsKey("twidroid.open_tweet_box")) {
        	    showTweetBox(true);
        	}

            // The tweet id from the extras becomes the jump target used later by showTweets.
            if (extras.containsKey("tweet_id"))
            {
            	setIPCListOverride(true);
            	Log.i(TAG,"Received bundle with tweet_id: "+extras.getLong("tweet_id"));
        		jump_to_tweet_id = extras.getLong("tweet_id");
            }
        }
        
        // A stored jump id is reset to -1 once it is read, so it is used only once.
        if (TwidroidPreferences.getJumpToTweetId(getApplicationContext()) > 0) {
    		setIPCListOverride(true);
    		jump_to_tweet_id = TwidroidPreferences.getJumpToTweetId(getApplicationContext());
    		TwidroidPreferences.setJumpToTweetId(getApplicationContext(),-1);
        }
        
        
        /*
         * Here we are handing over weblinks
         * - http://twitter.com/<user>/status/<id>
         * - http://twitter.com/<user>/<list>
         * - http://twitter.com/<user>
         */
        if (intent.getData() != null) {
			setIPCListOverride(true);
			try
			{
				// The leading slash is removed from the path, and the rest is sorted by its
				// slashes. "/name" opens that profile, "/name/lists" opens a list timeline, and
				// "/name/status/123" opens the profile of "name". Links that carry the
				// twidroid.timestamp extra are skipped, and any exception is ignored.
				if (intent.getData().getHost()!=null &&
					intent.getData().getHost().contains("twitter.com") &&
					(extras == null || !extras.containsKey("twidroid.timestamp")) ) 
					{
				current_username = intent.getData().getPath();
				current_username = current_username.substring(1);
				Log.i(TAG, "Username from URL: " + current_username+" url was: "+intent.getData().toString());
				if (current_username.length()==0) {}
				else {
					if (!current_username.contains("/"))   // http://twitter.com/<user>
					{
						setIPCListOverride(true);
						showProfile(current_username);		
					}
					else if (!current_username.contains("/status") && current_username.indexOf("/") == current_username.lastIndexOf("/"))  // http://twitter.com/<user>/<list>
					{
						setIPCListOverride(true);
						setIpc_listuri("/"+current_username);
						Intent listIntent = new Intent(this, ListTimeline.class);
						// The current time in the query makes each list URI different.
						listIntent.setData(Uri.parse("http://com.braratra.list/" +  current_username + "?time="+System.currentTimeMillis()));
						startActivity(listIntent);
					}
					else    // http://twitter.com/<user>/status/<id>
					{
						setIPCListOverride(true);
						showProfile(current_username.substring(0,current_username.indexOf("/")));
					}
				}
					}
			}
			catch (Exception e)
			{
				
			}
		}

	}

	public void showInstallConfigurationPopUp(final String configurationUrl) {
		ThemeProvider.RemoteConfiguration config = new ThemeProvider.RemoteConfiguration (configurationUrl) {
			@Override
			public void onSuccess(final ThemeProvider.RemoteConfiguration remoteConfig, final String themeName, final String themeDescription, final String remoteIcon) {
				mHandler.post(new Runnable() {
					public void run() {
						RelativeLayout layout = new RelativeLayout(TwidroidClient.this);
						TextView mTitle = new TextView(TwidroidClient.this);
						TextView mDescription = new TextView(TwidroidClient.this);
						ImageView mIcon = new ImageView(TwidroidClient.this);
						
						// The actual pixel dimensions of the view
						final int iconSize = (int) (45*getResources().getDisplayMetrics().density + 0.5f);
						
						layout.setPadding(20, 0, 20 ,10);
						RelativeLayout.LayoutParams relativeParams = 
							new RelativeLayout.LayoutParams(iconSize, iconSize);
						relativeParams.setMargins(0, 8, 8, 8);
						mIcon.setPadding(1, 1, 1, 1);
						mIcon.setBackgroundColor(Color.WHITE);
						
						layout.addView(mIcon, relativeParams);
		
						// RelativeLayout's RIGHT_OF and BELOW rules refer to views by id, so these
						// three ids must differ within this layout.
						mIcon.setId(1889);
						mTitle.setId(1891);
						mDescription.setId(1890);

						mDescription.setMaxLines(2);

						mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						mTitle.setTextColor(Color.WHITE);
						mTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));						
						
						RelativeLayout.LayoutParams relativeParams1 = 
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						relativeParams1.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
						relativeParams1.setMargins(0, 0, 0, 2);
						layout.addView(mTitle, relativeParams1);
						
						RelativeLayout.LayoutParams relativeParams2 = 
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						relativeParams2.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
						relativeParams2.addRule(RelativeLayout.BELOW, mTitle.getId());
						layout.addView(mDescription, relativeParams2);
						mIcon.setScaleType(ImageView.ScaleType.FIT_START);
						mIcon.setBackgroundColor(Color.TRANSPARENT);
						
						mTitle.setText(themeName);
						mDescription.setText(themeDescription);

						// With no remote icon, the icon is hidden, and the title and description
						// keep their RIGHT_OF rule against the hidden view.
						if (remoteIcon != null) {
							mIcon.setImageURI(Uri.parse(remoteIcon));
						} else {
							mIcon.setVisibility(View.GONE);
						}
						TwidroidClient.this.mProgressDialog.dismiss();

						Dialog installDialog = new AlertDialog.Builder(TwidroidClient.this)
							.setIcon(R.drawable.owlbot)
							.setView(layout)
							.setTitle(R.string.theme_provider_install_title)
						    .setMessage(TwidroidClient.this.getText(R.string.theme_provider_install_message))
							.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Applying the theme triggers a second dialog. "Restart
										// now" marks the app as exiting and finishes the activity,
										// so onPause stops the background service. Either choice
										// clears twidroidThemeReceived.
										remoteConfig.apply(TwidroidClient.this.getBaseContext());
										trackEvent("theme", "install", configurationUrl);

										Dialog restartDialog = new AlertDialog.Builder(TwidroidClient.this)
										.setIcon(R.drawable.owlbot)
										.setTitle(R.string.info_change_restart_needed_title)
										.setMessage(R.string.info_change_restart_needed)
										.setPositiveButton(R.string.info_change_restart_restart_now,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														TwidroidActivity.isExiting = true;
														TwidroidClient.this.finish();
														twidroidThemeReceived = false;
													}
												}
										)
										.setNegativeButton(R.string.alert_dialog_cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														twidroidThemeReceived = false;
													}
												}
										)
									.create();
						
									restartDialog.show();
									}
								}
							)
							
							.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										twidroidThemeReceived = false;										
									}
								}).create();
						
						try {
							installDialog.show();
						} catch (Exception e) {;}
					}
				});					
			}

			// Only dismisses the progress dialog; twidroidThemeReceived is left as it was.
			@Override
			public void onError(ThemeProvider.RemoteConfiguration config, Exception e) {
				mHandler.post(new Runnable() {
				public void run() {
					TwidroidClient.this.mProgressDialog.dismiss();
				}
				});
			}
		};


		// The progress dialog is created and shown before the download starts, because both
		// callbacks dismiss this field.
		mProgressDialog = new ProgressDialog(TwidroidClient.this);
		mProgressDialog.setTitle("Downloading Theme");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { mProgressDialog.cancel(); } });
		mProgressDialog.show();
		config.download();
	}
	
	
	public class ForegroundUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the database and refreshes the message indicators; while a load is
			// already running, the in_showtweets guard drops this call.
			showTweets(true);
			checkMessageIndicators();
			
		}
	}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG,"onNewIntent");
		// setIntent is not called, so getIntent still returns the intent that first started the
		// activity.
		this.handleStartupParams(intent);
		
	}
}
