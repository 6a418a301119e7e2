package com.braratra;
import android.app.ListActivity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.velratra.android.misc.StringUtils;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.TweetAdapter;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.MyLinkify;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TwidroidActivity extends ListActivity implements SensorEventListener {
    static String TAG = "TwidroydActivity";
    /**
     * Static, so these flags are shared by every instance of the activity.
     */
    static boolean isUpdating = false;
    static boolean firstRefresh = true;
    static TwitterApiPlus capi = null;
    TextView activityText;
    RelativeLayout simpleTweetView;
    boolean overrideInvertedBackground = false;
    public boolean recoverable_error = true;
    protected boolean no_user_scroll_interaction = true;
    int last_visibleItem_position;
    public Handler mHandler;
    public String current_username;
    public TwidroidPreferences prefs;
    public TwitterApiWrapper.Tweet currentStatus;
    private static long ipc_user_id = -1L;
    private static boolean ipc_showTrends = false;
    private SensorManager sensorMgr;
    List tweetlists = new ArrayList<>();

    public static void setIpc_user_id(long ipc_user_id) {
        TwidroidActivity.ipc_user_id = ipc_user_id;
    }

    public static long getIpc_user_id() {
        return ipc_user_id;
    }


    /**
     * Posts to mHandler, so it can be called from worker threads. mHandler must be set before the
     * first call.
     */
    protected void showToastFromThread(final CharSequence text, final int lengthLong) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), text,
                        lengthLong).show();
            }
        });
    }

    /**
     * A value of 0 means no place is attached.
     */
    long current_place_id;
    // Shows the matching error message and returns whether the error is recoverable.
    protected boolean handleTwitterException_is_recoverable(TwitterException e, final int defaultErrorDialog) {
        e.printStackTrace();
        recoverable_error = true;
        isUpdating = false;
        // The order of these checks decides the outcome, because a message that matches several
        // texts takes the first branch. Only a reason-1 error on the first refresh, the
        // over-capacity text and the final fall-through return true. Every other branch sets
        // recoverable_error to false.
        if (e.toString().contains("Incorrect signature")) {
            setPopUpMessage(getText(R.string.alert_incorrect_signature).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    showSpinner(false);
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }

        if (e.getReason() == 14) {
            setPopUpMessage(getText(R.string.dm_message_cantsend1).toString() + " " + e.getMessage() + " " + getText(R.string.dm_message_cantsend2).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }

        if (e.toString().contains("Status is a duplicate")) {
            setPopUpMessage(getText(R.string.alert_duplicate_message).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }

        if (e.toString().contains("There was an error creating your search")) {
            setPopUpMessage(getText(R.string.alert_cant_create_search).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }
        if (e.getReason() == 5) {
            setPopUpMessage(getText(R.string.info_user_not_found_1) + " " + StringUtils.wrapHTMLString(current_username, 28) + " " + getText(R.string.info_user_not_found_2));
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    showSpinner(false);
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }
        if (e.toString().contains("Could not authenticate you")) {
            setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    setProgressAndMessage(100, getText(R.string.alert_authentication_failed));
                    hideLoadingDialog();
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }

        // A reason-1 error after the first refresh does not stop here. It goes on to the text
        // checks below and can end in the fall-through.
        if (firstRefresh && e.getReason() == 1) {
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    setProgressAndMessage(100, getText(R.string.alert_connection_failed));
                    myShowDialog(defaultErrorDialog);
                    hideLoadingDialog();
                }
            });
            recoverable_error = true;
            return true;
        }
        if (e.toString().contains("Not found")) {
            setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    showSpinner(false);
                    myShowDialog(1);
                }
            });
            recoverable_error = false;
            return false;
        }
        if (e.toString().contains("Twitter is over capacity.")) {
            isUpdating = false;
            setPopUpMessage(getText(R.string.alert_over_capacity).toString());
            mHandler.post(new Runnable() {
                public void run() {
                    setProgressAndMessage(100, getText(R.string.alert_over_capacity_message));
                    myShowDialog(defaultErrorDialog);
                }
            });
            recoverable_error = true;
            return true;
        }
        // Fall-through for any other error. A popup appears only when server_rate_limit is 0. If
        // capi is null or getTwitterApi() throws, the exception is only logged and the error still
        // counts as recoverable.
        try {
            isUpdating = false;
            capi.getTwitterApi();
            if (TwitterApiWrapper.server_rate_limit == 0) {
                // Unlike the other branches, this is called directly on the calling thread; only
                // the dialog is posted to mHandler.
                setProgressAndMessage(100, getRateLimitMessage());
                setPopUpMessage(getRateLimitMessage().toString());
                mHandler.post(new Runnable() {
                    public void run() {
                        isUpdating = false;
                        myShowDialog(defaultErrorDialog);
                    }
                });
            }
        } catch (Exception e2) {
            Log.i(TAG, "Exception " + e.toString() + " / " + e2.toString());
        }
        recoverable_error = true;
        return true;
    }

    /**
     * Same sampling and threshold as the SensorEvent overload below, but this one only logs. It
     * neither vibrates nor refreshes.
     */
    public void onSensorChanged(int sensor, float[] values) {
        if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                x = values[SensorManager.DATA_X];
                y = values[SensorManager.DATA_Y];
                z = values[SensorManager.DATA_Z];
                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
                if (speed > 2200) {
                    Log.i(TAG, "Shake Twidroid, Shake!!!!");
                }
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    double current_latitude;
    double current_longitude;
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private long lastUpdate = -1;
    private float x, y, z;
    private float last_x, last_y, last_z;
    /**
     * Accelerometer events are sampled at most once per 100 ms. Shake speed is the change in x+y+z
     * divided by the elapsed ms, times 10000. For example, a change of 40 over 150 ms gives 2666,
     * which is above 2200 and triggers a refresh. A change of 15 over 150 ms gives 1000 and is
     * ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
         if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                // lastUpdate starts at -1, so the first event has a huge diffTime and a near-zero
                // speed. It only records the baseline values.
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                x = event.values[SensorManager.DATA_X];
                y = event.values[SensorManager.DATA_Y];
                z = event.values[SensorManager.DATA_Z];
                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
                if (speed > 2200) {
                    Log.i(TAG, "Shake Twidroid, Shake!!!!");
                    long[] pattern = {30, 30};
                    final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(pattern, -1);
                    updateTweets();
                }
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    protected boolean disableShake = false;
    /**
     * Registers only when shake is not disabled for this screen and the user preference allows it.
     */
    public void enableShakeDetector() {
        if (!disableShake) {
            if (prefs.enableRefreshOnShake()) {
                sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

                // registerListener returns false when the device has no accelerometer. In that
                // case the listener is removed again.
                boolean accelSupported = sensorMgr.registerListener(this,
                        sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME);

                if (!accelSupported) {
                    // no accelerometer on this device
                    sensorMgr.unregisterListener(this,
                            sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                }
            }
        }
    }

    public void disableShakeDetector() {
        if (!disableShake) {
            if (prefs.enableRefreshOnShake()) {
                sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensorMgr.unregisterListener(this,
                        sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            }
        }
    }
    /**
     * Keeps the stored coordinates. current_place_id is set and postLocation is turned on.
     */
    private void setPlaceId(long place_id) {
        final ImageButton geoLocationIndicator = (ImageButton)findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
            mHandler.post(new Runnable() {
                public void run() {
                    geoLocationIndicator.setVisibility(View.VISIBLE);
                }
            });
        current_place_id = place_id;
        trackEvent("attach","place", String.valueOf(place_id));
        postLocation = true;
    }
    public void setGeoLocation(double latitude, double longitude) {
        final ImageButton geoLocationIndicator = (ImageButton)findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
            mHandler.post(new Runnable() {
                public void run() {
                    geoLocationIndicator.setVisibility(View.VISIBLE);
                }
            });
        trackEvent("attach","geolocation");
        current_longitude = longitude;
        current_latitude = latitude;
        // Setting coordinates clears any place id, so at most one kind of location is kept.
        current_place_id = 0;
        postLocation = true;
    }
    /**
     * Resets place and coordinates to 0 and turns postLocation off.
     */
    public void removeGeoLocation() {
        final ImageButton geoLocationIndicator = (ImageButton)findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
            mHandler.post(new Runnable() {
                public void run() {
                    geoLocationIndicator.setVisibility(View.GONE);
                }
            });
        postLocation = false;
        current_place_id = 0;
        current_longitude = 0;
        current_latitude = 0;
    }
    public static void setIpc_showTrends(boolean ipc_showTrends) {
        TwidroidActivity.ipc_showTrends = ipc_showTrends;
    }

    public static boolean isIpc_showTrends() {
        return ipc_showTrends;
    }

    /**
     * Picks the start position only while the user has not scrolled. The loop scans from the end
     * toward the front and stops at the first tweet created at or after the last-seen timestamp.
     * Index 0 is never tested, so it stays the default.
     */
    public void jump_to_timeline_position() {
        if (no_user_scroll_interaction) {
            int position = 0;

            long lastseen_tweet_timestamp = prefs.getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(TwidroidActivity.this));
            for (int i = tweetlists.size() - 1; i > 0; i--) {
                if (((TwitterApiWrapper.Tweet) tweetlists.get(i)).createdAt >= lastseen_tweet_timestamp) {
                    position = i;
                    break;
                }
            }

            // Clamps the position so at least 8 rows can follow it. With 20 tweets, 15 becomes 12.
            // With 5 tweets, the limit is -3 and the next check lifts it to 0.
            if (position > tweetlists.size() - 8)
                position = tweetlists.size() - 8;

            if (position < 0)
                position = 0;

            last_visibleItem_position = position;
            selectable_item = position;
            // The same selection is posted at 80, 110, 130, 150 and 200 ms. Each run reads
            // selectable_item when it executes, so a change to that field before then moves every
            // pending jump. firstRefresh becomes false once any run succeeds.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        getListView().setSelection(selectable_item);
                        firstRefresh = false;
                    } catch (Exception e) {
                        Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 80);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        getListView().setSelection(selectable_item);
                        firstRefresh = false;
                    } catch (Exception e) {
                        Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 110);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        getListView().setSelection(selectable_item);
                        firstRefresh = false;
                    } catch (Exception e) {
                        Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 130);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        getListView().setSelection(selectable_item);
                        firstRefresh = false;
                    } catch (Exception e) {
                        Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 150);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        getListView().setSelection(selectable_item);
                        firstRefresh = false;
                    } catch (Exception e) {
                        Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                    }
                }
            }, 200);
        }
    }

    int selectable_item = 0;

    /**
     * Refreshes the large view only while it is visible.
     */
    public void onTweetUpdated() {
        if (simpleTweetView != null && simpleTweetView.getVisibility() == View.VISIBLE) {
            assignCurrentStatusToSimpleTweetView();
        }
    }

    public String sanitizeUrlForView(String url) {
        if (prefs.isEnableGWT()) {
            // The prefix check keeps an already-wrapped URL from being wrapped and encoded twice.
            if (!url.startsWith("http://www.google.com/gwt/n?u="))
                url = "http://www.google.com/gwt/n?u=" + URLEncoder.encode(url);
        }
        return url;
    }

    public String getOriginalUrl(String url) {
        if (url.startsWith("http://www.google.com/gwt/n?u=")) {
            url = url.substring(30);
            url = URLDecoder.decode(url);
        }
        return url;
    }

    /**
     * Returns false without touching the WebView when PhotoProvider gives no direct image.
     * Otherwise it loads the wrapper HTML, with finalImage as the history URL.
     */
    public boolean checkForKnownPhotoSites(WebView webView, String url) {
        String final_url = url;

        Uri imageUri = Uri.parse(final_url);
        String finalImage = PhotoProvider.getDirectImageUrlForPhotoLink(imageUri);
        if (finalImage == null)
            return false;
        webView.loadDataWithBaseURL(null, PhotoProvider.htmlImageWrapper(final_url, finalImage), "text/html", "utf-8", finalImage);
        return true;
    }

    /**
     * Does nothing at the end of the list or without an adapter. If getItem or the cast throws,
     * currentStatus and the selection are left unchanged.
     */
    public void jumpToNextTweet() {
        if (listadapter==null || listadapter.getCurrentPosition() >= getListView().getCount()-1)
            return;

        try {
            currentStatus = (TwitterApiWrapper.Tweet) listadapter.getItem(this.listadapter.getCurrentPosition()+1);
        } catch (Exception e) {
            return;
        }
        selectItem(this.listadapter.getCurrentPosition()+1);
        getListView().setSelection(listadapter.getCurrentPosition());

        last_visibleItem_position=listadapter.getCurrentPosition();
        start_pre_cache();
    }

    /**
     * Mirror of jumpToNextTweet. Does nothing at position 0.
     */
    public void jumpToPrevTweet() {
        if (listadapter==null || listadapter.getCurrentPosition() <= 0)
            return;

        try {
            currentStatus = (TwitterApiWrapper.Tweet) listadapter.getItem(this.listadapter.getCurrentPosition()-1);
        } catch (Exception e) {
            return;
        }

        selectItem(this.listadapter.getCurrentPosition()-1);
        getListView().setSelection(listadapter.getCurrentPosition());

        last_visibleItem_position=listadapter.getCurrentPosition();
        start_pre_cache();
    }

    /**
     * Empty here; subclasses may override it to preload around the new position.
     */
    protected void start_pre_cache() {
    }

    TweetAdapter listadapter;

    boolean postLocation = false;
    LargeTweetViewHolder largeTweetViewHolder = new LargeTweetViewHolder();

    /**
     * The text views come from simpleTweetView, while the action buttons are looked up in the
     * whole activity. Font size is applied in dip.
     */
    public void prepareLargeTweetView() {
        largeTweetViewHolder.text = (TextView) simpleTweetView.findViewById(R.id.text);
        largeTweetViewHolder.seperator = simpleTweetView.findViewById(R.id.sep);
        largeTweetViewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());

        largeTweetViewHolder.icon = (ImageView) simpleTweetView.findViewById(R.id.icon);
        largeTweetViewHolder.sender = (TextView) simpleTweetView.findViewById(R.id.sender);
        largeTweetViewHolder.source = (TextView) simpleTweetView.findViewById(R.id.source);
        largeTweetViewHolder.dot = (ImageView) simpleTweetView.findViewById(R.id.dot);

        largeTweetViewHolder.buttonReply = (ImageButton) findViewById(R.id.buttonReply);
        largeTweetViewHolder.buttonFavorite = (ImageButton) findViewById(R.id.buttonFavorite);
        largeTweetViewHolder.buttonUnFavorite = (ImageButton) findViewById(R.id.buttonUnFavorite);
        largeTweetViewHolder.buttonReTweet = (ImageButton) findViewById(R.id.buttonReTweet);
        largeTweetViewHolder.buttonShare = (ImageButton) findViewById(R.id.buttonShare);

        if (prefs.isInvertBackground() || overrideInvertedBackground) {
            simpleTweetView.setBackgroundColor(Color.BLACK);
            largeTweetViewHolder.text.setTextColor(Color.WHITE);
            largeTweetViewHolder.source.setTextColor(Color.LTGRAY);
        }

        // All click handlers, including the avatar's, are attached only when the retweet button
        // exists. The other buttons are then assumed present.
        if (largeTweetViewHolder.buttonReTweet != null) {

            largeTweetViewHolder.buttonReTweet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetRetweetWithComment();
                }
            });
            largeTweetViewHolder.buttonReTweet.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View arg0) {
                    tweetRetweet();
                    return true;
                }
            });
            largeTweetViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentStatus != null)
                        showProfile(currentStatus.user_screenname, currentStatus.account_id);
                }
            });
            largeTweetViewHolder.buttonFavorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    makeFavorite(currentStatus);
                }
            });
            largeTweetViewHolder.buttonUnFavorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    destroyFavorite(currentStatus);
                }
            });
            largeTweetViewHolder.buttonReply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setReply();
                }
            });
            largeTweetViewHolder.buttonReply.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View arg0) {
                    setReplyAll();
                    return true;
                }
            });
            largeTweetViewHolder.buttonShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetShare();
                }
            });
        }
    }

    /**
     * Requires a non-null currentStatus and a prior prepareLargeTweetView() call. text, source,
     * dot and icon are used without null checks.
     */
    public void assignCurrentStatusToSimpleTweetView() {
        if (activityText != null)
            activityText.setText(currentStatus.user_name);
        if (largeTweetViewHolder.buttonFavorite != null && largeTweetViewHolder.buttonUnFavorite != null) {
            if (currentStatus.favorite) {
                largeTweetViewHolder.buttonFavorite.setVisibility(View.GONE);
                largeTweetViewHolder.buttonUnFavorite.setVisibility(View.VISIBLE);
            } else {
                largeTweetViewHolder.buttonFavorite.setVisibility(View.VISIBLE);
                largeTweetViewHolder.buttonUnFavorite.setVisibility(View.GONE);
            }
        }

        largeTweetViewHolder.text.setText(currentStatus.text);
        MyLinkify.addCustomLinks(largeTweetViewHolder.text,"twitter://com.braratra.twidroidprofile/",null,null);

        // The avatar is shown only if it is already cached. No download starts when the file is
        // missing.
        File f = new File(TwidroidPreferences.imageCachePath + currentStatus.getAvatarHash());
        if (f.exists()) {
            try {
                largeTweetViewHolder.icon.setImageURI(Uri.parse(TwidroidPreferences.imageCachePath + f.getName()));
                // If the cached file is older than 170 minutes (10,200,000 ms), a refresh through
                // ImageCache is started. The stale image stays visible until then.
                if (f.lastModified() < System.currentTimeMillis() - 1000 * 60 * 170) {
                    ImageCache.getImage(null, largeTweetViewHolder.icon, TwidroidPreferences.imageCachePath + currentStatus.getAvatarHash(), currentStatus.user_avatar, mHandler);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (currentStatus.retweeted_status_id > 0) {
            largeTweetViewHolder.source.setText(getText(R.string.info_retweettext).toString() + " " + currentStatus.retweeted_username + " " + TwitterApiPlus.getCreatedAsDistance(currentStatus.createdAt));
        } else {
            // A reply_user of null or the literal text "null" both count as not a reply, so the
            // client source is shown instead.
            largeTweetViewHolder.source.setText(TwitterApiPlus.getCreatedAsDistance(currentStatus.createdAt) + ((currentStatus.reply_user == null || currentStatus.reply_user.equals("null")) ? (" " + getText(R.string.tweet_label_from) + " " + currentStatus.source) : " " + getText(R.string.tweet_label_in_reply_to) + " " + currentStatus.reply_user));
        }

        // Only a positive latitude shows the location dot. Zero or negative values hide it.
        if (currentStatus.latitude > 0) {
            largeTweetViewHolder.dot.setVisibility(View.VISIBLE);
        } else {
            largeTweetViewHolder.dot.setVisibility(View.GONE);
        }
        largeTweetViewHolder.sender.setText(prefs.isEnableRealNames() ? currentStatus.user_name : currentStatus.user_screenname);
    }
}
