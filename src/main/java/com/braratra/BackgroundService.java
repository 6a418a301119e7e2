/*
 * Runs one background update pass on a worker thread when the service is created. If the outbox is
 * empty and background updates are off, it cancels its own alarm and notifications. Otherwise it
 * polls the Twitter API for timeline tweets, mentions and direct messages, records counts,
 * broadcasts the new ids, cleans the database and sends queued tweets. The lists newTweets,
 * newReplies and newDirectMessages are shared state: the worker fills them, and onDestroy reads
 * them to post either summary or per-message notifications and optionally play a ringtone. The
 * intent builder indexes into the same lists, so they must not change between filling and
 * notifying.
 */
package com.braratra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.velratra.android.misc.StringUtils;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.misc.TwitterApiPlus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class BackgroundService extends Service {

	/** For showing and hiding our notification. */
	NotificationManager mNM;

	public TwidroidPreferences prefs;
	static final String TAG = "TwidroydBackgroundService";
	/**
	 * Makes only the first per-message notification of a pass vibrate; handleNotifications sets it
	 * to true and notifyTweet clears it after each call.
	 */
	boolean firstNotification = true;

	/**
	 * These three lists are filled on the worker thread and read by onDestroy on the main thread.
	 * The API results replace them at the update calls rather than being copied in, so the
	 * references change during a pass.
	 */
	List<TwitterApiWrapper.Tweet> newReplies = new ArrayList<TwitterApiWrapper.Tweet>(4);
	List<TwitterApiWrapper.DirectMessage> newDirectMessages = new ArrayList<TwitterApiWrapper.DirectMessage>(4);
	List<TwitterApiWrapper.Tweet> newTweets = new ArrayList<TwitterApiWrapper.Tweet>(4);
	/**
	 * Created only when the first rate-limit ping fails while wifi is enabled; has_wifi_lock turns
	 * true only after acquire succeeds, which is what releaseWifiLock checks.
	 */
	WifiManager.WifiLock wifilock = null;
	WifiManager manager;
	boolean has_wifi_lock = false;

	@Override
	public void onCreate() {
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// The network calls run on this thread, not on the main thread; the thread itself calls
		// stopSelf when the pass is done.
		Thread thr = new Thread(null, mTask, "BackgroundService");
		thr.start(); // spawn thread for API call
	}

	Runnable mTask = new Runnable() {
		public void run() {
			// prefs is first assigned here, on the worker thread; notify, notifyTweet and
			// handleNotifications dereference it later and rely on this having run.
			prefs = new TwidroidPreferences(BackgroundService.this);
			TwitterApiPlus api = new TwitterApiPlus(BackgroundService.this, prefs.getMaxTweets());

			// uninstall BackgroundService if background notifications are disabled and no tweets to send
			if (api.outboxCount()==0 && (!prefs.isEnableBackgroundNotifications() || !TwidroidCustomization.ENABLE_BACKGROUND_UPDATES)) {
				Log.i(TAG, "background notifications disabled - removing from alarmservice");
				Intent service_intent = new Intent(getBaseContext(),BackgroundService.class);
				// AlarmManager.cancel removes alarms whose PendingIntent matches this one, which
				// here means the same service component and request code 0.
				PendingIntent mAlarmSender = PendingIntent.getService(getBaseContext(), 0, service_intent, 0);
				NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
				am.cancel(mAlarmSender);
				mNM.cancel(R.string.info_new_directs);
				mNM.cancel(R.string.info_new_mentions);
				mNM.cancel(R.string.info_new_tweets);
				// cancelAll also clears the per-message notifications, whose ids are tweet ids
				// rather than the string resource ids cancelled above.
				mNM.cancelAll();
				BackgroundService.this.stopSelf();

			} else {

				// Background Service Started
				SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
				Log.i(TAG, formatter.format(System.currentTimeMillis())+ " Background Check started");
				try {
					if (TwidroidCustomization.ENABLE_BACKGROUND_UPDATES){
						int ratelimit = 0;
						try {
							// ratelimit stays 0 if both this call and the retry below throw, which
							// sends the pass to the rate-limit branch further down.
							ratelimit = api.getTwitterApi().getRateLimitStatusUncaught();
						} catch (Exception e) {
							Log.i(TAG, "::run Exception while pinging network. We'll wait 8seconds and try it again: " + e.toString());

							// try to acquire wifilock and try again
							manager = (WifiManager) BackgroundService.this.getSystemService(WIFI_SERVICE);
							// The lock is only tried when wifi is on, so that the radio stays up
							// for the retry; with wifi off the code just waits and retries.
							if (manager.isWifiEnabled()){
								Log.i(TAG, "No 3G/EDGE Connection - Trying to get WIFI lock");
								wifilock = manager.createWifiLock(TAG);
								try {
									// get wifilock lock
									if (wifilock!=null){
										wifilock.acquire();
										has_wifi_lock = true;
									}
								} catch (Exception e1) {
									Log.i(TAG, "Wake Lock exception: " + e1.toString());
								}
							}

							try {
								// Waits 10 seconds before the second ping.
								Thread.sleep(10000);
							} catch (Exception e1) {
								Log.i(TAG, "::run sleep interrupted");
							}
							try {
								ratelimit = api.getTwitterApi().getRateLimitStatusUncaught();
							} catch (Exception e1) {
								try {
									// After the second failure it waits another 15 seconds and
									// continues with ratelimit still 0.
									Thread.sleep(15000);
								} catch (Exception e2) {
									// interrupted, go on
								}
							}
						}

						// The lists are cleared so that results from an earlier pass are never
						// notified twice.
						newReplies.clear();
						newDirectMessages.clear();
						newTweets.clear();
						// skip the update when the rate limit is nearly used up
						if (ratelimit>10) {
							try {
								// If this call throws, newTweets stays the empty list from the
								// clear above. A null prefs counts as auto-expand enabled.
								newTweets = api.updateAllMessages(true, prefs == null || prefs.isEnableTwitlongerAutoExpand());
							} catch (Exception e) { Log.i(TAG, "::run update Tweets failed " + e.toString()); }
							try {
								newReplies = api.updateAllMentions(true, prefs == null || prefs.isEnableTwitlongerAutoExpand());
							} catch (Exception e) { Log.i(TAG, "::run update mentions failed " + e.toString()); }
							// calc who's a mention and who's a timeline status. hidden assumption is that mentions can only be in tweets ;-)
							for (TwitterApiWrapper.Tweet t:newTweets) {
								if (t.is_mention==true)
									newReplies.add(t);
							}
							// Removes from the timeline list every tweet whose id is also in the
							// mentions list. It walks backwards so that a removal does not shift
							// an index it has yet to visit. Example: tweet ids [5,7,9] with
							// mention ids [7] leave [5,9].
							for (TwitterApiWrapper.Tweet t:newReplies) {
								for (int i = newTweets.size() - 1; i >= 0; i--)
									if (newTweets.get(i).id == t.id)
										newTweets.remove(i);
							}
							GregorianCalendar now = new GregorianCalendar();
							// A stored last-check time later than the phone clock is reset to the
							// server timestamp, but only when the server has reported one (greater
							// than 0).
							if (prefs.getLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this))>now.getTimeInMillis()) {
								Log.i(TAG, "Last Update Check in the future. Timezone changed? Resetting to present");
								if (TwitterApiWrapper.server_time_stamp>0) // make sure server time works
									prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this),TwitterApiWrapper.server_time_stamp);
							}
							try {
								// Fetches direct messages newer than the last check. On success it
								// stores the server time as the next starting point, so phone
								// clock skew does not drop or repeat messages.
								newDirectMessages = api.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this)));
								// timestamp might be set to twitters server time which might be differnt from phone clock
								if (TwitterApiWrapper.server_time_stamp>0) // make sure server time works
									prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(BackgroundService.this),TwitterApiWrapper.server_time_stamp);
							} catch (Exception e) { Log.i(TAG, "::run Update DM failed " + e.toString()); }

							// got all we need. releasing resources
							releaseWifiLock();

							// now handle update notification
							if (!prefs.isEnableTweetNotification()){
								newTweets.clear();
							}
							if (!prefs.isEnableReplyNotification())	{
								newReplies.clear();
							}
							if (!prefs.isEnableDMNotification()) {
								newDirectMessages.clear();
							}
							// These counters add up across passes; the summary notifications show
							// these totals, not just this pass's sizes.
							prefs.addTweetsCount(BackgroundService.this, newTweets.size());
							prefs.addMentionsCount(BackgroundService.this, newReplies.size());
							prefs.addDirectCount(BackgroundService.this, newDirectMessages.size());

							if (newDirectMessages.size() > 0)
								notifyTwidroidUpdates(newDirectMessages);
							if (newTweets.size() > 0)
								notifyTwidroidUpdates("tweets", newTweets);
							if (newReplies.size() > 0)
								notifyTwidroidUpdates("replies", newReplies);
							// The last-tweet preference takes the newest item by priority: direct
							// messages first, then mentions, then tweets. It stores the screen
							// name joined directly to the text. A direct message also sets the
							// user id handed to TwidroidActivity.
							if (newDirectMessages.size() > 0) {
								TwidroidActivity.setIpc_user_id(newDirectMessages.get(newDirectMessages.size() - 1).sender_id);
								prefs.setLastTweet(BackgroundService.this, newDirectMessages.get(newDirectMessages.size() - 1).user_screenname + newDirectMessages.get(newDirectMessages.size() - 1).getText());
							} else if (newReplies.size() > 0) {
								prefs.setLastTweet(BackgroundService.this, newReplies.get(newReplies.size() - 1).user_screenname + newReplies.get(newReplies.size() - 1).text);
							} else if (newTweets.size() > 0) {
								prefs.setLastTweet(BackgroundService.this, newTweets.get(newTweets.size() - 1).user_screenname + newTweets.get(newTweets.size() - 1).text);
							}
							// This generic broadcast is sent even when all three lists are empty.
							notifyTwidroidUpdates();
						} else {
							Log.i(TAG, "::run Twitter Rate Limit reached!!!!: " + ratelimit);
							releaseWifiLock();
						}
					}
					// database cleanup
					GregorianCalendar now = new GregorianCalendar();
					// The 60 is subtracted from a millisecond time, so cleanup runs whenever the
					// stored cleanup time is more than 60 ms in the past.
					if (now.getTimeInMillis()-60>prefs.getLastCleanupCheck(TwitterApiPlus.getDB(BackgroundService.this))){
						Log.i(TAG,"cleanup start");
						try {
							api.cleanupdb();
						} catch (Exception e) { Log.i(TAG, "::run cleanupdb failed: " + e.toString()); }
						try {
							// The cleanup time is saved even if cleanupdb threw above.
							prefs.setLastCleanupCheck(TwitterApiPlus.getDB(BackgroundService.this), now.getTimeInMillis());
						} catch (Exception e) { Log.i(TAG, "::run saving prefs failed: " + e.toString()); }
					}

					// send queued tweets
					try {
						// Queued tweets are sent on every pass that gets here, whether or not the
						// update block ran.
						api.process_outbox(getBaseContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// our job is done here...
					BackgroundService.this.stopSelf();
					// The stopSelf call above leads to onDestroy, which posts notifications from
					// the lists filled in this pass.
					Log.i(TAG, "background task finished");

				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG,"::run >> Exception in Background Service " + e.toString());
				}
			}

		}
	};

	/**
	 * Sends an intent with no extras, telling listeners that an update pass has finished.
	 */
	public void notifyTwidroidUpdates() {
		try {
			Intent i = new Intent("twidroid.broadcast");
            sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onDestroy() {
        try {
            // Notifications are posted here, after the worker's stopSelf, and only if some list
            // holds items.
            if (newReplies.size() > 0 || newDirectMessages.size() > 0 || newTweets.size() > 0)
                handleNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Type 3 opens the direct message inbox, type 2 the mentions screen, and any other value the
	 * timeline. id is an index into the list for that type, so it must be in range. link_direct
	 * only matters for tweets, where it adds the tweet_id extra.
	 */
	PendingIntent getIntentforType(int type, int id, boolean link_direct) {
		PendingIntent mylink;
		int account_id;
		switch (type) {
		case 3:
			TwitterApiWrapper.DirectMessage m = newDirectMessages.get(id);
			long message_id = m.getId();

			account_id = m.account_id;
			// The data URI built from elapsedRealtime makes each intent distinct. Otherwise
			// getActivity with request code 0 would return an earlier PendingIntent still carrying
			// its old extras.
			mylink = PendingIntent.getActivity(this, 0, new Intent(BackgroundService.this, DirectMessageInbox.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("message_id", message_id).putExtra("twidroid.account_id",account_id).putExtra("twidroid.sender_id",m.sender_id).putExtra("twidroid.sender_name",m.user_screenname).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())) ,0);
			break;
		case 2:
			TwitterApiWrapper.Tweet t = newReplies.get(id);
			account_id = t.account_id;
			// This intent has no unique data or extras, so every mention notification shares one
			// PendingIntent.
			mylink = PendingIntent.getActivity(this, 0, new Intent(BackgroundService.this, TwidroidMentions.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ,0);
			break;
		default:
			t = newTweets.get(id);
			account_id = t.account_id;
			if (link_direct)
				mylink = PendingIntent.getActivity(this, 0, new Intent(BackgroundService.this, TwidroidClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("twidroid.timestamp", System.currentTimeMillis()).putExtra("twidroid.account_id", account_id).putExtra("tweet_id", t.id).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())),0);
			else
				mylink = PendingIntent.getActivity(this, 0, new Intent(BackgroundService.this, TwidroidClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("twidroid.timestamp", System.currentTimeMillis()).putExtra("twidroid.account_id", account_id).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime())),0);
			break;
		}

		return mylink;
	}

	/** Releases the wifi lock taken for the retry, if one was taken. */
	private void releaseWifiLock() {
		// Releases only a lock this service acquired; the flag is not reset here.
		if (has_wifi_lock==true) {
			try {
				if (wifilock!=null)
					wifilock.release();
			} catch (Exception e1) {
				Log.i(TAG, "Wake Lock exception: " + e1.toString());
			}
		}
	}

	/**
	 * Posts one notification per message, keyed by the tweet id cast to int. A later message with
	 * the same low 32 bits replaces the earlier one. type and the list index id choose the intent
	 * that opens on tap.
	 */
	private void notifyTweet(long tweet_id, int id, long created_at, String sender, String text, int type) {
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notif=new Notification();

		notif.contentIntent = getIntentforType(type, id, true);
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		if (prefs.isEnableLight()){
			// The two flags are distinct bits, so adding them equals OR-ing them.
			notif.flags = Notification.FLAG_AUTO_CANCEL+Notification.FLAG_SHOW_LIGHTS;
			notif.ledARGB = 0xff00ffff;
			notif.ledOnMS = 50;
			// The light blinks on for 50 ms and then stays off for 2750 ms.
			notif.ledOffMS = 2750;
		}
		// vibrate only for the first notification of a run
		if (prefs.isEnableVibrate() && firstNotification==true)
			notif.vibrate = new long[] { 100, 150, 100, 250 };
		// Cleared whether or not this notification vibrated, so later ones in the same pass stay
		// silent.
		firstNotification = false;
		notif.icon = R.drawable.appicon_free;

		// all this to make the contents transparent
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.tweet_notification);
		contentView.setTextViewText(R.id.date, formatter.format(created_at));
		contentView.setTextViewText(R.id.sender, sender);
		// The text is unescaped first, then cut to 100 characters, so the limit counts displayed
		// characters.
		if (prefs.limitNotificationLength())
			contentView.setTextViewText(R.id.text, StringUtils.cutString(StringUtils.unescapeHTML(text,0),100));
		else
			contentView.setTextViewText(R.id.text, StringUtils.unescapeHTML(text, 0));
		if (prefs.isInvertNotificationTextColor()) {
			contentView.setTextColor(R.id.text, 0xffffffff);
			contentView.setTextColor(R.id.sender, 0xffffffff);
			contentView.setTextColor(R.id.date, 0xffffffff);
		}
		contentView.setImageViewResource(R.id.icon, R.drawable.appicon_free);
		notif.contentView = contentView;

		mNM.notify((int) tweet_id, notif);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Posts one summary notification. number shows the count on the icon, and the content intent
	 * always points at item 0 without a direct tweet link. Vibration, lights and the ongoing flag
	 * are only applied when do_non_visual_notification is true.
	 */
	public void notify(int notification_id, String title,String text,int type,int number,boolean do_non_visual_notification) {
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.appicon_free, text, System.currentTimeMillis());
		notification.number = number;
		if (do_non_visual_notification) {
			if (prefs.isEnableVibrate()){
				notification.vibrate = new long[] { 100, 150, 100, 250 };
			}
			// Only the tweets summary can be made sticky; it is marked ongoing and non-clearable
			// when the notification-icon preference is set.
			if (prefs.isShow_notification_icon() && notification_id == R.string.info_new_tweets) {
				notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			}
			if (prefs.isEnableLight()){
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = 0xff00ffff;
				notification.ledOnMS = 50;
				notification.ledOffMS = 2750;
			}
		}

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this,
				getText(R.string.twidroid_service_label) + " - "+title,
				text,  getIntentforType(type, 0,false));

		// Send the notification.
		mNM.notify(notification_id, notification);
	}

	/**
	 * Posts up to three summaries in the order direct messages, mentions, tweets, each titled with
	 * its running total and showing the first item's text. Only the first one posted vibrates or
	 * lights. Example: with 2 direct messages and 3 mentions, the direct message summary alerts
	 * and the mentions summary is silent.
	 */
	public void handleSimpleNotification() {
		boolean notification_sent = false;

		if (newDirectMessages.size() > 0) {
			notify(R.string.info_new_directs,
					TwidroidPreferences.getDirectCount(this) + " "+ getText(R.string.info_new_directs),
					newDirectMessages.get(0).getText(), 3, TwidroidPreferences.getDirectCount(this), ! notification_sent );
			notification_sent = true;
		}
		if (newReplies.size() > 0) {
			notify(R.string.info_new_mentions,
					TwidroidPreferences.getMentionsCount(this) + " "+ getText(R.string.info_new_mentions),
					newReplies.get(0).getText(), 2, TwidroidPreferences.getMentionsCount(this), ! notification_sent );
			notification_sent = true;
		}
		if (newTweets.size() > 0) {
			notify(R.string.info_new_tweets, TwidroidPreferences.getTweetsCount(this) + " "+ getText(R.string.info_new_tweets),
					newTweets.get(0).getText(), 1, TwidroidPreferences.getTweetsCount(this), ! notification_sent );
		}
	}

	/**
	 * Chooses between summary and per-message notifications by preference, then optionally plays
	 * one ringtone for the whole batch.
	 */
	public void handleNotifications() {
		int size, i;
		TwitterApiWrapper.Tweet nstatus;
		TwitterApiWrapper.DirectMessage nDstatus;

		firstNotification = true;
		if (!prefs.isEnableFullNotification())	{
			handleSimpleNotification();
			// Set here so that no later notification in this pass treats itself as the first.
			firstNotification = false;
		} else {
			/* new tweets */
			size = newTweets.size();
			// The loop index is passed as id, so each notification's intent refers to the same
			// list item it shows.
			for(i = 0; i < size; i ++) {
				nstatus = newTweets.get(i);
				notifyTweet(nstatus.getId(), i, nstatus.createdAt, nstatus.user_screenname, nstatus.text, 1);
			}
			/* new replies */
			size = newReplies.size();
			for (i = 0; i < size; i ++) {
				nstatus = newReplies.get(i);
				notifyTweet(nstatus.getId(),i,nstatus.createdAt,nstatus.user_screenname,nstatus.text,2);
			}
			/* new direct messages */
			size = newDirectMessages.size();
			for (i = 0; i < size; i++) {
				nDstatus = newDirectMessages.get(i);
				notifyTweet(nDstatus.getId(),i,nDstatus.getCreatedAt(),nDstatus.user_screenname,nDstatus.getText(),3);
			}
		}
		/*
		 * Playing ringtone if enabled in the options
		 */
		if (prefs.isEnableRingtone()) {
			Uri ringtoneUri;
			// Without a saved ringtone it falls back to the first notification sound listed by
			// RingtoneManager.
			if (prefs.getRingtone() != null) {
				ringtoneUri = Uri.parse(prefs.getRingtone());
			} else {
				// fall back to the first notification ringtone
				RingtoneManager ringtoneManager = new RingtoneManager(this);
				ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
				ringtoneUri = ringtoneManager.getRingtoneUri(0);
			}
			MediaPlayer mMediaPlayer = new MediaPlayer(); //Media Player Instance
			boolean playing = false;
			try {
				// The Ringtone object is only used to check that the URI resolves; playback goes
				// through the MediaPlayer.
				Ringtone defRing = RingtoneManager.getRingtone(this, ringtoneUri);
				if (defRing == null)
				{
					Log.i(TAG,"Can play ringtone. Ringtone Manager returned NULL");
				} else {
					// play only while no call is active
					TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(TELEPHONY_SERVICE);
					if (ringtoneUri!=null)
						if (tm == null || (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
							mMediaPlayer.setDataSource(this, ringtoneUri);
							mMediaPlayer.setLooping(false);
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
							// This runs from onDestroy, on the main thread: rather than wait there,
							// the player is released when playback ends, so the ringtone is not cut off.
							mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
							playing = true;
						}
				}
			} catch (IOException e) {
				Log.w(TAG, "Unable to play ringtone", e);
			} finally {
				// playing becomes true only after start succeeds, so a player that never started
				// is released here.
				if (!playing)
					mMediaPlayer.release();
			}
		}
	}

	/**
	 * A plain Binder whose onTransact just delegates, so binding gives clients no custom calls.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	/**
	 * Broadcasts action "twidroid." plus what, such as "twidroid.tweets", with a long array of the
	 * tweet ids in list order.
	 */
	public void notifyTwidroidUpdates(String what, List<TwitterApiWrapper.Tweet> tweets) {
		long[] ids = new long[tweets.size()];
		for (int i=0; i<tweets.size(); i++)
			ids[i] = tweets.get(i).id;
		Intent i = new Intent("twidroid."+what);
		i.putExtra("ids",ids);
		sendBroadcast(i);
	}

	/**
	 * The direct message version uses the fixed action "twidroid.directs" and reads each id
	 * through getId.
	 */
	public void notifyTwidroidUpdates(List<TwitterApiWrapper.DirectMessage> tweets) {
		long[] ids = new long[tweets.size()];
		for (int i=0; i<tweets.size(); i++)
			ids[i] = tweets.get(i).getId();
		Intent i = new Intent("twidroid.directs");
		i.putExtra("ids", ids);
		sendBroadcast(i);
	}


}
