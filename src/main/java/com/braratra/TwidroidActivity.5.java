package com.braratra;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.TweetAdapter;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

public class TwidroidActivity extends ListActivity implements SensorEventListener {

	/** TAG used for logging. It is the name of application. **/
	static String TAG = "TwidroydActivity"; 

	/** The shared Twitter API object. **/
	static TwitterApiPlus capi = null;

	/** Account selector of the tweet box **/
	AccountSpinner accountSpinner;

	/** Remember filename to upload, used by activityresult **/
	public String activity_result_upload_image_path;

	/** Handler used to run code on the UI thread **/
	public Handler mHandler;

	/** User preferences **/
	public TwidroidPreferences prefs;

	/** Text entry of the tweet box **/
	MyEditText textMessage;

	TextView version_view;
	
	MyLocationListener myLocationListener = null;

	boolean is_showuser_override = false;
	
	public void startGPSListener()
	{
		try {


			LocationManager lm = (LocationManager) getBaseContext()
					.getSystemService(Context.LOCATION_SERVICE);

			Location currentLocation = lm
					.getLastKnownLocation(lm
							.getBestProvider(new Criteria(), true));

			if (currentLocation != null)
		        	{
					setGeoLocation(currentLocation.getLatitude(),
						       currentLocation.getLongitude());
		        	}

			myLocationListener = new MyLocationListener();
			Log.i(TAG, "Register GPS Listener");

			// Asks for updates every 3000 ms or 10 m of movement from the best enabled provider.
			// The last known fix is applied first so a location is set before the first update
			// arrives. Any failure, such as no enabled provider, is only logged.
			lm.requestLocationUpdates(lm.getBestProvider(new Criteria(), true), 3000,
					10, myLocationListener);
		} 

		catch (Exception e) {   e.printStackTrace(); }
		
	}


	public void stopGPSListener()
	{
		try {
			// There is nothing to remove until startGPSListener has created a listener.
			if (myLocationListener != null)
			{
				LocationManager lm = (LocationManager) getBaseContext()
						.getSystemService(Context.LOCATION_SERVICE);

                                lm.removeUpdates(myLocationListener);

			}
		} 

		catch (Exception e) {   e.printStackTrace(); }
		
	}

	// This method changes the style of the TweetBox to make a dark background and light text
	protected void setup_tweetboxstyle(View l){
    	
		// Only the dark style is applied. Nothing here restores the light one. The text colours
		// change only when the text entry exists.
		if (prefs.isInvertBackground())
		{
			((View)l).setBackgroundResource(R.drawable.list_background_dark); 
			if (textMessage!=null)
			{
				textMessage.setTextColor(android.graphics.Color.WHITE);
				if (version_view!=null)
					version_view.setTextColor(android.graphics.Color.WHITE);
				if (findViewById(R.id.charsleft_label)!=null)
					((TextView)findViewById(R.id.charsleft_label)).setTextColor(android.graphics.Color.WHITE);
				textMessage.setBackgroundResource(R.drawable.aviatorblack_boxborder_inv);
			}
		}
        
	}

	/** Shows the tweet box if it is hidden, hides it otherwise **/
	protected void toggleTweetbox() {
		LinearLayout l = (LinearLayout) findViewById(R.id.tweetentrybox);
		setup_tweetboxstyle(l);
		// Visibility is read again after the toggle to decide whether to focus the text entry and
		// move the cursor to the end.
		showTweetBox(l.getVisibility() != View.VISIBLE);

		if (l.getVisibility() == View.VISIBLE) {
			if (textMessage != null) {
				try {
					textMessage.setEnabled(true);
					textMessage.requestFocus();
					// put the cursor behind the existing text
					if (textMessage.getText().length() > 0)
						textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (textMessage != null) {
		}
	}
	
	/** Is keyboard open **/
	boolean isKeyBoardOpen=false;
	
	/**
	 * Set to true when returning from the plugin chooser.
	 */
	protected boolean is_return_from_plugin =  false;  


	@Override
	public void onLowMemory ()
	{
		Log.i(TAG, "::onLowMemory received - freeing up some stuff");
		super.onLowMemory();

		// These are static flags, so the loggers stay off for the rest of the process.
		TwidroidCustomization.ENABLE_TWEETUP_LOGGER = false;
		TwidroidCustomization.ENABLE_FLURRY_LOGGER = false;
	}

	/** Popup message which wil be shown to user **/
	protected String popupMessage = "Connection failed.";
	/**
	 * Starts the accounts activity
	 */
	protected void showAccounts() {
		Intent intent = new Intent(this, TwidroidAccounts.class);
		// Request codes in use: 101 accounts, 1 settings, 9 favorites, 84 plugin chooser. Only 84
		// is handled in onActivityResult.
		startActivityForResult(intent, 101);
	}


	/**
	 * Start settings dialog box
	 */
	public void startSettingsDialog() {
		Intent intent = new Intent(this, TwidroidSettings20.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Start favorites activity
	 */
	public void startFavorites() {
		Intent intent = new Intent(this, Favorites.class);
		startActivityForResult(intent, 9);
	}

	/**
	 * Starts a new dialog to show profile of a given user
	 * 
	 * @param username
	 *            Username of the user in question
	 */
	public void showProfile(String username) {
		is_showuser_override = true;

		Intent intent = new Intent(this, TwidroidProfile.class);
		// The username goes both into the data URI as "/name" and through setIPCUsername.
		intent.setData(Uri.parse("/" + username));
		setIPCUsername(username);
		startActivity(intent);

	}

	/**
	 * Report a tweet as spam.
	 */
	public void doReportSpam() {

		(new Thread(new Runnable() {
			public void run() {

				try {
					capi.getTwitterApi().reportTweet(currentStatus.sender_id);

					// UI changes are posted to mHandler because this runs on a worker thread.
					mHandler.post(new Runnable() {
						public void run() {
							deleteCachedTweet(currentStatus.id);
							Toast.makeText(TwidroidActivity.this,
									getText(R.string.info_tweet_reported), Toast.LENGTH_LONG).show();
							showTweets(true);
						}
					});
				} 
				catch (TwitterException e) {
					try {

						e.printStackTrace();

						// popupMessage is only replaced when the exception text contains this
						// phrase. Otherwise dialog 1 shows whatever message was set last,
						// "Connection failed." by default.
						if (e.toString().contains(
								"Reporting failed."))
							popupMessage = TwidroidActivity.this
									.getText(R.string.alert_reporting_failed)
									.toString();

						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(1);
							}
						});

					} catch (Exception e1) {
						// Dialog 1 is still shown when building the message itself failed.
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(1);
							}
						});
					}
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
		})).start();

	}


    public void makeFavorite(final TwitterApiWrapper.Tweet tweet) {
        showSpinner(true);
        new Thread( new Runnable() {
                public void run() {
                    try {
			    mHandler.post(new Runnable() {
				public void run() {

					   try {
						   Toast.makeText(TwidroidActivity.this,
							getText(R.string.info_adding_to_favorites),
							Toast.LENGTH_SHORT).show();
					   }
					   catch (Exception ex) {}
					   }
			    });


                        // favorite is flipped only after the request succeeded, so the list
                        // reflects what the server accepted.
                        capi.createFavorite(tweet.id);
                        tweet.favorite = true;

                        mHandler.post(new Runnable() {
                            public void run() {
                                    try {
                                            // The views may be gone by the time this runs, so
                                            // failures are only logged.
                                            onTweetUpdated();
                                            showSpinner(false);
                                    }
                                    catch (Exception e) { Log.i(TAG, "Switched on/off very fast? View was not visible any more"); }
                            }
                        });

                    }
                    catch( TwitterException e ) {
                        Log.i("TwidroydClient", ": "+ e.toString());

                        // The exception text is the fallback message. It is replaced by the
                        // rate-limit message when no calls remain, and a failed rate-limit query
                        // leaves it in place.
                        setPopUpMessage(e.toString());

                        try {
                            if ( capi.getTwitterApi().getRateLimitStatus() < 1 )  {
                                setPopUpMessage(getRateLimitMessage().toString());
                            }
                        }

                        catch (Exception noc ) { }
                        mHandler.post(new Runnable() {
                            public void run() {

                                try {
                                        showSpinner(false);
                                }
                                catch (Exception e) { Log.i(TAG, "Switched on/off very fast? View was not visible any more"); }
                            }
                        });

                        e.printStackTrace();
                    }
                }
        } ).start();

        // Tracked as soon as the thread starts, before the request finishes or fails.
        trackEvent("tweet", "favorite");
    }


    public void destroyFavorite(final TwitterApiWrapper.Tweet tweet) {
        showSpinner(true);

        new Thread( new Runnable() {
            public void run() {
                try {
			    mHandler.post(new Runnable() {
				public void run() {
	
					   try {
						   Toast.makeText(TwidroidActivity.this,
							getText(R.string.info_removing_favorites),
							Toast.LENGTH_SHORT).show();
					   }
					   catch (Exception ex) {}
					   }
			    });

                        capi.destroyFavorite(tweet.id);
                        tweet.favorite = false;

                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    onTweetUpdated();
                                    showSpinner(false);
                                } catch (Exception e) { Log.i(TAG, "Switched on/off very fast? View was not visible any more"); }
                            }
                        });
                    }

                                        catch( TwitterException e ) {
            Log.i("TwidroydClient", ": "+ e.toString());

                        setPopUpMessage(e.toString());
                        
                        try {
                            if ( capi.getTwitterApi().getRateLimitStatus() < 1 )  {
                                setPopUpMessage(getRateLimitMessage().toString());
                            }
                         } 
                        
                        catch (Exception noc ) { }

                        mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    showSpinner(false);
                                } catch (Exception e) { Log.i(TAG, "Switched on/off very fast? View was not visible any more"); }
                            }
                        });
                        
                        e.printStackTrace();
                    }                }

        } ).start();
    }


	protected void showLocationDialog() {
        myShowDialog(5);

    }



	public void tweetCopyToClipBoard() {

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  


		clipboard.setText("@" + currentStatus.user_screenname
				+ currentStatus.text);

		Toast.makeText(getWindow().getContext(),
				getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();

		trackEvent("tweet", "copy_to_clipboard");
	}


	/**
	 * Lets the user pick a plugin that returns content for the tweet box
	 */
	void startpluginchooser() {
		Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
		sendIntent.setType("application/twidroid-plugin.get");
		if (textMessage != null)
			sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage.getText().toString());
		// The current tweet text is passed along so the plugin can work with it.
		startActivityForResult(Intent.createChooser(sendIntent, null), 84);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 84 must match the one used in startpluginchooser. Every other request code
		// goes straight to super.
		if (requestCode == 84) {
			// Set before the result check, so a cancelled chooser also counts as a return from the
			// plugin.
			is_return_from_plugin = true;

			if (resultCode != RESULT_OK) {
				return;
			}

			showTweetBox(true);

			if (data.hasExtra("place_id"))
			{
				setPlaceId(data.getLongExtra("place_id", 0));
			}
	
			if (data.hasExtra("latitude") && data.hasExtra("longitude"))
			{
				setGeoLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
				Toast.makeText(TwidroidActivity.this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG).show();
			}

			if (data.getData() != null) {
				try {
					Uri returnUri = data.getData();

					try {
						// An http link is appended and ends handling here, so any EXTRA_TEXT from
						// the same result is ignored. A URI without a scheme throws here and shows
						// dialog 35, after which EXTRA_TEXT is still processed.
						if (returnUri.getScheme().equals("http")) {
							// we have an http link - most likely the plugin was
							// called using the chooser
							addTweetText(returnUri.toString());
							showTweetBox(true);
							return;

						} else if (returnUri.getScheme().equals("content")) {
							// we have a content uri
							activity_result_upload_image_path = returnUri
									.toString();

							// now we need to ask user for description
							if (prefs.isEnableCaptionsForUploads()) {
								// Dialog 379 asks for a caption; the path waits in
								// activity_result_upload_image_path. Without captions the upload
								// starts at once with an empty caption.
								myShowDialog(379);
							} else // direct upload
							{

								uploadImage(accountSpinner.getSelectedAccount(),
										returnUri.toString(), "");
							}

							textMessage.requestFocus();
						}
					}// parse specific URI
					catch (Exception e) {
						myShowDialog(35);
					}

					if (data.hasExtra(Intent.EXTRA_TEXT)) {

						// Only the presence of "replacetext" matters, not its value.
						if (data.hasExtra("replacetext")) {
							setUpdateText(data.getStringExtra(Intent.EXTRA_TEXT));
							showTweetBox(true);
						} else {
							addTweetText(data.getStringExtra(Intent.EXTRA_TEXT));
							showTweetBox(true);
						}

						return;
					}

				} // unexpected intent data returned by a plugin
				catch (Exception e) {
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	public void showTweetBox(boolean show) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            LinearLayout l = (LinearLayout) findViewById(R.id.tweetentrybox);

            if (l != null) {
                if (show) {
                        showLivePreviewWindow(false);
                        setup_tweetboxstyle(l);
                        l.setVisibility(View.VISIBLE);
                        textMessage.requestFocus();

                        // The keyboard is requested only when it is not already open. GPS runs
                        // only while the box is shown and the preference is on, and hiding the box
                        // always stops it.
                        if (!isKeyBoardOpen)
                            imm.showSoftInput(textMessage, 0, null);

        		if (prefs.isEnableGPS())
				startGPSListener();

                } else {
                        l.setVisibility(View.GONE);
                        IBinder mBinder = textMessage.getWindowToken();
                        imm.hideSoftInputFromWindow(mBinder,  0);

			stopGPSListener();

                }
            }
    }

    TweetAdapter listadapter;

    public void showTweets(boolean jump_to_timeline) {
    }

    public void jump_to_top() {
	    getListView().setSelection(0);
    }

	/** Search text */
	private static String ipc_search_text;

	/** Search text */
	public String getIpc_search_text() {
		return ipc_search_text;
	}

	/** Search text */
	public void setIpc_search_text(String ipc_search_text) {
		// Static field, so the search text is shared by all instances of this activity rather than
		// sent with the intent.
		TwidroidActivity.ipc_search_text = ipc_search_text;
	}


	void performSearch(String text, int account_id) {
		setIpc_search_text(text);

		Intent intent = new Intent(this, TwitterSearch.class);
		startActivity(intent);

	}

	void startSearch() {
		Intent intent = new Intent(this, TwitterSearch.class);
		startActivity(intent);
	}

	


	/**
	 * If you call this, the tweet entry window is filled with the currently selected text of the tweet
	 */
	protected void tweetRetweetWithComment() {
		setUpdateText("RT @" + currentStatus.user_screenname + " " +  currentStatus.text);
		showTweetBox(true);
		trackEvent("tweet", "retweet_with_comment");
	}
	
	/** Show all accounts, and button retweet **/
	protected void tweetRetweet() {
		// With more than one account dialog 373 is shown, otherwise dialog 380.
		if (getCachedApi().getAccounts().size() > 1)
		{
		myShowDialog(373);
			}
		else
		{
			myShowDialog(380);
		}
		trackEvent("tweet", "retweet");
	}
	

	/**
	 * Use the standard Android share intent to send the Tweet via email or share with other applications
	 * 
	 */
	protected void tweetShare() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getText(R.string.dialog_button_share_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "@"
				+ currentStatus.user_screenname + ":\n\n"
				+ currentStatus.getText()
				+ "\n\n" + getText(R.string.dialog_button_share_text1));
		sendIntent.putExtra("tweet", currentStatus.getText());
		sendIntent.putExtra("tweet_id", currentStatus.id);
		sendIntent.putExtra("name", currentStatus.user_name);
		sendIntent.putExtra("screenname", currentStatus.user_screenname);
		sendIntent.putExtra("avatar", currentStatus.user_avatar);
		sendIntent.putExtra("latitude", currentStatus.latitude);
		sendIntent.putExtra("longitude", currentStatus.longitude);
		sendIntent.putExtra("uri", 
				"http://twitter.com/" + currentStatus.user_screenname + "/statuses/" + currentStatus.getId());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, null));

		trackEvent("tweet", "share");
	}

	/**
	 * Set to current tweet using setCurrentStatus function
	 */
	public TwitterApiWrapper.Tweet currentStatus;


	public TwitterApiWrapper.DirectMessage currentMessage;

	
	// Delete a tweet from cache
	public void deleteCachedTweet(long tweet_id) {
		capi.deleteTweet(new Long(currentStatus.id));
		if (listadapter != null) {
			// Stops at the first match, so at most one list entry is removed per call.
			for (Object o : listadapter.getTweets()) {
				TwitterApiWrapper.Tweet s = (TwitterApiWrapper.Tweet) o;
				if (s.id == tweet_id) {
					listadapter.getTweets().remove(s);
					listadapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Sets the current status from the list of shown tweets, falling back to the API.
	 * 
	 * @param id id of the tweet
	 * @return true if a status was set
	 */
	public boolean setCurrentStatus(long id) {

		// The shown list is searched first. Any exception while scanning it, such as no adapter
		// yet, falls back to the API, and that fallback returns true even when the API gave null.
		try {
			for (Object o : listadapter.getTweets()) {
				TwitterApiWrapper.Tweet s = (TwitterApiWrapper.Tweet) o;
				if (s.id == id) {
					currentStatus = s;
					return true;
				}
			}
		} catch (Exception e) {
			try {
				currentStatus = capi.getTweet(id);
				Log.i(TwidroidActivity.TAG,
						"Current Status:  " + id
								+ " msg: "
								+ ((currentStatus == null) ? "null"
										: currentStatus.getText()));
				return true;
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}

		// in case the original status is not in the current timeline
		try {
			currentStatus = capi.getTweet(id);
			return (currentStatus != null) ? true : false;
		} catch (Exception e) {
			return false;
		}
	}
	
	public void setCurrentMessage(long message_id)
	{
		try{
			// The database is tried first. CursorIndexOutOfBoundsException means no stored row, so
			// the adapter list is scanned instead, and every entry there must be a DirectMessage
			// or the cast throws. If neither source has the id, currentMessage keeps its previous
			// value.
			currentMessage = capi.DBgetMessage(message_id);
			
		}
		catch (CursorIndexOutOfBoundsException e)
		{
			// in case weve got the message list cached already
			for (Object o : listadapter
					.getTweets()) {
				TwitterApiWrapper.DirectMessage s = (TwitterApiWrapper.DirectMessage) o;
				if (s.getId()== message_id) {
					currentMessage = s;
					break;
				}
			}
		}
		
	}
	
	protected void updateProfileImage(TwitterAccount account, String filename, TwitterApiWrapper.User user)
	{
		UpdateProfileImageParams params = new UpdateProfileImageParams(filename, user, account);
		new UpdateProfileImageTask().execute(params);
	}
	
	/**
	 * Carries the arguments of one UpdateProfileImageTask run.
	 */
	private class UpdateProfileImageParams
	{
		TwitterAccount account;
		String url;
		TwitterApiWrapper.User user;
		
		/**
		 * The argument order differs from updateProfileImage: url, user, account. The filename is
		 * stored as url.
		 */
		public UpdateProfileImageParams(String url, TwitterApiWrapper.User user, TwitterAccount account)
		{
			this.url = url;
			this.user = user;
			this.account = account;
		}
	}

}
