/*
 * A RelativeLayout that shows one user suggested for following: a square profile icon, a bold
 * title, a two-line description and a "follow" button on the right. The user comes from a
 * FollowUserProvider if one is set, otherwise from one random row of the "suggestions" table.
 * displayNewUser fetches the user, loadProfileImage shows the cached or downloaded picture, and
 * populateUserData then fills the texts and notifies the listener. Tapping the view thanks the
 * user, reports the screen name and shows a new user four seconds later. With autoupdate, updateAd
 * repeats the fetch every adLingerTime seconds while the view is enabled.
 */
package com.velratra.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterApiWrapper.User;
import com.braratra.R;
import com.braratra.TwidroidPreferences;
import com.braratra.misc.TwitterApiPlus;

import java.io.File;

public class PostUpFollowerView extends RelativeLayout {

    /**
     * Time in milliseconds before which updateAd fetches no new user. It is static, so a fetch in
     * one instance also delays every other instance.
     */
    static long nextUserUpdateNotBefore = 0L;
    /**
     * Supplies the users to be suggested for following.
     *
     */
    public static abstract class FollowUserProvider {
        /**
         * Returns the next user to suggest.
         *
         * @return the next user, or null if none is available
         */
        public abstract User getUser();
    }

    /**
     * Seconds a user stays shown. It sets both the fetch deadline in getNextUser and the repost
     * delay in updateAd; the default 40 gives 40000 ms.
     */
    private int adLingerTime = 40;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mDescription;
    private Button mCallToAction;
    /**
     * Only the four-argument constructor sets featured and autoupdate; featured narrows the
     * database query, and autoupdate enables the updateAd loop.
     */
    private boolean featured = false;
    private boolean autoupdate = false;
    /**
     * Used only by enableFeaturedDesign when inverse is false. The attribute constructors replace
     * it with attribute 0 of ThemedTextView, which defaults to transparent.
     */
    private int titleColor = Color.LTGRAY;
    private SQLiteDatabase db;
    public static final int ID_MICON = 1889;
    public static final int ID_DESCRIPTION = 1890;
    public static final int ID_TITLE = 1891;
    /**
     * The user on display, or null when none was found; both the click handler and
     * populateUserData read it.
     */
    User currentUser;
    private final String TAG = "PostUpFollowerView";

    /**
     * Receives events of the follower view.
     *
     */
    public static abstract class PostUpAdViewListener {

        /**
         * Called when a new PostUp ad has loaded
         *
         * @param view the current PostUpAdView
         * @param user the displayed user
         */
        public abstract void onNewAdLoaded(PostUpFollowerView view, User user);

        /**
         * Called after a failed PostUp ad request
         *
         * @param view the current PostUpAdView
         */
        public abstract void onRequestAdfailed(PostUpFollowerView view);

        /**
         * Called when an ad is clicked.
         *
         */
        public abstract void onAdClicked(String userName);
    }

    public void setPostUpAdViewListener(PostUpAdViewListener listener) {
        this.listener = listener;
    }

    private PostUpAdViewListener listener = null;

    /**
     * When non-null, this replaces the database query in getNextUser.
     */
    FollowUserProvider followUserProvider = null;


    public void
    setTextColor(int c) {
        mDescription.setTextColor(c);
    }

    public void
    setTitleColor(int c) {
        mTitle.setTextColor(c);
    }

    /**
     * Must run after assignLayout because it restyles the child views. The description gets the
     * same rules as before plus a 120 px right margin; the button is aligned to the right edge, so
     * this keeps the text clear of it.
     */
    public void
    enableFeaturedDesign(boolean inverse) {

        mDescription.setTextColor(Color.DKGRAY);

        if (inverse) {
            mTitle.setTextColor(Color.WHITE);
            mDescription.setTextColor(Color.LTGRAY);
        } else {
            mTitle.setTextColor(titleColor);
        }

        mCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
        relativeParams.addRule(RelativeLayout.BELOW, mTitle.getId());
        relativeParams.setMargins(0, 0, 120, 0);
        mDescription.setLayoutParams(relativeParams);

        mIcon.setPadding(1, 1, 1, 1);
        mIcon.setBackgroundResource(R.drawable.imageborder_mayablue);
    }

    public PostUpFollowerView(Context context) {
        super(context);

        assignLayout(context);
    }

    public PostUpFollowerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedTextView);
        titleColor = a.getColor(0,Color.TRANSPARENT);
        a.recycle();

        assignLayout(context);
    }

    public PostUpFollowerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemedTextView);
        titleColor = a.getColor(0,Color.TRANSPARENT);
        a.recycle();

        assignLayout(context);
    }

    /**
     * The flags are set before assignLayout and updateAd, because getNextUser reads featured and
     * updateAd reads autoupdate.
     */
    public PostUpFollowerView(Context context, boolean featured, boolean autoupdate) {
        super(context);

        this.featured = featured;
        this.autoupdate = autoupdate;

        assignLayout(context);
        updateAd();
    }

    /**
     * Every constructor calls this. It also opens the database that getNextUser queries.
     */
    public void assignLayout(Context context) {

        db = TwitterApiPlus.getDB(context);

        setBackgroundResource(R.drawable.aviatorblack_dock);

        mTitle = new TextView(context);
        mDescription = new TextView(context);
        mCallToAction = new Button(context);
        // With the button not clickable, a touch on it does not stop at the button and reaches
        // this view's own click listener.
        mCallToAction.setClickable(false);
        mIcon = new ImageView(context);

        this.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                // Taps before any user has loaded do nothing.
                if (currentUser == null) {
                    return;
                }
                mTitle.setText("");
                mDescription.setText(getContext().getText(R.string.follow_me_thanks_for_following) + " @" + currentUser.getScreenName() + "!");

                if (listener != null) {
                    listener.onAdClicked(currentUser.getScreenName());
                }
                // After 4000 ms the thank-you text is replaced by the next user. The catch covers
                // a view that is no longer shown by then.
                postDelayed(new Runnable() {

                    public void run() {
                        try {
                            displayNewUser();
                        } catch (Exception e) {
                            Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                        }

                    }
                }, 4000);


            }
        });
        mTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mCallToAction.setTextColor(Color.WHITE);
        mCallToAction.setBackgroundResource(R.drawable.followad_button_bg);

        mCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        mCallToAction.setText(R.string.follow);
        mCallToAction.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts 45 dp to pixels, rounding to nearest; at density 1.5 this is (int)(67.5 + 0.5)
        // = 68.
        int darkSquareDimension = (int) (45 * density + 0.5f);//convert to pixel for different phones

        android.widget.RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(darkSquareDimension, darkSquareDimension);

        relativeParams.setMargins(0, 0, 8, 0);


        addView(mIcon, relativeParams);
        // The ids are set before any layout rule calls getId() on these views, so RIGHT_OF and
        // BELOW point at real siblings.
        mIcon.setId(ID_MICON);
        mTitle.setId(ID_TITLE);
        mDescription.setId(ID_DESCRIPTION);
        mDescription.setMaxLines(2);

        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);


        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());

        titleParams.setMargins(0, 1, 0, 2);

        addView(mTitle, titleParams);


        relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
        relativeParams.addRule(RelativeLayout.BELOW, mTitle.getId());
        addView(mDescription, relativeParams);

        relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);


        // No vertical rule is given, so the button sits at the top-right corner.
        relativeParams.addRule(ALIGN_PARENT_RIGHT);
        relativeParams.setMargins(4, 4, 4, 4);

        addView(mCallToAction, relativeParams);


        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);


    }

    public void
    setFollowUserProvider(FollowUserProvider aFollowUserProvider) {
        followUserProvider = aFollowUserProvider;
    }

    /**
     * Returns null when the provider yields null or the table has no matching row. In the
     * empty-table case currentUser is cleared and the deadline is left unchanged. Every other path
     * pushes the deadline adLingerTime seconds ahead, including a null from the provider.
     */
    public User getNextUser() {

        User u = null;

        if (followUserProvider != null) {
            u = followUserProvider.getUser();
        } else {

            // For a featured view the filter becomes "clicks=0 and adspace='featured'". The query
            // orders by RANDOM() with limit 1, so each call picks one unclicked row at random.
            String lClause = "clicks=0" + (featured ? " and adspace='featured'" : "");
            Cursor c = db.query("suggestions",
                    new String[]{"_id", "name", "screenname", "description", "profileimageurl"},
                    lClause, null, null,
                    null, "RANDOM()", "1");

            if (c == null || c.getCount() == 0) {
                if (c != null) {
                    c.close();
                }
                currentUser = null;
                return u;
            }
            c.moveToFirst();
            // Column order follows the projection: _id, name, screenname, description,
            // profileimageurl. The other User fields get "" and false.
            u = new User(c.getLong(0), c.getString(1), c.getString(2), "", c.getString(3), c.getString(4), "", false);
            c.close();
        }
        nextUserUpdateNotBefore = System.currentTimeMillis() + (adLingerTime * 1000);
        return u;
    }

    /**
     * Requires a non-null user. The title shows the bare name only until the image is ready, when
     * populateUserData prefixes it with the "follow" text.
     */
    public void assignUser(User u) {

        currentUser = u;
        mTitle.setText(u.getName());
        mDescription.setText(u.getDescription());
        loadProfileImage(u.getProfileImageUrl());
    }

    /**
     * Takes seconds. The new value applies to the next deadline and the next repost delay, not to
     * a delay that is already scheduled.
     */
    public void
    setRequestInterval(int value) {
        adLingerTime = value;
    }

    /**
     * The cache file name is the last path segment of the URL; for ".../a/photo.png" the file is
     * imageCachePath + "photo.png". populateUserData runs straight away on a cache hit, or only
     * after the download completes.
     */
    public void loadProfileImage(String url) {

        Uri uri = Uri.parse(url);
        final String targetFileLocation = TwidroidPreferences.imageCachePath + new File(String.valueOf(uri.getLastPathSegment())).getName();

        File chkFile = new File(targetFileLocation);
        if (chkFile.exists()) { // image already cached locally

            mIcon.setImageURI(Uri.parse(targetFileLocation));
            populateUserData();

        } else {

            HttpTransport.SaveResourceToLocalStorageTask saveImageTask = new HttpTransport.SaveResourceToLocalStorageTask(url, targetFileLocation, null) {

                @Override
                public void onDownloadComplete(String targetLocation) {

                    // post() queues the update on the UI thread, so the icon and texts change on
                    // that thread whichever thread reports the finished download.
                    post(new Runnable() {

                        public void run() {
                            try {
                                mIcon.setImageURI(Uri.parse(targetFileLocation));
                                populateUserData();
                            } catch (Exception e) {
                                Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                            }

                        }
                    });


                }
            };
            saveImageTask.start();
        }
    }

    /**
     * Needs currentUser to be non-null. It also makes the view visible again if displayNewUser had
     * hidden it.
     */
    public void populateUserData() {
        this.setVisibility(View.VISIBLE);
        mTitle.setText(getContext().getText(R.string.follow) + " " + currentUser.getName());
        mDescription.setText(currentUser.getDescription());

        if (listener != null) {
            listener.onNewAdLoaded(this, currentUser);
        }
    }

    /**
     * The user lookup runs on the caller's thread, while the view changes are posted to the UI
     * thread. With no user, both this view and its parent are hidden, and a failure to hide the
     * parent is ignored.
     */
    public void displayNewUser() {
        currentUser = getNextUser();

        post(new Runnable() {

            public void run() {
                try {
                    if (currentUser != null) {
                        loadProfileImage(currentUser.getProfileImageUrl());
                    } else {
                        setVisibility(View.GONE);
                        try {
                            // hide the parent container as well
                            ((View) getParent()).setVisibility(View.GONE);
                        } catch (Exception e) {
                        }

                    }
                } catch (Exception e) {
                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        });
    }


    /**
     * Set while a repost is pending, so that repeated setEnabled(true) calls cannot start a second
     * timer chain.
     */
    private boolean locked = false;

    /**
     * Runs only when unlocked, autoupdate is on and the view is enabled. A fetch needs the clock
     * to be strictly past the deadline. For example, a fetch at t=0 with 40 s linger sets the
     * deadline to 40000 ms, and the next tick fires about 40000 ms later. Once the view is
     * disabled, the pending tick only unlocks, and the chain stops until it is enabled again.
     */
    private void updateAd() {

        if (!locked) {
            if (autoupdate) {


                if (isEnabled()) {

                    if (System.currentTimeMillis() > nextUserUpdateNotBefore) {
                        displayNewUser();
                    }


                    if (isEnabled()) {
                        locked = true;
                        postDelayed(new Runnable() {

                            public void run() {
                                try {

                                    locked = false;
                                    updateAd();
                                } catch (Exception e) {
                                    Log.i(TAG, "Switched on/off very fast? View was not visible any more");
                                }
                            }
                        }, 1000 * adLingerTime);
                    }


                }
            }
        }
    }

    /**
     * Enabling restarts the auto-update loop; disabling stops it after the pending tick.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            updateAd();
        }

    }
}
