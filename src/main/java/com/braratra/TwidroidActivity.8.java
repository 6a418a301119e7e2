package com.braratra;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.TweetAdapter;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.MyLinkify;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.FlingableRelativeLayout;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

public class TwidroidActivity extends ListActivity
        implements SensorEventListener {
    static String TAG = "TwidroydActivity";
    public TwidroidPreferences prefs;
    public Handler mHandler;
    public TwitterApiWrapper.Tweet currentStatus;
    String current_url = null;
    WebView webView;
    ProgressBar webViewActvitySpinner;
    TextView webViewactivityText;
    AccountSpinner accountSpinner;
    TweetAdapter listadapter;
    List<TwitterApiWrapper.Tweet> tweetlists = new ArrayList<TwitterApiWrapper.Tweet>();   // message holder
    int last_visibleItem_position;
    FlingableRelativeLayout simpleTweetViewExtended;
    RelativeLayout simpleTweetView;

    private float z;

    /**
     * Back first closes the live preview, the tweet box or the grid menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the live preview first, then the tweet box, then the grid menu, one layer
        // per press. Only when none of them is open does the key go on to the autocomplete handler
        // and then to the default behaviour.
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
        return handleATKeywithAutocompleteDialog(keyCode, event)
                || super.onKeyDown(keyCode, event);

    }

    public void showLivePreviewWindow(boolean show) {

        if (findViewById(R.id.preview_holder) != null) {
            if (show) {
                // The preview and the tweet box are never shown together; opening the preview
                // hides the box.
                if (isTweetBoxVisible()) {
                    showTweetBox(false);
                }
                findViewById(R.id.preview_holder).setVisibility(View.VISIBLE);
                trackEvent("livepreview-potrait", "show");
            } else {
                // close
                findViewById(R.id.preview_holder).setVisibility(View.GONE);
                // Closing stops any page load so it does not keep updating the hidden view. The
                // progress bar is set to full, and the highlight id -1 removes the highlight from
                // every row.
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
        // CLEAR_TOP together with SINGLE_TOP brings an existing LinkExplorer to the front with the
        // new extras instead of stacking a second one.
        Intent intent_link_explorer = new Intent(this, LinkExplorer.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (currentStatus != null)
            intent_link_explorer.putExtra("tweet_id", currentStatus.id);
        intent_link_explorer.putExtra("last_visibleItem_position", last_visibleItem_position);
        if (accountSpinner != null)
            intent_link_explorer.putExtra("account_id", accountSpinner.getSelectedColumn());
        startActivity(intent_link_explorer);

        // The hover info box is hidden only on the first launch; after that the preference flag
        // stays set.
        if (!prefs.isLinkExplorerAdsShown()) {
            findViewById(R.id.hover_info_box).setVisibility(View.GONE);
            prefs.setLinkExplorerAdsShown();
        }
    }

    public void initLivePreview() {
        this.webView = (WebView) findViewById(R.id.preview_webView);
        webViewActvitySpinner = (ProgressBar) findViewById(R.id.activityspinner2);
        webViewactivityText = (TextView) findViewById(R.id.progresstext2);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setPluginsEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                // A long press is consumed only when the row's id resolves to a status. Otherwise
                // it returns false and the list keeps its default long-press handling.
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

        simpleTweetViewExtended = (FlingableRelativeLayout) findViewById(R.id.simple_tweet_view_extended);
        simpleTweetView = (RelativeLayout) findViewById(R.id.simple_tweet_view);
        prepareLargeTweetView();
        simpleTweetView.setVisibility(View.VISIBLE);

        simpleTweetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onSimpleTweetClicked");
                myShowDialog(30);
            }
        });

        // The progress drawable is taken from the DockHolder style before the array is recycled.
        // Reading from it after recycle() is not allowed.
        TypedArray progressBarStyle =
                obtainStyledAttributes(null, R.styleable.DockHolder);
        // index 2 of DockHolder holds the progress drawable
        webViewActvitySpinner.setProgressDrawable(progressBarStyle.getDrawable(2));
        progressBarStyle.recycle();

    }

    public void selectItem(final int position) {

        // Selecting a row marks its tweet as read, highlights it and stores its position, which
        // startLinkPreview later passes on as last_visibleItem_position.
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
                m.matches();

                if (m.find()) {
                    // A stored target_url takes precedence over the first URL found in the tweet
                    // text.
                    if (this.currentStatus.target_url == null) {
                        current_url = m.group();
                    } else {
                        current_url = this.currentStatus.target_url;
                    }

                    if (current_url.startsWith("http://")) {
                        simpleTweetViewExtended.setVisibility(View.GONE);
                        webViewactivityText.setText(getOriginalUrl(current_url));
                        webView.clearView();
                        // Known photo sites are handled by checkForKnownPhotoSites, and the page
                        // is loaded only when that returns false.
                        if (!checkForKnownPhotoSites(webView, getOriginalUrl(current_url))) {
                            webView.loadUrl(sanitizeUrlForView(current_url));
                        }
                        // Both clients are set again on every selection so their callbacks use
                        // this row's position. Exceptions in the callbacks are swallowed, for
                        // example when the list has changed under that position.
                        webView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int progress) {
                                webViewActvitySpinner.setProgress(progress);
                            }
                        });

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap downloadIcon) {
                                if (view.getVisibility() != View.GONE) {
                                    try {
                                        // in_cache goes from -1 to 0 when a page starts loading
                                        // and to 1 when it finishes. The list is redrawn so the
                                        // row can show that state.
                                        if (tweetlists.get(position).in_cache == -1)
                                            tweetlists.get(position).in_cache = 0;
                                        listadapter.notifyDataSetChanged();
                                        webViewActvitySpinner.setProgress(0);
                                        // The wrapper URL is not shown; the original URL set
                                        // before the load stays visible.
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
                                        // A missing title, or a title equal to the URL, counts as
                                        // no real title. In that case a wrapper page is replaced
                                        // by a load of the original URL.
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
                                        if (tweetlists.get(position).in_cache != 1) {
                                            tweetlists.get(position).in_cache = 1;
                                            listadapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });

                    }
                } else if (this.currentStatus.latitude > 0) {
                    // A tweet with no link but with a positive latitude gets a static map at zoom
                    // 12 with one marker at its position. It is loaded as inline HTML, so progress
                    // is set to full right away.
                    webView.loadDataWithBaseURL(null, PhotoProvider.htmlImageWrapper(this.currentStatus.user_name, "http://maps.google.com/maps/api/staticmap?center=" + this.currentStatus.latitude + "," + this.currentStatus.longitude + "&zoom=12&size=400x400&sensor=false&markers=color:red|label:G|" + this.currentStatus.latitude + "," + this.currentStatus.longitude), "text/html", "utf-8", null);
                    webViewActvitySpinner.setProgress(100);
                } else {
                    simpleTweetViewExtended.setVisibility(View.VISIBLE);
                    webView.stopLoading();
                    // The view is cleared 20 ms after stopLoading rather than at once. The catch
                    // covers the case where the view is already gone by then.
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
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner timeSelectionSpinner = new Spinner(this);
        layout.addView(timeSelectionSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final CheckBox shouldReplyToFollower = new CheckBox(this);
        shouldReplyToFollower.setChecked(true);
        shouldReplyToFollower.setText(R.string.mute_question_send_notification);
        layout.addView(shouldReplyToFollower, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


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
                        // The selected value is read as seconds and turned into an absolute time
                        // in milliseconds. For example, "3600" mutes the user until one hour from
                        // now. The position in mute_interval_list must match the same position in
                        // mute_interval_values.
                        taskHolder.muted_until = (System.currentTimeMillis() + 1000L * Long.parseLong(intervals[timeSelectionSpinner.getSelectedItemPosition()]));
                        taskHolder.username = username;
                        // -1 means the notification is sent from the account that is currently
                        // set, with no account switch.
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
        RelativeLayout layout = new RelativeLayout(this);
        TextView mTitle = new TextView(this);
        TextView mDescription = new TextView(this);


        final ImageView mIcon = new ImageView(this);


        // Converts 45 dp to whole pixels, rounding to the nearest. At density 1.5 this is 45 × 1.5
        // + 0.5 = 68; at density 2.0 it is 90.5, truncated to 90.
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
        mTitle.setId(1891);
        mDescription.setId(1890);
        // The description is limited to two lines so a long bio cannot grow the dialog.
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
        // The local file name is the last path segment of the image URL appended to the cache
        // path. For example, ".../img/abc.png" becomes imageCachePath + "abc.png".
        final String targetFileLocation = (TwidroidPreferences.imageCachePath + profileImageLocation.getLastPathSegment());

        // An image path that resolves outside the cache folder is neither read nor downloaded, and
        // the dialog shows no icon.
        if (!isInsideFolder(TwidroidPreferences.imageCachePath, targetFileLocation)) {
            Log.i(TAG, "Profile image location outside of the image cache: " + profileImageUrl);
        } else if (new File(targetFileLocation).exists()) {
            mIcon.setImageURI(Uri.parse(targetFileLocation));
        } else {
            HttpTransport.SaveResourceToLocalStorageTask mSaveImage =
                    new HttpTransport.SaveResourceToLocalStorageTask(profileImageUrl, targetFileLocation, null) {
                        @Override
                        public void onDownloadComplete(String fileName) {
                            if (mHandler != null) {
                                // The icon update is posted through mHandler so it runs on the
                                // handler's thread. If mHandler is null, the downloaded file stays
                                // unused until the next time this dialog opens.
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
                        // The unfollow is tracked with its own label so it can be told apart from
                        // other unfollows.
                        trackEvent("unfollow", "from_accidential_click_on_ad", username);

                    }
                })
                .create();
        d.show();
    }

    /**
     * Checks that target resolves to a path inside baseFolder after both are made canonical, so
     * ".." segments and symlinks are resolved first. The trailing separator is added so that a
     * base of "/cache" does not also accept "/cache2/x.png". Any IOException while resolving
     * counts as outside.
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

    class MuteUserTask extends AsyncTask<MuteUserTaskHolder, Void, String> {

        @Override
        protected String doInBackground(MuteUserTaskHolder... params) {
            String status = null;

            try {

                getCachedApi().muteUser(params[0].username, params[0].muted_until);

                // Optionally switch account and notify the muted user:
                if (params[0].send_from_account_id != -1) {
                    // The account id is mapped to its order index before the list lookup.
                    // setAccount then changes the account on the shared API object, so the
                    // sendTweet below uses that account.
                    TwitterAccount acc = (TwitterAccount) getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(params[0].send_from_account_id));
                    getCachedApi().getTwitterApi().setAccount(acc);
                }
                Date muted_until = new Date(params[0].muted_until);
                // The notification is a public reply that starts with "@username" and contains the
                // mute end date in the default locale's long date and time format.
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
            showSpinner(false);
            if (status != null) {
                Log.i(TAG, "" + status);
            } else {
                setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
                myShowDialog(1);
            }

            // The tweet list is refreshed after both success and failure.
            showTweets(true);

        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "::FlagAbuseTask Cancelled");
            showSpinner(false);
            myShowDialog(391);
        }

    }

    static class MuteUserTaskHolder {
        public long muted_until;
        public int send_from_account_id;
        boolean send_notification;
        public String username;
    }

    public class AppsAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        /**
         * mThumbIds and mStringIds are matched by position and must keep the same length and
         * order. getCount uses mThumbIds only, so a shorter mStringIds would throw in getView.
         */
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
            return mThumbIds.length;
        }

        /**
         * Returns the position itself as the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // The item is the position itself; the menu has no separate data objects.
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
            // Recycled cells keep their ViewHolder in the tag, so the child views are looked up
            // only when a cell is first inflated.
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

    /**
     * Public holder for the child views of the large tweet view, so they are looked up once rather
     * than on every update.
     */
    public static class LargeTweetViewHolder {
        public TextView sender;
        public TextView text;
        public TextView source;
        public ImageView retweet;
        public ImageButton buttonShare;
        public ImageButton buttonFavorite;
        public ImageButton buttonUnFavorite;
        public ImageButton buttonReTweet;
        public ImageButton buttonReply;
        public ImageView icon;
        public ImageView dot;
        public View seperator;
    }
}
