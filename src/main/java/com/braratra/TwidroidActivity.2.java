package com.braratra;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.TweetAdapter;
import com.braratra.misc.ThemeProvider;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;
import com.braratra.ui.MyImageButton;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public class TwidroidActivity extends ListActivity implements SensorEventListener {
    static TwitterApiPlus capi = null;
    public TwidroidPreferences prefs;
    GridView gridMenu;
    protected View mNextImageView, mPrevImageView;
    GestureDetector gestureDetector;
    ImageButton photoButton;

    static String TAG = "TwidroydActivity";

    protected TextView mAccountNameView;
    MyImageButton inboxButton;
    TweetAdapter listadapter;
    List tweetlists = new ArrayList();
    ImageView shortenButton;
    AccountSpinner accountSpinner;
    ProgressBar actvitySpinner;
    TextView activityText;
    MyEditText textMessage;
    TextView version_view;

    public Handler mHandler;

    boolean forceRefresh = false;


    public void notifyTwidroidUpdates() {
        Intent intent1 = new Intent("twidroid.broadcast");
        sendBroadcast(intent1);

    }

    protected void assignActionLayouts() {

        // photo, shorten and update must exist in the layout. geolocation is optional.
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

    private String optionalAdTargetingKeywords ="";

    public void setAdTargetingKeywords(String keywords){
        this.optionalAdTargetingKeywords=keywords;
        Log.i(TAG, "Targeting Keywords: " + this.optionalAdTargetingKeywords);
    }
    protected long jump_to_tweet_id = -1;
    protected boolean no_user_scroll_interaction = true;
    public TwitterApiWrapper.Tweet currentStatus;

    public Location getLocation() {
       Location currentLocation = null;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
         currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Falls back to the network provider when GPS has no fix or reports accuracy of exactly
        // 0.0, and only if a "network" provider exists. May return null.
        if ((currentLocation == null || currentLocation.getAccuracy() == 0.0) && lm.getAllProviders().contains("network")) {
            try {
                 currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
                currentLocation = null;
            }

        }
    return currentLocation;
    };

    public String generateAdServerConfigurationUrl(String username, Location currentLocation){

        String androidUID=Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Fallback used when ANDROID_ID is unavailable, so the auid parameter is never null.
        if (androidUID==null){
            androidUID="1111111111111111111";
        }
       // A null username is sent as the text "null". The locale, language and country are not
       // URL-encoded. Latitude and longitude are added only when a location is given.
       return ("http://api.adconfig.example/tweetupintro/ads/?u=" + URLEncoder.encode(String.valueOf(username))
                + "&v=" + URLEncoder.encode(getText(R.string.version_info).toString())
                + "&locale=" + Locale.getDefault().toString()
                + "&auid=" + androidUID
                + "&lang=" + Locale.getDefault().getLanguage() + "&cc=" + Locale.getDefault().getCountry()
                + (null == currentLocation ? ""
                : ("&lat=" + String.valueOf(currentLocation.getLatitude()) + "&lon="
                + String.valueOf(currentLocation.getLongitude()))));
    };




    public void handleGridMenuClicks(int position) {
        Intent intent;
        // Positions must follow the item order of AppsAdapter. Any position outside 0 to 13 does
        // nothing.
        switch (position) {
            case 0:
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
                // The time-based salt gives each nearby search its own data URI.
                startActivity(new Intent(TwidroidActivity.this, TwitterSearch.class).setData(Uri.parse("file://nearby?salt=" + System.currentTimeMillis())));

                break;
            case 5:
                intent = new Intent(TwidroidActivity.this, MutedUsers.class);
                startActivity(intent);
                break;
            case 6:
                myShowDialog(852);
                break;
            case 7:
                startActivity(new Intent(TwidroidActivity.this, FollowerRequests.class));

                break;
            case 8:
                myShowDialog(87);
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

    boolean isGridMenuOpen() {
        boolean gridOpen = false;
        RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);
        // Uses the gridMenu field when it is set. Otherwise the holder's visibility decides.
        if (gridMenu != null) {
            gridOpen = (gridMenu.getVisibility() == View.VISIBLE);
        } else if (gridMenu_holder != null) {
            gridOpen = (gridMenu_holder.getVisibility() == View.VISIBLE);
        }

        return gridOpen;
    }

    /**
     * Hides both the grid and its holder, since either one may be the view that is shown.
     */
    void closeGridMenu() {
        if (gridMenu != null) {
            gridMenu.setVisibility(View.GONE);
        }
        RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);

        if (gridMenu_holder != null) gridMenu_holder.setVisibility(View.GONE);
    }

    protected void assignDockLayouts(final int active_dock_icon) {

        final GridView gridMenu = (GridView) findViewById(R.id.gridmenu);
        final RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);

        // The animation is only loaded when SDK_COMPAT_VERSION is above 4. Otherwise the menu
        // opens without animation.
        final Animation gridAnimation = (TwidroidCustomization.SDK_COMPAT_VERSION > 4) ? AnimationUtils.loadAnimation(TwidroidActivity.this, R.anim.boing) : null;

        View title_layout = findViewById(R.id.screen);

        if (title_layout != null && prefs != null) {
            TypedArray a = obtainStyledAttributes(null, R.styleable.DockHolder);
            ThemeProvider.handleTitleBarBackgroundThemeAssignment(this, prefs, title_layout, a);

            // The layout must contain title_divider_view whenever the screen view is present.
            // Index 1 of DockHolder supplies the divider drawable.
            findViewById(R.id.title_divider_view).setBackgroundDrawable(a.getDrawable(1));

            if (findViewById(R.id.title_divider_1) != null)
                findViewById(R.id.title_divider_1).setBackgroundDrawable(a.getDrawable(1));
            if (findViewById(R.id.title_divider_2) != null)
                findViewById(R.id.title_divider_2).setBackgroundDrawable(a.getDrawable(1));

            // The typed array is recycled only after all three divider lookups are done.
            a.recycle();
        }

        if (gridMenu != null) {


            gridMenu.setAdapter(new AppsAdapter(TwidroidActivity.this));

            gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The holder is hidden before the click is dispatched, so the menu is already
                    // closed when the target screen opens.
                    gridMenu_holder.setVisibility(View.GONE);
                    handleGridMenuClicks(position);
                }
            });


        }


        // prefs must be set before this point. A cache colour hint of 0 stops the list from
        // drawing its default hint over the black background while scrolling.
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
        tweetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkStartwithListOnDefault() == false) {
                    Intent intent = new Intent(TwidroidActivity.this, TwidroidClient.class);
                    startActivity(intent);
                }
            }
        });

        // active_dock_icon 1 to 4 marks the tweet, replies, inbox or search button as active.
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

        if (prefs != null && prefs.isLightMenuBarEnabled()) findViewById(R.id.dock_holder).setVisibility(View.GONE);

        grid_menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gridMenu != null) {
                    // Opening the menu hides the tweet box and takes focus. The other branch
                    // closes it.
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

        if (refresh_button != null) refresh_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Set before updateTweets so that call sees the request as forced. A
                // TwitterException shows dialog 1.
                forceRefresh = true;
                try {
                    updateTweets();
                } catch (TwitterException e) {
                    myShowDialog(1);
                }
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                last_visibleItem_position = firstVisibleItem;

            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Reaching idle ends any pending jump (-1 means none), re-enables load
                        // more and records that the user has scrolled.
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

    int last_visibleItem_position;


    protected void assignHoverButtonLayouts(final AccountSpinner accountSpinner) {

    /* Initialise the hover menu buttons */

        mNextImageView = findViewById(R.id.next_image);
        mPrevImageView = findViewById(R.id.prev_image);


        mAccountNameView = (TextView) findViewById(R.id.columntext);
        accountSpinner.setTextView(mAccountNameView, this);

        accountSpinner.setMergedViewByDefault(prefs.isShowMergedView());

        mNextImageView.setOnClickListener(new View.OnClickListener() {
            // Switching column also jumps the list to the top before the tweets are shown again.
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

        // Swipe gestures are attached only when the preference allows them.
        if (!prefs.disableSwipeGesture()) {
            gestureDetector = new GestureDetector(new MyGestureDetector());
            getListView().setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }

        listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
        // Load more is turned off only when the merged view is shown with more than one account.
        setLoadMore(!prefs.isShowMergedView() || !accountSpinner.isMultiAccount());
        setListAdapter(listadapter);

    }

    public void restoreState() {
        try {
            // The saved draft is written back once and then cleared, so a later call will not
            // restore it again. Any failure is only logged.
            if (textMessage != null && prefs.getEditText(TwitterApiPlus.getDB(TwidroidActivity.this)) != null) {
                textMessage.setText(TwidroidActivity.this.prefs.getEditText(TwitterApiPlus.getDB(TwidroidActivity.this)));

            }
            TwidroidActivity.this.prefs.setEditText(TwitterApiPlus.getDB(TwidroidActivity.this), null);
        } catch (Exception e) {
            Log.i(TAG, "TwidroydActivity.restoreState exception: " + e.toString());
        }

    }

    /**
     * Any failure, such as views not yet assigned, is ignored so the spinner never interrupts the
     * caller.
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
     * These statics carry values between activity instances for the whole process. They stay set
     * until something overwrites them.
     */
    private static boolean ipc_is_list_override = false;
    private static boolean ipc_opentweetbox_override = false;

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

    private static String ipc_listuri = null;

    public static String getIpc_listuri() {
        return ipc_listuri;
    }

    public static void setIpc_listuri(String ipc_listuri) {
        TwidroidActivity.ipc_listuri = ipc_listuri;
    }

    private static long ipc_tweet_id = -1;

    public static long getIpc_tweet_id() {
        return ipc_tweet_id;
    }

    public static void setIpc_tweet_id(long ipc_tweet_id) {
        TwidroidActivity.ipc_tweet_id = ipc_tweet_id;
    }

    private static String ipc_reply_text = null;

    public static String getIPCReplyText() {
        return ipc_reply_text;
    }

    public static void setIPCReplyText(String ipc_reply_text) {
        TwidroidActivity.ipc_reply_text = ipc_reply_text;
    }

    private static String ipc_username = null;

    public static void setIPCUsername(String theusername) {
        ipc_username = theusername;
    }

    public String getIPCUsername() {
        return ipc_username;
    }

    private static int ipc_account_id = -1;

    public static void setIPCAccountId(int account_id) {
        ipc_account_id = account_id;
    }

    public int getIPCAccountId() {
        return ipc_account_id;

    }

    public boolean checkStartwithListOnDefault() {
        boolean result = false;
        if (prefs.isListOnStartup() && !isIPCListOverride()) {

            String listuri = prefs.getStartupList();
            // With no saved startup list, the loop overwrites listuri each time, so the last
            // subscribed list wins. If there are none, listuri stays null and nothing starts.
            if (listuri == null) {
                for (TwitterApiWrapper.TwitterList acc : this.getCachedApi().DBgetSubscribedTwitterLists()) {
                    listuri = acc.getUri();
                }

            }
            if (listuri != null) {
                setIpc_listuri(listuri);


                Intent intent = new Intent(TwidroidActivity.this, ListTimeline.class);
                // The time parameter makes every launch URI distinct.
                intent.setData(Uri.parse("http://com.twidroid.list" + listuri + "?time=" + System.currentTimeMillis()));
                startActivity(intent);

                result = true;
            }


        }
        // Always clears the override, so it suppresses the startup list for one call only.
        setIPCListOverride(false);
        // True means the list timeline was started, so the tweet button skips opening
        // TwidroidClient.
        return result;
    }

    public void showProfile(String username, int account_id) {
        Intent intent = new Intent(TwidroidActivity.this, TwidroidProfile.class);
        // The username and account id go through the statics before the profile activity starts,
        // so they are in place when it reads them.
        setIPCUsername(username);
        Log.i(TAG, "u1: " + username);
        setIPCAccountId(account_id);
        intent.setData(Uri.parse("http://twitter.com/" + username));
        startActivity(intent);
    }

    protected String popupMessage = "Connection failed.";


    public void setUpdateText(String text) {
        // A trailing space is appended so typing can continue straight after a mention. The caret
        // is then moved to the end.
        textMessage.setText(text + " ");
        textMessage.requestFocus();
        try {
            textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
            if (version_view != null)
                version_view.setText(new Integer(140 - textMessage.getText().toString().trim().length()).toString());
        } catch (Exception e) {

        }
    }

    protected long TweetReplyToId = -1;

    public void setPopUpMessage(String myPopUpMessage) {
        Log.i(TAG, "PopUp Message " + myPopUpMessage);
        popupMessage = myPopUpMessage;

    }

    public void setTweetReplyToId(long reply_to_xid) {
        Log.i(TAG, "Reply To Message XID " + new Long(reply_to_xid));
        TweetReplyToId = reply_to_xid;

    }

    /**
     * capi is static, so every activity in the process shares one API instance. It is rebuilt
     * whenever its database has been closed, and max tweets is re-applied on each call so
     * preference changes take effect without rebuilding.
     */
    public TwitterApiPlus getCachedApi() {
        // Creates prefs lazily so this can run before the activity has set up its preferences.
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

        this.capi = new TwitterApiPlus(this.getApplicationContext(), this.prefs.getMaxTweets());
    }


    public void setRecipient(String username) {

    }

    public void setReply(String tweetUser) {

        this.setUpdateText("@" + tweetUser);

        // Uses the last location from the best enabled provider. If there is no location, the
        // exception is caught and no geo location is set.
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

    public void setReply() {

        // Does nothing when no status is selected. The reply account is chosen from the status's
        // in_reply_to_user_id.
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

    ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();

    public void setReplyAll() {

        setTweetReplyToId(currentStatus.id);
        accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);
        // currentStatus must be non-null here. Example: author "alice", text "hi @bob @me", own
        // account "me" gives "@alice  @bob", with a double space because of the trailing space
        // here and the leading space added below.
        String tweettext = "@" + currentStatus.user_screenname + " ";


        tweetlinkarr = new ArrayList<CharSequence>();
        String new_username;
        Matcher matcher = TwitterApiPlus.USER_MATCHER.matcher(currentStatus.getText());
        // Stops at the first match that trims to one character or less, so no mention after such a
        // match is added.
        while (matcher.find() && matcher.group().trim().length() > 1) {
            new_username = matcher.group();

            // skip mentions of the user's own accounts
            boolean is_my_username = false;
            for (TwitterAccount acc : this.getCachedApi().getAccounts()) {
                // Exact, case-sensitive compare against "@" plus each account name. Only an exact
                // match is left out of the reply.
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
        // setUpdateText adds a trailing space after the appended text.
        this.setUpdateText(textMessage.getText() + tweetText);
        showTweetBox(true);
    }


}
