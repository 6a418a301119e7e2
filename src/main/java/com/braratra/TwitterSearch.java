/*
 * Activity screen that searches tweets, users or tweets near the device, and lists saved searches
 * and trends when no search is running. The radio group picks the mode, and its listener swaps the
 * list adapter. updateTweets resets the page, fetches on a new thread through loadsearchresults,
 * then posts back to mHandler to install a TweetAdapter whose load-more calls loadsearchresults
 * again. The fields tweetlists, current_twitter_search_string, current_page, isShowingTrends and
 * currentStatus are shared between worker threads and UI callbacks. Network and database work runs
 * on plain threads, and view changes are posted through mHandler.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.twitter.SavedSearch;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.SearchTweetUpAdapter;
import com.braratra.adapter.SearchUsersAdapter;
import com.braratra.adapter.TrendAdapter;
import com.braratra.adapter.TweetAdapter;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

import java.util.List;
import java.util.Locale;

public class TwitterSearch extends TwidroidActivity {
    static final String TAG = "TwitterSearch";
    RadioGroup mRadioGroup;
    RadioButton nearbyRadioButton;
    SearchUsersAdapter searchuseradapter;
    /**
     * When true, the list holds trend rows, and a click or centre key turns the row's text into a
     * new search instead of opening a tweet.
     */
    private boolean isShowingTrends = false;
    TextView optionLabelView = null;
    ImageView optionImageView = null;
    /**
     * The query that loadsearchresults sends; updateTweets reloads it from the text box before
     * each new search.
     */
    String current_twitter_search_string = "";
    /**
     * Passed unchanged with latitude and longitude to the nearby search.
     */
    int searchRadius=50;
    /**
     * One-based page for the next fetch. updateTweets resets it to 1, and loadsearchresults
     * increments it after every call that does not throw, so load-more asks for the following
     * page.
     */
    int current_page = 1;

    private static final int SEARCH_LIST_ID  = Menu.FIRST+4;
    private static final int SEARCH_ADD_ID   = Menu.FIRST+5;
    private static final int SEARCH_ITEM_ID  = Menu.FIRST+6;
    /**
     * These two values are selectors for showTwitterTrends, which maps each one to a trends
     * endpoint.
     */
    private static final int MENU_TRENDS_CURRENT = 9;
    private static final int MENU_TRENDS_DAILY = 10;
    private final int REFRESHSAVED_MENU_ID=63;
    private final int ON_FOLLOW_ALL=66;



    /**
     * Used as a dialog id with myShowDialog and built in onCreateDialog, not as an activity
     * request code.
     */
    static final int ACTIVITY_MANAGE_SEARCHES = 78;

    /**
     * Shows the intro dialog only once. It is skipped on custom builds or when the preference says
     * it was shown. The preference is set only by the OK button, so closing the dialog any other
     * way lets it appear again on a later call.
     */
    protected void showTweetUpIntroDialog() {
        if (TwidroidCustomization.IS_CUSTOM_BUILD)
            return;
        if (prefs.isTweetUpIntroShown())
            return;
        TweetUpIntro d = new TweetUpIntro(this);
        d.show();
    }

    /**
     * Dialog that sets a title-less layout in onCreate, then in onStart shows placeholder text and
     * loads a remote page into its WebView after a short delay.
     */
    public class TweetUpIntro extends Dialog {
        public TweetUpIntro(Context context) {
            super(context);
        }

        @Override
        public void onStart() {
            final WebView wv = (WebView) findViewById(R.id.webview);
            // Placeholder markup with the localized loading text, shown until the delayed load
            // replaces it.
            wv.loadData("<br /><br /><br />"+getText(R.string.info_loading)+"....<br /><br />" , "text/html", "utf-8");

            Button buttonOK = (Button) findViewById(R.id.btn_ok);
            buttonOK.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.setTweetUpIntroShown();
                    TweetUpIntro.this.dismiss();
                }
            });
            // The load is posted 110 ms later. The catch covers the dialog having been closed
            // before the runnable runs, as the log text says.
            mHandler.postDelayed( new Runnable() {

                @Override
                public void run() {
                    try {
                        wv.loadUrl("http://api.tweetapp.example/tweetupintro/?lang="+ Locale.getDefault().getLanguage());
                    } catch (Exception ex) {
                        Log.i(TAG,"Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 110);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.tweetup_html_intro);

            this.setTitle("");
        }
    }

    /**
     * Wires every view and listener. mRadioGroup is assigned further down than the key listener
     * that reads it, which works because that listener reads the field only when a key arrives.
     * The check of the tweets option near the end fires the mode listener, so saved searches load
     * at startup.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_search);

        actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        activityText = (TextView) findViewById(R.id.progresstext);
        accountSpinner  = ((AccountSpinner) findViewById(R.id.account_spinner));

        nearbyRadioButton = (RadioButton) findViewById(R.id.option_nearby);
        isLivePreviewEnabled = true;

        TextView title_text = ((TextView) findViewById(R.id.title_text));
        title_text.setText(getText(R.string.title_search));

        getCachedApi();

        textMessage = (MyEditText) findViewById(R.id.updateText);

        // GPS tracking runs only while the nearby option is checked; onPause also stops it.
        nearbyRadioButton.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener(){
    	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    		   if (isChecked==true) {
    			   startGPSListener();
    		   } else {
    			   stopGPSListener();
    		   }
    	   }
        });


        // The account picker stays visible only if at least one account's service name lacks
        // "Twitter"; with no accounts it is hidden.
        boolean hasnoneTwitter = false;
        for (TwitterAccount a: getCachedApi().getAccounts()) {
            if (!a.serviceName().contains("Twitter")) {
                hasnoneTwitter = true;
            }
        }

        if (!hasnoneTwitter) {
            accountSpinner.setVisibility(View.GONE);
        }

        // Centre-key handling repeats the item-click logic for the selected row. Returning false
        // lets normal key processing continue.
        getListView().setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (isShowingTrends) {
						isShowingTrends = false;
						try {
							// The selected trend's text becomes the query. A missing selection
							// makes the lookup throw, and the empty catch then ignores the key.
							textMessage.setText(((TwitterApiWrapper.Tweet) tweetlists.get(getListView().getSelectedItemPosition())).getText());
							updateTweets();
						} catch (Exception ex) { }
					} else {
						if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users) {
							try {
								currentStatus=null;
								current_username =((TwitterApiWrapper.User) searchuseradapter.getItem(getListView().getSelectedItemPosition())).screenName;
					    		myShowDialog(788);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						} else {
							// Rows that resolve to no status, or to one with sender_id -1, run a
							// search only when their source is "savedsearches". Real tweets open
							// the tweet dialog.
							setCurrentStatus(getListView().getSelectedItemPosition());
							if (currentStatus == null || currentStatus.sender_id == -1) {
								try {
									if (((TwitterApiWrapper.Tweet) tweetlists.get(getListView().getSelectedItemPosition())).source.equals("savedsearches"))
										performSearch(((TwitterApiWrapper.Tweet) tweetlists.get(getListView().getSelectedItemPosition())).text, accountSpinner.getCurrentAccountId() );
								} catch (Exception ex) {}
							} else {
								myShowDialog(30);
							}
						}
					}
				}
				return false;
			}
		});

        // Enter searches on key-down and is consumed on both down and up, so the edit box never
        // handles Enter itself.
        textMessage.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retval=false;
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) updateTweets();
                    retval=true;
                }
                return retval;
            }
        });

        assignDockLayouts(4);

        ImageButton updateButton = (ImageButton) findViewById(R.id.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Needs more than one character unless nearby mode is on. For example, "a" is
                // ignored, "ab" searches, and an empty box still searches in nearby mode.
                if (textMessage.getText().toString().length()>1 ||
                	mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby
                		) {
                	current_twitter_search_string = textMessage.getText().toString();
                	IBinder mBinder=textMessage.getWindowToken();
                	isShowingTrends=false;
					// Hides the soft keyboard for the text box's window before the search starts.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mBinder, 0);
                	updateTweets();
                }
            }
        });
        toggleTweetbox();

        mRadioGroup = (RadioGroup) findViewById(R.id.my_radio_group);


        RadioButton option_tweets=(RadioButton) findViewById(R.id.option_tweets);
        // A click fires even when this option is already checked, when the checked-change listener
        // would not run, so tapping it again still reloads saved searches.
        option_tweets.setOnClickListener( new View.OnClickListener() {

			public void onClick(View arg0) {

				if (tweetlists != null) tweetlists.clear();
        		showSaveSearches();
			}
        });

        // With an inverted background, every child of the group is cast to RadioButton and given
        // white text.
        if (prefs.isInvertBackground()) {
			for (int i=0; i<mRadioGroup.getChildCount(); i++) {
				((RadioButton)mRadioGroup.getChildAt(i)).setTextColor(0xFFFFFFFF);//set font color to white
			}
		}
        optionLabelView = (TextView) findViewById(R.id.tabs_label);
        optionImageView = (ImageView) findViewById(R.id.tabs_image);
        // Each mode switch clears the shared list and sets a matching adapter and label. The image
        // view is hidden in every mode.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
			        case R.id.option_tweets:
                        if (tweetlists != null) tweetlists.clear();
                        showSaveSearches();
                        if (optionLabelView != null) {
                            optionLabelView.setText(R.string.search_tweets);
                            if (optionImageView != null) {
                                optionImageView.setVisibility(View.GONE);
                            }
                        }

                        break;
			        case R.id.option_users:
                            if (optionLabelView != null) {
                                optionLabelView.setText(R.string.search_users);
                                if (optionImageView != null) {
                                    optionImageView.setVisibility(View.GONE);
                                }
                            }
			    		if (tweetlists != null) {
				            		tweetlists.clear();
									// An empty or blank box in users mode shows the saved searches
									// through a TrendAdapter instead of querying users. Here they
									// are fetched on the UI thread.
									if (textMessage.getText().toString().trim().length()>0 ) {// no search for an empty string
						    		    searchuseradapter = new SearchUsersAdapter(TwitterSearch.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), textMessage.getText().toString(), prefs.isInvertBackground());
						    	        setListAdapter(searchuseradapter);
									} else {
			    	    		    	tweetlists = capi.getSavedSearches();
			    	    		    	setListAdapter(new TrendAdapter(tweetlists, mHandler, prefs.getFontSize(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground(), false));

									}
			    		}
			    		break;

        		case R.id.option_nearby:
	                    if (optionLabelView != null) {
	                        optionLabelView.setText(R.string.search_nearby);
	                        if (optionImageView != null) {
	                            optionImageView.setVisibility(View.GONE);
	                        }
	                    }


	                	if (tweetlists != null) {
	                		tweetlists.clear();
		    		        // The new TweetAdapter wraps the same, now empty, list object until a
		    		        // nearby search replaces it.
		    		        listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		    		        setListAdapter(listadapter);
                        }
                        break;
			}
		}});
        // Checking this option calls the mode listener above, which starts the first saved-search
        // load.
        mRadioGroup.check(R.id.option_tweets);


        initLivePreview();
        // In trend mode a long press copies the row's text to the clipboard. Otherwise, if the row
        // id resolves to a status, it opens the live preview and selects the row.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView parent, View v,
					int position, long id) {
				if (isShowingTrends) {
            		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        			clipboard.setText(((TwitterApiWrapper.Tweet) tweetlists.get(position)).getText());
        			Toast.makeText(getWindow().getContext(), getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
        		    return true;
				} else if (setCurrentStatus(id)) {
                    showLivePreviewWindow(true);
                    selectItem(position);
                    return true;
				}
				return false;
			}
		});

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (isShowingTrends) {
					isShowingTrends = false;
					textMessage.setText(((TwitterApiWrapper.Tweet) tweetlists.get(position)).getText());
					updateTweets();
				} else {
					if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users) {
						// Users mode may still show saved searches from an empty query, so a tap
						// on such a row runs a search with its text instead of opening a user.
						if (getListView().getAdapter() instanceof TrendAdapter) {
							Log.i(TAG, "TrendAdapter found for user search");
							textMessage.setText(((TwitterApiWrapper.Tweet) tweetlists.get(position)).getText());
							updateTweets();
						} else {
						try {
							currentStatus=null;
							// The user's screen name is stored for the dialog. currentStatus is
							// cleared first so later actions such as setReply use this name.
							current_username =((TwitterApiWrapper.User) searchuseradapter.getItem(position)).screenName;
							myShowDialog(788);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						}
					} else {
						setCurrentStatus(position);
						// Same rule as the centre key: saved-search rows start a search, and rows
						// with a real sender open the tweet dialog.
						if (currentStatus == null || currentStatus.sender_id == -1) {
							 try {
								 if (((TwitterApiWrapper.Tweet) tweetlists.get(position)).source.equals("savedsearches"))
									 performSearch(((TwitterApiWrapper.Tweet) tweetlists.get(position)).text, accountSpinner.getCurrentAccountId() );
							 } catch (Exception ex) {}
						} else {
							myShowDialog(30);
						}
					}
      		    }
          	  }
    	   });

        // A launching URI whose text contains "nearby" switches to nearby mode and searches at
        // once; onNewIntent does the same for later intents.
        if (getIntent().getData() != null) {
        	if (getIntent().getData().toString().contains("nearby")) {
        		mRadioGroup.check(nearbyRadioButton.getId());
        		updateTweets();
        	}
        }

    }


 	/**
 	 * Puts the author's name in the preview title, then lets the base class fill the rest.
 	 * currentStatus must be non-null here.
 	 */
 	@Override
 	public void assignCurrentStatusToSimpleTweetView() {
 		webViewactivityText.setText(currentStatus.user_name);
 		super.assignCurrentStatusToSimpleTweetView();
 	}
 	/**
 	 * Acts only in nearby or tweets mode with a list present. It passes the adapter item's tweet
 	 * id, so setCurrentStatus usually takes its id-search path instead of the position path.
 	 */
 	@Override
 	public void selectItem(int position) {
 		if (
 			(mRadioGroup.getCheckedRadioButtonId() != R.id.option_nearby && mRadioGroup.getCheckedRadioButtonId() != R.id.option_tweets)
 			||
 			tweetlists == null)
 			return;
        if (setCurrentStatus(((TwitterApiWrapper.Tweet)(listadapter.getItem(position))).id)) super.selectItem(position);

 	}
 	@Override
    public void sendDirectMessage(String username) {
    	Intent intent = new Intent(this, DirectMessagesThreads.class);
        setIPCUsername(username);
        startActivity(intent);
        finish();
    }


    /**
     * Runs on a worker thread, either from updateTweets or from load-more. It returns the fetched
     * tweets, or null in users mode, when no location is known, or on any exception. Each null
     * leaves the visible list unchanged.
     */
    public List loadsearchresults() {
        List<TwitterApiWrapper.Tweet> local_tweetlists=null;
        try {
			if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby) {

				Location currentLocation = getLocation();
				// Without a location, a dialog is posted to the UI thread and the result stays
				// null, but the event is still tracked and the page still advances.
				if (currentLocation==null)
					mHandler.post( new Runnable() { public void run() {
						try {
							myShowDialog(34);
						} catch (Exception ex) {}
				}});
				else
					local_tweetlists=capi.getTwitterApi().searchTwitterLocation(current_twitter_search_string, currentLocation.getLatitude(), currentLocation.getLongitude(), searchRadius, current_page);

            	trackEvent("/search", "nearby");

			} else if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users) {

				// Users mode builds its own adapter on the UI thread from the current box text and
				// returns no list.
				mHandler.post( new Runnable() { public void run() {
					try {
					    searchuseradapter = new SearchUsersAdapter(TwitterSearch.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), textMessage.getText().toString(), prefs.isInvertBackground());
				        setListAdapter(searchuseradapter);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			    }} );
				trackEvent("/search", "users");


			} else {
				local_tweetlists = capi.getTwitterApi().searchTwitter(current_twitter_search_string, current_page);
				trackEvent("/search", "tweets");
			}
	        // This line is reached in every mode unless a call threw. After the first page it is
	        // 2, so the next load-more fetches page 2.
	        current_page++;
		} catch (Exception ex) {
			 ex.printStackTrace();
			 // The popup text is chosen by matching the exception's text, with a generic
			 // connection message as the fallback.
			 if (ex.toString().contains("You must enter a query."))
				 setPopUpMessage(getText(R.string.info_you_must_enter_a_query).toString());
			 else
				 setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				  // This post runs after both messages, since it sits outside the if/else. It goes
				  // through mHandler because this method runs off the UI thread.
				  mHandler.post(new Runnable(){ public void run() { try { myShowDialog(1); } catch (Exception ex) {}}});
		}
		return local_tweetlists;

    }

    /**
     * Starts a fresh search from page 1. In trend mode it reloads current trends instead. An empty
     * query is accepted only in nearby mode, and here, unlike the search button, a one-character
     * query also runs.
     */
    @Override
    protected void updateTweets() {
        current_page = 1;
	    if (isShowingTrends) {
	    	showTwitterTrends(MENU_TRENDS_CURRENT); // show twitter trends by default
	    }
	    else {
	    	current_twitter_search_string = textMessage.getText().toString();

	    	if ( current_twitter_search_string.length() != 0 ||
	        		mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby
	        		) {
				isShowingTrends = false;
		        showLoadingDialog(getText(R.string.info_loading).toString());
		    	new Thread( new Runnable() { public void run() {
		            try {
				        // The result is written to the shared list field before the UI runnable
				        // reads it.
				        tweetlists = loadsearchresults();
		            } catch (TwitterException ex) {
	    	            handleTwitterException_is_recoverable(ex, 1);
	        	    }
		            mHandler.post(new Runnable() { public void run() {
		            	showTweetBox(false);
				    	// A null result only closes the loading dialog, so the previous adapter
				    	// and rows stay on screen.
				    	if (tweetlists == null) {
				    	    hideLoadingDialog();
				    	}
				    	else {
		            	    listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		    		        setListAdapter(listadapter);
		    		        hideLoadingDialog();
	        					// Load-more is off for non-Twitter accounts. Otherwise each
	        					// load-more calls loadsearchresults, which uses the already
	        					// incremented page: 1, then 2, then 3.
	        					if (accountSpinner.getSelectedAccount().isNotTwitter()) {
						        	listadapter.setLoadMore(false);
						        	} 
								else {
		            	         
					    	 		listadapter.setLoadMore(true);
					    	 		listadapter.setLoadMoreAdapter( new TweetAdapter.LoadMoreAdapter(listadapter){
	       					        public List loadmore() { return loadsearchresults(); }
	       					    }
	    			         );
				    	    }
				    	}
		            }});
		        } }).start();
			}
	    }
	}


    /**
     * Returns early until mHandler and capi exist. Saved searches are read on a worker thread and
     * shown through a TrendAdapter on the UI thread. Failures are ignored and leave the old list
     * in place.
     */
    protected void showSaveSearches() {
        if (mHandler == null || capi == null)
            return;
        new Thread( new Runnable() { public void run() {
            try {
            	tweetlists = capi.getSavedSearches();

	            mHandler.post(new Runnable() { public void run() {
            	    setListAdapter(new TrendAdapter(tweetlists, mHandler, prefs.getFontSize(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground(), false));
	            }});
    		}catch (Exception ex) {
        	    }
        }}).start();
    }


    /**
     * The selector picks the trends path, and any other value leaves tweetlists unchanged. The
     * finally block always posts a TrendAdapter in trend mode over whatever tweetlists holds, even
     * after an error, and that runnable also closes the loading dialog.
     */
    protected void showTwitterTrends(final int what) {
        isShowingTrends = true;
        showLoadingDialog(getText(R.string.info_loading).toString());
        new Thread( new Runnable() { public void run() {
            try {
                switch (what){
                    case MENU_TRENDS_CURRENT:
            		    tweetlists = capi.getTrends("/trends.json");
                        break;
                    case MENU_TRENDS_DAILY:
                        tweetlists = capi.getTrends("/trends/current.json");
                        break;
            		}
            	} catch (TwitterException ex){
                    // API errors and other errors re-open the tweet box and post different dialogs
                    // before the adapter step in finally.
                    mHandler.post(new Runnable() { public void run() { try {
    	            	showTweetBox(true);
        			    myShowDialog(1);
    				} catch (Exception ex) {} }});
        		} catch (Exception ex){
                    mHandler.post(new Runnable() { public void run() { try {
    	            	showTweetBox(true);
        			    myShowDialog(34);
    				} catch (Exception ex) {} }});
        		} finally {
                    mHandler.post(new Runnable() { public void run() { try {
                	    setListAdapter(new TrendAdapter(tweetlists, mHandler, prefs.getFontSize(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground(), true));
        			    } catch (Exception ex) {
        			    	setPopUpMessage("Error: "+ex.toString());
            			    myShowDialog(1);
        			    }
	        		    hideLoadingDialog();
	            	}});
        			// The page view is tracked from the worker thread, whether or not the fetch
        			// succeeded.
        			trackPageView("/twittertrends");
	            }
        }}).start();
	}

    /**
     * Opens the profile screen for the name passed through the IPC field. A click event is
     * recorded only when the current adapter is a SearchTweetUpAdapter.
     */
    @Override
    public void showProfile(String username) {
     	if (getListView().getAdapter()!=null && getListView().getAdapter() instanceof SearchTweetUpAdapter ) {
			trackEvent("tweetup", "click", username);
		}
    	// The spinner shown here is hidden in onActivityResult when the profile screen returns.
    	showSpinner(true);
    	Intent intent = new Intent(this, TwidroidProfile.class);
        setIPCUsername(username);
        startActivity(intent);
    }

    /**
     * Opens the main client with list and tweet-box overrides set. The reply target comes from
     * currentStatus when one is selected. Otherwise it uses current_username with tweet id -1.
     */
    @Override
    public void setReply() {
        setIPCListOverride(true);
        setIPCTweetBoxOverride(true);
        Intent intent = new Intent(this, TwidroidClient.class);
        if (currentStatus != null) {
            setIPCUsername(currentStatus.user_screenname);
            setIpc_tweet_id(currentStatus.id);
        } else {
            setIPCUsername(current_username);
            setIpc_tweet_id(-1);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /**
     * Hands the text to the main client through the IPC reply field and closes this screen.
     */
    public void addTweetText(String tweet) {
        Intent intent = new Intent(this, TwidroidClient.class);
        setIPCReplyText(tweet);
        startActivity(intent);
        finish();
    }

    /**
     * Does exactly what addTweetText does.
     */
    public void setUpdateText(String text) {
        Intent intent = new Intent(this, TwidroidClient.class);
        setIPCReplyText(text);
        startActivity(intent);
        finish();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    /**
     * Hides the spinner after any started activity returns, posted so it runs after the base
     * handling.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		mHandler.post(new Runnable() { public void run() {
			showSpinner(false);
		}});
	}

    /**
     * The manage item, in group 1, is added only if at least one saved name is non-empty. Each
     * name is cast to String for the check.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0,852, 4, getText(R.string.menu_search_user)).setIcon(R.drawable.find_user);
        menu.add(0,SEARCH_ADD_ID, 5, getText(R.string.menu_save_search)).setIcon(R.drawable.icon_search_save);
        menu.add(0,REFRESHSAVED_MENU_ID, 5, getText(R.string.menu_resfresh_saved_search)).setIcon(R.drawable.ic_menu_refresh);
        boolean hasmenu=false;
        for (CharSequence searchName : capi.listSavedSearch()) {
			if (((String) searchName).length()>0) hasmenu=true;
		}
       if (hasmenu) menu.add(1,SEARCH_LIST_ID, 5, getText(R.string.menu_manage_searches)).setIcon(R.drawable.icon_search_delete);
        return true;
    }

    /**
     * Rebuilds group 1 each time the menu opens, so the manage item disappears once no saved
     * searches remain. Here any entry counts, including empty names.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.removeGroup(1);
        boolean hasmenu =  (capi.listSavedSearch().size() > 0);
       if (hasmenu) menu.add(1,SEARCH_LIST_ID, 5, getText(R.string.menu_manage_searches)).setIcon(R.drawable.icon_search_delete);

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	case SEARCH_LIST_ID:
	    		myShowDialog(ACTIVITY_MANAGE_SEARCHES);
	    		break;
	        case 852:
            	myShowDialog(852);
	            break;
            case SEARCH_ADD_ID:
            	// Saving needs more than one non-blank character. The nearby flag records whether
            	// the search was made in nearby mode. After saving, the list is cleared and saved
            	// searches reload on the UI thread.
            	if (textMessage.getText().toString().trim().length()>1) {
            	  new Thread( new Runnable() { public void run() {
			    	try {
			    		SavedSearch.save(TwitterApiPlus.getDB(TwitterSearch.this), capi, textMessage.getText().toString(), 0, mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby? true : false);
		    		    showToastFromThread(getText(R.string.info_saved), Toast.LENGTH_LONG);

		    		    mHandler.post(new Runnable(){ public void run() {
		    		    	try {
				    		    if (tweetlists != null) tweetlists.clear();
				    		    showSaveSearches();
		    		    	} catch (Exception ex) {}
		    		    }});

		    		    } catch (TwitterException e) { handleTwitterException_is_recoverable(e,1); }

            	  }}).start();
            	}
                else Toast.makeText(this, getText(R.string.info_empty_search_field), Toast.LENGTH_LONG).show();
                break;
            case SEARCH_ITEM_ID:
                textMessage.setText(item.getTitle());
                updateTweets();
            break;
        	case REFRESHSAVED_MENU_ID:
                Toast.makeText(this, getText(R.string.info_resfresh_saved_search), Toast.LENGTH_LONG).show();
                // Refreshes all saved searches on a worker thread, then reloads the list the same
                // way a save does.
                new Thread( new Runnable() { public void run() {
			    	try {
	            		getCachedApi().getAllSavedSearches();
		    		    showToastFromThread(getText(R.string.info_finishing), Toast.LENGTH_LONG);
		    		    mHandler.post(new Runnable(){ public void run() {
		    		    	try {
				    		    if (tweetlists != null) tweetlists.clear();
				    		    showSaveSearches();
		    		    	} catch (Exception ex) {}
		    		    }});
		    		} catch (TwitterException e) { handleTwitterException_is_recoverable(e,1); }
                }}).start();
                break;
            case ON_FOLLOW_ALL:
            	// Follows every row of the current adapter, treating each as a user, on a worker
            	// thread. The spinner is hidden only on the success path.
            	showSpinner(true);
            	new Thread( new Runnable() { public void run() {
	            	try {
	            		for(int i=0;i<getListView().getAdapter().getCount();i++) {
	            			TwitterApiWrapper.User u=(TwitterApiWrapper.User)getListView().getAdapter().getItem(i);
	            			getCachedApi().getTwitterApi().followUser(u.getScreenName());
	            		}
	            	    mHandler.post(new Runnable(){ public void run() {
	            	    	try {
		            			String the_username="";
		            			for(int i=0;i<getListView().getAdapter().getCount();i++) {
		                			TwitterApiWrapper.User u=(TwitterApiWrapper.User)getListView().getAdapter().getItem(i);
		                			the_username+=", "+u.getScreenName();
		                		}
		            			// Removes the leading ", " from the joined names. For users a and
		            			// b, ", a, b" becomes "a, b".
		            			the_username =the_username.substring(2);
		            			Toast.makeText(TwitterSearch.this, getText(R.string.info_now_following)+" "+the_username, Toast.LENGTH_LONG).show();
		            			showSpinner(false);
	            	    	} catch (Exception ex) {}
	            	    }});
	            	} catch (TwitterException e) { handleTwitterException_is_recoverable(e,1); }
            	}}).start();
	    		break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the box text in the database and stops GPS, so tracking never runs while paused.
     */
    @Override
	protected void onPause() {
        super.onPause();
    	if (textMessage != null && prefs != null)
    		prefs.setSearchText(TwitterApiPlus.getDB(TwitterSearch.this), textMessage.getText().toString());

    	stopGPSListener();
    }


    /**
     * Unless trends are already shown, an IPC trends request wins: the flag is cleared and trends
     * load. A stored search text longer than one character becomes the query, but it is not
     * written back into the box. IPC search text then fills the box and searches once, because the
     * field is cleared first.
     */
    @Override
	protected void onResume() {
		super.onResume();
		loadprefs(false);

		if (isShowingTrends==false) {
			isShowingTrends=isIpc_showTrends();
			if (isShowingTrends) {
				setIpc_showTrends(false);
				showTweetBox(false);
				showTwitterTrends(MENU_TRENDS_CURRENT); // show twitter trends by default
				return;
			}
			if (prefs.getSearchText(TwitterApiPlus.getDB(this))!=null && prefs.getSearchText(TwitterApiPlus.getDB(this)).length() > 1 ) {
				current_twitter_search_string = prefs.getSearchText(TwitterApiPlus.getDB(this));
			}
		}

		if  (getIpc_search_text() != null && getIpc_search_text().length() > 0 ) {
			try {
				textMessage.setText(getIpc_search_text());
				setIpc_search_text(null);
				updateTweets();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			showTweetBox(false);
		}
		trackPageView("/search");
	}


    @Override
	void performSearch(String text, int account_id) {
        textMessage.setText(text);
		current_twitter_search_string =text;
		updateTweets();
    }

    /**
     * The base class is asked first, and only the saved-search dialog is built here. Its items are
     * a snapshot of the saved list, so removeDialog on cancel and after a delete makes the next
     * open rebuild it with current entries.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog d=super.onCreateDialog(id);
    	if (d==null)
		    switch (id) {
	        	case ACTIVITY_MANAGE_SEARCHES:
		    		d=new AlertDialog.Builder(TwitterSearch.this)
					.setTitle(R.string.dialog_delete_saved_search_title)
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							removeDialog(ACTIVITY_MANAGE_SEARCHES);
						}
					})
					.setItems(TwitterApiPlus.arrayList2charsequence(capi.listSavedSearch()),
							  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The name is looked up again by index at click time. If the list
								// shrank meanwhile, the index error is swallowed and nothing is
								// deleted.
								CharSequence searchstring=capi.listSavedSearch().get(which);
								SavedSearch.destroySavedSearch(TwitterApiPlus.getDB(TwitterSearch.this), capi, searchstring.toString()); // which: used to identify the index of the particular item in the list
								Toast.makeText(getBaseContext(), "'"+searchstring+"' "+getText(R.string.info_removed1), Toast.LENGTH_LONG).show();
								if (tweetlists!=null) tweetlists.clear();
								removeDialog(ACTIVITY_MANAGE_SEARCHES);
								showSaveSearches();
							} catch (IndexOutOfBoundsException ex) {
                           }
						}
		    		}).create();
	        		break;
			    default:
			        d = null;
			        break;
					}

    	return d;
    }

    public void performUserSearch(String username) {

	}
    
	/**
	 * Maps a value to a status and stores it in currentStatus. With 20 rows, 5 is treated as
	 * position 5 and is kept only if its sender_id is above 0. A value like 123456789 is matched
	 * against tweet ids. If no id matches, the position lookup throws, and the method clears
	 * currentStatus and returns false.
	 */
	@Override
	public boolean setCurrentStatus(long statusId) {
		try {
			// an id beyond the list size is a tweet id, otherwise a list position
			if (statusId>tweetlists.size()) {
				for (Object o : tweetlists) {
					TwitterApiWrapper.Tweet t = (TwitterApiWrapper.Tweet) o;
					Log.i(TAG, "Tweet: "+t.text);
					if (t.id == statusId) {
						currentStatus = t;
						return true;
					}
				}
			}
			// A value equal to the list size, such as 20 with 20 rows, also lands here and fails
			// the lookup, which yields false.
			int i = new Long(statusId).intValue();
			currentStatus = (TwitterApiWrapper.Tweet) tweetlists.get(i);
			if (currentStatus.sender_id>0) return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		currentStatus = null;
		return false;
    }

	/**
	 * A repeated launch with a URI containing "nearby" switches to nearby mode and searches, as in
	 * onCreate.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	    Log.i(TAG, "onNewIntent");
	   	if (intent.getData() != null) {
        	if (intent.getData().toString().contains("nearby")) {
                mRadioGroup.check(nearbyRadioButton.getId());
        		updateTweets();
        	}
        }
	}
}
