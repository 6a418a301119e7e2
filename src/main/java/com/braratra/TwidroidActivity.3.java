package com.braratra;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;
import com.velratra.android.api.PostUpService;
import com.velratra.android.misc.GeoFormatting;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.belvovo.services.TwitlongerApi;
import com.braratra.misc.ShortenLinks;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;
import com.braratra.ui.MyEditText;

public class TwidroidActivity extends ListActivity implements SensorEventListener {
    static String TAG = "TwidroydActivity";
	static boolean isUpdating = false;
    static boolean isExiting = false;
    boolean postLocation = false;
    static TwitterApiPlus capi = null;
    double current_latitude;
    double current_longitude;
    long current_place_id;
    MyEditText textMessage;
    public Handler mHandler;
    public boolean recoverable_error = true;
    
	/**
	 * This flag is shared by all instances and allows only one send or retweet at a time. It is
	 * claimed on the UI thread before the worker starts, and every exit path of the worker clears
	 * it.
	 */
	static boolean is_sending = false;
	public String twitlonger_id = null;
    public TwidroidPreferences prefs;
    String short_url;
    /**
     * These span objects are shared and final. Setting an already attached span on a Spannable
     * moves it rather than adding a copy, so repeated calls shift the highlight instead of
     * stacking styles.
     */
    final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(Color.RED); 
    final StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
    String upgradeToProMessage;
    /**
     * A value of -1 means the next tweet is not a reply.
     */
    protected long TweetReplyToId = -1;

    public void startBackgroundService(){
    	// Nothing is scheduled unless background updates are enabled or the outbox still has
    	// pending messages.
    	if (!(TwidroidCustomization.ENABLE_BACKGROUND_UPDATES || (getCachedApi().outboxCount()!=0))) return;
        Intent intent = new Intent(this, BackgroundService.class); // Build the intent for the service
        PendingIntent mAlarmSender =  PendingIntent.getService(this, 0, intent, 0);
        // The alarm is cancelled first so repeated calls replace it rather than add to it. The
        // cancel matches because the intent and request code 0 are the same. It also clears all
        // notifications, and showNotificationIcon restores the icon below.
        stopBackgroundService();
        
        // The first alarm goes off after one update interval, the following ones repeat at that interval
        long firstTime = System.currentTimeMillis();
        // The first alarm fires one interval from now, in minutes converted to milliseconds. For
        // example, 15 becomes 900000 ms, and 1440 becomes 86400000 ms.
        firstTime += prefs.getUpdateInterval() * 1000 * 60;
        // Alarms are set when the account has credentials and the interval is under 10000 minutes,
        // or whenever the outbox holds messages.
        if (((getCachedApi().getTwitterApi().getAcount().has_credentials()) && (prefs.getUpdateInterval() < 10000)) || (getCachedApi().outboxCount()>0)){
            if (mAlarmSender == null) Log.i(TAG,"::startBackgroundService alarmSender is NULL");
            Log.i(TAG,"::startBackgroundService interval: "+prefs.getUpdateInterval());

            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            // These values equal AlarmManager's fifteen minute, half hour, hour and day intervals.
            // For those, inexact alarms can be batched by the system, and all other intervals use
            // an exact repeating alarm.
            if ((prefs.getUpdateInterval()==15) || (prefs.getUpdateInterval()==30) || (prefs.getUpdateInterval()==60) || (prefs.getUpdateInterval()==1440)){           
            	Log.i(TAG,"using inexact repeating to save power");
            	am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, prefs.getUpdateInterval()* 1000 * 60, mAlarmSender);
            }else
            	am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, prefs.getUpdateInterval()* 1000 * 60, mAlarmSender);

            // Show the icon in the status bar
            showNotificationIcon();        	
        }
	}

	/**
	 * This cancels the repeating alarm and every notification, including the status bar icon.
	 */
	public void stopBackgroundService(){
        Intent intent = new Intent(this, BackgroundService.class); 
        PendingIntent mAlarmSender =  PendingIntent.getService(this, 0, intent, 0);
       	NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(mAlarmSender);
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);
        mNM.cancelAll();
	}
	
	/**
	 * This clears the three new-item notifications, and clears everything only when full
	 * notifications are enabled. It then shows the status bar icon again.
	 */
	public void cancelNotifications(){
       	NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
       	mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);
        if (prefs.isEnableFullNotification()){
        	mNM.cancelAll();
        }
        showNotificationIcon();
	}

	public void reTweet(final TwitterAccount acc, final long tweet_id) {

			if (is_sending){
			Log.i(TAG, "::reTweet - Still sending a message - problem?");
			} else {
				is_sending = true;
				showSpinner(true);
				setProgressAndMessage(4, getText(R.string.info_sending));
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								if (acc !=null) capi.getTwitterApi().setAccount(acc);
								// A result below 2 aborts the send with dialog 10. This early
								// return skips the shared cleanup at the end of run, so the flag
								// is cleared here.
								if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2) {
									is_sending = false;
									
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showSpinner(false);
											myShowDialog(10);
										}
									});

									return;
								}
								else Log.i(TAG, "rate limit ok - starting send");		
							
                            try {                                                   
                            	
                            	capi.getTwitterApi().sendReTweet(acc,tweet_id);
                            	capi.markAsRetweeted(tweet_id);
								showToastFromThread(getText(R.string.info_retweet_sent), Toast.LENGTH_LONG);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										is_sending = false;
			   						    showSpinner(false);
			   						    showTweets(true);
			   						    if(prefs.isUpdateAfterTweet()) setForceUpdate();
										showTweetBox(false);
									}
								});
								TweetReplyToId = -1;

                             } catch (TwitterException e) {
                            	if (e.getReason() == 8) setPopUpMessage(getText(R.string.alert_retweet_already_sent).toString()); // already retweeted
                            	else if	(e.getReason() == 10) setPopUpMessage(getText(R.string.cant_retweet_protected_tweets).toString()); // protected tweet
                            	else setPopUpMessage(getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed) + ".");
							 	
								Log.i(TAG,"retweet throws twitterexception: "+ e.toString());
								is_sending = false;
								mHandler.post(new Runnable() {
  									@Override
									public void run() {
										showSpinner(false);
										myShowDialog(1);
									}
								});
                            }
							
						} catch (TwitterException e) {
								Log.i(TAG, "update message throws twitterexception: "+ e.toString() );
								setPopUpMessage(getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed) + ".");
								is_sending = false;
								mHandler.post(new Runnable() {
  									@Override
									public void run() {
										showSpinner(false);
										myShowDialog(1);
									}
								});
				            }

						// This runs after both the success and failure paths. It clears the flag
						// and hides the spinner again even if a posted runnable already did.
						is_sending = false;
                        mHandler.post(new Runnable() {
							@Override
							public void run() {
							    showSpinner(false);
							}
                        });
					}
				}).start();
			} catch (TwitterException e) {
					is_sending = false;
					setPopUpMessage(e.toString());
		        	mHandler.post(new Runnable() {
						@Override
						public void run() {
							myShowDialog(1);
						}
			    	});
					Log.i(TAG,"Twitter Exception while sending" + e.toString());
				}
			}
	}

	/**
	 * Precondition: the text is longer than 140 characters. With 140 or fewer, the span start
	 * would be past the end and setSpan throws. For 150 characters, indices 140 to 149 turn bold
	 * and red.
	 */
	public void markOversizedTweetRed(final TwitterAccount account) {
		Spannable b = textMessage.getText();
		b.setSpan(appWidgetBoldStyle, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.setSpan(appWidgfetforegroundColor, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textMessage.setText(b);
		// Offer to post the long text through Twitlonger
		if (TwidroidCustomization.ENABLE_TWITLONGER && account.isTwitter()) myShowDialog(390);
	}

	/**
	 * The order of checks matters. Oversized text is marked before the is_sending guard, so it
	 * never starts a send. Direct message prefixes are caught next, and only then is the flag
	 * claimed.
	 */
	public void sendTweet(final TwitterAccount acc) {
		

		
		if (textMessage.getText().toString().length()>140) 
			markOversizedTweetRed(acc);
		else if (is_sending){
			Log.i(TAG, "::sendTweet - Still sending a message - problem?");
			} else
		if ((textMessage.getText().toString().trim().startsWith("d ")) ||
				(textMessage.getText().toString().trim().startsWith("Dm ")) ||
				(textMessage.getText().toString().trim().startsWith("D ")) ||
				(textMessage.getText().toString().trim().startsWith("DM ")) ||
				(textMessage.getText().toString().trim().startsWith("dm ")) ||
				(textMessage.getText().toString().trim().startsWith("m ")) ||
				(textMessage.getText().toString().trim().startsWith("M ")))
		    myShowDialog(1862); // direct message syntax typed into the tweet box
			else {		
				is_sending = true;
				recoverable_error=true;
				// The length check is on trimmed text, while the 140 limit is on untrimmed text.
				// For example, "  hi " trims to two characters and is not sent.
				if ((textMessage.getText().toString().trim().length()) >2) {
		        showSpinner(true);
		        setProgressAndMessage(4, getText(R.string.info_sending));
		        try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								if (acc !=null) capi.getTwitterApi().setAccount(acc);
								if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2) {
									is_sending = false;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showSpinner(false);
											myShowDialog(10);
										}
									});

									return;
								}
								else Log.i(TAG, "rate limit ok - starting send");		
							
                            try {                                                   
                                String text = textMessage.getText().toString();
                                TwitterApiWrapper.Tweet t = null;
                                if (acc !=null) capi.getTwitterApi().setAccount(acc);
                                // A value of -1 means no reply; only positive ids are sent as
                                // replies.
                                if (getTweetReplyToId() >0) {
                                	t = capi.getTwitterApi().sendReply(acc,text,getTweetReplyToId(),postLocation, current_latitude,current_longitude,current_place_id);
                                }
                                else {
                                	t = capi.getTwitterApi().sendTweet(acc,text,postLocation, current_latitude,current_longitude,current_place_id);
                                }
                                capi.parseAndInsertHashTags(text);
								// This links the posted tweet id to the Twitlonger entry. A
								// failure here is only printed and the tweet still counts as sent.
								// The id is cleared either way so the next tweet is not linked.
								if (twitlonger_id!=null){
									try {
										TwitlongerApi.set(TwitterApiWrapper.httpClient, twitlonger_id, t.id);
									} catch (Exception e) {
										e.printStackTrace();
									}
									twitlonger_id=null;
								}
								// Location is detached after every successful send, so the next
								// tweet carries none unless set again.
								removeGeoLocation();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										textMessage.setText("");
										is_sending = false;
			   						    showSpinner(false);
										Toast.makeText(TwidroidActivity.this, getText(R.string.info_tweet_sent), Toast.LENGTH_LONG).show();
										showTweetBox(false);
									}
								});
								
								trackEvent("tweet", "send");
								
								if(prefs.isUpdateAfterTweet()) setForceUpdate();
								// The reply target is reset only after a successful send, so a
								// failed reply keeps its target for a retry.
								TweetReplyToId = -1;
                             } catch (TwitterException e) {
								handleTwitterException_is_recoverable(e, 375);
                            }
							
						} catch (TwitterException e) {
								Log.i(TAG, "update message throws twitterexception: "+ e.toString() );
								setPopUpMessage(getCachedApi().getTwitterApi().getAcount().serviceName() + " " + getText(R.string.alert_connection_failed) + ".");
								is_sending = false;
								mHandler.post(new Runnable() {
  									@Override
									public void run() {
										showSpinner(false);
										myShowDialog(375);
									}
								});
				            }

						is_sending = false;
                        mHandler.post(new Runnable() {
							@Override
							public void run() {
							    showSpinner(false);
							}
                        });
					}
				}).start();
			} catch (TwitterException e) {
					is_sending = false;
					setPopUpMessage(e.toString());
		        	mHandler.post(new Runnable() {
						@Override
						public void run() {
							myShowDialog(375);
						}
			    	});
					Log.i(TAG,"Twitter Exception while sending" + e.toString());
				}
			} else {
				// Release the flag claimed above, since no worker thread was started.
				is_sending = false;
			}
		}
	}

	public long getTweetReplyToId() {
		return TweetReplyToId;
	}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
            super.onRestoreInstanceState(outState);
            outState.putBundle("android:savedDialogs", null);
    } 


    

    @Override
    protected void onResume() {
    	if (isExiting){
    		finish();
    	}
        try {
        	super.onResume();
        	// Passing false re-reads the existing preferences object instead of replacing it.
        	// Exceptions from resuming or loading are logged and swallowed.
        	loadprefs(false);}
        catch (Exception e){ 
        	Log.i(TAG,"::onResume exception:  "+e.toString());
        }
        checkMessageIndicators();
        enableShakeDetector();
         
   }


	/**
	 * The task runs asynchronously and rewrites the text in the edit box once links are shortened.
	 */
	public void shortenLinks() {
	    Toast.makeText(this.getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
	    ShortenLinks.ShortenTweetParams myTask = ShortenLinks.getInstance(this, prefs.getUrlService(), textMessage, prefs.getBitLyUsername(), prefs.getBitLyPassword());
		new ShortenLinks.ShortenLinksTask().execute(myTask);
	}
	

    /**
     * The shake and GPS listeners are stopped here to pair with onResume. The draft text is stored
     * in the database so it survives the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        disableShakeDetector();
        stopGPSListener();
        ImageCache.thread_count=0;
        if ((textMessage!=null) && (textMessage!=null)) {
        	prefs.setEditText(TwitterApiPlus.getDB(this), textMessage.getText().toString()); 
        }
	}
	
    /**
     * A new preferences object is created only when none exists or when forced. Otherwise the
     * current one refreshes in place.
     */
    protected void loadprefs(boolean force) {
    	if ((prefs == null) || (force)) prefs = new TwidroidPreferences(this);
    	else prefs.readprefs();
    }


    /**
     * The message is kept in a field so that dialog 371 can read it when built.
     */
    public void showUpgradeToProDialog(int text){
		upgradeToProMessage = getText(text).toString();
		myShowDialog (371);
    }


	public void updateLocation(final Double latitude, final Double longitude) {
		showSpinner(true);
		if (prefs.isEnableIntersection()) Toast.makeText(TwidroidActivity.this, getText(R.string.info_location_intersection), Toast.LENGTH_SHORT).show();
		else Toast.makeText(TwidroidActivity.this, getText(R.string.info_location_search), Toast.LENGTH_SHORT).show();

		if(capi != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
							try {
								// The intersection or place name lookup runs off the UI thread. If
								// it fails, the coordinates in degrees, minutes and seconds are
								// used as the location text.
								if (prefs.isEnableIntersection()){
									short_url = capi.getNearestIntersection(latitude,longitude);
								} else {
									short_url = capi.getNearestPlaceName(latitude,longitude);
								}
								mHandler.post(new Runnable() {
									@Override
									public void run() {
								      Toast.makeText(TwidroidActivity.this, getText(R.string.info_setting_location)+short_url, Toast.LENGTH_SHORT).show();
									}
								});
							} catch (Exception e1) {
								// Fall back to the raw coordinates when no place name is found
								try{
									short_url=GeoFormatting.getDMSLat(latitude)+" / "+ GeoFormatting.getDMSLon(longitude);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(TwidroidActivity.this, getText(R.string.info_setting_unknownlocation).toString() + short_url, Toast.LENGTH_SHORT).show();
										}
									});
								} catch (Exception e){
									Log.i(TAG, ": " + e.toString());
									setPopUpMessage(getText(R.string.alert_geonames_failed).toString());
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											myShowDialog(1);
											showSpinner(false);
										}
									});
									e.printStackTrace();
									isUpdating = false;
									return;
								}
							}
							try{
							// The chosen text is written to the profile location. isUpdating is
							// cleared on every path, including the early return above.
							capi.getTwitterApi().updateLocation(short_url);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
										updateTweets();	
	   									showSpinner(false);
									}
								});
							}});}
							catch(Exception e){
								Log.i(TAG, ": " + e.toString());
								setPopUpMessage(getText(R.string.alert_geonames_failed).toString());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										myShowDialog(1);
										showSpinner(false);
									}
								});
								e.printStackTrace();
							}
					isUpdating = false;
				}
			}).start();
		}
	}
	
	/**
	 * This follows the same pattern as updateLocation, but the location text is sent as given with
	 * no lookup.
	 */
	public void updateManualLocation(final String location) {
		Toast.makeText(TwidroidActivity.this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
		showSpinner(true);
		if(capi != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
							try{
							capi.getTwitterApi().updateLocation(location);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
	   									showSpinner(false);
	   									showTweets(true);
									}
								});
							}});}
							catch(Exception e){
								Log.i(TAG, ": " + e.toString());
								setPopUpMessage(getText(R.string.alert_location_update_failed).toString());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										myShowDialog(1);
										showSpinner(false);
									}
								});
								e.printStackTrace();
							}
					isUpdating = false;
				}
			}).start();
		}
	}

	public void submitFeatureSuggestion(final String description) {
		Toast.makeText(TwidroidActivity.this, getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
		PostUpService.submitFeatureSuggestion(description, getCachedApi().getTwitterApi().getAcount());
		showSpinner(true);
	}

	
	
	public void updateBio(final String description) {
		Toast.makeText(TwidroidActivity.this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
		showSpinner(true);
		if(capi != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
							try{
							capi.getTwitterApi().updateBio(description);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
	   									showSpinner(false);
	   									showTweets(true);
									}
								});
							}});}
							catch(Exception e){
								Log.i(TAG, ": " + e.toString());
								setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										myShowDialog(1);
										showSpinner(false);
									}
								});
								e.printStackTrace();
							}
					isUpdating = false;
				}
			}).start();
		}
	}	
	
	
	public void updateUrl(final String description) {
		Toast.makeText(TwidroidActivity.this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
		showSpinner(true);
		if(capi != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
							try{
							capi.getTwitterApi().updateUrl(description);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
	   									showSpinner(false);
	   									showTweets(true);
									}
								});
							}});}
							catch(Exception e){
								Log.i(TAG, ": " + e.toString());
								setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										myShowDialog(1);
										showSpinner(false);
									}
								});
								e.printStackTrace();
							}
					isUpdating = false;
				}
			}).start();
		}
	}

}
