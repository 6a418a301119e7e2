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

public class TwidroidActivity extends ListActivity implements SensorEventListener {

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
	/**
	 * 345600000 ms is four days; the update check below uses 86400000 ms, one day.
	 */
	static final long CHECK_FOR_NAGSCREEN_INTERVAL = 345600000L;
	static final long CHECK_FOR_UPDATE_INTERVAL = 86400000L;
	/**
	 * The progress handler uses this as a 60 × 3 = 180 ms step delay.
	 */
	static final long CLEANUP_INTERVAL = 60L;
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
	public static final int PROGRESS_UPDATE = 18888;
	/**
	 * This is the same key the platform Activity uses for managed dialogs in the saved instance
	 * state.
	 */
	private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";
	static final int SEND_MESSAGE = 6;
	static final int SPLASH_SCREEN = 5;
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String TWITTER_DEFAULT_PROFILE_IMAGE = "http://static.twitter.com/images/default_profile_normal.png";
	protected static final int favorite_MENU_ID = 9;
	private static String ipc_search_text;
	protected static final int viewlists_MENU_ID = 17;
	public static int MAX_LOAD_MORE = 50;
	static String TAG = "TwidroydActivity";
	/**
	 * This is static and so shared by every instance. The progress handler reads it to decide
	 * whether to keep stepping.
	 */
	static boolean isUpdating = false;
	static boolean firstRun = false;
	static boolean isExiting = false;
	static boolean firstRefresh = true;
	static boolean is_sending = false;
	/**
	 * This is shared by every activity instance and replaced on each onCreate with getCachedApi().
	 */
	static TwitterApiPlus capi = null;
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
	public TwitterApiWrapper.DirectMessage currentMessage;
	public TwitterApiWrapper.Tweet currentStatus;
	double current_latitude;
	double current_longitude;
	long current_place_id;
	public String current_username;
	private ProgressDialog dialogLoading;
	GestureDetector gestureDetector;
	GridView gridMenu;
	MyImageButton inboxButton;
	int last_visibleItem_position;
	TweetAdapter listadapter;
	protected TextView mAccountNameView;
	public Handler mHandler;
	protected View mNextImageView;
	protected View mPrevImageView;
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
	protected String popupMessage = "Connection failed.";
	protected long TweetReplyToId = -1L;
	String customDialogTitle = "Twidroyd";
	ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();
	MyLocationListener myLocationListener = null;
	boolean is_showuser_override = false;
	boolean isLivePreviewEnabled = false;
	public boolean dismiss_onscreen_controls = false;
	int isFollowing = 0;
	boolean isBlocked = false;
	boolean isMe = false;
	boolean isDM = true;

	public void setContentView(int id) {
		super.setContentView(id);
		handleLightMenuBar();
		// Every layout set through here gets the light menu bar, and a tap on left_text scrolls
		// back to the top. Any exception from jump_to_top is dropped.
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

	public void checkMessageIndicators() {
		View dm = findViewById(R.id.indicator_dm);
		View replies = findViewById(R.id.indicator_replies);
		// If either indicator is absent from the layout, neither is touched.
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

	boolean overrideInvertedBackground = false;
	boolean postLocation = false;
	/**
	 * 140 is the classic tweet length limit.
	 */
	static final int TWITTER_WARN_LIMIT = 140;
	public static final int ACTIVITY_PICASA_RESULT = 17881;
	public static final int ACTIVITY_YOUTUBE_RESULT = 17881;
	public static final int RESULT_BACK_KEY = 99;
	static final int ACTIVITY_ACCOUNTS = 101;
	static final int DIALOG_RETWEET_AREYOUSURE = 380;
	public boolean recoverable_error = true;
	protected long jump_to_tweet_id = -1;
	protected boolean no_user_scroll_interaction = true;
	static final int DIALOG_SHORT_WITH_TWITLONGER = 390;
	public String twitlonger_id = null;
	public String activity_result_upload_image_path;

	protected boolean is_return_from_plugin = false;
	static final int ACTIVITY_PLUGIN_GET = 84;

	final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(Color.RED);
	final StyleSpan appWidgetBoldStyle = new StyleSpan(android.graphics.Typeface.BOLD);

	List tweetlists = new ArrayList();

	boolean isKeyBoardOpen = false;
	String current_url = null;

	protected Animation mHideNextImageViewAnimation = new AlphaAnimation(1.0f, 0.0f);
	protected Animation mHidePrevImageViewAnimation = new AlphaAnimation(1.0f, 0.0f);
	protected Animation mShowNextImageViewAnimation = new AlphaAnimation(0.0f, 1.0f);
	protected Animation mShowPrevImageViewAnimation = new AlphaAnimation(0.0f, 1.0f);

	protected void trackPageView(final String page) {
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			// Each event gets its own short-lived thread so the Flurry call stays off the UI
			// thread.
			new Thread(new Runnable() {
				public void run() {
					FlurryAgent.onEvent(page);
					FlurryAgent.onPageView();
				}
			}).start();
		}
	}

	public void trackEvent(final String category, final String action) {
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			new Thread(new Runnable() {
				public void run() {
					FlurryAgent.onEvent(category + "/" + action);
				}
			}).start();
		}
	}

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

	public void onStart() {
		super.onStart();
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
			// Location reporting is off and the criteria are coarse and low-power. Both are set
			// before onStartSession so the session starts with them.
			FlurryAgent.setReportLocation(false);
			Criteria crit = new Criteria();
			crit.setPowerRequirement(Criteria.POWER_LOW);
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			FlurryAgent.setLocationCriteria(crit);
			FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);
		}
	};

	public void onStop() {
		super.onStop();
		if (TwidroidCustomization.ENABLE_FLURRY_LOGGER)
			FlurryAgent.onEndSession(this);
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this, "http://api.logcollector.example/suggest/logcollector.php");
		prefs = new TwidroidPreferences(this);
		// This runs before onStart, so a custom Flurry key from the preferences is in place when
		// the session starts.
		setupFlurryTrackingKeys();
		// The premium flag is static and only ever switched on here. Once true, it stays true for
		// the process even if the preference is later cleared.
		if (TwidroidCustomization.PREMIUM_ENABLE == false && prefs.isEnablePremium()) {
			TwidroidCustomization.PREMIUM_ENABLE = true;
		}

		capi = getCachedApi();
		// MAX_TWEETS is static, and the preference is read only while it is below 50. A value of
		// 50 or more that is already set is kept.
		if (TwitterApiPlus.MAX_TWEETS < 50) {
			TwitterApiPlus.MAX_TWEETS = prefs.getMaxTweets();
		}

		// without stored credentials, fall back to the splash screen
		handleAccountSetup();

		// This still runs after handleAccountSetup has called finish(), since finish() does not
		// end onCreate.
		setTheme(prefs.getTheme());
		popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
		is_sending = false;
		isExiting = false;
		mHandler = new Handler() {

			public void handleMessage(Message message) {
				switch (message.what) {
				case PROGRESS_UPDATE:

					// step the progress bar up by one until it reaches the requested value
					if (actvitySpinner.getProgress() < message.arg1) {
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
							// While isUpdating is set, every handled message schedules the next
							// value 180 ms later (CLEANUP_INTERVAL 60 × 3), so the bar keeps
							// creeping forward between real updates. Once isUpdating clears, the
							// chain stops after the message in hand.
							mHandler.sendMessageDelayed(msg, CLEANUP_INTERVAL*3);

						}
					} else {
						// A value at or below the current progress only refreshes the text. A late
						// or repeated update therefore never moves the bar backwards and starts no
						// new chain.
						if (message.obj != null && activityText != null) {
							activityText.setText((CharSequence) message.obj);
							activityText.invalidate();
						}
					}
					break;
				// Any other what value is taken as the progress number itself, so a message with
				// what 40 sets the dialog to 40.
				default:
					if (mProgressDialog != null)
						mProgressDialog.setProgress(message.what);
					break;

				}
			}
		};

	}

	private void setupFlurryTrackingKeys() {
		if (prefs.getCustomFlurryKey() != null) {
			// This replaces the static key for the whole process, not just for this activity.
			TwidroidCustomization.FLURRY_APP_KEY = prefs.getCustomFlurryKey();
		}

	}

	private void handleAccountSetup() {

		TwitterAccount account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
		if (!account.has_credentials()) {
			// Check if a backup exists and restore it
			Log.i(TAG, "Check for backup file");
			TwitterAccount.checkBackupFile(TwitterApiPlus.getDB(getBaseContext()));
			// Read the account again, since the instance above was built before the backup was
			// restored and still reports no credentials.
			account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));

		}

		// An intent with action "login" is let through without credentials, so the login flow
		// itself is not bounced back to the splash screen.
		if (!account.has_credentials()
				&& (getIntent().getAction() == null || !getIntent().getAction().equals("login"))) {

			// CLEAR_TOP closes any activities above an existing splash instance in the task
			// instead of stacking another one.
			Intent intent = new Intent(this, TwidroidSplash.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	protected Runnable mDismissOnScreenControlsRunnable;

	public void setLoadMore(boolean loadmore) {
		if (listadapter != null)
			listadapter.setLoadMore(loadmore);
	}

	public void handleLightMenuBar() {
		// This does nothing while prefs is null, which is the case until onCreate has built it.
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
			// This needs tweetbutton inside a LinearLayout whenever window_title_holder exists.
			// The tweet and refresh buttons and both dividers are replaced by one button that
			// opens the grid menu.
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
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The grid is built on the first tap and added to listview_holder; later
						// taps only toggle its visibility.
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
							gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
									((View) view.getParent()).setVisibility(View.GONE);
									// Positions 0 to 5 are fixed. Later ones are passed on
									// zero-based, so position 8 becomes 2.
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
										// This is set before updateTweets is called, so the
										// refresh started from the menu is flagged as forced.
										forceRefresh = true;
										try {
											updateTweets();
										} catch (TwitterException e) {
											// A failed refresh shows the generic error dialog
											// instead of propagating out of the click handler.
											myShowDialog(DIALOG_ERROR);
										}
										break;
									case 5:
										toggleTweetbox();
										break;

									default:
										// entries after the six built-in ones
										handleGridMenuClicks(position - 6);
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

	public void setProgressAndMessage(final int progess, final CharSequence message) {
		// Without a progress bar in the layout nothing happens, not even the text update.
		if (actvitySpinner != null) {
			// The runnable is queued on the same handler just before the message, so the bar
			// already equals progess when the PROGRESS_UPDATE message runs. The handler then takes
			// its text-only branch and no creeping chain starts. This needs mHandler, which is
			// only created in onCreate.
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

	public boolean handleATKeywithAutocompleteDialog(int level, KeyEvent msg) {
		// Returning true tells the caller the @ key was handled. With autocomplete off, the key
		// falls through as false.
		if (level == KeyEvent.KEYCODE_AT && prefs.isEnableAutocomplete()) {
			showTweetBox(true);
			myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
			return true;
		}
		return false;
	}

	private float x;
	private float y;
	private float z;
	private float last_x, last_y, last_z;
	private long lastUpdate = -1;
	private SensorManager sensorMgr;
	private static final int SHAKE_THRESHOLD = 2200;
	protected boolean disableShake = false;

	boolean forceRefresh = false;

	long benchMark = 0;

	private long noNewAdRequestBefore = 0;

	String upgradeToProMessage;

	private String optionalAdTargetingKeywords = "";

	int selectable_item = 0;

	LargeTweetViewHolder largeTweetViewHolder = new LargeTweetViewHolder();

}
