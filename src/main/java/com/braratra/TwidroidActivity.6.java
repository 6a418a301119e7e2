package com.braratra;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;
import com.braratra.video.YFrogVideo;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the base activity for the shared Twitter actions: upload, follow, block, and the
 * on-screen controls. The static fields are shared by every instance.
 */
public class TwidroidActivity extends ListActivity implements SensorEventListener{
	
	static String TAG = "TwidroydActivity";
	public TwidroidPreferences prefs;
	/**
	 * These flags are written from both the main thread and worker threads.
	 */
	static boolean isUpdating = false;
	static boolean isExiting = false;
	static boolean is_sending  = false;
	
	AccountSpinner accountSpinner;
	static TwitterApiPlus capi = null;
	MyEditText textMessage;
	int last_visibleItem_position;
	PhotoProvider photoapi;
	String uploaded_photo_url;
	/**
	 * This is a raw list. saveTimelineposition casts its elements to TwitterApiWrapper.Tweet.
	 */
	List tweetlists = new ArrayList<>();
	
	public Handler mHandler;
	private ProgressDialog dialogLoading;
	ProgressDialog mProgressDialog;
	
	protected Animation mHideNextImageViewAnimation = new AlphaAnimation(1.0f, 0.0f);
    protected Animation mHidePrevImageViewAnimation = new AlphaAnimation(1.0f, 0.0f);	
    protected Animation mShowNextImageViewAnimation = new AlphaAnimation(0.0f, 1.0f);
    protected Animation mShowPrevImageViewAnimation = new AlphaAnimation(0.0f, 1.0f);
    protected View mNextImageView, mPrevImageView;
    protected int mCurrentPosition=0;
    protected String popupMessage = "Connection failed.";
    
    String customDialogTitle = "Twidroyd";
    public boolean dismiss_onscreen_controls = false;
    // Set up auto hide
    protected Runnable mDismissOnScreenControlsRunnable; 
    
    
    int isFollowing = 0;
    
    /**
     * Internal method to upload photo to the selected upload service
     * @param selected_account
     * @param photoFilename
     * @param caption
     */
    public void uploadImage(final TwitterAccount selected_account, final String photoFilename,final String caption) {
    	// Custom builds accept only Twitter accounts for uploads.
    	if (TwidroidCustomization.IS_CUSTOM_BUILD && !selected_account.isTwitter()){
			this.setPopUpMessage(getText(R.string.twitter_account_needed).toString());
			myShowDialog(61);	
		}else{
			// The API account is first set to the chosen account. If that account is not a Twitter
			// account, the default Twitter account replaces it for signing. photoapi is still
			// built with selected_account.
			capi.getTwitterApi().setAccount(selected_account);
			if (!getCachedApi().getTwitterApi().getAcount().isTwitter()){
				TwitterAccount twitter_account = TwitterAccount.getDefaultTwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
				// Without any Twitter account the upload stops here, and nothing is shown or sent.
				if (twitter_account==null){
					Log.i(TAG,getText(R.string.twitter_account_needed).toString());
					this.setPopUpMessage(getText(R.string.twitter_account_needed).toString());
					myShowDialog(1);
					return;	
				}else{
					Log.i(TAG,"Using existing Twitter Account");
					capi.getTwitterApi().setAccount(twitter_account);
				}
			}
			
			// Video files use the video provider preference and images use the image provider
			// preference, each with its own default.
			if (YFrogVideo.isVideo(photoFilename)){
				photoapi = YFrogVideo.getInstance(selected_account,prefs.getStringPref("video_provider", "yfrogvideo"));
			}else{
				photoapi = PhotoProvider.getInstance(selected_account,prefs.getStringPref("image_provider2","tweetphoto"),prefs.getImageQuality());
			}
		    customDialogTitle = photoapi.getServiceName();
		    myShowDialog(2,photoapi.getServiceName());
		    
		    PhotoProvider.onPhotoUploadCompleteListener listener = new PhotoProvider.onPhotoUploadCompleteListener(getBaseContext())
		    {
				@Override
				public void onPhotoUploadComplete(String result) {
					
					textMessage.setText(textMessage.getText()+" "+result);
					mProgressDialog.dismiss();
					
				}

				@Override
				public void onProgress(int percent) {
					Log.i(TAG,"Upload progress: "+percent);
					mProgressDialog.setProgress(percent);
				}

				@Override
				public void onError(String exception_error, Exception e) {
					myShowDialog(3);
					mProgressDialog.dismiss();
					is_sending = false;
				}
		    	
		    };
		    
		    // mProgressDialog is used straight after myShowDialog(2, ...), so it must already
		    // exist by this point.
		    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					Log.i(TAG,"Dialog Cancel Pressed");
					listener.setCancelled();
				}
			});
		    
		    // Front-end providers upload on the calling thread and report through the listener.
		    // TwitterException and IOException are only printed here, and mProgressDialog is left
		    // as it is.
		    if (photoapi.requireFrontendTask()){
				try {
					if (selected_account.isOAUTH()){
						   photoapi.uploadPhoto(photoFilename,this,prefs,mHandler,caption,capi.getTwitterApi().getSignatureHeaders(selected_account,photoapi.needXMLSignature()),listener);
					}else{
						photoapi.uploadPhoto(photoFilename,this,prefs,mHandler,caption,null,listener);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
			    // In this branch the upload runs on a worker thread with a null listener. Its
			    // result and all UI updates come back through mHandler, and cancelling the dialog
			    // cannot reach this upload through the listener.
			    mProgressDialog.setProgress(0);
			    new Thread(new Runnable() {
			    	public void run() {
				    	try {
				    		if (selected_account.isOAUTH()){
				    			uploaded_photo_url = photoapi.uploadPhoto(photoFilename,TwidroidActivity.this,prefs,mHandler,caption,capi.getTwitterApi().getSignatureHeaders(selected_account,photoapi.needXMLSignature()),null);
				    		}else{
				    			uploaded_photo_url = photoapi.uploadPhoto(photoFilename,TwidroidActivity.this,prefs,mHandler,caption,null,null);
				    		}
				    		is_sending = false;
				    		if (uploaded_photo_url!=null){
				    			mHandler.post(new Runnable() {
				    				public void run() {
				    					textMessage.setText(textMessage.getText()+" "+uploaded_photo_url);
				    					showTweetBox(true);
				    					Toast.makeText(TwidroidActivity.this, getText(R.string.photo_uploaded), Toast.LENGTH_LONG).show();
				    				}
				    			});
				    		}
				    	}catch (TwitterException e)
				    	{
				    		Log.i(TAG,": "+e.toString());
				    		// popupMessage is set before posting so that myShowDialog(3) on the
				    		// main thread picks up the new text.
				    		popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
				    		e.printStackTrace();
				    		mHandler.post(new Runnable() {
				    			public void run() {
				    				myShowDialog(3);
				    				is_sending = false;
				    			}
				    		});
				    	}
				    	catch (IOException e) {
				    		Log.i(TAG,": "+e.toString());
				    		e.printStackTrace();
				    		
				    		popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
				    		mHandler.post(new Runnable() {
				    			public void run() {
				    				myShowDialog(3);
				    				is_sending = false;
				    			}
				    		});
				    	}
				    	// This posted block runs after every outcome, success or either catch, so
				    	// the spinner and the progress dialog are always closed and is_sending is
				    	// always cleared.
				    	mHandler.post(new Runnable() {
			    			public void run() {
			    				showSpinner(false);
			    				mProgressDialog.dismiss();
			    				is_sending = false;
			    			}
			    		});
				    	// This runs on the worker thread and runs whether or not the upload
				    	// succeeded.
				    	trackEvent("attach", photoapi.getServiceName());
			    	}
			    }).start();
			}
		}		
	}
    
    /*
     * Dimiss the loading dialog
     */
    public void hideLoadingDialog(){
    	// Exceptions from dismiss are ignored. In that case dialogLoading keeps its old reference.
    	if (dialogLoading != null) {
			try {
				dialogLoading.dismiss();
				dialogLoading = null;
			} catch (Exception e) {	}
			
		}
    }
    
    /**
     * Show the loading dialog
     * @param message
     */
    protected void showLoadingDialog(String message){
    	try{
			
			// Only one loading dialog is kept. A showing one is closed before it is replaced, and
			// one that is not showing is simply replaced.
			if (dialogLoading != null && dialogLoading.isShowing())
			{
				dialogLoading.dismiss();
				dialogLoading = null;
			}
			dialogLoading = new ProgressDialog(this);
			dialogLoading.setMessage(message);
			dialogLoading.setIndeterminate(true);
			dialogLoading.setCancelable(true);
			dialogLoading.show();
			
		} catch (Exception e) {}
    }
    
    /**
     * Exit Twidroyd
     * @param clear_profile not used
     */
	
	public void exitApplication(boolean clear_profile){
		// isExiting is set before saving and logging out. The timeline position is saved only when
		// both the list and prefs exist.
		isExiting = true;
		if (tweetlists!=null && prefs != null) {
			saveTimelineposition();
		}
		
		// Logout happens before finish() closes the activity.
		capi.logout(getApplicationContext());
		finish();
	}
	
	/**
	 * Save the last tweet timestamp to the database
	 */
	protected void saveTimelineposition() {
		if (tweetlists.size()>0){
			try
			{
				// The index comes from the list's scroll position and may be past the end, for
				// example position 12 in a 10-tweet list. IndexOutOfBoundsException is caught, and
				// the current time is saved instead. An empty list saves nothing at all.
				TwitterApiWrapper.Tweet t = (TwitterApiWrapper.Tweet) tweetlists.get(last_visibleItem_position);
				prefs.setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this),t.createdAt);
			}
			catch (IndexOutOfBoundsException e)
			{
				prefs.setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this),System.currentTimeMillis());//latest
			}
		}
		
	}
	
	
	protected void updateNextPrevControls() {
		// mCurrentPosition is set to 20 here, which makes showPrevious and showNext both true.
		// Only the show branches can run.
		mCurrentPosition = 20;
		final boolean showPrevious = (mCurrentPosition > 0);
        final boolean showNext = (mCurrentPosition < 100);
		if (mPrevImageView != null && mNextImageView != null) {
		final boolean prevIsVisible = (mPrevImageView.getVisibility() == View.VISIBLE);
        final boolean nextIsVisible = (mNextImageView.getVisibility() == View.VISIBLE);

        if (showPrevious && !prevIsVisible) {
            final Animation a = mShowPrevImageViewAnimation;
            a.setDuration(500);
            a.startNow();
            mPrevImageView.setAnimation(a);
            mPrevImageView.setVisibility(View.VISIBLE);
        } else if (!showPrevious && prevIsVisible) {
            final Animation a = mHidePrevImageViewAnimation;
            a.setDuration(500);
            a.startNow();
            mPrevImageView.setAnimation(a);
            mPrevImageView.setVisibility(View.GONE);
        }

        if (showNext && !nextIsVisible) {
            final Animation a = mShowNextImageViewAnimation;
            a.setDuration(500);
            a.startNow();
            mNextImageView.setAnimation(a);
            mNextImageView.setVisibility(View.VISIBLE);
        } else if (!showNext && nextIsVisible) {
            final Animation a = mHideNextImageViewAnimation;
            a.setDuration(500);
            a.startNow();
            mNextImageView.setAnimation(a);
            mNextImageView.setVisibility(View.GONE);
        }
	}
	}
	
	/**
	 * Controls appear only for multi-account setups. Any pending auto-hide is removed first so the
	 * controls stay visible while the finger is down.
	 */
	protected void showOnScreenControls() {
		if (mHandler!=null && accountSpinner!=null && accountSpinner.isMultiAccount()) {
	        if (prefs.isDisableHoverButtons()==false && !dismiss_onscreen_controls) {
	            mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
	            updateNextPrevControls();
	        }
		}
    }
	
	/**
	 * Removing before posting keeps a single pending hide. The controls vanish 1500 ms after the
	 * last touch-up.
	 */
	protected void scheduleDismissOnScreenControls() {
		if (mHandler!=null){
			   mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
		       mHandler.postDelayed(mDismissOnScreenControlsRunnable, 1500);
		}
    }
	
	/**
	 * This hides the views with INVISIBLE rather than GONE, so the layout keeps their space. Both
	 * views are used without a null check, so they must be set before this runnable runs.
	 */
	protected void setupDismissOnScreenControlRunnable() {
        mDismissOnScreenControlsRunnable = new Runnable() {
            public void run() {
               if (mNextImageView.getVisibility() == View.VISIBLE) {
                    final Animation a = mHideNextImageViewAnimation;
                    a.setDuration(500);
                    a.startNow();
                    mNextImageView.setAnimation(a);
                    mNextImageView.setVisibility(View.INVISIBLE);
                }
               
               if (mPrevImageView.getVisibility() == View.VISIBLE) {
                    final Animation a = mHidePrevImageViewAnimation;
                    a.setDuration(500);
                    a.startNow();
                    mPrevImageView.setAnimation(a);
                    mPrevImageView.setVisibility(View.INVISIBLE);
                } 
            }
        };
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// prefs must be non-null here. A touch-down shows the hover controls and a touch-up
		// schedules hiding them.
		if (!prefs.isDisableHoverButtons()){
			switch (m.getAction()) {
			case MotionEvent.ACTION_DOWN:
				showOnScreenControls();
				break;
			case MotionEvent.ACTION_UP:
				scheduleDismissOnScreenControls();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
		}
		boolean state = false;
		// Any exception from normal dispatch is swallowed, and the event is then reported as not
		// consumed.
		try {
			state = super.dispatchTouchEvent(m);
		} catch (Exception e) {
		}
		return state;

	}
    
    /**
     * Initiate follow prcedure, prompts to choose account if there are more than one. 
     * @param the_username -screen_name (without the @)
     * @param showUnfollowDialogWhenFinished -true if you want to show the unfollow dialog
     */
    public void followWithMultiAccount(final String the_username,final boolean showUnfollowDialogWhenFinished){
    	// With one account or none, follow goes ahead without asking, on whatever account is
    	// current.
    	if(getCachedApi().getAccounts().size()>1)
    	{
    		//show a Dialog
    		new AccountDialog(TwidroidActivity.this) {

				@Override
				public void onSelectListener(int account_id) {
					// Picking an account switches the cached API's current account. Later calls
					// keep using that account too.
					getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(account_id));
	                follow(the_username, showUnfollowDialogWhenFinished);
	                dismiss();					
				}
    		}.show();
    	}else{
    		follow(the_username, showUnfollowDialogWhenFinished);
    	}
    }
    
    /**
     * Follow a user -Internal 
     * @param the_username  -screen_name (without the @)
     */
    public void follow(final String the_username,final boolean show_unfollow_dialog) {
        // isUpdating is static, so only one follow, unfollow, block or unblock can run at a time
        // across all instances. The check and the set happen on the calling thread without
        // synchronization.
        if (!isUpdating) {
            showSpinner(true);
            isUpdating = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                    	
                        final TwitterApiWrapper.User befriendedUser = getCachedApi().getTwitterApi().befriend(
                                the_username);
                        mHandler.post(new Runnable() {

							public void run() {
								try {
									if (show_unfollow_dialog) {
	                                    showUnFollowDialog(the_username, befriendedUser.name,
	                                            befriendedUser.description,
	                                            befriendedUser.profileImageUrl);
	                                } else {
	                                    Toast.makeText(TwidroidActivity.this,
	                                    		getText(R.string.info_now_following) + " "
	                                                + the_username, Toast.LENGTH_LONG).show();
	                                }
	
	                                // If the UI work fails after a successful befriend, the catch
	                                // below still clears isUpdating. isFollowing stays unchanged
	                                // in that case.
	                                isFollowing = 1;
	                                showSpinner(false);
	                                isUpdating = false;
								} catch (Exception e) {
									isUpdating = false;
	                                showSpinner(false);
								}

                            }
                        });
                    } catch (Exception e) {
                        Log.i("BeFriend EXEPTION", ": " + e.toString());
                        popupMessage = getText(R.string.alert_over_capacity_message).toString();
                        mHandler.post(new Runnable() {
                            public void run()
                            {
                                try {
									myShowDialog(1);
	                                showSpinner(false);
								} catch (Exception e) {
								}
                            }
                        });
                        // In failure paths the flag is cleared on the worker thread, before the
                        // posted dialog has run.
                        isUpdating = false;
                        e.printStackTrace();
                        
                    }
                                        
                }
            }).start();
        }
    }
    
    /**
     * Sync the subscribed lists 
     */
    public void refreshSubscribedLists() {
    	// A loading dialog is used here instead of the spinner. It is closed on both success and
    	// failure.
    	showLoadingDialog(getText(R.string.info_dialog_refreshing).toString());
        new Thread(new Runnable() {
            public void run() {
                try {
                    
                	getCachedApi().syncSubscribedLists();

                    mHandler.post(new Runnable() {

                        public void run() {
                            try {
                            	myShowDialog(87);
                        		hideLoadingDialog();
                                isUpdating = false;
							} catch (Exception e) {
								isUpdating = false;
							}
                            

                        }
                    });
                } catch (Exception e) {
                    Log.i(TAG, "refreshSubscribedLists: " + e.toString());
                    popupMessage = capi.getAccount().serviceName() + " Error";
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
								myShowDialog(1);
								hideLoadingDialog();
							} catch (Exception e) {
							}
                        }
                    });
                    isUpdating = false;
                    e.printStackTrace();
                }
                
                
            }
        }).start();
    }
    
    
    public String getRateLimitMessage(){
    	Format formatter;
    	formatter = new SimpleDateFormat("h:mm a");
    	// The reset value is multiplied by 1000L to get milliseconds, for example 3600 becomes
    	// 3,600,000. If the value is an int, the long suffix keeps the product from overflowing.
    	// The time is shown in 12-hour form in the default time zone.
    	return getText(R.string.alert_rate_limit) + "\n\nMaximum Requests: "+TwitterApiWrapper.server_rate_max+"\nRequests Left: "+TwitterApiWrapper.server_rate_limit + 
    			"\nReset at: " + formatter.format(Long.valueOf(TwitterApiWrapper.server_rate_reset*1000L));
    }
    
    /**
     * Unfollow a user
     * @param the_username screen_name (without the @)
     */
    public void unfollow(final String the_username) {
    	if (!isUpdating){
    		isUpdating = true;
    		showSpinner(true);
    		// The toast names the current account before the request is made, so the user sees
    		// which account unfollows.
    		Toast.makeText(this, getText(R.string.info_unfollow_account) + ": "
                    + getCachedApi().getAccount().toString(), Toast.LENGTH_LONG).show();
    		
            new Thread(new Runnable() {
                public void run() {
                    try {
                        getCachedApi().getTwitterApi().breakFriendship(the_username);
                       mHandler.post(new Runnable() {

                            public void run() {
                                try {
	                                isFollowing = 0;
	                                showSpinner(false);
	                                isUpdating = false;
	                                Toast.makeText(TwidroidActivity.this,
	                                		getText(R.string.info_unfollow).toString() + " "
	                                                + the_username + ".", Toast.LENGTH_LONG)
	                                        .show();
								} catch (Exception e) {
									isUpdating = false;
								}

                            }
                        });
                    } catch (Exception e) {
                        Log.i("BeFriend EXEPTION", ": " + e.toString());
                        setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
                        mHandler.post(new Runnable() {
                            public void run()
                            {
                                try {
									myShowDialog(1);
	                                showSpinner(false);
	                                
								} catch (Exception e) {
								}
                            }
                        });
                        isUpdating = false;
                        e.printStackTrace();
                    }
                }
            }).start();
    	}
    }
    
    /**
     * Block a user
     * @param the_username screen_name (without the @)
     */
    public void blockuser(final String the_username) {
    	// As with follow, the shared isUpdating guard allows one operation at a time.
    	if (!isUpdating){
    		showSpinner(true);
            isUpdating = true;
            new Thread(new Runnable() {
                public void run() {
                	try
                	{
                		getCachedApi().getTwitterApi().blockUser(
                            the_username);
                    // Cached tweets by this user are removed only after blockUser returns without
                    // throwing. A failed block leaves them in place.
                    getCachedApi().removeAllTweetsByUsername(the_username);
                    mHandler.post(new Runnable() {

                        public void run() {
                        	try {
		                        showSpinner(false);
		                        isUpdating = false;
		                        Toast.makeText(TwidroidActivity.this,
		                        		getText(R.string.info_user_blocked_1) + " " + the_username + " "
		                                        + getText(R.string.info_user_blocked_2), Toast.LENGTH_LONG)
		                                .show();
							} catch (Exception e) {
								isUpdating = false;
							}
                            

                        }
                    });
                }catch (Exception e) {
                	
                	Log.i("Block user EXEPTION", ": " + e.toString());
                    popupMessage = capi.getAccount().serviceName() + "Twitter Error";
                    mHandler.post(new Runnable() {
                        public void run() {
                            try {
								myShowDialog(1);
								showSpinner(false);
							} catch (Exception e2) {
							}
                        }
                    });
                    isUpdating = false;
                    e.printStackTrace();
                }
               }
            }).start();

    	}
    }
    
    /**
     * Unblock a user
     * @param the_username screen_name (without the @)
     */
    public void unblockuser(final String the_username) {
        if (!isUpdating){
        	showSpinner(true);
            isUpdating = true;
            new Thread(new Runnable() {
                public void run() {
                	try{
                    getCachedApi().getTwitterApi().unblockUser(
                            the_username);
                    mHandler.post(new Runnable() {

                        public void run() {
                        	try {
		                        showSpinner(false);
		                        isUpdating = false;
		                        Toast.makeText(TwidroidActivity.this,
		                        		getText(R.string.info_user_unblocked_1) + " " + the_username + " "
		                                        + getText(R.string.info_user_unblocked_2), Toast.LENGTH_LONG)
		                                .show();
							} catch (Exception e) {
								 isUpdating = false;
							}

                        }
                    });
                }catch (Exception e) {
                	Log.i("Unblock EXEPTION", ": " + e.toString());
                    popupMessage = capi.getAccount().serviceName() + "Twitter Error";
                    mHandler.post(new Runnable() {
                        public void run()
                        {
                        	try {
								myShowDialog(1);
								showSpinner(false);
							} catch (Exception e2) {
							}
                        }
                    });
                    isUpdating = false;
                    e.printStackTrace();
                }
               }
            }).start();

        }
    }
	
}
