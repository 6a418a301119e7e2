/*
 * Shared base activity for the timeline-style screens: it builds the title bar, dock, grid menu,
 * tweet entry box and live preview pane, and carries out tweeting, retweeting, favoriting,
 * following, muting, blocking, uploads and profile edits. Network calls run on plain threads,
 * AsyncTasks or alarms. Their results come back to the UI thread as Runnables or PROGRESS_UPDATE
 * messages posted to mHandler, which onCreate creates and most methods assume exists. Dialogs are
 * requested by numeric id through myShowDialog and built in onCreateDialog from fields such as
 * popupMessage, customDialogTitle and currentStatus, so those fields must be set before the call.
 * The API object capi, the busy flags isUpdating and is_sending, and the ipc_* values handed to
 * the next screen are static, so every instance in the process shares them; updateTweets,
 * showTweets and start_pre_cache have empty bodies here.
 */
package com.braratra;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.LightMenuAppsAdapter;
import com.braratra.adapter.TweetAdapter;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.ThemeProvider;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.FlingableRelativeLayout;
import com.braratra.ui.MyEditText;
import com.braratra.ui.MyImageButton;
import com.braratra.ui.ThemedTopbarButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.text.Spannable;
import android.widget.Toast;
import com.velratra.android.api.PostUpService;
import com.velratra.android.misc.GeoFormatting;
import com.belvovo.services.TwitlongerApi;
import com.braratra.misc.ShortenLinks;
import com.braratra.ui.ImageCache;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.database.CursorIndexOutOfBoundsException;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.inputmethod.InputMethodManager;
import com.braratra.video.YFrogVideo;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Vibrator;
import android.util.TypedValue;
import com.velratra.android.misc.StringUtils;
import com.braratra.misc.MyLinkify;
import java.io.File;
import java.net.URLDecoder;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import android.location.LocationListener;
import android.widget.Button;
import java.io.FileNotFoundException;
import java.util.Iterator;
import android.provider.Browser;
import android.widget.ScrollView;
import java.util.regex.Pattern;

/**
 * Also receives accelerometer callbacks for shake-to-refresh. Most instance state below is read
 * and written both by worker threads and by the UI thread, and results always go back to the UI
 * through mHandler.
 */
public class TwidroidActivity extends ListActivity implements SensorEventListener {

	/**
	 * View cache for the enlarged single-tweet panel. prepareLargeTweetView fills it once: text,
	 * icon, sender, source, dot and separator come from simpleTweetView, and the five action
	 * buttons from the activity layout. assignCurrentStatusToSimpleTweetView rewrites its contents
	 * for each newly selected tweet.
	 */
	public static class LargeTweetViewHolder {
		public ImageButton buttonFavorite;
		public ImageButton buttonReTweet;
		public ImageButton buttonReply;
		public ImageButton buttonShare;
		public ImageButton buttonUnFavorite;
		public ImageView dot;
		public ImageView icon;
		public ImageView retweet;
		public TextView sender;
		public View seperator;
		public TextView source;
		public TextView text;

	}

	static final String ACTION_TRIGGER_FOLLOWERS_UPDATE = "++_ dofollowersupdate-++";
	static final int ACTIVITY_DIRECTMESSAGE_INBOX = 3;
	public static final int ACTIVITY_GET_PICTURE = 7;
	static final int ACTIVITY_SEARCH = 9;
	static final int ACTIVITY_SELECT_PICTURE = 8;
	static final int ACTIVITY_SET_RINGTONE = 20;
	static final int ACTIVITY_TWITTERSPHERE = 100;
	static final long CHECK_FOR_NAGSCREEN_INTERVAL = 345600000L;
	static final long CHECK_FOR_UPDATE_INTERVAL = 86400000L;
	/**
	 * Base step in milliseconds for the progress animation: mHandler reposts PROGRESS_UPDATE after
	 * CLEANUP_INTERVAL*3, that is 180 ms per percentage point, while isUpdating stays true.
	 */
	static final long CLEANUP_INTERVAL = 60L;
	/**
	 * Dialog ids from here down are passed to myShowDialog and matched in the switch of
	 * onCreateDialog. onPrepareDialog and some callers use the raw numbers (2, 371, 372, 373, 375)
	 * instead of the names, so a value changed here has to be changed there too.
	 */
	static final int DIALOG_ACCOUNT_LIST = 40;
	protected static final int DIALOG_ASK_TO_FOLLOW = 86;
	static final int DIALOG_AUTOCOMPLETE_REPLY = 372;
	static final int DIALOG_CONNECTION_TIMEDOUT = 391;
	public static final int DIALOG_DIRECTMESSAGE = 31;
	public static final int DIALOG_ERROR = 1;
	static final int DIALOG_ERROR_DM_SENDING = 377;
	static final int DIALOG_ERROR_SENDING = 375;
	static final int DIALOG_EXIT = 38;
	static final int DIALOG_GEOLOCATION_RESULT = 145;
	static final int DIALOG_GPS_ERROR = 34;
	protected static final int DIALOG_LIST_VIEW = 87;
	static final int DIALOG_LOCATION = 5;
	static final int DIALOG_MESSAGE_TOO_LONG_ERROR = 378;
	static final int DIALOG_PHOTO_LIST = 39;
	static final int DIALOG_PHOTO_PROGRESS = 2;
	static final int DIALOG_PHOTROID_ERROR = 3;
	static final int DIALOG_RATELIMIT = 10;
	static final int DIALOG_REDIRECT_DM = 1862;
	static final int DIALOG_REPORT_SPAM = 376;
	static final int DIALOG_RETWEET_PROFILES = 373;
	static final int DIALOG_SDCARD_ERROR = 35;
	static final int DIALOG_SEARCH_USER = 852;
	static final int DIALOG_SUGGEST_FEATURE = 877512;
	public static final int DIALOG_TWEET = 30;
	static final int DIALOG_TWIDROID_ERROR = 61;
	static final int DIALOG_UPDATEAVAIL = 12;
	static final int DIALOG_UPDATE_PROGRESS = 4;
	static final int DIALOG_UPGRADE_TO_PRO = 371;
	static final int DIALOG_UPLOAD_CAPTION_AND_ACCOUNT = 379;
	public static final int DIALOG_URL_DMSELECTION = 82;
	static final int DIALOG_URL_ENTRY = 14;
	public static final int DIALOG_URL_SELECTION = 81;
	public static final int DIALOG_USER_OPTIONS = 788;
	static final int DIRECTMESSAGE_VIEW = 4;
	static final int GET_LOGIN_INFORMATION = 1;
	static final String GOOGLE_ANALYICS_CODE = "UA-XXXXXXXX-X";
	static final int MAX_PROGRESS = 100;
	static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 24000;
	/**
	 * message.what that marks a progress step for mHandler; UpdateFollowers sends the same value
	 * as the literal 18888.
	 */
	public static final int PROGRESS_UPDATE = 18888;
	/**
	 * Same key string that onRestoreInstanceState writes literally.
	 */
	private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";
	static final int SEND_MESSAGE = 6;
	static final int SPLASH_SCREEN = 5;
	/**
	 * Fling limits in pixels and pixels per second; MyGestureDetector repeats them as the literals
	 * 120 and 200.
	 */
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String TWITTER_DEFAULT_PROFILE_IMAGE = "http://static.twitter.com/images/default_profile_normal.png";
	protected static final int favorite_MENU_ID = 9;
	private static String ipc_search_text;
	protected static final int viewlists_MENU_ID = 17;
	public static int MAX_LOAD_MORE = 50;
	static String TAG = "TwidroydActivity";
	/**
	 * Process-wide busy flag. follow, unfollow, blockuser, unblockuser and UpdateFollowers refuse
	 * to start while it is true, and the PROGRESS_UPDATE handler keeps stepping the bar only while
	 * it is true. Those workers clear it on success and on failure.
	 */
	static boolean isUpdating = false;
	static boolean firstRun = false;
	/**
	 * Set by exitApplication; onResume finishes any instance that comes back while it is true, and
	 * onCreate clears it again.
	 */
	static boolean isExiting = false;
	/**
	 * True until jump_to_timeline_position has scrolled once. While it holds,
	 * handleTwitterException_is_recoverable treats reason 1 as a recoverable first-load failure.
	 */
	static boolean firstRefresh = true;
	/**
	 * Guards against a second concurrent send. sendTweet and reTweet set it on the UI thread, and
	 * each exit path of their worker threads resets it; uploads reset it too.
	 */
	static boolean is_sending = false;
	/**
	 * Static so all instances share one API object; getCachedApi creates it on demand and replaces
	 * it when its database has been closed.
	 */
	static TwitterApiPlus capi = null;
	/**
	 * The ipc_* fields are static hand-over slots. A caller stores a user, tweet, account, list or
	 * search value here just before starting another activity, and the value stays after this
	 * instance is gone.
	 */
	private static String ipc_username = null;
	private static long ipc_tweet_id = -1L;
	private static int ipc_account_id = -1;
	private static long ipc_user_id = -1L;
	private static boolean ipc_showTrends = false;
	private static String ipc_listuri = null;
	private static boolean ipc_is_list_override = false;
	private static boolean ipc_opentweetbox_override = false;
	private static String ipc_reply_text = null;
	AccountSpinner accountSpinner;
	TextView activityText;
	ProgressBar actvitySpinner;
	String authInfo;
	/**
	 * The message or tweet the current action applies to. setCurrentStatus, setCurrentMessage,
	 * jumpToNextTweet and jumpToPrevTweet set them. setReplyAll, tweetShare, tweetCopyToClipBoard
	 * and TweetDialog dereference currentStatus without a null check.
	 */
	public TwitterApiWrapper.DirectMessage currentMessage;
	public TwitterApiWrapper.Tweet currentStatus;
	/**
	 * Coordinates and place id attached to the next tweet when postLocation is true.
	 * setGeoLocation, setPlaceId and MyLocationListener write them, and removeGeoLocation zeroes
	 * them.
	 */
	double current_latitude;
	double current_longitude;
	long current_place_id;
	public String current_username;
	private ProgressDialog dialogLoading;
	GestureDetector gestureDetector;
	GridView gridMenu;
	MyImageButton inboxButton;
	/**
	 * Index of the first visible list row, kept by the scroll listener and by selectItem;
	 * saveTimelineposition and startLinkPreview read it.
	 */
	int last_visibleItem_position;
	TweetAdapter listadapter;
	protected TextView mAccountNameView;
	/**
	 * UI-thread handler created in onCreate. Worker threads post Runnables to it, and it also
	 * interprets PROGRESS_UPDATE and upload-percentage messages.
	 */
	public Handler mHandler;
	protected View mNextImageView;
	protected View mPrevImageView;
	/**
	 * Upload progress dialog created for DIALOG_PHOTO_PROGRESS; uploadImage and the default branch
	 * of mHandler update and dismiss it.
	 */
	ProgressDialog mProgressDialog;
	ImageButton photoButton;
	PhotoProvider photoapi;
	public TwidroidPreferences prefs;
	private Timer requestIntervalTimer;
	String short_url;
	ImageView shortenButton;
	RelativeLayout simpleTweetView;
	FlingableRelativeLayout simpleTweetViewExtended;
	MyEditText textMessage;
	String uploaded_photo_url;
	TextView version_view;
	WebView webView;
	ProgressBar webViewActvitySpinner;
	TextView webViewactivityText;
	protected int mCurrentPosition = 0;
	/**
	 * Text shown by the DIALOG_ERROR family of dialogs. Callers set it, often from worker threads,
	 * right before requesting the dialog.
	 */
	protected String popupMessage = "Connection failed.";
	/**
	 * -1 means a plain tweet. Any positive id makes sendTweet call sendReply, and the value goes
	 * back to -1 after a successful send or retweet.
	 */
	protected long TweetReplyToId = -1L;
	/**
	 * Title for DIALOG_PHOTO_PROGRESS, applied when the dialog is built and again in
	 * onPrepareDialog on later shows.
	 */
	String customDialogTitle = "Twidroyd";
	ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();
	/**
	 * Non-null once startGPSListener has registered it; stopGPSListener uses it to remove the
	 * updates.
	 */
	MyLocationListener myLocationListener = null;
	boolean is_showuser_override = false;
	boolean isLivePreviewEnabled = false;
	/**
	 * When true, showOnScreenControls leaves the next/previous arrows alone.
	 */
	public boolean dismiss_onscreen_controls = false;
	/**
	 * Set to 1 after a follow succeeds and to 0 after an unfollow succeeds.
	 */
	int isFollowing = 0;
	boolean isBlocked = false;
	boolean isMe = false;
	boolean isDM = true;

	/**
	 * Each layout set through this override gets the light menu bar treatment, and a tap on the
	 * left title icon scrolls the list to the top. Errors from that scroll, such as a layout
	 * without a list, are ignored.
	 */
	public void setContentView(int id) {
		super.setContentView(id);
		handleLightMenuBar();
		View v = findViewById(R.id.left_text);
		if (v != null)
			v.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						jump_to_top();
					} catch (Exception ex) {
					}
				}
			});
	}

	/**
	 * Shows the mention and direct-message dots when their stored counts are above zero and hides
	 * them at zero. Does nothing unless the layout has both indicator views.
	 */
	public void checkMessageIndicators() {
		View dm = findViewById(R.id.indicator_dm);
		View replies = findViewById(R.id.indicator_replies);
		if (dm != null && replies != null) {
			if (TwidroidPreferences.getMentionsCount(this) > 0)
				replies.setVisibility(View.VISIBLE);
			else
				replies.setVisibility(View.GONE);
			if (TwidroidPreferences.getDirectCount(this) > 0)
				dm.setVisibility(View.VISIBLE);
			else
				dm.setVisibility(View.GONE);
		}
	}

	/**
	 * Forces the dark colors of the single-tweet panel even when the inverted-background
	 * preference is off.
	 */
	boolean overrideInvertedBackground = false;
	/**
	 * Decides whether sendTweet attaches current_latitude, current_longitude and current_place_id.
	 * setGeoLocation and setPlaceId set it, and removeGeoLocation clears it.
	 */
	boolean postLocation = false;
	/**
	 * Character limit; sendTweet, markOversizedTweetRed and setUpdateText use the literal 140
	 * rather than this constant.
	 */
	static final int TWITTER_WARN_LIMIT = 140;
	public static final int ACTIVITY_PICASA_RESULT = 17881;
	public static final int ACTIVITY_YOUTUBE_RESULT = 17881;
	public static final int RESULT_BACK_KEY = 99;
	static final int ACTIVITY_ACCOUNTS = 101;
	static final int DIALOG_RETWEET_AREYOUSURE = 380;
	/**
	 * Picks the variant of DIALOG_ERROR_SENDING: true offers the queue-for-later button to premium
	 * users, false shows popupMessage. sendTweet resets it to true before each attempt, and
	 * handleTwitterException_is_recoverable sets it per error.
	 */
	public boolean recoverable_error = true;
	protected long jump_to_tweet_id = -1;
	/**
	 * True until the first time scrolling comes to rest; jump_to_timeline_position restores the
	 * saved position only while the user has not scrolled.
	 */
	protected boolean no_user_scroll_interaction = true;
	static final int DIALOG_SHORT_WITH_TWITLONGER = 390;
	/**
	 * Id returned by the long-text service for an oversized draft. sendTweet links it to the id of
	 * the tweet it has just sent and then clears it.
	 */
	public String twitlonger_id = null;
	/**
	 * Content URI of an image returned by a plugin, kept until AccountCaptionDialog uploads it
	 * with the chosen caption and account.
	 */
	public String activity_result_upload_image_path;

	/**
	 * Set whenever a plugin result (request code 84) arrives, whether the plugin succeeded or not.
	 */
	protected boolean is_return_from_plugin = false;
	/**
	 * Request code for plugin and camera results; onActivityResult, startcamera and
	 * startpluginchooser use the literal 84.
	 */
	static final int ACTIVITY_PLUGIN_GET = 84;

	/**
	 * Single span instances shared by every call to markOversizedTweetRed; setting an existing
	 * span again moves it instead of adding a copy.
	 */
	final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(Color.RED);
	final StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);

	/**
	 * Raw list backing the TweetAdapter built in assignHoverButtonLayouts. saveTimelineposition,
	 * jump_to_timeline_position and selectItem read entries back by index as
	 * TwitterApiWrapper.Tweet.
	 */
	List tweetlists = new ArrayList();

	/**
	 * Tracks whether a hardware keyboard is out, as recorded by onConfigurationChanged;
	 * showTweetBox skips the soft keyboard when it is.
	 */
	boolean isKeyBoardOpen = false;
	String current_url = null;

	/**
	 * Fade animations shared by updateNextPrevControls and the dismiss runnable; each use sets a
	 * 500 ms duration before starting it.
	 */
	protected Animation mHideNextImageViewAnimation = new AlphaAnimation(1.0f, 0.0f);
	protected Animation mHidePrevImageViewAnimation = new AlphaAnimation(1.0f, 0.0f);
	protected Animation mShowNextImageViewAnimation = new AlphaAnimation(0.0f, 1.0f);
	protected Animation mShowPrevImageViewAnimation = new AlphaAnimation(0.0f, 1.0f);

	/**
	 * Each tracking call starts its own short-lived thread, so the analytics agent never runs on
	 * the UI thread. Nothing is sent while ENABLE_FLURRY_LOGGER is off.
	 */
	protected void trackPageView(final String page) {
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			new Thread(new Runnable() {
				public void run() {
					FlurryAgent.onEvent(page);
					FlurryAgent.onPageView();
				}
			}).start();
		}
	}

	/**
	 * Sends the event name as category/action, for example tweet/reply.
	 */
	public void trackEvent(final String category, final String action) {
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			new Thread(new Runnable() {
				public void run() {
					FlurryAgent.onEvent(category + "/" + action);
				}
			}).start();
		}
	}

	/**
	 * Same event name as the two-argument form, with opt_value attached under the key value.
	 */
	public void trackEvent(final String category, final String action, final String opt_value) {
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			new Thread(new Runnable() {
				public void run() {
					FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value", opt_value));
				}
			}).start();
		}
	}

	public void benchmark(String msg) {
	}

	/**
	 * Starts the analytics session only when logging is enabled. Location reporting is switched
	 * off, and the coarse, low-power criteria are still handed to the agent.
	 */
	public void onStart() {
		super.onStart();
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			FlurryAgent.setReportLocation(false);
			Criteria crit = new Criteria();
			crit.setPowerRequirement(Criteria.POWER_LOW);
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			FlurryAgent.setLocationCriteria(crit);
			FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);
		}
	}

	/**
	 * Ends the session opened in onStart, under the same flag.
	 */
	public void onStop() {
		super.onStop();
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER)
			FlurryAgent.onEndSession(this);
	}

	/**
	 * Setup order matters. prefs must exist before the custom analytics key, the premium flag,
	 * getCachedApi and handleAccountSetup read it, and mHandler is created last.
	 * handleAccountSetup may start the splash screen and finish this activity, but onCreate still
	 * runs to the end.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this, "http://api.logcollector.example/suggest/logcollector.php");
		prefs = new TwidroidPreferences(this);
		setupFlurryTrackingKeys();
		// The premium flag is static: once the preference enables it, it stays on for the rest of
		// the process and is never switched back off here.
		if (TwidroidCustomization.PREMIUM_ENABLE == false && prefs.isEnablePremium()) {
			TwidroidCustomization.PREMIUM_ENABLE = true;
		}

		capi = getCachedApi();
		// Only a low static limit is replaced. With MAX_TWEETS at 20 the preference value is
		// taken; at 50 or more it is left as it is.
		if (TwitterApiPlus.MAX_TWEETS < 50) {
			TwitterApiPlus.MAX_TWEETS = prefs.getMaxTweets();
		}

		// without stored credentials, fall back to the splash screen
		handleAccountSetup();

		setTheme(prefs.getTheme());
		popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
		is_sending = false;
		isExiting = false;
		// Runs on the UI thread. PROGRESS_UPDATE advances the activity bar; any other what value
		// is taken as a percentage for the upload progress dialog.
		mHandler = new Handler() {

			public void handleMessage(Message message) {
				switch (message.what) {
				case PROGRESS_UPDATE:

					// step the progress bar up by one until it reaches the requested value
					if (actvitySpinner.getProgress() < message.arg1) {
						// Traced: at progress 3, arg1 5 sets the bar to 5 and queues arg1 6 for
						// 180 ms later. That message finds 5 < 6, sets 6 and queues 7, so the bar
						// climbs one point per step until isUpdating turns false.
						actvitySpinner.setProgress(message.arg1);
						actvitySpinner.invalidate();
						if (message.obj != null && activityText != null) {
							activityText.setText((CharSequence) message.obj);
							activityText.invalidate();
						}
						Message msg = new Message();
						msg.what = PROGRESS_UPDATE;
						msg.arg1 = message.arg1 + 1;
						msg.obj = message.obj;
						if (isUpdating) {
							mHandler.sendMessageDelayed(msg, CLEANUP_INTERVAL*3);

						}
					} else {
						// A request at or below the current progress only updates the text, so the
						// bar never moves backwards through this path.
						if (message.obj != null && activityText != null) {
							activityText.setText((CharSequence) message.obj);
							activityText.invalidate();
						}
					}
					break;
				// Lets an uploader that was handed mHandler report percentages by sending the
				// percentage itself as message.what.
				default:
					if (mProgressDialog != null)
						mProgressDialog.setProgress(message.what);
					break;

				}
			}
		};

	}

	/**
	 * A custom key from the preferences replaces the static default; onCreate calls this before
	 * onStart opens the session with the key.
	 */
	private void setupFlurryTrackingKeys() {
		if (prefs.getCustomFlurryKey() != null) {
			TwidroidCustomization.FLURRY_APP_KEY = prefs.getCustomFlurryKey();
		}

	}

	/**
	 * With no stored credentials it first restores accounts from a backup file and reloads them.
	 * If there are still none, every launch except one whose intent action is login is sent to the
	 * splash screen with CLEAR_TOP, and this activity finishes.
	 */
	private void handleAccountSetup() {

		TwitterAccount account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
		if (!account.has_credentials()) {
			// Check if a backup exists and restore it
			Log.i(TAG, "Check for backup file");
			TwitterAccount.checkBackupFile(TwitterApiPlus.getDB(getBaseContext()));
			account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));

		}

		if (!account.has_credentials()
				&& (getIntent().getAction() == null || !getIntent().getAction().equals("login"))) {

			Intent intent = new Intent(this, TwidroidSplash.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Created by setupDismissOnScreenControlRunnable; scheduleDismissOnScreenControls posts it and
	 * showOnScreenControls removes it.
	 */
	protected Runnable mDismissOnScreenControlsRunnable;

	/**
	 * Ignored until assignHoverButtonLayouts has created the adapter.
	 */
	public void setLoadMore(boolean loadmore) {
		if (listadapter != null)
			listadapter.setLoadMore(loadmore);
	}

	/**
	 * Applies the themed title bar after each setContentView and does nothing before prefs exists.
	 * Remote icon failures are ignored, so a bad icon cannot stop the layout.
	 */
	public void handleLightMenuBar() {
		if (prefs != null) {
			if (prefs.hasRemoteIcon()) {
				try {
					ImageView imageView = (ImageView) findViewById(R.id.left_text);
					ThemeProvider.assignRemoteIcon(this, prefs, imageView);
				} catch (Exception ex) {

				}
			}
			if (prefs.isCustomMenuBarTextColor() || prefs.isCustomMenuBarShadowColor()) {
				TextView t1 = (TextView) findViewById(R.id.title_text);
				TextView t2 = (TextView) findViewById(R.id.columntext);
				ThemeProvider.assignCustomMenuBarTextColor(prefs, t1, t2);

			}
			// In light menu bar mode the tweet and refresh buttons and both dividers leave the
			// title bar, and one menu button takes their place. The layout must then have a
			// tweetbutton whose parent is a LinearLayout.
			if (prefs.isLightMenuBarEnabled() && findViewById(R.id.window_title_holder) != null) {
				MyImageButton tweet_button = (MyImageButton) findViewById(R.id.tweetbutton);
				MyImageButton refresh_button = (MyImageButton) findViewById(R.id.reload);
				LinearLayout v = (LinearLayout) tweet_button.getParent();
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				p.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				p.setMargins(4, 0, 0, 0);
				ThemedTopbarButton button = new ThemedTopbarButton(this);
				button.setScaleType(ImageView.ScaleType.CENTER);
				button.setPadding(2, 2, 2, 2);
				button.setBackgroundResource(R.color.transparent_background);
				v.removeView(tweet_button);
				v.removeView(refresh_button);
				v.removeView(findViewById(R.id.title_divider_1));
				v.removeView(findViewById(R.id.title_divider_2));
				v.invalidate();
				v.addView(button, p);
				// The grid is built on the first tap and added over the list; later taps only
				// toggle its visibility. Its existence is what isGridMenuOpen checks first.
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (gridMenu == null) {
							FrameLayout listview_holder = (FrameLayout) findViewById(R.id.listview_holder);
							gridMenu = new GridView(TwidroidActivity.this);
							gridMenu.setNumColumns(3);
							gridMenu.setPadding(0, 20, 0, 20);
							gridMenu.setVerticalSpacing(10);
							gridMenu.setHorizontalSpacing(20);
							gridMenu.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
							gridMenu.setBackgroundResource(R.drawable.list_background);
							gridMenu.setId(871656121);
							gridMenu.setAdapter(new LightMenuAppsAdapter(TwidroidActivity.this));
							// The parent of the tapped cell, which is the grid itself, is hidden
							// before the action runs, so every choice closes the menu.
							gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
									((View) view.getParent()).setVisibility(View.GONE);
									// Positions 0 to 5 are fixed. Later ones either have their own
									// case or are mapped to handleGridMenuClicks' order below.
									switch (position) {
									case 0:
										Intent intent = new Intent(TwidroidActivity.this, TwidroidClient.class);
										startActivity(intent);
										break;
									case 1:
										startActivity(new Intent(TwidroidActivity.this, TwidroidMentions.class));
										break;
									case 2:
										startActivity(new Intent(TwidroidActivity.this, DirectMessagesThreads.class));
										break;
									case 3:
										startActivity(new Intent(TwidroidActivity.this, TwitterSearch.class));
										break;
									case 4:
										forceRefresh = true;
										try {
											updateTweets();
										} catch (TwitterException e) {
											myShowDialog(DIALOG_ERROR);
										}
										break;
									case 5:
										toggleTweetbox();
										break;

									case 8:
										startActivity(new Intent(TwidroidActivity.this, SuggestedUsers.class));
										break;
									case 10:
										setIpc_showTrends(true);
										startSearch();
										break;
									case 13:
										myShowDialog(DIALOG_SUGGEST_FEATURE);
										break;
									// Traced: position 9 gives index 3 and value 2, which opens
									// Retweets in handleGridMenuClicks; position 6 gives 0, the
									// profile. A -1 matches no case there, so nothing happens. Any
									// position above 23 falls outside the array.
									default:
										// entries after the six built-in ones, mapped to AppsAdapter's order
										// (-1: twittersphere, which has no screen)
										handleGridMenuClicks(new int[] { 0, 1, -1, 2, -1, -1, 3, -1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }[position - 6]);
										break;
									}
								}
							});
							listview_holder.addView(gridMenu);
						} else if (gridMenu.getVisibility() == View.VISIBLE)
							gridMenu.setVisibility(View.GONE);
						else
							gridMenu.setVisibility(View.VISIBLE);
					}
				});
			}
		}

	}

	/**
	 * Callable from worker threads because both steps go through mHandler. The posted Runnable
	 * sets the bar directly, and the PROGRESS_UPDATE message sets the text and, while isUpdating
	 * is true, keeps the bar climbing. Nothing happens before the activity bar has been assigned.
	 */
	public void setProgressAndMessage(final int progess, final CharSequence message) {
		if (actvitySpinner != null) {
			mHandler.post(new Runnable() {
				public void run() {
					actvitySpinner.setProgress(progess);
				}
			});
			new Message();
			Message msg = new Message();
			msg.what = PROGRESS_UPDATE;
			msg.arg1 = progess;
			msg.obj = message;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Typing @ with autocomplete enabled opens the tweet box and the name picker and consumes the
	 * key. Any other key returns false, so onKeyDown passes it on.
	 */
	public boolean handleATKeywithAutocompleteDialog(int level, KeyEvent msg) {
		if (level == KeyEvent.KEYCODE_AT && prefs.isEnableAutocomplete()) {
			showTweetBox(true);
			myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
			return true;
		}
		return false;
	}

	/**
	 * Accelerometer state for shake detection: x, y and z hold the newest sample, and last_x,
	 * last_y and last_z the previous accepted one. lastUpdate starts at -1, so the first sample
	 * always passes the 100 ms gate.
	 */
	private float x;
	private float y;
	private float z;
	private float last_x, last_y, last_z;
	private long lastUpdate = -1;
	private SensorManager sensorMgr;
	/**
	 * onSensorChanged compares against the literal 2200 rather than this constant.
	 */
	private static final int SHAKE_THRESHOLD = 2200;
	protected boolean disableShake = false;

	/**
	 * Set by the refresh actions right before they call updateTweets.
	 */
	boolean forceRefresh = false;

	long benchMark = 0;

	private long noNewAdRequestBefore = 0;

	String upgradeToProMessage;

	private String optionalAdTargetingKeywords = "";

	/**
	 * Row that jump_to_timeline_position scrolls to and that the live preview button in
	 * TweetDialog selects.
	 */
	int selectable_item = 0;

	LargeTweetViewHolder largeTweetViewHolder = new LargeTweetViewHolder();


    /**
     * Broadcasts the twidroid.broadcast action with no extras.
     */
    public void notifyTwidroidUpdates() {
        Intent intent1 = new Intent("twidroid.broadcast");
        sendBroadcast(intent1);

    }

    /**
     * Wires the tweet box buttons: attach from a plugin, shorten links, and send through the
     * account chosen in accountSpinner, which must already be set. The photo, shorten and update
     * buttons must exist in the layout. The geolocation indicator is optional and, when tapped,
     * drops the attached location.
     */
    protected void assignActionLayouts() {

        photoButton = (ImageButton) findViewById(R.id.photo);

        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                startpluginchooser();
            }
        });

        shortenButton = (ImageButton) findViewById(R.id.shorten);

        shortenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                shortenLinks();
            }
        });

        ImageButton updateButton = (ImageButton) findViewById(R.id.update);

        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                sendTweet(accountSpinner.getSelectedAccount());
            }
        });


        ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);

        if (geoLocationIndicator != null) {

            geoLocationIndicator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramView) {
                    removeGeoLocation();
                }
            });

        }
    }

    public void setAdTargetingKeywords(String keywords){
        this.optionalAdTargetingKeywords=keywords;
        Log.i(TAG, "Targeting Keywords: " + this.optionalAdTargetingKeywords);
    }

    /**
     * Prefers the last GPS fix. When there is none, or its accuracy is exactly 0, and a provider
     * named network exists, the last network fix is used instead. A failure there yields null, so
     * callers must accept null.
     */
    public Location getLocation() {
       Location currentLocation = null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
         currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if ((currentLocation == null || currentLocation.getAccuracy() == 0.0) && lm.getAllProviders().contains("network")) {
            try {
                 currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
                currentLocation = null;
            }

        }
    return currentLocation;
    }

    /**
     * Builds the ad configuration query from the user name, the version string, the default
     * locale, language and country, and a device id. When a location is given, its latitude and
     * longitude are added. For a US English device the locale part reads
     * locale=en_US&lang=en&cc=US.
     */
    public String generateAdServerConfigurationUrl(String username, Location currentLocation){

        // ANDROID_ID is read through Settings.System with the Settings.Secure key. When it comes
        // back null, the fixed digit string below is sent.
        String androidUID=Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidUID==null){
            androidUID="1111111111111111111";
        }
       // String.valueOf turns a null username into the text null, and the one-argument
       // URLEncoder.encode uses the platform default charset.
       return ("http://api.adconfig.example/tweetupintro/ads/?u=" + URLEncoder.encode(String.valueOf(username))
                + "&v=" + URLEncoder.encode(getText(R.string.version_info).toString())
                + "&locale=" + Locale.getDefault().toString()
                + "&auid=" + androidUID
                + "&lang=" + Locale.getDefault().getLanguage() + "&cc=" + Locale.getDefault().getCountry()
                + (null == currentLocation ? ""
                : ("&lat=" + String.valueOf(currentLocation.getLatitude()) + "&lon="
                + String.valueOf(currentLocation.getLongitude()))));
    }




    /**
     * Positions follow the arrays of AppsAdapter, from 0 for the profile to 13 for exit. Any other
     * value, including the -1 entries of the light menu mapping, matches no case and does nothing.
     */
    public void handleGridMenuClicks(int position) {
        Intent intent;
        switch (position) {
            case 0:
                // Needs the account spinner; without it the profile entry is ignored.
                if (accountSpinner != null)
                    showProfile(accountSpinner.getSelectedAccount().getUsername());
                break;
            case 1:
                intent = new Intent(TwidroidActivity.this, Channels.class);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(TwidroidActivity.this, Retweets.class);
                startActivity(intent);
                break;
            case 3:
                startFavorites();

                break;
            case 4:
                // The timestamp salt gives every request a different data URI.
                startActivity(new Intent(TwidroidActivity.this, TwitterSearch.class).setData(Uri.parse("file://nearby?salt=" + System.currentTimeMillis())));

                break;
            case 5:
                intent = new Intent(TwidroidActivity.this, MutedUsers.class);
                startActivity(intent);
                break;
            case 6:
                myShowDialog(DIALOG_SEARCH_USER);
                break;
            case 7:
                startActivity(new Intent(TwidroidActivity.this, FollowerRequests.class));

                break;
            case 8:
                myShowDialog(DIALOG_LIST_VIEW);
                break;
            case 9:
                intent = new Intent(TwidroidActivity.this, ListManager.class);
                startActivity(intent);
                break;
            case 10:
                Intent outboxIntent = new Intent(TwidroidActivity.this, OutboxListing.class);
                startActivity(outboxIntent);

                break;
            case 11:
                showAccounts();
                break;
            case 12:
                startSettingsDialog();
                break;
            case 13:
                exitApplication(false);
                break;
        }
    }

    /**
     * Checks the grid built by the light menu bar first; only when that grid was never created
     * does it fall back to the holder in the dock layout.
     */
    boolean isGridMenuOpen() {
        boolean gridOpen = false;
        RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);
        if (gridMenu != null) {
            gridOpen = (gridMenu.getVisibility() == View.VISIBLE);
        } else if (gridMenu_holder != null) {
            gridOpen = (gridMenu_holder.getVisibility() == View.VISIBLE);
        }

        return gridOpen;
    }

    /**
     * Closes both kinds of grid menu, whichever exists.
     */
    void closeGridMenu() {
        if (gridMenu != null) {
            gridMenu.setVisibility(View.GONE);
        }
        RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);

        if (gridMenu_holder != null) gridMenu_holder.setVisibility(View.GONE);
    }

    /**
     * Sets up the dock and the grid menu of the dock layout; active_dock_icon 1 to 4 keeps the
     * tweet, replies, inbox or search button highlighted. The local gridMenu shadows the field, so
     * the field stays null in dock mode and isGridMenuOpen falls back to the holder.
     */
    protected void assignDockLayouts(final int active_dock_icon) {

        final GridView gridMenu = (GridView) findViewById(R.id.gridmenu);
        final RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);

        // The grid opening animation is used only where SDK_COMPAT_VERSION is above 4; otherwise
        // the menu appears without animation.
        final Animation gridAnimation = (TwidroidCustomization.SDK_COMPAT_VERSION > 4) ? AnimationUtils.loadAnimation(TwidroidActivity.this, R.anim.boing) : null;

        View title_layout = findViewById(R.id.screen);

        // Index 1 of the DockHolder style is the divider drawable. title_divider_view is required,
        // the two title dividers are optional, and the TypedArray is recycled afterwards.
        if (title_layout != null && prefs != null) {
            TypedArray a = obtainStyledAttributes(null, R.styleable.DockHolder);
            ThemeProvider.handleTitleBarBackgroundThemeAssignment(this, prefs, title_layout, a);

            findViewById(R.id.title_divider_view).setBackgroundDrawable(a.getDrawable(1));

            if (findViewById(R.id.title_divider_1) != null)
                findViewById(R.id.title_divider_1).setBackgroundDrawable(a.getDrawable(1));
            if (findViewById(R.id.title_divider_2) != null)
                findViewById(R.id.title_divider_2).setBackgroundDrawable(a.getDrawable(1));

            a.recycle();
        }

        if (gridMenu != null) {


            gridMenu.setAdapter(new AppsAdapter(TwidroidActivity.this));

            gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    gridMenu_holder.setVisibility(View.GONE);
                    handleGridMenuClicks(position);
                }
            });


        }


        // A cache color hint of 0 keeps the list from painting its default hint over the black
        // background while scrolling.
        if (prefs.isInvertBackground()) {
            getListView().setCacheColorHint(0);
            getListView().setBackgroundColor(Color.BLACK);
            if (getListView().getEmptyView() != null)
                getListView().getEmptyView().setBackgroundColor(Color.BLACK);
        }

         /* Button Listeners */

        getListView().setSmoothScrollbarEnabled(false);
        MyImageButton tweetButton;
        tweetButton = (MyImageButton) findViewById(R.id.tweet);
        // When a list is configured for startup, checkStartwithListOnDefault opens it instead of
        // the home timeline.
        tweetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkStartwithListOnDefault() == false) {
                    Intent intent = new Intent(TwidroidActivity.this, TwidroidClient.class);
                    startActivity(intent);
                }
            }
        });

        if (active_dock_icon == 1) tweetButton.setAlwaysActive();

        MyImageButton repliesButton = (MyImageButton) findViewById(R.id.replies);

        repliesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TwidroidActivity.this, TwidroidMentions.class);
                startActivity(intent);
            }
        });

        if (active_dock_icon == 2) repliesButton.setAlwaysActive();


        MyImageButton tweet_button = (MyImageButton) findViewById(R.id.tweetbutton);
        if (tweet_button != null)
            tweet_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleTweetbox();
                }
            });


        inboxButton = (MyImageButton) findViewById(R.id.inbox);
        inboxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TwidroidActivity.this, DirectMessagesThreads.class);
                startActivity(intent);
            }
        });

        if (active_dock_icon == 3) inboxButton.setAlwaysActive();

        MyImageButton refresh_button = (MyImageButton) findViewById(R.id.reload);


        MyImageButton grid_menu_button = (MyImageButton) findViewById(R.id.grid_menu_button);

        MyImageButton searchButton = (MyImageButton) findViewById(R.id.search);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(TwidroidActivity.this, TwitterSearch.class));
            }
        });

        if (active_dock_icon == 4) searchButton.setAlwaysActive();

        // In light menu bar mode the dock is hidden completely; the grid menu button listener
        // below is still attached.
        if (prefs != null && prefs.isLightMenuBarEnabled()) findViewById(R.id.dock_holder).setVisibility(View.GONE);

        // Opening the grid also gives it focus and hides the tweet box; closing only hides the
        // holder.
        grid_menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gridMenu != null) {
                    if (gridMenu_holder.getVisibility() == View.VISIBLE)
                        gridMenu_holder.setVisibility(View.GONE);
                    else {
                        gridMenu_holder.setVisibility(View.VISIBLE);
                        gridMenu_holder.requestFocus();
                        showTweetBox(false);
                        if (gridAnimation != null)
                            gridMenu_holder.startAnimation(gridAnimation);
                    }
                }
            }
        });

        // forceRefresh is set before updateTweets runs; an API error shows DIALOG_ERROR.
        if (refresh_button != null) refresh_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                forceRefresh = true;
                try {
                    updateTweets();
                } catch (TwitterException e) {
                    myShowDialog(DIALOG_ERROR);
                }
            }
        });

        // onScroll records the first visible row. When scrolling stops, jump_to_tweet_id is
        // cleared, load-more is switched back on, and no_user_scroll_interaction becomes false for
        // good.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                last_visibleItem_position = firstVisibleItem;

            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        jump_to_tweet_id = -1;

                        if (listadapter != null && !listadapter.isLoadMore()) {
                            listadapter.setLoadMore(true);
                        }
                        no_user_scroll_interaction = false;

                        break;
                }
            }
        });


    }


    /**
     * The accountSpinner parameter shadows the field, so the caller must assign the field
     * separately for sendTweet and the gesture code. Next and previous switch the column, return
     * to the top and redraw.
     */
    protected void assignHoverButtonLayouts(final AccountSpinner accountSpinner) {

    /* Initialise the hover menu buttons */

        mNextImageView = findViewById(R.id.next_image);
        mPrevImageView = findViewById(R.id.prev_image);


        mAccountNameView = (TextView) findViewById(R.id.columntext);
        accountSpinner.setTextView(mAccountNameView, this);

        accountSpinner.setMergedViewByDefault(prefs.isShowMergedView());

        mNextImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accountSpinner.nextColumn();

                TwidroidActivity.this.getListView().setSelection(0);
                showTweets(true);

            }
        });

        mPrevImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accountSpinner.prevColumn();

                TwidroidActivity.this.getListView().setSelection(0);
                showTweets(true);

            }
        });

        // Swipe support is attached only when the preference allows it; the touch listener
        // forwards every event to the GestureDetector and returns its verdict.
        if (!prefs.disableSwipeGesture()) {
            gestureDetector = new GestureDetector(new MyGestureDetector());
            getListView().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        // The adapter wraps tweetlists itself, so later changes to that list appear after
        // notifyDataSetChanged.
        listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
        // Load-more stays off only for the merged view across several accounts: merged view with
        // two accounts gives setLoadMore(false), and a single account gives true.
        setLoadMore(!prefs.isShowMergedView() || !accountSpinner.isMultiAccount());
        setListAdapter(listadapter);

    }

    /**
     * Puts back the draft saved by onPause, then clears the stored copy so the draft is restored
     * only once. Any error is only logged.
     */
    public void restoreState() {
        try {
            if (textMessage != null && prefs.getEditText(TwitterApiPlus.getDB(TwidroidActivity.this)) != null) {
                textMessage.setText(TwidroidActivity.this.prefs.getEditText(TwitterApiPlus.getDB(TwidroidActivity.this)));

            }
            TwidroidActivity.this.prefs.setEditText(TwitterApiPlus.getDB(TwidroidActivity.this), null);
        } catch (Exception e) {
            Log.i(TAG, "TwidroydActivity.restoreState exception: " + e.toString());
        }

    }

    /**
     * Shows or hides the frame around the activity bar; showing clears the text and starts the bar
     * at 4 percent. Missing views throw, and the exception is silently ignored.
     */
    public void showSpinner(final boolean show) {
        try {
            if (show) {
                activityText.setText("");
                setProgressBarVisibility(true);
                actvitySpinner.setProgress(4);
                ((FrameLayout) actvitySpinner.getParent()).setVisibility(View.VISIBLE);

            } else {
                setProgressBarVisibility(false);
                ((FrameLayout) actvitySpinner.getParent()).setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Static accessors for the ipc_* hand-over values. They read and write shared state, so the
     * last writer wins across all screens.
     */
    public static boolean isIPCListOverride() {
        return ipc_is_list_override;
    }

    public static boolean isIPCTweetBoxOverride() {
        return ipc_opentweetbox_override;
    }

    public static void setIPCTweetBoxOverride(boolean val) {
        ipc_opentweetbox_override = val;
    }

    public static void setIPCListOverride(boolean val) {
        ipc_is_list_override = val;
    }

    public static String getIpc_listuri() {
        return ipc_listuri;
    }

    public static void setIpc_listuri(String ipc_listuri) {
        TwidroidActivity.ipc_listuri = ipc_listuri;
    }

    public static long getIpc_tweet_id() {
        return ipc_tweet_id;
    }

    public static void setIpc_tweet_id(long ipc_tweet_id) {
        TwidroidActivity.ipc_tweet_id = ipc_tweet_id;
    }

    public static String getIPCReplyText() {
        return ipc_reply_text;
    }

    public static void setIPCReplyText(String ipc_reply_text) {
        TwidroidActivity.ipc_reply_text = ipc_reply_text;
    }

    public static void setIPCUsername(String theusername) {
        ipc_username = theusername;
    }

    public String getIPCUsername() {
        return ipc_username;
    }

    public static void setIPCAccountId(int account_id) {
        ipc_account_id = account_id;
    }

    public int getIPCAccountId() {
        return ipc_account_id;

    }

    /**
     * Opens the startup list when that preference is on and no override is pending. Without a
     * saved list uri, the loop ends with the uri of the last subscribed list returned. The
     * timestamp query makes each launch URI distinct. The override is cleared every time, so it
     * suppresses only one check; the return value says whether the list screen was started.
     */
    public boolean checkStartwithListOnDefault() {
        boolean result = false;
        if (prefs.isListOnStartup() && !isIPCListOverride()) {

            String listuri = prefs.getStartupList();
            if (listuri == null) {
                for (TwitterApiWrapper.TwitterList acc : this.getCachedApi().DBgetSubscribedTwitterLists()) {
                    listuri = acc.getUri();
                }

            }
            if (listuri != null) {
                setIpc_listuri(listuri);


                Intent intent = new Intent(TwidroidActivity.this, ListTimeline.class);
                intent.setData(Uri.parse("http://com.twidroid.list" + listuri + "?time=" + System.currentTimeMillis()));
                startActivity(intent);

                result = true;
            }


        }
        setIPCListOverride(false);
        return result;
    }

    /**
     * Stores the user and the account in the static hand-over slots before starting the profile
     * screen, whose data URI carries the user name.
     */
    public void showProfile(String username, int account_id) {
        Intent intent = new Intent(TwidroidActivity.this, TwidroidProfile.class);
        setIPCUsername(username);
        Log.i(TAG, "u1: " + username);
        setIPCAccountId(account_id);
        intent.setData(Uri.parse("http://twitter.com/" + username));
        startActivity(intent);
    }


    public void setUpdateText(String text) {
        textMessage.setText(text + " ");
        textMessage.requestFocus();
        try {
            textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
            if (version_view != null)
                version_view.setText(new Integer(140 - textMessage.getText().toString().trim().length()).toString());
        } catch (Exception e) {

        }
    }

    public void setPopUpMessage(String myPopUpMessage) {
        Log.i(TAG, "PopUp Message " + myPopUpMessage);
        popupMessage = myPopUpMessage;

    }

    public void setTweetReplyToId(long reply_to_xid) {
        Log.i(TAG, "Reply To Message XID " + new Long(reply_to_xid));
        TweetReplyToId = reply_to_xid;

    }

    /**
     * Creates prefs if needed. While the database of the shared API object is open, that object is
     * reused and its tweet limit updated; otherwise a new one is built. Because capi is static, a
     * rebuild here changes it for every other instance as well.
     */
    public TwitterApiPlus getCachedApi() {
        if (prefs == null)
            this.prefs = new TwidroidPreferences(this);
        if (this.capi != null) {
            this.capi.setMaxTweets(this.prefs.getMaxTweets());
            if (capi.getDB(this.getBaseContext()).isOpen())
                return this.capi;
            else {
                setTwitterApi();
                return this.capi;
            }
        } else {
            setTwitterApi();
            return this.capi;
        }
    }

    public void setTwitterApi() {

        // Built on the application context, so the static field does not hold on to this activity.
        this.capi = new TwitterApiPlus(this.getApplicationContext(), this.prefs.getMaxTweets());
    }


    public void setRecipient(String username) {

    }

    public void setReply(String tweetUser) {

        this.setUpdateText("@" + tweetUser);

        if (prefs.isEnableGPS()) {
            try {
                LocationManager lm = (LocationManager) this.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
                setGeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        trackEvent("tweet", "reply");
        showTweetBox(true);

    }

    /**
     * Replies to currentStatus: records its id as the reply target and selects the account from
     * the tweet's in_reply_to_user_id. Nothing happens when no tweet is selected.
     */
    public void setReply() {

        if (currentStatus != null) {
            setTweetReplyToId(currentStatus.id);
            accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);
            this.setUpdateText("@" + currentStatus.user_screenname);

            if (prefs.isEnableGPS()) {
                try {
                    LocationManager lm = (LocationManager) this.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                    Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
                    setGeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            trackEvent("tweet", "reply");
            showTweetBox(true);
        }
    }

    public void setReplyAll() {

        setTweetReplyToId(currentStatus.id);
        accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);
        String tweettext = "@" + currentStatus.user_screenname + " ";


        tweetlinkarr = new ArrayList<CharSequence>();
        String new_username;
        Matcher matcher = TwitterApiPlus.USER_MATCHER.matcher(currentStatus.getText());
        while (matcher.find() && matcher.group().trim().length() > 1) {
            new_username = matcher.group();

            // skip mentions of the user's own accounts
            boolean is_my_username = false;
            for (TwitterAccount acc : this.getCachedApi().getAccounts()) {
                if (new_username.equals("@" + acc.getUsername())) is_my_username = true;
            }

            if (!is_my_username) {
                tweettext += " " + new_username;
            }
        }

        setUpdateText(tweettext);
        showTweetBox(true);
        trackEvent("tweet", "reply_all");

    }


    public void addTweetText(String tweetText) {
        this.setUpdateText(textMessage.getText() + tweetText);
        showTweetBox(true);
    }

    /**
     * Schedules BackgroundService through AlarmManager. It quits unless background updates are
     * enabled or the outbox holds messages. Past that check, any previous alarm is cleared first;
     * stopBackgroundService also cancels the notifications, and showNotificationIcon restores the
     * status icon at the end.
     */
    public void startBackgroundService(){
    	if (!(TwidroidCustomization.ENABLE_BACKGROUND_UPDATES || (getCachedApi().outboxCount()!=0))) return;
        Intent intent = new Intent(this, BackgroundService.class); // Build the intent for the service
        PendingIntent mAlarmSender =  PendingIntent.getService(this, 0, intent, 0);
        stopBackgroundService();
        
        // The first alarm goes off after one update interval, the following ones repeat at that interval
        long firstTime = System.currentTimeMillis();
        // The interval is in minutes: 15 means the first alarm fires 15 * 1000 * 60 = 900000 ms
        // from now and repeats at that spacing.
        firstTime += prefs.getUpdateInterval() * 1000 * 60;
        // An alarm is set only for an account with credentials and an interval below 10000
        // minutes, or whenever the outbox is not empty.
        if (((getCachedApi().getTwitterApi().getAcount().has_credentials()) && (prefs.getUpdateInterval() < 10000)) || (getCachedApi().outboxCount()>0)){
            if (mAlarmSender == null) Log.i(TAG,"::startBackgroundService alarmSender is NULL");
            Log.i(TAG,"::startBackgroundService interval: "+prefs.getUpdateInterval());

            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            // Only the 15, 30, 60 and 1440 minute values, which match the interval constants of
            // AlarmManager, use inexact repeating; other values get exact repeats.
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
	 * The PendingIntent built here equals the one in startBackgroundService (same component,
	 * request code 0), so cancel finds that alarm. cancelAll then removes every notification of
	 * the app, including the status icon.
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
	 * Clears the new-tweet, mention and DM notifications, and all the others too when full
	 * notifications are on. The status icon shares the info_new_tweets id, so it is posted again
	 * at the end.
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

	/**
	 * Retweets tweet_id in the background; acc null keeps the current API account. The rate limit
	 * is checked first, and fewer than 2 calls left shows DIALOG_RATELIMIT without sending. On
	 * success the tweet is marked as retweeted locally, a toast appears, the list is redrawn, and
	 * a refresh follows when the preference asks for one.
	 */
	public void reTweet(final TwitterAccount acc, final long tweet_id) {

			// is_sending blocks a second retweet or tweet; it is set on the UI thread before the
			// worker starts.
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
								if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2) {
									is_sending = false;
									
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showSpinner(false);
											myShowDialog(DIALOG_RATELIMIT);
										}
									});

									return;
								}
								else Log.i(TAG, "rate limit ok - starting send");		
							
                            try {                                                   
                            	
                            	// The retweet is posted first and recorded locally only after the
                            	// post succeeds.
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
										myShowDialog(DIALOG_ERROR);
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
										myShowDialog(DIALOG_ERROR);
									}
								});
				            }

						// Reached after the success and error paths that do not return, so the
						// flag and the spinner are reset on each of them.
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
							myShowDialog(DIALOG_ERROR);
						}
			    	});
					Log.i(TAG,"Twitter Exception while sending" + e.toString());
				}
			}
	}

	/**
	 * Marks every character from index 140 onward in bold red, so the draft must be longer than
	 * 140 characters or setSpan gets an empty or reversed range. With 150 characters, indexes 140
	 * to 149 are marked. For Twitter accounts it then offers to shorten the text with the
	 * long-text service.
	 */
	public void markOversizedTweetRed(final TwitterAccount account) {
		Spannable b = textMessage.getText();
		b.setSpan(appWidgetBoldStyle, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.setSpan(appWidgfetforegroundColor, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textMessage.setText(b);
		// Offer to post the long text through Twitlonger
		if (TwidroidCustomization.ENABLE_TWITLONGER && account.isTwitter()) myShowDialog(DIALOG_SHORT_WITH_TWITLONGER);
	}

	/**
	 * Send path, in order. Text over 140 characters only has the excess marked, a check made
	 * before the busy flag. A send already in progress is refused. A trimmed draft starting with
	 * d, D, dm, Dm, DM, m or M followed by a space gets the redirect dialog. Anything else is
	 * posted from a worker thread.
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
		    myShowDialog(DIALOG_REDIRECT_DM); // direct message syntax typed into the tweet box
			else {		
				// Drafts with a trimmed length of 2 or less are not sent; the final else below
				// only resets the busy flag.
				is_sending = true;
				// Reset before every send, so the outcome of this attempt alone decides which
				// DIALOG_ERROR_SENDING variant appears.
				recoverable_error=true;
				if ((textMessage.getText().toString().trim().length()) >2) {
		        showSpinner(true);
		        setProgressAndMessage(4, getText(R.string.info_sending));
		        try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								if (acc !=null) capi.getTwitterApi().setAccount(acc);
								// Fewer than 2 calls left in the rate limit aborts before anything
								// is posted.
								if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2) {
									is_sending = false;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showSpinner(false);
											myShowDialog(DIALOG_RATELIMIT);
										}
									});

									return;
								}
								else Log.i(TAG, "rate limit ok - starting send");		
							
                            try {                                                   
                                // The draft is read on the worker thread. A positive reply target
                                // sends it through sendReply, otherwise through sendTweet, and the
                                // location goes along only if postLocation is set.
                                String text = textMessage.getText().toString();
                                TwitterApiWrapper.Tweet t = null;
                                if (acc !=null) capi.getTwitterApi().setAccount(acc);
                                if (getTweetReplyToId() >0) {
                                	t = capi.getTwitterApi().sendReply(acc,text,getTweetReplyToId(),postLocation, current_latitude,current_longitude,current_place_id);
                                }
                                else {
                                	t = capi.getTwitterApi().sendTweet(acc,text,postLocation, current_latitude,current_longitude,current_place_id);
                                }
                                // Hashtags of the sent text are stored locally after the post
                                // succeeds.
                                capi.parseAndInsertHashTags(text);
								// A pending long-text id is linked to the new tweet id; failures
								// there are printed, and the id is cleared either way.
								if (twitlonger_id!=null){
									try {
										TwitlongerApi.set(TwitterApiWrapper.httpClient, twitlonger_id, t.id);
									} catch (Exception e) {
										e.printStackTrace();
									}
									twitlonger_id=null;
								}
								// The location is attached to one tweet only and dropped after
								// each successful send.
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
								TweetReplyToId = -1;
                             } catch (TwitterException e) {
								// 375 is DIALOG_ERROR_SENDING; the handler picks the message and,
								// for recoverable failures, shows that dialog.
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
										myShowDialog(DIALOG_ERROR_SENDING);
									}
								});
				            }

						// Reached after success and after handled errors; only the rate-limit path
						// returns early.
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
							myShowDialog(DIALOG_ERROR_SENDING);
						}
			    	});
					Log.i(TAG,"Twitter Exception while sending" + e.toString());
				}
			} else {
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

    /**
     * After the base class has restored its state, the saved-dialogs entry in the bundle is
     * overwritten with null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
            super.onRestoreInstanceState(outState);
            outState.putBundle("android:savedDialogs", null);
    } 


    

    /**
     * An exiting instance finishes, but the rest of the method still runs. Preferences are
     * re-read, the message dots refreshed and the shake detector registered again, matching the
     * unregister in onPause. Errors from the base call or the preference reload are only logged.
     */
    @Override
    protected void onResume() {
    	if (isExiting){
    		finish();
    	}
        try {
        	super.onResume();
        	loadprefs(false);}
        catch (Exception e){ 
        	Log.i(TAG,"::onResume exception:  "+e.toString());
        }
        checkMessageIndicators();
        enableShakeDetector();
         
   }


	/**
	 * Shows a toast and runs ShortenLinksTask on the draft with the chosen shortening service and
	 * its credentials; the task is given textMessage itself.
	 */
	public void shortenLinks() {
	    Toast.makeText(this.getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
	    ShortenLinks.ShortenTweetParams myTask = ShortenLinks.getInstance(this, prefs.getUrlService(), textMessage, prefs.getBitLyUsername(), prefs.getBitLyPassword());
		new ShortenLinks.ShortenLinksTask().execute(myTask);
	}
	

    /**
     * Releases the accelerometer and GPS listeners, resets the thread counter of the image loader,
     * and stores the current draft so restoreState can bring it back.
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
     * A forced reload or a missing prefs builds a new preferences object; otherwise the existing
     * one re-reads its stored values.
     */
    protected void loadprefs(boolean force) {
    	if ((prefs == null) || (force)) prefs = new TwidroidPreferences(this);
    	else prefs.readprefs();
    }


    /**
     * upgradeToProMessage is set before the dialog is requested because onCreateDialog reads it;
     * 371 is DIALOG_UPGRADE_TO_PRO.
     */
    public void showUpgradeToProDialog(int text){
		upgradeToProMessage = getText(text).toString();
		myShowDialog (371);
    }


	/**
	 * On a worker thread, turns coordinates into a location name (the nearest intersection or the
	 * nearest place, per the preference), writes it to the profile location and refreshes. If no
	 * name is found, the coordinates in degree-minute-second form, latitude / longitude, are used.
	 * If even that fails, an error is shown and nothing is written; with capi null only the toast
	 * and the spinner happen.
	 */
	public void updateLocation(final Double latitude, final Double longitude) {
		showSpinner(true);
		if (prefs.isEnableIntersection()) Toast.makeText(TwidroidActivity.this, getText(R.string.info_location_intersection), Toast.LENGTH_SHORT).show();
		else Toast.makeText(TwidroidActivity.this, getText(R.string.info_location_search), Toast.LENGTH_SHORT).show();

		if(capi != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
							try {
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
											myShowDialog(DIALOG_ERROR);
											showSpinner(false);
										}
									});
									e.printStackTrace();
									isUpdating = false;
									return;
								}
							}
							try{
							capi.getTwitterApi().updateLocation(short_url);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Posted one level deeper, so updateTweets runs in a later
									// pass of the UI loop than the outer post.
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
										myShowDialog(DIALOG_ERROR);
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
	 * Writes the typed location to the profile on a worker thread, then hides the spinner and
	 * redraws. Failures show DIALOG_ERROR with the location-failed text.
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
										myShowDialog(DIALOG_ERROR);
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
	 * Hands the text and the current account to PostUpService and shows the spinner.
	 */
	public void submitFeatureSuggestion(final String description) {
		Toast.makeText(TwidroidActivity.this, getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
		PostUpService.submitFeatureSuggestion(description, getCachedApi().getTwitterApi().getAcount());
		showSpinner(true);
	}

	
	
	/**
	 * Same pattern as updateManualLocation, for the profile description: the worker call, then
	 * spinner off and a redraw, or the profile-failed message.
	 */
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
										myShowDialog(DIALOG_ERROR);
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
	 * Same pattern again, for the profile URL field.
	 */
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
										myShowDialog(DIALOG_ERROR);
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
     * Any exception from showDialog is caught and logged with the id, so callers never see it.
     */
    public void myShowDialog(int id){
        try{
            showDialog(id);
        }catch (Exception e){
            Log.i(TAG,"Show dialog failed "+id);
        }
    }

    /**
     * Stores the title before showing, so DIALOG_PHOTO_PROGRESS picks it up when it is built or
     * prepared.
     */
    public void myShowDialog(int id, String customTitle){
        this.customDialogTitle=customTitle;
        myShowDialog(id);

    }


    /**
     * Leaves the user name in the static hand-over slot and starts the direct message threads
     * screen.
     */
    public void sendDirectMessage(String username){
        // launch DirectMessage Threads activity
        Intent intent=new Intent(this,DirectMessagesThreads.class);
        this.setIPCUsername(username);
        startActivity(intent);
    }

    /**
     * Records whether a hardware keyboard is out and re-applies the title bar theme. For
     * non-premium users the ad area and its divider are shown in portrait only. The base class is
     * called last.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        isKeyBoardOpen=newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO;

        TypedArray a = obtainStyledAttributes(null, R.styleable.DockHolder);
        ThemeProvider.handleTitleBarBackgroundThemeAssignment(this,prefs,findViewById(R.id.screen),a);
        a.recycle();
		
		
        // ad area is only shown in portrait for non-premium users
        if (prefs!=null && !prefs.isEnablePremium() && findViewById(R.id.adholder)!=null){
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.title_divider_view2).setVisibility(View.VISIBLE);
                findViewById(R.id.adholder).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.title_divider_view2).setVisibility(View.GONE);
                findViewById(R.id.adholder).setVisibility(View.GONE);
            }
        }
        
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Public entry point for a refresh; it simply calls updateTweets.
     */
    public void setForceUpdate(){
        updateTweets();
    }


    void updateTweets(){
        // no-op here; subclasses provide their own update
        return;
    }


    /**
     * Refreshes the stored follower list on a worker thread and refuses to start while another
     * update runs. The API call receives mHandler and a label, so it can report progress through
     * PROGRESS_UPDATE; on success the preference that requests a follower update is cleared.
     * Rate-limit errors are recognised from the exception text.
     */
    public void UpdateFollowers(){
        if (isUpdating==true && capi!=null){
            Log.i(TAG,"::updateInbox still updating");
            return;
        }
        isUpdating=true;

        showSpinner(true);
        actvitySpinner.setProgress(1);

        // start thread
        new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    Message msg = new Message();
                    msg.what=18888;
                    msg.arg1=1; // 1% progress
                    msg.obj=TwidroidActivity.this.getText(R.string.updating_list_of_followers);
                    mHandler.sendMessage(msg);

                    capi.UpdateFollowers(mHandler,TwidroidActivity.this.getText(R.string.updating_list_of_followers));
                    prefs.setUpdateFollowers(com.braratra.misc.TwitterApiPlus.getDB(TwidroidActivity.this), false);
                    
                    mHandler.post(new Runnable(){public void run(){
                        showSpinner(false);
                    }});
                }catch(TwitterException e){
                    Log.i(TAG,"::updateInbox "+e.toString());
                    if (e.toString().contains("Rate limit exceeded")){
                        setPopUpMessage("Rate limit");
                    }else{
                        setPopUpMessage(e.toString());
                    }
                    mHandler.post(new Runnable(){public void run(){
                        showSpinner(false);
                        myShowDialog(DIALOG_ERROR);
                    }});
                }
                TwidroidActivity.isUpdating = false;
            }
        }).start();
    }


    /**
     * Posts an ongoing notification that cannot be swiped away, under the info_new_tweets id;
     * tapping it opens TwidroidClient with forcerefresh set. Nothing is posted while the
     * preference is off.
     */
    void showNotificationIcon(){
    	if (prefs!=null){
        	if (prefs!=null && prefs.isShow_notification_icon()){
	            // the intent to take us into TwidroidClient activity Class
	            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                    new Intent(this, TwidroidClient.class)
	                            .putExtra("forcerefresh",true)
	                            .addFlags(Intent.FLAG_FROM_BACKGROUND), 0);

	
	            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            Notification mNotification = new Notification(R.drawable.icon_statusbar_i,
	                    null,
	                    System.currentTimeMillis());
	            mNotification.setLatestEventInfo(this,
	                    getText(R.string.twidroid_service_label), null, contentIntent);
	
	
	            mNotification.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	            mNM.notify(R.string.info_new_tweets, mNotification);
        	}
    	}
    }

    /**
     * Builds each dialog from the current values of fields such as popupMessage, currentStatus and
     * textMessage. Managed dialogs of Activity call this only on the first showDialog for an id
     * and reuse the result, so changes needed on every show belong in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(popupMessage+"\n")
                        .setTitle(this.getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;

            // Text entry dialog; OK hands the text to submitFeatureSuggestion and empties the
            // field for the next use.
            case DIALOG_SUGGEST_FEATURE:{
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.simple_text_entry, null);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.owlbot)
                        .setTitle(R.string.dialogtitle_suggest_feature)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText e2=(EditText)textEntryView.findViewById(R.id.text_edit);
                                submitFeatureSuggestion(e2.getText().toString());
                                e2.setText("");
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;
            }

            case DIALOG_TWIDROID_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(popupMessage)
                        .setTitle(this.getText(R.string.dialogtitle_twidroid_error))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;
            // The progress dialog runs from 0 to 100. It is stored in mProgressDialog so
            // uploadImage and mHandler can update and dismiss it, and Cancel cancels it, which
            // fires the cancel listener installed by uploadImage.
            case DIALOG_PHOTO_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
                mProgressDialog.setTitle(customDialogTitle);
                mProgressDialog.setMessage(this.getText(R.string.info_uploading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(0);
                mProgressDialog.setButton2(this.getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mProgressDialog.cancel();
                    }
                });

                return mProgressDialog;

            // Builds the photo provider again from the preferences, to title the error with its
            // service name.
            case DIALOG_PHOTROID_ERROR:
                photoapi = PhotoProvider.getInstance(getCachedApi().getDefaultAccount(),prefs.getStringPref("image_provider2","tweetphoto"),prefs.getImageQuality());

                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(popupMessage)
                        .setTitle(photoapi.getServiceName())
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;
            // Attachment source picker: item 0 opens a gallery chooser with request code 8. The
            // second label is DIALOG_ERROR, whose value 1 matches the second item, the camera.
            case DIALOG_ACCOUNT_LIST:

                dialog= new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_account_list_title)
                        .setItems(R.array.dialog_photo_list_items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which){
                                    case 0: // gallery
                                        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        getIntent.setType("image/*");
                                        Intent chooserIntent = Intent.createChooser(getIntent, null);
                                        startActivityForResult(chooserIntent, 8);

                                        break;
                                    case DIALOG_ERROR: // Camera
                                        startcamera();
                                        break;

                                }

                            }
                        })
                        .create();

                return dialog;
            // The message is taken from the rate limit counters when the dialog is first built.
            case DIALOG_RATELIMIT:
                dialog = new AlertDialog.Builder(TwidroidActivity.this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setMessage(getRateLimitMessage())
                    .setTitle(R.string.alert_rate_limit_title)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int whichButton){
                        }
                    })
                    .create();
                return dialog;

            case DIALOG_EXIT:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_exit_application_title)
                        .setMessage(R.string.dialog_exit_application_message)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitApplication(true);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitApplication(false);
                            }
                        })
                        .create();
                return dialog;

            // Confirming closes the whole activity.
            case DIALOG_SDCARD_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)

                        .setMessage(getText(R.string.alert_sdcard_access_title))
                        .setMessage(getText(R.string.alert_sdcard_access_failed))

                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TwidroidActivity.this.finish();
                            }
                        })
                        .create();
                return dialog;

            // Premium users with a recoverable error get a send-later choice. It queues the draft
            // with its reply target (0 when there is none), account, text and location, registers
            // a connectivity receiver and empties the box. Every other case shows popupMessage.
            // Errors while queueing are swallowed, and the dialog is dismissed either way.
            case DIALOG_ERROR_SENDING:

            	dialog = TwidroidCustomization.PREMIUM_ENABLE && recoverable_error ?

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_no_connection_error)
                        .setTitle(this.getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.general_send_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // queue the tweet and send it once a connection is available
		                		try{
			                		getCachedApi().sendDeferred(getBaseContext(),getTweetReplyToId()>0?getTweetReplyToId():0,
			                				accountSpinner.getCurrentAccountId(),
			                				textMessage.getText().toString(),
			                				postLocation, current_latitude,current_longitude,null);
			                		ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(getApplicationContext());
			                		textMessage.setText("");
		                		}catch (Exception e){};
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        :
                    new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(popupMessage)
                        .setTitle(this.getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_MESSAGE_TOO_LONG_ERROR:

                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_mesage_too_long)
                        .setTitle(this.getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_UPGRADE_TO_PRO:

                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(upgradeToProMessage)
                        .setTitle(R.string.dialogtitle_limited)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;

            // Name picker that writes into the tweet box; its filter starts from the last
            // character of the draft, and refresh reloads the follower list.
            case DIALOG_AUTOCOMPLETE_REPLY:{
                showTweetBox(true);
                AutoCompleteDialog autoCompleteDialog = new AutoCompleteDialog(this) {

                    @Override
                    public void onUserSelect(String screenName) {
                        // replace the character typed after a trailing "@" with the chosen name
                        if (TwidroidActivity.this.textMessage.getText().length()>1
                                && TwidroidActivity.this.textMessage.getText().subSequence(TwidroidActivity.this.textMessage.getText().length()-2,TwidroidActivity.this.textMessage.getText().length()-1).toString().equals("@")){
                            // Traced: for the draft hi @b (length 5), the character at index 3 is
                            // @, so the last character b is dropped and the chosen name plus a
                            // space is added, giving hi @bob followed by the trailing space from
                            // setUpdateText.
                            TwidroidActivity.this.setUpdateText(TwidroidActivity.this.textMessage.getText().subSequence(0,TwidroidActivity.this.textMessage.getText().length()-1)+screenName+" ");
                        }else{
                            TwidroidActivity.this.addTweetText(screenName+" ");
                        }
                    }

                    @Override
                    public void onRefreshClick() {
                        TwidroidActivity.this.UpdateFollowers();
                    }

                };
                dialog=autoCompleteDialog;
                autoCompleteDialog.setShowRealName(prefs.isEnableRealNames());
                // The filter is preset only when the draft has more than one character.
                if (textMessage.getText().length()>1){
                    autoCompleteDialog.setText(textMessage.getText().subSequence(textMessage.getText().length()-1,textMessage.getText().length()).toString());
                }
                return dialog;
            }

            // Each selected list opens ListTimeline, with its uri stored in the hand-over slot and
            // appended to the data URI.
            case DIALOG_LIST_VIEW:
                return new TwitterListDialog(this) {

                    @Override
                    public void onSelectListener(String list_uri){
                        Toast.makeText(TwidroidActivity.this, "Opening List "+list_uri, Toast.LENGTH_LONG).show();
                        setIpc_listuri(list_uri);

                        Intent intent = new Intent(TwidroidActivity.this, ListTimeline.class);
                        intent.setData(Uri.parse("http://com.twidroid.list" + list_uri));
                        startActivity(intent);

                        dismiss();
                    }

                };

            // Yes sends the draft to the long-text service in the background. When the service
            // finishes, the returned id waits in twitlonger_id for sendTweet; a failure shows the
            // service's error dialog.
            case DIALOG_SHORT_WITH_TWITLONGER:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.twitlonger_shorten_text_title)
                        .setMessage(R.string.twitlonger_shorten_text)
                        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                twitlonger_id=null;

                                TwitlongerApi.TwitLonger twitLonger=TwitlongerApi.getInstance(TwidroidActivity.this, textMessage, accountSpinner.getSelectedAccount(), getTweetReplyToId(),null);
                                new TwitlongerApi.TwitLongerShortenTask(){
                                    public void onTwitLongerTaskError(TwitlongerApi.TwitLonger task){
                                        new TwitlongerApi.TwitLongerErrorDialog(TwidroidActivity.this, R.string.dialog_twitlonger_error_failed).show();
                                    }
                                    public void onTwitLongerTaskFinished(TwitlongerApi.TwitLonger task){
                                        twitlonger_id=task.message_id;
                                    }
                                }.execute(twitLonger);

                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                return  dialog;


            case DIALOG_GPS_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(getText(R.string.alert_determine_location))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;


            // Yes reports the author of currentStatus through doReportSpam.
            case DIALOG_REPORT_SPAM:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_reportspam)
                        .setMessage(R.string.dialog_are_you_sure)
                        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doReportSpam();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                return  dialog;

            // Opens the profile of the name exactly as typed.
            case DIALOG_SEARCH_USER:{
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.simple_text_entry_single_line, null);
                ((EditText) textEntryView.findViewById(R.id.text_edit)).setText("");

                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_title_search_user)
                        .setMessage(R.string.dialog_message_search_user)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText e2=(EditText)textEntryView.findViewById(R.id.text_edit);
                                showProfile(e2.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;
            }

            case DIALOG_UPLOAD_CAPTION_AND_ACCOUNT:
                return new AccountCaptionDialog(this) {};


            case DIALOG_USER_OPTIONS:
                return new TweetUserDialog(this);


            // Single-account retweet; null makes reTweet keep the current account.
            case DIALOG_RETWEET_AREYOUSURE:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_retweet)

                        .setMessage(R.string.dialog_are_you_sure)
                        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                reTweet(null,currentStatus.id);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                return dialog;

            // Maps the chosen account id to its position in getAccounts and retweets currentStatus
            // from that account.
            case DIALOG_RETWEET_PROFILES:{

                dialog= new AccountDialog(this) {

                    @Override
                    public void onSelectListener(int account_id) {
                        TwitterAccount acc=getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
                        reTweet(acc,currentStatus.id);
                        dismiss();
                    }

                };
                return dialog;
            }

            case DIALOG_REDIRECT_DM:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.appicon_free)
                        .setMessage("Please use the direct message screen of Twidroyd to send direct messages.")
                        .setTitle("Sending Direct Messages")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();

            // Without a selected tweet nothing is built, and the request is only logged.
            case DIALOG_TWEET:

                Log.i(TAG,"Open Dialog for Tweet");
                if (currentStatus==null){
                    Log.i(TAG, "Open Dialog for Tweet failed - currentStatus is null");
                    return null;
                }

                return new TweetDialog(this);

            default:
                break;
        }
        return null;
    }



    /**
     * Runs on every show. It refreshes the autocomplete filter (372) from the last character of
     * the draft, re-titles the upload progress dialog (2), and sets the title of the retweet
     * account picker (373).
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog){
        if (id==372){
            ((AutoCompleteDialog)dialog).setShowRealName(prefs.isEnableRealNames());
            if (textMessage.getText().length()>1){
                ((AutoCompleteDialog)dialog).setText(textMessage.getText().subSequence(textMessage.getText().length()-1,textMessage.getText().length()).toString());
            }
        }

        if (id == 2) {
            dialog.setTitle(customDialogTitle);
        }

        if (id==373)
            dialog.setTitle(getText(R.string.dialog_title_retweet_as));
    }


    /**
     * Starts the photo plugin with request code 84, so the picture comes back through the plugin
     * branch of onActivityResult.
     */
    void startcamera(){
        Intent intent = new Intent(this, PluginTakePhoto.class);
        startActivityForResult(intent, 84);


    }

    /**
     * False when the layout has no tweet box.
     */
    public boolean isTweetBoxVisible() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.tweetentrybox);
        return ll != null && ll.getVisibility() == View.VISIBLE;
    }
	
	/**
	 * Seeds the tweet location with the last fix of the best enabled provider. It then replaces
	 * any earlier listener with a new one that asks for updates every 3000 ms or 10 m. Any
	 * failure, such as no enabled provider, is printed and ignored.
	 */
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

			stopGPSListener();
			myLocationListener = new MyLocationListener();
			Log.i(TAG, "Register GPS Listener");

			lm.requestLocationUpdates(lm.getBestProvider(new Criteria(), true), 3000,
					10, myLocationListener);
		} 

		catch (Exception e) {   e.printStackTrace(); }
		
	}


	/**
	 * Removes updates only for a listener that was registered; errors are printed.
	 */
	public void stopGPSListener()
	{
		try {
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
		// Restyles the box and flips its visibility. The check below reads the new state, so focus
		// and cursor placement happen only when the box has just opened.
		LinearLayout l = (LinearLayout) findViewById(R.id.tweetentrybox);
		setup_tweetboxstyle(l);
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


	/**
	 * Turns off both loggers for the rest of the process, because the flags are static.
	 */
	@Override
	public void onLowMemory ()
	{
		Log.i(TAG, "::onLowMemory received - freeing up some stuff");
		super.onLowMemory();

		TwidroidCustomization.ENABLE_TWEETUP_LOGGER = false;
		TwidroidCustomization.ENABLE_FLURRY_LOGGER = false;
	}
	/**
	 * Starts the accounts activity
	 */
	protected void showAccounts() {
		// Request code 101, ACTIVITY_ACCOUNTS.
		Intent intent = new Intent(this, TwidroidAccounts.class);
		startActivityForResult(intent, 101);
	}


	/**
	 * Start settings dialog box
	 */
	public void startSettingsDialog() {
		// Request code 1, GET_LOGIN_INFORMATION.
		Intent intent = new Intent(this, TwidroidSettings20.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Start favorites activity
	 */
	public void startFavorites() {
		// Request code 9, ACTIVITY_SEARCH.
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
		// Flags that this instance opened a profile, then passes the name both in the static slot
		// and as the /name data URI.
		is_showuser_override = true;

		Intent intent = new Intent(this, TwidroidProfile.class);
		intent.setData(Uri.parse("/" + username));
		setIPCUsername(username);
		startActivity(intent);

	}

	/**
	 * Report a tweet as spam.
	 */
	public void doReportSpam() {

		(new Thread(new Runnable() {
			// Reports the author of currentStatus on a worker thread; on success the tweet is
			// dropped from cache and list and a toast shown. A failure whose text contains
			// Reporting failed gets its own message. Every TwitterException ends in DIALOG_ERROR;
			// other exceptions are only printed.
			public void run() {

				try {
					capi.getTwitterApi().reportTweet(currentStatus.sender_id);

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

						if (e.toString().contains(
								"Reporting failed."))
							popupMessage = TwidroidActivity.this
									.getText(R.string.alert_reporting_failed)
									.toString();

						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(DIALOG_ERROR);
							}
						});

					} catch (Exception e1) {
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(DIALOG_ERROR);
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


    /**
     * Favorites on a worker thread, with the toast posted first through mHandler. On success the
     * tweet object itself is flagged and the open single-tweet panel redrawn. On failure
     * popupMessage takes the error text, or the rate limit text when no calls are left, and only
     * the spinner is hidden. The event is tracked at once, before the outcome is known.
     */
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


                        capi.createFavorite(tweet.id);
                        tweet.favorite = true;

                        mHandler.post(new Runnable() {
                            public void run() {
                                    try {
                                            onTweetUpdated();
                                            showSpinner(false);
                                    }
                                    catch (Exception e) { Log.i(TAG, "Switched on/off very fast? View was not visible any more"); }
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
                                }
                                catch (Exception e) { Log.i(TAG, "Switched on/off very fast? View was not visible any more"); }
                            }
                        });

                        e.printStackTrace();
                    }
                }
        } ).start();

        trackEvent("tweet", "favorite");
    }


    /**
     * Mirror of makeFavorite that removes the favorite and clears the tweet's flag.
     */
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
        myShowDialog(DIALOG_LOCATION);

    }



	public void tweetCopyToClipBoard() {

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  


		clipboard.setText("@" + currentStatus.user_screenname + " "
				+ currentStatus.text);

		Toast.makeText(getWindow().getContext(),
				getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();

		trackEvent("tweet", "copy_to_clipboard");
	}


	/**
	 * Lets the user pick a plugin that returns content for the tweet box
	 */
	void startpluginchooser() {
		// Lets any app that accepts the plugin content type act on the draft, which is passed as
		// EXTRA_TEXT; the result returns with request code 84.
		Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
		sendIntent.setType("application/twidroid-plugin.get");
		if (textMessage != null)
			sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage.getText().toString());
		startActivityForResult(Intent.createChooser(sendIntent, null), 84);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only plugin results (84) are handled here; every other request code goes to the base
		// class.
		if (requestCode == 84) {
			is_return_from_plugin = true;

			// The plugin flag is set even for cancelled results.
			if (resultCode != RESULT_OK) {
				return;
			}

			showTweetBox(true);

			// setGeoLocation zeroes current_place_id, so a result that carries both a place id and
			// coordinates keeps only the coordinates.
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
						// An http link is appended to the draft, and handling ends there. A
						// content URI is an image to upload, either after asking for a caption and
						// account or straight away. Any failure here shows the SD card error.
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
								myShowDialog(DIALOG_UPLOAD_CAPTION_AND_ACCOUNT);
							} else // direct upload
							{

								// Without captions, the image goes up at once through the account
								// selected in the main spinner, with an empty caption.
								uploadImage(accountSpinner.getSelectedAccount(),
										returnUri.toString(), "");
							}

							textMessage.requestFocus();
						}
					}// parse specific URI
					catch (Exception e) {
						myShowDialog(DIALOG_SDCARD_ERROR);
					}

					// Returned text replaces the draft when the replacetext extra is present and
					// is appended otherwise.
					if (data.hasExtra(Intent.EXTRA_TEXT)) {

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


	/**
	 * Showing closes the live preview, styles and focuses the box, pops the soft keyboard unless a
	 * hardware keyboard is out, and starts GPS if enabled. Hiding closes the keyboard and stops
	 * GPS. textMessage must exist whenever the box does.
	 */
	public void showTweetBox(boolean show) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            LinearLayout l = (LinearLayout) findViewById(R.id.tweetentrybox);

            if (l != null) {
                if (show) {
                        showLivePreviewWindow(false);
                        setup_tweetboxstyle(l);
                        l.setVisibility(View.VISIBLE);
                        textMessage.requestFocus();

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

    public void showTweets(boolean jump_to_timeline) {
    }

    /**
     * Requires the list to exist; selection 0 is the first row.
     */
    public void jump_to_top() {
	    getListView().setSelection(0);
    }

	/** Search text */
	public String getIpc_search_text() {
		return ipc_search_text;
	}

	/** Search text */
	public void setIpc_search_text(String ipc_search_text) {
		TwidroidActivity.ipc_search_text = ipc_search_text;
	}


	void performSearch(String text, int account_id) {
		// Leaves the query in the static search slot and opens the search screen.
		setIpc_search_text(text);

		Intent intent = new Intent(this, TwitterSearch.class);
		startActivity(intent);

	}

	void startSearch() {
		// Starts the search screen; the grid menu sets the trends flag just before calling it.
		Intent intent = new Intent(this, TwitterSearch.class);
		startActivity(intent);
	}

	


	/**
	 * If you call this, the tweet entry window is filled with the currently selected text of the tweet
	 */
	protected void tweetRetweetWithComment() {
		// Prefills RT @author followed by the full text, for the user to edit before sending.
		setUpdateText("RT @" + currentStatus.user_screenname + " " +  currentStatus.text);
		showTweetBox(true);
		trackEvent("tweet", "retweet_with_comment");
	}
	
	/** Show all accounts, and button retweet **/
	protected void tweetRetweet() {
		// With more than one account the user picks which account retweets; otherwise a yes/no
		// confirmation retweets from the current account.
		if (getCachedApi().getAccounts().size() > 1)
		{
		myShowDialog(DIALOG_RETWEET_PROFILES);
			}
		else
		{
			myShowDialog(DIALOG_RETWEET_AREYOUSURE);
		}
		trackEvent("tweet", "retweet");
	}
	

	/**
	 * Use the standard Android share intent to send the Tweet via email or share with other applications
	 * 
	 */
	protected void tweetShare() {
		// Shares a plain-text rendering, alongside extras that carry the raw tweet fields and its
		// status URI.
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

	
	// Delete a tweet from cache
	public void deleteCachedTweet(long tweet_id) {
		// The API-side delete uses currentStatus.id. The list removes the first entry whose id
		// equals tweet_id, and the break ends the loop right after the removal, before the
		// for-each iterator advances again.
		capi.deleteTweet(new Long(currentStatus.id));
		if (listadapter != null) {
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

		// Looks the id up among the shown tweets first. If that scan throws, for example when
		// there is no adapter yet, the tweet is fetched from the API and the method returns true.
		// If the scan finds nothing, the API fetch decides, and a null result or an error gives
		// false.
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
			// Direct messages come from the database first. When the cursor is empty, the shown
			// list is scanned and each entry is cast to DirectMessage.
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
		// Bundles the arguments and starts UpdateProfileImageTask.
		UpdateProfileImageParams params = new UpdateProfileImageParams(filename, user, account);
		new UpdateProfileImageTask().execute(params);
	}
	
	private class UpdateProfileImageParams
	{
		TwitterAccount account;
		String url;
		TwitterApiWrapper.User user;
		
		public UpdateProfileImageParams(String url, TwitterApiWrapper.User user, TwitterAccount account)
		{
			this.url = url;
			this.user = user;
			this.account = account;
		}
	}
    
    /**
     * Internal method to upload photo to the selected upload service
     * @param selected_account
     * @param photoFilename
     * @param caption
     */
    public void uploadImage(final TwitterAccount selected_account, final String photoFilename,final String caption) {
    	// Custom builds upload only through Twitter accounts and stop here with an error dialog.
    	if (TwidroidCustomization.IS_CUSTOM_BUILD && !selected_account.isTwitter()){
			this.setPopUpMessage(getText(R.string.twitter_account_needed).toString());
			myShowDialog(DIALOG_TWIDROID_ERROR);	
		}else{
			// The API account is first set to the chosen account. If that account is not a Twitter
			// account, the default Twitter account replaces it for the upload and its signing.
			capi.getTwitterApi().setAccount(selected_account);
			if (!getCachedApi().getTwitterApi().getAcount().isTwitter()){
				TwitterAccount twitter_account = TwitterAccount.getDefaultTwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
				if (twitter_account==null){
					Log.i(TAG,getText(R.string.twitter_account_needed).toString());
					this.setPopUpMessage(getText(R.string.twitter_account_needed).toString());
					myShowDialog(DIALOG_ERROR);
					return;	
				}else{
					Log.i(TAG,"Using existing Twitter Account");
					capi.getTwitterApi().setAccount(twitter_account);
				}
			}
			final TwitterAccount upload_account = capi.getTwitterApi().getAcount();
			
			// Video files get the video provider; everything else gets the configured image
			// provider at the chosen quality.
			if (YFrogVideo.isVideo(photoFilename)){
				photoapi = YFrogVideo.getInstance(upload_account,prefs.getStringPref("video_provider", "yfrogvideo"));
			}else{
				photoapi = PhotoProvider.getInstance(upload_account,prefs.getStringPref("image_provider2","tweetphoto"),prefs.getImageQuality());
			}
		    customDialogTitle = photoapi.getServiceName();
		    // Showing the dialog assigns mProgressDialog through onCreateDialog.
		    myShowDialog(DIALOG_PHOTO_PROGRESS,photoapi.getServiceName());
		    
		    PhotoProvider.onPhotoUploadCompleteListener listener = new PhotoProvider.onPhotoUploadCompleteListener(getBaseContext())
		    {
				@Override
				public void onPhotoUploadComplete(String result) {
					
					// Front-end providers report the finished link here; it is appended to the
					// draft and the progress dialog closed.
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
					myShowDialog(DIALOG_PHOTROID_ERROR);
					mProgressDialog.dismiss();
					is_sending = false;
				}
		    	
		    };
		    
		    // mProgressDialog is used straight after myShowDialog(DIALOG_PHOTO_PROGRESS, ...), so it must already
		    // exist by this point.
		    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					Log.i(TAG,"Dialog Cancel Pressed");
					listener.setCancelled();
				}
			});
		    
		    // Front-end providers upload on the calling thread and report through the listener.
		    // TwitterException and IOException close mProgressDialog and show the upload error
		    // dialog.
		    if (photoapi.requireFrontendTask()){
				try {
					// OAuth accounts pass signature headers, in XML form when the provider asks
					// for it; other accounts pass null.
					if (upload_account.isOAUTH()){
						   photoapi.uploadPhoto(photoFilename,this,prefs,mHandler,caption,capi.getTwitterApi().getSignatureHeaders(upload_account,photoapi.needXMLSignature()),listener);
					}else{
						photoapi.uploadPhoto(photoFilename,this,prefs,mHandler,caption,null,listener);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
					popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
					mProgressDialog.dismiss();
					myShowDialog(DIALOG_PHOTROID_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
					mProgressDialog.dismiss();
					myShowDialog(DIALOG_PHOTROID_ERROR);
				}
			}else{
			    // Background providers: the upload runs on a worker thread and returns the link,
			    // which is appended to the draft and the box opened. A null link leaves the draft
			    // unchanged. After success or a caught error, the final post hides the spinner and
			    // the progress dialog and clears is_sending.
			    mProgressDialog.setProgress(0);
			    new Thread(new Runnable() {
			    	public void run() {
				    	try {
				    		if (upload_account.isOAUTH()){
				    			uploaded_photo_url = photoapi.uploadPhoto(photoFilename,TwidroidActivity.this,prefs,mHandler,caption,capi.getTwitterApi().getSignatureHeaders(upload_account,photoapi.needXMLSignature()),null);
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
				    		// popupMessage is set before posting so that myShowDialog(DIALOG_PHOTROID_ERROR) on the
				    		// main thread picks up the new text.
				    		popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
				    		e.printStackTrace();
				    		mHandler.post(new Runnable() {
				    			public void run() {
				    				myShowDialog(DIALOG_PHOTROID_ERROR);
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
				    				myShowDialog(DIALOG_PHOTROID_ERROR);
				    				is_sending = false;
				    			}
				    		});
				    	}
				    	mHandler.post(new Runnable() {
			    			public void run() {
			    				showSpinner(false);
			    				mProgressDialog.dismiss();
			    				is_sending = false;
			    			}
			    		});
				    	// Tracked with the provider's service name after every attempt that
				    	// reaches this point, successful or not.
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
    	// Dismiss errors, such as a window that is already gone, are ignored; the field is cleared
    	// only after a successful dismiss.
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
    	// Only one loading dialog exists at a time: a showing one is dismissed before an
    	// indeterminate, cancelable replacement appears. Errors are ignored.
    	try{
			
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
		// Sets the static exit flag so resumed instances finish. It then stores the reading
		// position while tweets and prefs exist, logs out of the API, and finishes.
		isExiting = true;
		if (tweetlists!=null && prefs != null) {
			saveTimelineposition();
		}
		
		capi.logout(getApplicationContext());
		finish();
	}
	
	/**
	 * Save the last tweet timestamp to the database
	 */
	protected void saveTimelineposition() {
		// Stores the creation time of the tweet at the last visible row. An index past the end of
		// the list stores the current time instead, and an empty list stores nothing.
		if (tweetlists.size()>0){
			try
			{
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
		// mCurrentPosition is fixed at 20, so showPrevious (20 > 0) and showNext (20 < 100) are
		// both true, and each hidden arrow fades in over 500 ms.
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
	
	protected void showOnScreenControls() {
		// Acts only with several accounts, hover buttons enabled and no dismissal request; any
		// pending auto-hide is cancelled first.
		if (mHandler!=null && accountSpinner!=null && accountSpinner.isMultiAccount()) {
	        if (prefs.isDisableHoverButtons()==false && !dismiss_onscreen_controls) {
	            mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
	            updateNextPrevControls();
	        }
		}
    }
	
	protected void scheduleDismissOnScreenControls() {
		// Removing before posting restarts the 1500 ms countdown on each touch release, so only
		// the last release hides the arrows.
		if (mHandler!=null){
			   mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
		       mHandler.postDelayed(mDismissOnScreenControlsRunnable, 1500);
		}
    }
	
	protected void setupDismissOnScreenControlRunnable() {
        // Fades each visible arrow out over 500 ms and leaves it INVISIBLE, which keeps its space
        // in the layout.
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
		// With hover buttons enabled, every touch down shows the arrows and every release
		// schedules their hiding, before the event is dispatched. Exceptions from normal dispatch
		// are swallowed, and the event then counts as not handled.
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
    	// With several accounts, the chosen account becomes the active API account before
    	// following; with one account it follows right away.
    	if(getCachedApi().getAccounts().size()>1)
    	{
    		//show a Dialog
    		new AccountDialog(TwidroidActivity.this) {

				@Override
				public void onSelectListener(int account_id) {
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
        // Follows on a worker thread unless another update is running. On success it shows the
        // follow details with an unfollow option, or just a toast, and sets isFollowing to 1. On
        // failure the over-capacity message is shown whatever the cause.
        if (!isUpdating) {
            showSpinner(true);
            isUpdating = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                    	
                        // The returned user supplies the name, description and image shown in the
                        // unfollow dialog.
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
									myShowDialog(DIALOG_ERROR);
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
     * Sync the subscribed lists 
     */
    public void refreshSubscribedLists() {
    	// Syncs the subscribed lists in the background behind a loading dialog, then reopens the
    	// list picker, whose onStart rebuilds its buttons from the database.
    	showLoadingDialog(getText(R.string.info_dialog_refreshing).toString());
        new Thread(new Runnable() {
            public void run() {
                try {
                    
                	getCachedApi().syncSubscribedLists();

                    mHandler.post(new Runnable() {

                        public void run() {
                            try {
                            	myShowDialog(DIALOG_LIST_VIEW);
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
								myShowDialog(DIALOG_ERROR);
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
    
    
    /**
     * server_rate_reset is in seconds and is multiplied by 1000 for the formatter; a reset at 3:05
     * in the afternoon local time reads Reset at: 3:05 PM.
     */
    public String getRateLimitMessage(){
    	Format formatter;
    	formatter = new SimpleDateFormat("h:mm a");
    	return getText(R.string.alert_rate_limit) + "\n\nMaximum Requests: "+TwitterApiWrapper.server_rate_max+"\nRequests Left: "+TwitterApiWrapper.server_rate_limit + 
    			"\nReset at: " + formatter.format(Long.valueOf(TwitterApiWrapper.server_rate_reset*1000L));
    }
    
    /**
     * Unfollow a user
     * @param the_username screen_name (without the @)
     */
    public void unfollow(final String the_username) {
    	// Unfollows from the current API account and names that account in an early toast; on
    	// success isFollowing drops to 0.
    	if (!isUpdating){
    		isUpdating = true;
    		showSpinner(true);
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
									myShowDialog(DIALOG_ERROR);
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
    	// Blocks on a worker thread and also removes the user's cached tweets. Errors show the
    	// account's service name followed by Twitter Error.
    	if (!isUpdating){
    		showSpinner(true);
            isUpdating = true;
            new Thread(new Runnable() {
                public void run() {
                	try
                	{
                		getCachedApi().getTwitterApi().blockUser(
                            the_username);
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
								myShowDialog(DIALOG_ERROR);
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
        // Unblocks on a worker thread; cached tweets removed by blockuser are not brought back
        // here.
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
								myShowDialog(DIALOG_ERROR);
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

    public static void setIpc_user_id(long ipc_user_id) {
        TwidroidActivity.ipc_user_id = ipc_user_id;
    }

    public static long getIpc_user_id() {
        return ipc_user_id;
    }


    /**
     * Lets worker threads show a toast by posting it to the UI thread.
     */
    protected void showToastFromThread(final CharSequence text, final int lengthLong) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), text,
                        lengthLong).show();
            }
        });
    }
    // Shows the matching error message and returns whether the error is recoverable.
    protected boolean handleTwitterException_is_recoverable(TwitterException e, final int defaultErrorDialog) {
        // Checks run in order, and the first match wins. Signature, reason 14, duplicate status,
        // search creation, reason 5, authentication and Not found are final: they show
        // DIALOG_ERROR and return false. Reason 1 during the first refresh, over capacity, and
        // every other error return true and use defaultErrorDialog; in the fallback it is shown
        // only when the rate limit is exhausted. recoverable_error ends equal to the return value
        // on every path.
        e.printStackTrace();
        recoverable_error = true;
        isUpdating = false;
        if (e.toString().contains("Incorrect signature")) {
            setPopUpMessage(getText(R.string.alert_incorrect_signature).toString());
            isUpdating = false;
            mHandler.post(new Runnable() {
                public void run() {
                    hideLoadingDialog();
                    showSpinner(false);
                    myShowDialog(DIALOG_ERROR);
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
                    myShowDialog(DIALOG_ERROR);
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
                    myShowDialog(DIALOG_ERROR);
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
                    myShowDialog(DIALOG_ERROR);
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
                    myShowDialog(DIALOG_ERROR);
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
                    myShowDialog(DIALOG_ERROR);
                }
            });
            recoverable_error = false;
            return false;
        }

        // Example: reason 1 before the first refresh has scrolled shows defaultErrorDialog, so the
        // 375 passed by sendTweet becomes the send-later dialog for premium users.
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
                    myShowDialog(DIALOG_ERROR);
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
        try {
            isUpdating = false;
            capi.getTwitterApi();
            // The fallback speaks up only when no calls remain; other unknown errors return true
            // without any dialog.
            if (TwitterApiWrapper.server_rate_limit == 0) {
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
     * Older sensor callback taking an int and a value array. It uses the same 100 ms gate and
     * speed formula, but a shake is only logged.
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
                // Speed is the change of x + y + z per millisecond, times 10000. A change of 3
                // within 100 ms gives 300; a change of 25 gives 2500, above 2200. Because
                // lastUpdate starts at -1, the first diffTime is the whole clock value and the
                // speed is near 0.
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Current sensor callback: a shake gives a short buzz and calls updateTweets.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
         if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;
                x = event.values[SensorManager.DATA_X];
                y = event.values[SensorManager.DATA_Y];
                z = event.values[SensorManager.DATA_Z];
                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;
                if (speed > 2200) {
                    Log.i(TAG, "Shake Twidroid, Shake!!!!");
                    // The pattern 30, 30 means wait 30 ms, then vibrate 30 ms; -1 plays it once.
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
    /**
     * Registers this activity for accelerometer events at game rate when shake refresh is on and
     * not disabled for this screen; if registration fails, the listener is removed again.
     */
    public void enableShakeDetector() {
        if (!disableShake) {
            if (prefs.enableRefreshOnShake()) {
                sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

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

    /**
     * Undoes enableShakeDetector under the same two conditions.
     */
    public void disableShakeDetector() {
        if (!disableShake) {
            if (prefs.enableRefreshOnShake()) {
                sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensorMgr.unregisterListener(this,
                        sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            }
        }
    }
    private void setPlaceId(long place_id) {
        // The indicator change is posted because this can run off the UI thread. The coordinates
        // are kept; only the place id changes.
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
        // Turns on posting with these coordinates and zeroes the place id.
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
        current_place_id = 0;
        postLocation = true;
    }
    public void removeGeoLocation() {
        // Hides the indicator and clears all location data, so the next tweet carries none.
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

    public void jump_to_timeline_position() {
        // Restores only while the user has not scrolled. The scan walks from the end down to index
        // 1 and stops at the first tweet created at or after the saved timestamp. Index 0 is never
        // tested and stays the default.
        if (no_user_scroll_interaction) {
            int position = 0;

            long lastseen_tweet_timestamp = prefs.getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(TwidroidActivity.this));
            for (int i = tweetlists.size() - 1; i > 0; i--) {
                if (((TwitterApiWrapper.Tweet) tweetlists.get(i)).createdAt >= lastseen_tweet_timestamp) {
                    position = i;
                    break;
                }
            }

            // Clamps so that eight rows remain from the target to the end: 30 tweets with a match
            // at 25 gives 22, and 5 tweets gives -3 and then 0.
            if (position > tweetlists.size() - 8)
                position = tweetlists.size() - 8;

            if (position < 0)
                position = 0;

            last_visibleItem_position = position;
            selectable_item = position;
            // The same selection is posted at 80, 110, 130, 150 and 200 ms. Each run clears
            // firstRefresh, and a run that finds the view gone is only logged.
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

    public void onTweetUpdated() {
        // Redraws the single-tweet panel only while it is on screen.
        if (simpleTweetView != null && simpleTweetView.getVisibility() == View.VISIBLE) {
            assignCurrentStatusToSimpleTweetView();
        }
    }

    public String sanitizeUrlForView(String url) {
        // With the transcoder preference on, any URL not already wrapped gets the fixed prefix
        // plus its encoded form; getOriginalUrl reverses this.
        if (prefs.isEnableGWT()) {
            if (!url.startsWith("http://www.google.com/gwt/n?u="))
                url = "http://www.google.com/gwt/n?u=" + URLEncoder.encode(url);
        }
        return url;
    }

    public String getOriginalUrl(String url) {
        if (url.startsWith("http://www.google.com/gwt/n?u=")) {
            // substring(30) removes exactly the 30-character prefix tested above, and the rest is
            // URL-decoded.
            url = url.substring(30);
            url = URLDecoder.decode(url);
        }
        return url;
    }

    /**
     * When PhotoProvider can derive a direct image link, an HTML wrapper around that image is
     * loaded and true returned; false tells the caller to load the page itself.
     */
    public boolean checkForKnownPhotoSites(WebView webView, String url) {
        String final_url = url;

        Uri imageUri = Uri.parse(final_url);
        String finalImage = PhotoProvider.getDirectImageUrlForPhotoLink(imageUri);
        if (finalImage == null)
            return false;
        // The base URL is null, and the image link serves as the history URL.
        webView.loadDataWithBaseURL(null, PhotoProvider.htmlImageWrapper(final_url, finalImage), "text/html", "utf-8", finalImage);
        return true;
    }

    public void jumpToNextTweet() {
        // Stops at the last row. A row that cannot be cast to a tweet throws and ends the move.
        if (listadapter==null || listadapter.getCurrentPosition() >= getListView().getCount()-1)
            return;

        try {
            currentStatus = (TwitterApiWrapper.Tweet) listadapter.getItem(this.listadapter.getCurrentPosition()+1);
        } catch (Exception e) {
            return;
        }
        // selectItem reads currentStatus, so currentStatus is assigned before the selection moves.
        selectItem(this.listadapter.getCurrentPosition()+1);
        getListView().setSelection(listadapter.getCurrentPosition());

        last_visibleItem_position=listadapter.getCurrentPosition();
        start_pre_cache();
    }

    public void jumpToPrevTweet() {
        // Stops at the first row; otherwise it takes the same steps as jumpToNextTweet, one row
        // up.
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

    protected void start_pre_cache() {
    }

    public void prepareLargeTweetView() {
        // simpleTweetView must already be assigned; initLivePreview does that first.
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

        // Listeners are wired only when the retweet button exists, and then the other buttons and
        // the icon must exist too. A tap on retweet retweets with comment, and a long press
        // retweets directly. A tap on reply answers the author, and a long press replies to all.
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
     * Requires currentStatus and a prepared holder. It fills the favorite toggles, the linkified
     * text, the cached avatar, the source line, the geo dot and the sender name.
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

        // The avatar file name is the tweet's avatar hash inside the image cache folder.
        File f = new File(TwidroidPreferences.imageCachePath + currentStatus.getAvatarHash());
        if (f.exists()) {
            try {
                largeTweetViewHolder.icon.setImageURI(Uri.parse(TwidroidPreferences.imageCachePath + f.getName()));
                // A cached avatar older than 170 minutes (1000 * 60 * 170 = 10200000 ms) is shown
                // anyway and fetched again in the background.
                if (f.lastModified() < System.currentTimeMillis() - 1000 * 60 * 170) {
                    ImageCache.getImage(null, largeTweetViewHolder.icon, TwidroidPreferences.imageCachePath + currentStatus.getAvatarHash(), currentStatus.user_avatar, mHandler);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Retweets show the retweet label, the original user and the age. Other tweets show the
        // age plus either the client name or, when reply_user is set and is not the string null,
        // the user replied to.
        if (currentStatus.retweeted_status_id > 0) {
            largeTweetViewHolder.source.setText(getText(R.string.info_retweettext).toString() + " " + currentStatus.retweeted_username + " " + TwitterApiPlus.getCreatedAsDistance(currentStatus.createdAt));
        } else {
            largeTweetViewHolder.source.setText(TwitterApiPlus.getCreatedAsDistance(currentStatus.createdAt) + ((currentStatus.reply_user == null || currentStatus.reply_user.equals("null")) ? (" " + getText(R.string.tweet_label_from) + " " + currentStatus.source) : " " + getText(R.string.tweet_label_in_reply_to) + " " + currentStatus.reply_user));
        }

        // The dot is shown only for a positive latitude.
        if (currentStatus.latitude > 0) {
            largeTweetViewHolder.dot.setVisibility(View.VISIBLE);
        } else {
            largeTweetViewHolder.dot.setVisibility(View.GONE);
        }
        // Real name or screen name, according to the preference.
        largeTweetViewHolder.sender.setText(prefs.isEnableRealNames() ? currentStatus.user_name : currentStatus.user_screenname);
    }

    /**
     * Back first closes the live preview, the tweet box or the grid menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the first open layer, in this order: live preview, tweet box, grid menu.
        // Only when none is open does it fall through.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLivePreviewWindowOpen()) {
                showLivePreviewWindow(false);
                return true;
            }
            else if (isTweetBoxVisible()) {
                showTweetBox(false);
                return true;
            } else if (isGridMenuOpen()) {
                closeGridMenu();
                return true;
            }
        }
        // Other keys, and Back with nothing open, go to the @ autocomplete check and then to the
        // base class.
        return handleATKeywithAutocompleteDialog(keyCode, event)
                || super.onKeyDown(keyCode, event);

    }

    public void showLivePreviewWindow(boolean show) {

        // Does nothing for layouts without a preview holder. Showing hides the tweet box first.
        // Hiding stops and clears the web view, fills the progress bar, and removes the list
        // highlight.
        if (findViewById(R.id.preview_holder) != null) {
            if (show) {
                if (isTweetBoxVisible()) {
                    showTweetBox(false);
                }
                findViewById(R.id.preview_holder).setVisibility(View.VISIBLE);
                trackEvent("livepreview-potrait", "show");
            } else {
                // close
                findViewById(R.id.preview_holder).setVisibility(View.GONE);
                if (webView != null) {
                    webView.stopLoading();
                    webView.clearView();
                }
                if (webViewActvitySpinner != null) webViewActvitySpinner.setProgress(100);

                try {
                    if (listadapter != null) {
                        listadapter.setHighLightTweetId(-1L);
                        listadapter.notifyDataSetChanged();
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isLivePreviewWindowOpen() {
        return findViewById(R.id.preview_holder) != null
                && findViewById(R.id.preview_holder).getVisibility() == View.VISIBLE;
    }

    void startLinkPreview() {
        // CLEAR_TOP with SINGLE_TOP reuses a link explorer that is already running; it receives
        // the tweet id, the visible row and the selected column. The hover info box is hidden
        // once, and the preference then records that.
        Intent intent_link_explorer = new Intent(this, LinkExplorer.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (currentStatus != null)
            intent_link_explorer.putExtra("tweet_id", currentStatus.id);
        intent_link_explorer.putExtra("last_visibleItem_position", last_visibleItem_position);
        if (accountSpinner != null)
            intent_link_explorer.putExtra("account_id", accountSpinner.getSelectedColumn());
        startActivity(intent_link_explorer);

        if (!prefs.isLinkExplorerAdsShown()) {
            findViewById(R.id.hover_info_box).setVisibility(View.GONE);
            prefs.setLinkExplorerAdsShown();
        }
    }

    public void initLivePreview() {
        // Needs a layout with the preview views, the next and previous buttons and both simple
        // tweet views. JavaScript is enabled, and cached pages are preferred over the network.
        this.webView = (WebView) findViewById(R.id.preview_webView);
        webViewActvitySpinner = (ProgressBar) findViewById(R.id.activityspinner2);
        webViewactivityText = (TextView) findViewById(R.id.progresstext2);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setPluginsEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


        // A long press selects the pressed tweet by its adapter id and opens the preview; rows
        // with no matching tweet are left to the default handling.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                boolean handled = false;

                if (setCurrentStatus(id)) {
                    handled = true;
                    showLivePreviewWindow(true);
                    selectItem(position);
                }
                return handled;
            }
        });

        findViewById(R.id.next_image2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                jumpToNextTweet();
            }
        });

        findViewById(R.id.prev_image2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                jumpToPrevTweet();
            }
        });

        // prepareLargeTweetView needs simpleTweetView, so the view is looked up first.
        simpleTweetViewExtended = (FlingableRelativeLayout) findViewById(R.id.simple_tweet_view_extended);
        simpleTweetView = (RelativeLayout) findViewById(R.id.simple_tweet_view);
        prepareLargeTweetView();
        simpleTweetView.setVisibility(View.VISIBLE);

        simpleTweetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onSimpleTweetClicked");
                myShowDialog(DIALOG_TWEET);
            }
        });

        TypedArray progressBarStyle =
                obtainStyledAttributes(null, R.styleable.DockHolder);
        // index 2 of DockHolder holds the progress drawable
        webViewActvitySpinner.setProgressDrawable(progressBarStyle.getDrawable(2));
        progressBarStyle.recycle();

    }

    public void selectItem(final int position) {

        if (this.currentStatus != null) {
            this.listadapter.setHighLightTweetId(this.currentStatus.id);
            this.listadapter.setCurrentPosition(position);
            last_visibleItem_position = position;
            this.currentStatus.readflag = true;
            this.listadapter.notifyDataSetChanged();

            if (this.currentStatus != null) {
                assignCurrentStatusToSimpleTweetView();
                current_url = null;

                Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(this.currentStatus.getText());

                if (m.find()) {
                    if (this.currentStatus.target_url == null) {
                        current_url = m.group();
                    } else {
                        current_url = this.currentStatus.target_url;
                    }

                    if (current_url.startsWith("http://")) {
                        // Hides the extended tweet view and labels the bar with the original,
                        // unwrapped link.
                        simpleTweetViewExtended.setVisibility(View.GONE);
                        webViewactivityText.setText(getOriginalUrl(current_url));
                        webView.clearView();
                        if (!checkForKnownPhotoSites(webView, getOriginalUrl(current_url))) {
                            webView.loadUrl(sanitizeUrlForView(current_url));
                        }
                        // A new chrome client and view client are installed for every selection,
                        // each capturing this position for the cache-state updates.
                        webView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int progress) {
                                webViewActvitySpinner.setProgress(progress);
                            }
                        });

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap downloadIcon) {
                                // Page callbacks update the row's cache state for the list: -1
                                // becomes 0 when loading starts, and any value becomes 1 when it
                                // finishes. Errors, such as an index past the end of the list, are
                                // ignored.
                                if (view.getVisibility() != View.GONE) {
                                    try {
                                        if (((TwitterApiWrapper.Tweet) tweetlists.get(position)).in_cache == -1)
                                            ((TwitterApiWrapper.Tweet) tweetlists.get(position)).in_cache = 0;
                                        listadapter.notifyDataSetChanged();
                                        webViewActvitySpinner.setProgress(0);
                                        if (!url.startsWith("http://www.google.com/gwt/n?u="))
                                            webViewactivityText.setText(url);

                                    } catch (Exception e) {
                                    }
                                }
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                if (view.getVisibility() != View.GONE) {
                                    try {
                                        Log.i(TAG, "Title: " + view.getTitle());
                                        // A real title replaces the URL label, and a data:null
                                        // title clears it. When the title is missing or equals the
                                        // URL and the page came through the transcoder, the
                                        // original URL is loaded instead.
                                        if (view.getTitle() != null && !view.getTitle().equals(url)) {
                                            if (view.getTitle().contains("data:null")) {
                                                webViewActvitySpinner.setProgress(100);
                                                webViewactivityText.setText("");
                                            } else {
                                                webViewactivityText.setText(view.getTitle());
                                            }
                                        } else {
                                            // reload the original url instead of the gwt wrapper
                                            if (url.startsWith("http://www.google.com/gwt/n"))  {
                                                view.clearView();
                                                view.loadUrl(getOriginalUrl(url));
                                            }

                                        }
                                        if (((TwitterApiWrapper.Tweet) tweetlists.get(position)).in_cache != 1) {
                                            ((TwitterApiWrapper.Tweet) tweetlists.get(position)).in_cache = 1;
                                            listadapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });

                    }
                } else if (this.currentStatus.latitude > 0) {
                    // The map center and the marker both use the tweet's coordinates, at zoom 12
                    // in a 400 by 400 image.
                    webView.loadDataWithBaseURL(null, PhotoProvider.htmlImageWrapper(this.currentStatus.user_name, "http://maps.google.com/maps/api/staticmap?center=" + this.currentStatus.latitude + "," + this.currentStatus.longitude + "&zoom=12&size=400x400&sensor=false&markers=color:red|label:G|" + this.currentStatus.latitude + "," + this.currentStatus.longitude), "text/html", "utf-8", null);
                    webViewActvitySpinner.setProgress(100);
                } else {
                    simpleTweetViewExtended.setVisibility(View.VISIBLE);
                    webView.stopLoading();
                    // Clearing is delayed 20 ms after stopLoading; errors from a view that is gone
                    // are only logged.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.clearView();
                            } catch (Exception e) {
                                Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                            }
                        }

                    }, 20L);
                    webViewActvitySpinner.setProgress(100);
                    webViewactivityText.setText("");
                }


            }
        }
    }

    public void showUserToMute(final String username) {
        // Builds a spinner of mute durations and a notify checkbox, checked by default. On OK the
        // end time is now plus the chosen value in seconds times 1000, so 3600 gives one hour.
        // With one account the task runs at once; otherwise an account picker chooses which
        // account sends the notice.
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner timeSelectionSpinner = new Spinner(this);
        layout.addView(timeSelectionSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final CheckBox shouldReplyToFollower = new CheckBox(this);
        shouldReplyToFollower.setChecked(true);
        shouldReplyToFollower.setText(R.string.mute_question_send_notification);
        layout.addView(shouldReplyToFollower, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        // Names and values are parallel resource arrays, and the spinner position indexes both.
        final String[] intervals_names = getResources().getStringArray(R.array.mute_interval_list);
        final String[] intervals = getResources().getStringArray(R.array.mute_interval_values);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, Arrays.asList(intervals_names));
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSelectionSpinner.setAdapter(adapter2);
        timeSelectionSpinner.setSelection(0, false);

        Dialog d = new AlertDialog.Builder(this)
                .setIcon(R.drawable.owlbot)
                .setTitle(R.string.mute_user_dialog_title)
                .setMessage(getText(R.string.mute_user_dialog_description) + " " + username + ".")
                .setView(layout)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int whichButton) {
                        final MuteUserTaskHolder taskHolder = new MuteUserTaskHolder();
                        taskHolder.muted_until = (System.currentTimeMillis() + 1000L * Long.parseLong(intervals[timeSelectionSpinner.getSelectedItemPosition()]));
                        taskHolder.username = username;
                        taskHolder.send_from_account_id = -1;
                        taskHolder.send_notification = shouldReplyToFollower.isChecked();

                        // with several accounts, ask which one the notification is sent from
                        if (getCachedApi().getAccounts().size() == 1) {
                            new MuteUserTask().execute(taskHolder);
                        } else {
                            // Switch account
                            AccountDialog ad = new AccountDialog(TwidroidActivity.this) {
                                @Override
                                public void onSelectListener(int account_id) {
                                    // send for account_id
                                    taskHolder.send_from_account_id = account_id;
                                    new MuteUserTask().execute(taskHolder);
                                    dismiss();
                                }
                            };
                            ad.show();
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        d.show();
    }

    /**
     * Shows details about a followed user with the option to unfollow again.
     *
     * @param username
     * @param name
     * @param description
     * @param profileImageUrl
     */
    void showUnFollowDialog(final String username, String name, String description, String profileImageUrl) {
        // Builds a small card with the followed user's avatar, name and two-line description,
        // shown in a dialog whose negative button unfollows again.
        RelativeLayout layout = new RelativeLayout(this);
        TextView mTitle = new TextView(this);
        TextView mDescription = new TextView(this);


        final ImageView mIcon = new ImageView(this);


        // 45 dp converted to pixels with rounding: density 1.5 gives 45 * 1.5 + 0.5 = 68.
        final int Size = (int) (45 * this.getResources().getDisplayMetrics().density + (float) 0.5);


        layout.setPadding(20, 0, 20, 10); // Padding
        RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(Size, Size);
        imageParam.setMargins(0, 8, 8, 8);


        //Icon
        mIcon.setPadding(1, 1, 1, 1);
        mIcon.setBackgroundColor(Color.WHITE);


        layout.addView(mIcon, imageParam);

        //Title
        mIcon.setId(1889);
        // View ids are set so the RIGHT_OF and BELOW rules can refer to the icon and the title.
        mTitle.setId(1891);
        mDescription.setId(1890);
        mDescription.setMaxLines(2);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        RelativeLayout.LayoutParams textParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParam.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
        textParam.setMargins(0, 0, 0, 2);
        layout.addView(mTitle, textParam);


        //Description
        RelativeLayout.LayoutParams describeParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        describeParam.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
        describeParam.addRule(RelativeLayout.BELOW, mTitle.getId());

        layout.addView(mDescription, describeParam);


        mIcon.setScaleType(ImageView.ScaleType.FIT_XY);

        mTitle.setText(name);
        mDescription.setText(description);


        // profile image from the local cache, downloaded first if missing
        Uri profileImageLocation = Uri.parse(profileImageUrl);
        // The cache file name is the last path segment of the image URL, and the file is used only
        // when its canonical path stays inside the cache folder.
        final String targetFileLocation = (TwidroidPreferences.imageCachePath + profileImageLocation.getLastPathSegment());

        if (!isInsideFolder(TwidroidPreferences.imageCachePath, targetFileLocation)) {
            Log.i(TAG, "Profile image location outside of the image cache: " + profileImageUrl);
        } else if (new File(targetFileLocation).exists()) {
            mIcon.setImageURI(Uri.parse(targetFileLocation));
        } else {
            // A missing avatar is downloaded to that path and set from the UI thread when the
            // download completes.
            HttpTransport.SaveResourceToLocalStorageTask mSaveImage =
                    new HttpTransport.SaveResourceToLocalStorageTask(profileImageUrl, targetFileLocation, null) {
                        @Override
                        public void onDownloadComplete(String fileName) {
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mIcon.setImageURI(Uri.parse(targetFileLocation));
                                        } catch (Exception e) {
                                            Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                                        }
                                    }

                                });
                            }
                        }
                    };
            mSaveImage.start();
        }


        AlertDialog d = new AlertDialog.Builder(this)
                .setIcon(R.drawable.owlbot)
                .setTitle(R.string.menu_follow_congratulations)
                .setMessage(getText(R.string.info_now_following) + ":")
                .setView(layout)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.unfollow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        unfollow(username);
                        trackEvent("unfollow", "from_accidential_click_on_ad", username);

                    }
                })
                .create();
        d.show();
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The separator is
     * appended so that /cache does not also match /cache2/x. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, String target) {
        try {
            String basePath = new File(baseFolder).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return new File(target).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Mutes in the background: stores the mute end, optionally switches to the chosen account, and
     * tweets a notice with the end date at the user. The result is OK, or null after a
     * TwitterException.
     */
    class MuteUserTask extends AsyncTask<MuteUserTaskHolder, Void, String> {

        @Override
        protected String doInBackground(MuteUserTaskHolder... params) {
            String status = null;

            try {

                getCachedApi().muteUser(params[0].username, params[0].muted_until);

                // Optionally switch account and notify the muted user:
                if (params[0].send_from_account_id != -1) {
                    // The account id is mapped to its position in getAccounts before switching.
                    TwitterAccount acc = (TwitterAccount) getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(params[0].send_from_account_id));
                    getCachedApi().getTwitterApi().setAccount(acc);
                }
                Date muted_until = new Date(params[0].muted_until);
                if (params[0].send_notification)
                    getCachedApi().getTwitterApi().sendTweet(getCachedApi().getTwitterApi().getAcount(), "@" + params[0].username + " " + getText(R.string.mute_messsage_to_user1) + " " + DateFormat.getDateTimeInstance
                            (DateFormat.LONG, DateFormat.LONG).format(muted_until) + " " + getText(R.string.mute_messsage_to_user2), false, 0.0, 0.0, 0L);
                status = "OK";

            } catch (TwitterException e) {
            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            // A watchdog thread cancels the task after 12 seconds; cancelling a task that has
            // already finished has no effect.
            showSpinner(true);
            // cancel the task after a timeout
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(12 * 1000L);
                        MuteUserTask.this.cancel(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        @Override
        protected void onPostExecute(String status) {
            // A null status shows the connection error; the list is redrawn either way.
            showSpinner(false);
            if (status != null) {
                Log.i(TAG, "" + status);
            } else {
                setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
                myShowDialog(DIALOG_ERROR);
            }

            showTweets(true);

        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "::FlagAbuseTask Cancelled");
            showSpinner(false);
            myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }

    }

    /**
     * send_from_account_id -1 keeps the current API account; muted_until is in epoch milliseconds.
     */
    static class MuteUserTaskHolder {
        public long muted_until;
        public int send_from_account_id;
        boolean send_notification;
        public String username;
    }

    /**
     * Fourteen icons and labels in two parallel arrays. A cell's position is the case number
     * handleGridMenuClicks runs, so both arrays and that switch must keep the same order.
     */
    public class AppsAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        private Integer[] mThumbIds = {
                R.drawable.gridmenu_profile,
                R.drawable.gridmenu_channels,
                R.drawable.gridmenu_retweets,
                R.drawable.gridmenu_favorites,
                R.drawable.gridmenu_nearby_tweets,
                R.drawable.gridmenu_manage_mute,
                R.drawable.gridmenu_show_user,
                R.drawable.gridmenu_follower_requests,
                R.drawable.gridmenu_view_lists,
                R.drawable.gridmenu_manage_lists,
                R.drawable.gridmenu_outbox,
                R.drawable.gridmenu_accounts,
                R.drawable.gridmenu_settings,
                R.drawable.gridmenu_exit_application
        };
        private Integer[] mStringIds = {
                R.string.menu_profile,
                R.string.menu_channels,
                R.string.menu_retweets,
                R.string.menu_favorites,
                R.string.menu_nearby_tweets,
                R.string.menu_mute_users,
                R.string.menu_search_user,
                R.string.menu_follower_requests,
                R.string.menu_view_lists,
                R.string.menu_manage_lists,
                R.string.menu_outboxlisting,
                R.string.menu_accounts,
                R.string.menu_settings,
                R.string.menu_exit
        };

        /**
         * Creates the layout inflater from the given context.
         *
         * @param c The context where the View associated with this AppsAdapter
         *          is running
         */
        public AppsAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        /**
         * The number of items in the list is determined by the number of Integer
         * objects in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The count comes from the icon array, so mStringIds must have the same length.
            return mThumbIds.length;
        }

        /**
         * Returns the position itself as the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates the grid menu item from XML and sets the icon and the label
         * for the given position.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View reuse: the holder is created with a new cell and read back from the cell's tag
            // otherwise.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gridmenu_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text1);
                holder.icon = (ImageView) convertView.findViewById(R.id.image1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setImageResource(mThumbIds[position]);
            holder.text.setText(mStringIds[position].intValue());

            return convertView;
        }

        class ViewHolder {
            TextView text;
            ImageView icon;

        }
    }


    // Define a listener that responds to location updates
    private class MyLocationListener implements LocationListener   {
        /**
         * Every fix updates the stored coordinates. Only a fix that has an accuracy attaches them
         * to the tweet, and one better than 20 m stops further updates.
         */
        public void onLocationChanged(Location location) {
            Log.i(TAG, "GPS Location changed:  "+location.getLatitude() + " / "+location.getLongitude()   );
            current_longitude=location.getLongitude();
            current_latitude=location.getLatitude();
            if( location.hasAccuracy() ){
                Log.i(TAG, "Location Accuracy: "+location.getAccuracy()   );
                setGeoLocation( current_latitude, current_longitude  );
                if(location.getAccuracy()<20){
                    stopGPSListener();
                }
            }
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "GPS Provider status changed"  );
        }
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "GPS Provider enabled"  );
        }
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "GPS Provider disabled"  );
        }
    }

    /**
     * Horizontal flings longer than 120 px and faster than 200 px/s switch columns. Example: from
     * x 300 to 150 at -400 px/s is a left swipe, which shows the previous column. The spinner
     * field is looked up again on each swipe.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Null check, very rarely seen but good to have in that case we don't do anything
            //if e1 is null and even if e2 is null
            if ((e1 != null) && (e2 != null)) {
                if ((e1.getX() - e2.getX() > 120) && (Math.abs(velocityX) > 200)) {
                    //SWIPING TO LEFT
                    accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
                    accountSpinner.prevColumn();
                    showTweets(true);
                    result = true;
                } else if ((e2.getX() - e1.getX() > 120) && (Math.abs(velocityX) > 200)) {
                    //SWIPING TO RIGHT
                    accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
                    accountSpinner.nextColumn();
                    showTweets(true);
                    result = true;
                }
            }
            return result;
        }
    }


    /**
     * Options for one user: profile, direct message and reply. The user is fixed at construction,
     * taken from current_username in the one-argument form.
     */
    public class TweetUserDialog extends Dialog {
        String my_username;

        public TweetUserDialog(Context context) {
            super(context);
            my_username = current_username;
        }

        public TweetUserDialog(Context context, String username) {
            super(context);
            my_username = username;
        }

        @Override
        public void onStart() {
            Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
            buttonProfile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showProfile(my_username, getCachedApi().getTwitterApi().getAcount().getAccount_id());
                    dismiss();
                }
            });
            Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
            buttonDirect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendDirectMessage(my_username);
                    dismiss();
                }
            });

            Button buttonReply = (Button) findViewById(R.id.buttonReply);
            buttonReply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setReply(my_username);
                    dismiss();
                }
            });
            buttonProfile.setVisibility(View.VISIBLE);
            buttonDirect.setVisibility(View.VISIBLE);
            buttonReply.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_user);
            setTitle(getText(R.string.dialogtitle_user_options));
        }
    }


    /**
     * List picker that rebuilds its buttons on every start from the subscribed lists in the
     * database, each button tagged with its list uri. Refresh closes the picker and syncs, and the
     * sync reopens it.
     */
    public abstract class TwitterListDialog extends Dialog {
        LinearLayout buttonbox;
        Button buttonCancel;
        Button buttonRefresh;

        public TwitterListDialog(final Context context) {
            super(context);
        }

        public abstract void onSelectListener(String c);


        @Override
        public void onStart() {
            //CANCEL closes the dialog.
            buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            //REFRESH Retrieve my subscribed lists from Twitter.
            buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    refreshSubscribedLists();
                }
            });

            Log.i(TAG, "AccountDialog::onStart finished");
            buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
            buttonbox.removeAllViews(); //clear all buttons in case we are refreshing.

            //Add lists to the button list
            Iterator<TwitterApiWrapper.TwitterList> it = getCachedApi().DBgetSubscribedTwitterLists().iterator();

            //Change Description Text
            TextView desc = (TextView) findViewById(R.id.dialog_description);


            setTitle(getText(R.string.dialogtitle_selectlist));
            // An empty database list switches the title and description to the no-lists text and
            // shows no buttons.
            if (!it.hasNext()){
                setTitle(getText(R.string.dialogtitle_selectlist_no_lists));
                desc.setText(getText(R.string.dialog_list_select_no_lists));
            }else{


                desc.setText(getText(R.string.dialog_list_select_description));

                while (it.hasNext()) {
                    TwitterApiWrapper.TwitterList c = it.next();
                    Button b = new Button(getBaseContext());
                    b.setTag(c.getUri());
                    b.setText(c.toString());
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onSelectListener((String) v.getTag());
                        }
                    });
                    // Inserting at index 0 puts each new button on top, so the buttons appear in
                    // reverse order.
                    buttonbox.addView(b, 0);
                }
            }


        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_subscribedlists);
            Log.i(TAG, "TwitterListDialog::onCreate finished");
        }
    }


    /**
     * Variant built over a given list, with refresh hidden; the buttons come out in the same
     * reversed order.
     */
    public abstract class TwitterListDialogByName extends Dialog {
        LinearLayout buttonbox;
        List<TwitterApiWrapper.TwitterList> list;

        public TwitterListDialogByName(final Context context, List<TwitterApiWrapper.TwitterList> list) {
            super(context);
            this.list=list;
        }

        public abstract void onSelectListener(String c);


        @Override
        public void onStart() {
            //CANCEL closes the dialog.
            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
            buttonRefresh.setVisibility(View.GONE); //refresh button

            buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
            buttonbox.removeAllViews(); //clear all buttons in case we are refreshing.

            //Add lists to the button list
            Iterator<TwitterApiWrapper.TwitterList> it = list.iterator();

            //Change Description Text
            TextView desc = (TextView) findViewById(R.id.dialog_description);
            desc.setText(getText(R.string.dialog_list_select_description_no_refresh));

            while (it.hasNext()) {
                TwitterApiWrapper.TwitterList c = it.next();
                Button b = new Button(getBaseContext());
                b.setTag(c.getUri());
                b.setText(c.toString());
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onSelectListener((String) v.getTag());
                    }
                });
                buttonbox.addView(b, 0);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_subscribedlists);
            setTitle(getText(R.string.dialogtitle_selectlist));
        }
    }


    /**
     * Account picker whose buttons are built once in onCreate from the accounts of the shared API,
     * each tagged with its account id; subclasses act on the id in onSelectListener and dismiss
     * themselves.
     */
    public abstract class AccountDialog extends Dialog {
        LinearLayout buttonbox;

        public AccountDialog(Context context) {
            super(context);
        }

        public abstract void onSelectListener(int id);


        @Override
        public void onStart() {
            //CANCEL closes the dialog.
            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_accounts);
            setTitle(getText(R.string.dialog_complete_action_using));
            buttonbox = (LinearLayout) findViewById(R.id.buttonBox);

            Iterator<TwitterAccount> it = TwidroidActivity.capi.getAccounts().iterator();
            while (it.hasNext()) {
                TwitterAccount c = it.next();
                Button b = new Button(getBaseContext());
                b.setTag(new Integer(c.getAccount_id()));
                b.setText(c.toString());
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onSelectListener(((Integer) v.getTag()).intValue());
                    }
                });
                Log.i(TAG, "AccountDialog::onCreate >> "+c.toString());
                buttonbox.addView(b, 0);
            }

        }
    }


    /**
     * Caption and account choice for a pending upload. The caption starts as the current draft,
     * and OK uploads activity_result_upload_image_path with the chosen account.
     */
    public class AccountCaptionDialog extends Dialog {
        AccountSpinner dialogAccountSpinner;
        EditText editText;
        LinearLayout buttonbox;

        public AccountCaptionDialog(Context context) {
            super(context);
        }


        @Override
        public void onStart() {
            editText = (EditText) findViewById(R.id.caption);
            if (textMessage != null)
                editText.setText(textMessage.getText());
            dialogAccountSpinner = (AccountSpinner) findViewById(R.id.dialogAccountSpinner);
            dialogAccountSpinner.updateAccounts();
            Button buttonOk = (Button) findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Upload image and close
                    uploadImage(dialogAccountSpinner.getSelectedAccount(), activity_result_upload_image_path, editText.getText().toString());
                    dismiss();
                }
            });


            //CANCEL closes the dialog.
            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_upload_caption_and_account);
            setTitle(getText(R.string.dialog_label_caption));
        }
    }

    /**
     * Uploads a new profile image. A null result means success, and any string is the error to
     * show. After the upload it waits 5 seconds, drops the cached avatar, fetches the user again,
     * and copies the local file into the cache under the new avatar hash.
     */
    private class UpdateProfileImageTask extends AsyncTask<UpdateProfileImageParams, Void, String> {
        protected String doInBackground(UpdateProfileImageParams... url) {
            TwitterApiWrapper t;
            String errorcode = null;
            try {
                // A separate API wrapper is built for the given account, so the upload does not
                // switch the active account of the shared one.
                t = new TwitterApiWrapper(url[0].account);
                t.updateProfileImage(TwidroidActivity.this, url[0].url, TwidroidPreferences.imageCachePath);

                //Wait 5 seconds before reloading the user's avatar.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Profile API wait -- sleep interrupted");
                }
                ImageCache.deleteCacheFor(url[0].user.getAvatarHash());
                TwitterApiWrapper.User newuser = getCachedApi().getTwitterApi().show(url[0].user.screenName);
                ImageCache.fakeProfileImage(getBaseContext(), url[0].url, TwidroidPreferences.imageCachePath + newuser.getAvatarHash());


            } catch (TwitterException e) {
                Log.i(TAG, "Upload Twitter Exception");
                e.printStackTrace();
                errorcode = getText(R.string.alert_connection_failed).toString();
            } catch (FileNotFoundException e) {
                Log.i(TAG, "Upload FileNotFoundException Exception");
                e.printStackTrace();
                errorcode = getText(R.string.alert_connection_failed).toString();
            } catch (IOException e) {
                Log.i(TAG, "Upload IOException Exception");
                e.printStackTrace();
                errorcode = e.toString();
            } catch (Exception e) {
                Log.i(TAG, "Upload Exception Exception");
                e.printStackTrace();
                errorcode = e.toString();
            }
            return errorcode;

        }

        @Override
        protected void onPreExecute() {
            showSpinner(true);
            showLoadingDialog(getText(R.string.info_uploading).toString());
            // Set for the whole upload and cleared in onPostExecute or onCancelled.
            is_sending = true;
            // Watchdog of 24 seconds, the same value as PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT,
            // that cancels the task; onCancelled then reports the failure.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(24 * 1000); //wait 24 seconds
                        cancel(true);  //and then cancel
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        /**
         * Reached when the watchdog fires during a slow upload; resets the flags and shows the
         * profile-image failure.
         */
        @Override
        protected void onCancelled() {
            popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
            Log.i(TAG, "::Upload Photo Cancelled");
            is_sending = false;
            showSpinner(false);
            hideLoadingDialog();
            myShowDialog(DIALOG_ERROR);
        }

        /**
         * On success a toast appears and the list is redrawn; otherwise the returned string
         * becomes popupMessage for DIALOG_ERROR.
         */
        @Override
        protected void onPostExecute(String result) {
            showSpinner(false);
            hideLoadingDialog();
            is_sending = false;
            if (result == null) {
                //Success!
                Toast.makeText(TwidroidActivity.this, getText(R.string.info_profile_image_updated), Toast.LENGTH_LONG).show();
                showTweets(true);
            } else {
                //Something went wrong!
                popupMessage = result;
                Log.i(TAG, "Show error dialog with message: " + result);
                myShowDialog(DIALOG_ERROR);
            }
        }
    }

    //Handles key input.  Sends the tweet on Enter.
    public class CharKeyCounterListener implements View.OnKeyListener {
        /**
         * Enter is always consumed, so it never adds a newline; it sends unless send-on-enter is
         * disabled.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                //SEND TWEET on ENTER  (unless send on enter is disabled)
                if (!prefs.isDisableSendOnEnter()) {
                    sendTweet(accountSpinner.getSelectedAccount());
                }
                return true;
            } else {
                return false;
            }
        }
    }

	public interface ReadyListener {
		public void ready(boolean first, boolean second);
	}

	// Options dialog for a selected tweet: buttons for the links in its text
	// and for the actions on it.
	public class TweetDialog extends Dialog {
		/**
		 * Link and account handling runs in onStart, so it is redone each time the dialog opens.
		 */
		protected LayoutInflater mInflater;
		Context ctx;
		LinearLayout layout;

		public TweetDialog(Context context) {
			super(context);
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
		}

		/**
		 * Collects every URL, then the mentions and hashtags, and makes one button per item, each
		 * followed by a divider. The mention and hashtag loops stop at the first one-character
		 * match.
		 */
		public void populateLinks(LinearLayout buttonHolder) {
			LayoutInflater mInflater = LayoutInflater
					.from(TwidroidActivity.this.getBaseContext());
			tweetlinkarr = new ArrayList<CharSequence>();
			Pattern p = MyLinkify.WEB_URL_PATTERN;
			Matcher m = p.matcher(currentStatus.getText());

			while (m.find()) {
				tweetlinkarr.add(m.group());
			}

			Pattern p1 = TwitterApiPlus.USER_MATCHER;
			m = p1.matcher(currentStatus.getText());
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}

			p1 = TwitterApiPlus.HASHTAG_MATCHER;
			m = p1.matcher(currentStatus.getText());
			while (m.find() && m.group().trim().length() > 1) {
				Log.i(TAG, "Matcher: " + m.group());
				tweetlinkarr.add(m.group());
			}

			buttonHolder.removeAllViews();
			Object[] mychars = tweetlinkarr.toArray();
			Button b;
			for (Object mygroup : mychars) {
				Log.i(TAG, "Button Title: " + ((String) mygroup).trim());
				b = (Button) mInflater.inflate(R.layout.referencebutton, null);
				b.setText(((String) mygroup).trim());
				if (((String) mygroup).trim().startsWith("@")) {
					b.setCompoundDrawablesWithIntrinsicBounds(
							getBaseContext().getResources().getDrawable(
									R.drawable.tweet_viewprofile), null, null,
							null);
				} else {
					b.setCompoundDrawablesWithIntrinsicBounds(
							getBaseContext().getResources().getDrawable(
									R.drawable.tweet_view), null, null, null);
				}
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TweetDialog.this.dismiss();
						TwidroidActivity.this.removeDialog(DIALOG_URL_SELECTION);
						String group = ((Button) v).getText().toString();
						// A mention without / opens the profile, passing the profile URI form as
						// the user; @user/list opens that list; # starts a search; anything else
						// is treated as a web link.
						if (group.trim().startsWith("@")) {
							// Show profile or list
							if (!group.trim().contains("/")) {
								group = "twitter://com.braratra.twidroidprofile/"
										+ group.trim().substring(1);
								showProfile(group,
										currentStatus.account_id);
								trackEvent("tweetdialog", "open_profile");
							} else {
								setIpc_listuri("/" + group.trim().substring(1));
								Intent intent = new Intent(
										TwidroidActivity.this,
										ListTimeline.class);
								TwidroidActivity.this.startActivity(intent);
								trackEvent("tweetdialog", "open_list");
							}
						} else if (group.trim().startsWith("#")) {
							// Search
							performSearch(group.trim(), accountSpinner
									.getCurrentAccountId());
							trackEvent("tweetdialog", "hashtag", group);
						} else {
							if (!group.startsWith("http")) {
								group = "http://" + group;
							}
							Uri uri = Uri.parse(group);
							trackEvent("tweetdialog", "url", group);

							if (group.contains("http://tweetphoto.com")
									|| group.contains("http://plixi.com")) {
								Intent intent = new Intent(TwidroidActivity.this,
										PlixiPreview.class);
								intent.setData(uri);
								TwidroidActivity.this.startActivity(intent);
							} else {
								if (prefs.isEnableInlineBrowser()
										&& !uri.getScheme()
												.equals("market")) {
									Intent intent = new Intent(
											TwidroidActivity.this,
											ImagePreview.class);
									intent.setData(uri);
									TwidroidActivity.this.startActivity(intent);
								} else {
									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW, uri);
									intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(
											Browser.EXTRA_APPLICATION_ID,
											TwidroidActivity.this.getPackageName());
									TwidroidActivity.this.startActivity(intent);
								}

							}
						}
					}
				});
				buttonHolder.addView(b);
				// The divider copies the layout params of the dialog's own referenceDivider view.
				View divider = new View(TwidroidActivity.this.getBaseContext());
				divider.setLayoutParams(findViewById(R.id.referenceDivider)
						.getLayoutParams());
				divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
				buttonHolder.addView(divider);
				buttonHolder.invalidate();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_tweet);
			setTitle(getText(R.string.dialogtitle_tweet_options));
			layout = (LinearLayout) findViewById(R.id.list);
		}

		@Override
		public void onStart() {
			// When the author is not one of the user's accounts, the account that loaded the tweet
			// becomes the active API account, and the spinner follows through a post.
			if (!getCachedApi().setAccountByUserId(
					(int) currentStatus.sender_id)) {
				final int order_id = getCachedApi()
						.getAccountOrderIdFromAccountId(
								currentStatus.account_id);
				if (accountSpinner != null) {
					mHandler.post(new Runnable() {
						public void run() {
							accountSpinner.setSelection(order_id);
						}
					});
				}
				getCachedApi().setAccountById(order_id);
			}
			populateLinks((LinearLayout) findViewById(R.id.links));

			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentStatus != null) {
						showProfile(currentStatus.user_screenname,
								currentStatus.account_id);
					}
					TweetDialog.this.dismiss();
				}
			});

			Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
			buttonCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetCopyToClipBoard();
					TweetDialog.this.dismiss();
				}
			});

			// The live preview button appears only when live preview is enabled; it selects
			// selectable_item.
			if (isLivePreviewEnabled) {

				Button livePreviewStart = (Button) findViewById(R.id.livePreviewStart);
				livePreviewStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLivePreviewWindow(true);
						selectItem(selectable_item);
						TweetDialog.this.dismiss();
					}
				});
			} else {
				findViewById(R.id.livePreviewStart)
						.setVisibility(View.GONE);
				findViewById(R.id.livePreviewStartDivider).setVisibility(
						View.GONE);
			}

			Button buttonConversation = (Button) findViewById(R.id.buttonViewConv);
			buttonConversation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TwidroidActivity.this,
							ConversationView.class);
					// The conversation view receives the tweet and the account through the static
					// slots.
					setIpc_tweet_id(currentStatus.id);
					setIPCAccountId(currentStatus.account_id);
					TwidroidActivity.this.startActivity(intent);
					TweetDialog.this.dismiss();

				}
			});
			View buttonConversationDidvider = (View) findViewById(R.id.buttonViewConvDivider);
			// The conversation button is offered only for replies.
			if (currentStatus.in_reply_to_status_id > 0) {
				buttonConversation.setVisibility(View.VISIBLE);
				buttonConversationDidvider.setVisibility(View.VISIBLE);
			} else {
				buttonConversation.setVisibility(View.GONE);
				buttonConversationDidvider.setVisibility(View.GONE);
			}

			Button buttonMap = (Button) findViewById(R.id.buttonMap);
			buttonMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = getBaseContext();
					// The map link uses the tweet's coordinates as its query.
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							android.net.Uri
									.parse("http://maps.google.com/maps?q="
											+ currentStatus.latitude + ","
											+ currentStatus.longitude + " "));
					intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID,
							context.getPackageName());
					TwidroidActivity.this.startActivity(intent);
					TweetDialog.this.dismiss();
					trackEvent("tweet", "show_map");

				}
			});
			View buttonMapDidvider = (View) findViewById(R.id.buttonMapDivider);
			// The map button appears only when both coordinates are non-zero.
			if (currentStatus.latitude != 0 && currentStatus.longitude != 0) {
				buttonMap.setVisibility(View.VISIBLE);
				buttonMapDidvider.setVisibility(View.VISIBLE);
			} else {
				buttonMap.setVisibility(View.GONE);
				buttonMapDidvider.setVisibility(View.GONE);
			}

			Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
			buttonReTweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetRetweet();
					TweetDialog.this.dismiss();
				}
			});

			Button buttonReTweetWithComment = (Button) findViewById(R.id.buttonReTweetwithComment);
			buttonReTweetWithComment
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tweetRetweetWithComment();
							TweetDialog.this.dismiss();
						}
					});

			Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
			buttonDirect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDirectMessage(TwidroidActivity.this.currentStatus.user_screenname);
					TweetDialog.this.dismiss();
				}
			});

			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delete runs on the UI thread after switching to the tweet's account; a
					// refusal for another user's tweet gets its own message.
					TweetDialog.this.dismiss();
					if (!getCachedApi().setAccountByUserId(
							(int) TwidroidActivity.this.currentStatus.sender_id)) {
						final int order_id = getCachedApi()
								.getAccountOrderIdFromAccountId(
										TwidroidActivity.this.currentStatus.account_id);
						if (accountSpinner != null) {
							mHandler.post(new Runnable() {
								public void run() {
									accountSpinner.setSelection(order_id);
								}
							});
						}
						getCachedApi().setAccountById(order_id);
					}

					try {
						capi.getTwitterApi().destroyTweet(
								TwidroidActivity.this.currentStatus.id);
						deleteCachedTweet(TwidroidActivity.this.currentStatus.id);
						Toast.makeText(TwidroidActivity.this,
								getText(R.string.info_tweet_deleted),
								Toast.LENGTH_LONG).show();
					} catch (TwitterException e) {
						try {
							if (e.toString().contains(
									"You may not delete another user's status.")) {
								popupMessage = getText(
										R.string.alert_cant_delete_others_tweets)
										.toString();
							}
							myShowDialog(DIALOG_ERROR);
						} catch (Exception ee) {
							mHandler.post(new Runnable() {
								public void run()
								{
									myShowDialog(DIALOG_ERROR);
								}
							});
							return;
						}
					} catch (Exception e) {
					}

					try
					{
						trackEvent("tweet", "delete");
						// The list is redrawn even after a failed delete.
						showTweets(true);
					}
					catch(Exception e)
					{
						mHandler.post(new Runnable() {
							public void run() 
							{
								myShowDialog(DIALOG_ERROR);
							}
						});
						
					}

				}

			});

			Button buttonSpam = (Button) findViewById(R.id.buttonSpam);
			buttonSpam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myShowDialog(DIALOG_REPORT_SPAM);
					trackEvent("tweet", "report_spam");
					TweetDialog.this.dismiss();
				}

			});

			Button buttonReply = (Button) findViewById(R.id.buttonReply);
			buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReply();
					TweetDialog.this.dismiss();
				}
			});

			Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
			buttonReplyAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReplyAll();
					TweetDialog.this.dismiss();
				}
			});
			View buttonReplyAllDivider = (View) findViewById(R.id.referenceDividerReplyAll);

			Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
			buttonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeFavorite(currentStatus);
					TweetDialog.this.dismiss();
				}
			});

			Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
			buttonUnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					destroyFavorite(currentStatus);
					TweetDialog.this.dismiss();
				}
			});

			// The favorite and unfavorite buttons exclude each other, following the tweet's flag.
			if (currentStatus.favorite) {
				buttonFavorite.setVisibility(View.GONE);
				buttonUnFavorite.setVisibility(View.VISIBLE);
			} else {
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonUnFavorite.setVisibility(View.GONE);
			}

			Button buttonShare = (Button) findViewById(R.id.buttonShare);
			buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetShare();
					TweetDialog.this.dismiss();
				}
			});

			// Own tweets offer delete; tweets by others offer a spam report.
			if (getCachedApi().getAccount().getUser_id() == currentStatus.sender_id) {
				buttonDelete.setVisibility(View.VISIBLE);
				buttonSpam.setVisibility(View.GONE);
			} else {
				buttonDelete.setVisibility(View.GONE);
				buttonSpam.setVisibility(View.VISIBLE);
			}
			// split drops trailing empty parts: hi @bob gives two parts and shows reply all, while
			// hi@ gives one part and hides it.
			if (currentStatus.getText().split("@").length > 1) {
				buttonReplyAll.setVisibility(View.VISIBLE);
				buttonReplyAllDivider.setVisibility(View.VISIBLE);
			} else {
				buttonReplyAll.setVisibility(View.GONE);
				buttonReplyAllDivider.setVisibility(View.GONE);
			}
			// Retweet is hidden for tweets that are not public.
			if (currentStatus.is_public) {
				buttonReTweet.setVisibility(View.VISIBLE);
			} else {
				buttonReTweet.setVisibility(View.GONE);
			}
			buttonProfile.setVisibility(View.VISIBLE);
			buttonDirect.setVisibility(View.VISIBLE);
			buttonReply.setVisibility(View.VISIBLE);
			
			((ScrollView) findViewById(R.id.scrollView)).scrollTo(0, 0);
			
		}
	}
}
