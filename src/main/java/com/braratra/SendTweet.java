package com.braratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.belvovo.services.TwitlongerApi;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.MyLinkify;
import com.braratra.misc.ShortenLinks;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;
import com.braratra.video.YFrogVideo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.regex.Matcher;

/**
 * Holds the draft's state between callbacks: the pending image path, the location to attach, a
 * TwitLonger message id to link after posting, and the message shown by whichever error dialog
 * opens next.
 */
public class SendTweet extends Activity {
    static final String TAG = "com.braratra.sendTweet";
    /**
     * Intent extra whose text, when present, is shown above the editor in the
     * extra_display_message view.
     */
    public static final String EXTRA_TWIDROYD_DESCRIPTION = "twidroyd_display_message";
    /**
     * The mere presence of this extra swaps the attach palette for a send, cancel and remind-later
     * palette, and makes a successful send log a tracking event with the first link in the text.
     */
    public static final String EXTRA_DISABLE_ATTACH_BUTTONS = "twidroyd_disable_attach_buttons";
    /**
     * Static, so one TwitterApiPlus, built lazily by getCachedApi, is shared by every instance of
     * this screen for the life of the process.
     */
    static TwitterApiPlus capi = null;
    TwidroidPreferences prefs;
    TextView version_view;
    ProgressBar actvitySpinner;
    /**
     * Created in onCreate on the UI thread. Worker threads post runnables to it, and it is also
     * handed to uploadPhoto, while handleMessage reads a message's what field as an upload
     * percentage.
     */
    public Handler mHandler;
    /**
     * Set when a TwitLonger shorten task finishes; sendTweet links it to the new tweet's id after
     * posting and then clears it.
     */
    public String twitlonger_id = null;
    MyEditText textMessage;

    ProgressDialog mProgressDialog;
    PhotoProvider photoapi;
    /**
     * Last image source seen, taken from the EXTRA_STREAM extra or recorded by setHasPhoto.
     */
    String photoFilename;
    /**
     * Return value of a worker-thread upload, read afterwards by a runnable posted to the UI
     * thread.
     */
    String uploaded_photo_url;
    /**
     * Upload service name used as the progress dialog title; uploadImage sets it before the dialog
     * is shown or prepared.
     */
    String customDialogTitle;
    String short_url;

    /**
     * Location attached to the next send, filled from the last known fix when GPS is enabled or
     * from a plugin result, and kept until the screen closes.
     */
    boolean postLocation = false;
    double current_latitude;
    double current_longitude;
    AccountSpinner accountSpinner;

    Intent intent;
    /**
     * Stops sendTweet from starting a second send while one is in flight; it is set on the UI
     * thread and cleared by runnables posted back from the worker.
     */
    private boolean is_sending = false;
    /**
     * Text for the setup, error and upload-error dialogs, set just before one of them is
     * requested.
     */
    String popupMessage = "Twitter connection failed";

    /**
     * The upload dialog's scale runs from 0 to 100, and the handler closes the dialog once a value
     * reaches MAX_PROGRESS.
     */
    int MAX_PROGRESS = 100;
    int mProgress = 0;

    boolean isKeyBoardOpen = false;

    /**
     * Cleared when a send fails with reason 11 or 13, which makes the send-error dialog show only
     * an OK button instead of the send-later choice.
     */
    private boolean recoverable_error = true;

    /**
     * Place id from a plugin result; it stays 0 until one is returned and is passed with every
     * send.
     */
    long current_place_id = 0;


    /**
     * Ids for showDialog that onCreateDialog switches on; that switch also handles the literal 379
     * for the caption dialog. ACTIVITY_GET_PICTURE is a request code for startActivityForResult,
     * not a dialog id.
     */
    final static int DIALOG_ERROR=1;
    final static int DIALOG_PHOTO_PROGRESS = 2;
    final static int DIALOG_PHOTROID_ERROR = 3;
    final static int DIALOG_SETUP_ERROR=5;
    final static int DIALOG_UPDATE_PROGRESS=4;
    final static int ACTIVITY_GET_PICTURE = 7;
    final static int DIALOG_AUTOCOMPLETE_REPLY = 372;
    final static int DIALOG_ERROR_SENDING = 375;
    final static int DIALOG_REDIRECT_DM = 1862;
    final static int DIALOG_SHORT_WITH_TWITLONGER = 390;
    /**
     * Image path that the caption dialog's OK button uploads; it is set before dialog 379 is
     * shown.
     */
    public String activity_result_upload_image_path;

    /**
     * One span instance of each kind. Setting the same span object again on a Spannable moves it,
     * so repeated marking keeps a single highlight instead of stacking copies.
     */
    final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(Color.RED);
    final StyleSpan appWidgetBoldStyle = new StyleSpan(Typeface.BOLD);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        // The steps below run in a fixed order. Text from the MESSAGE extra is set first, share
        // extras are appended, a URI query can then replace all of it, and only afterwards come
        // the account check, the image attach and the silent send, so each later step sees the
        // final text.
        super.onCreate(icicle);

        intent = getIntent();

        prefs = new TwidroidPreferences(this);

        // Must come before setContentView, because window features can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sendtweet);
        getWindow().setBackgroundDrawableResource(R.drawable.light_filled_box);
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Each message's what is the progress: what=40 moves the bar to 40 of 100, while
                // 100 or more closes the dialog. Exceptions, such as a progress dialog that was
                // never created, are logged and ignored.
                mProgress = msg.what;
                try {
                    // Dismiss the Dialog
                    if(mProgress >= MAX_PROGRESS) {
                        mProgressDialog.dismiss();
                    } else {
                        mProgressDialog.setProgress(mProgress);
                    }
                } catch (Exception ex) {
                    Log.i(TAG,"TwidroydClient.onCreate mProgressHandler Exception: " + ex.toString());
                }
            }
        };

        actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        // Hidden until sendTweet calls showSpinner(true).
        actvitySpinner.setVisibility(View.INVISIBLE);

        version_view = (TextView)findViewById(R.id.statusmessage);

        accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
        textMessage = (MyEditText)findViewById(R.id.updateText);
        textMessage.setAppendCharLeftText(true);
        textMessage.setBackgroundResource(R.drawable.sendtweet_input_box);

        if (TwidroidCustomization.PREMIUM_ENABLE) {
            ((ImageView)findViewById(R.id.logo)).setImageResource(R.drawable.ui_head_pro);
        } else {
            ((ImageView)findViewById(R.id.logo)).setImageResource(R.drawable.ui_head_free);
        }

        textMessage.setGravity(Gravity.TOP);

        textMessage.setCharCounterText(version_view);
        // The key listeners are only installed when autocomplete is on at creation. Each press
        // checks the preference again, so turning it off later stops the dialogs from opening.
        if(prefs.isEnableAutocomplete()) {
            // Start Autocomplete Dialog when @ is pressed
            textMessage.setATKeyListener(new MyEditText.OnATButtonListener(){
                public void buttonPress(String text) {
                    if(prefs.isEnableAutocomplete()) {
                        myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
                    }
                }
            });

            textMessage.setHashKeyListener(new MyEditText.OnHashButtonListener(){
                public void buttonPress(String text) {
                    if(prefs.isEnableAutocompleteHashtags()) {
                        AutocompleteHashtagsDialog dialog = new AutocompleteHashtagsDialog(SendTweet.this) {
                            @Override
                            public void onUserSelect(String screenName) {
                                // When the character before the last one is '#', the last two
                                // characters are dropped and replaced by the chosen tag: 'go #x'
                                // becomes 'go ' plus the tag and a space. Otherwise the tag is
                                // appended.
                                if ((textMessage.getText().length() > 1)&&(textMessage.getText().subSequence(textMessage.getText().length() - 2, textMessage.getText().length() - 1).toString().equals("#")))  {
                                    textMessage.setText(textMessage.getText().subSequence(0, textMessage.getText().length() - 2) + screenName + " ");
                                } else {
                                    addTweetText(screenName + " ");
                                }
                            }
                            @Override
                            public void onRefreshClick() {
                            }
                        };
                        // Seeds the dialog with the last two typed characters; the setText call
                        // after it then passes the text reported by the key listener.
                        if (textMessage.getText().length() > 1) {
                            dialog.setText(textMessage.getText().subSequence(textMessage.getText().length() - 2, textMessage.getText().length()).toString());
                        }
                        dialog.setText(text);
                        dialog.show();
                    }
                }
            });
        }

        // Get Twitter Message from PendingIntent if available
        try {
            // Text from the com.braratra.extra.MESSAGE extra replaces the editor content; any
            // exception here is ignored.
            textMessage.setText(intent.getStringExtra("com.braratra.extra.MESSAGE"));
        } catch(Exception noMessage) {}

        // This alternate palette is the only place the send, cancel and remind-later buttons get
        // listeners. Remind later also resets the recommendation-window preference before closing.
        if (intent.hasExtra(EXTRA_DISABLE_ATTACH_BUTTONS)) {
            findViewById(R.id.second_button_palette).setVisibility(View.VISIBLE);
            findViewById(R.id.button_palette).setVisibility(View.GONE);

            findViewById(R.id.send).setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    sendTweet();
                }
            });

            findViewById(R.id.cancel).setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.remind_later).setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    if (prefs != null) {
                        prefs.resetRecommendTwidroydWindowShow();
                    }
                    finish();
                }
            });
        }

        try {
            // Subject and text from a share intent are appended in that order, each followed by a
            // space.
            if (intent.hasExtra(Intent.EXTRA_SUBJECT))
                addTweetText(intent.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
            if (intent.hasExtra(Intent.EXTRA_TEXT))
                addTweetText(intent.getStringExtra(Intent.EXTRA_TEXT) + " ");
        } catch (Exception noMessage) {
            noMessage.printStackTrace();
        }

        try {
            // The label is shown only when both the extra and the extra_display_message view
            // exist; the empty-string prefix turns a null extra into the text "null" rather than
            // failing.
            if ((intent.hasExtra(EXTRA_TWIDROYD_DESCRIPTION)) && (findViewById(R.id.extra_display_message) != null)) {
                TextView t = (TextView) findViewById(R.id.extra_display_message);
                t.setVisibility(View.VISIBLE);
                t.setText("" + intent.getStringExtra(EXTRA_TWIDROYD_DESCRIPTION));
            }
        } catch (Exception noExtraMessage) {
        }

        try {
            // A share aimed at e-mail recipients is refused with a toast, and the screen closes.
            if (intent.getStringExtra(Intent.EXTRA_EMAIL) != null) {
                if (intent.getStringExtra(Intent.EXTRA_EMAIL).length() > 0) {
                    Toast.makeText(this, "Twidroyd can not send messages to e-mail recipients.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (Exception noEmail) {
        }

        // Main palette: update sends, photo opens the plugin chooser, and shorten rewrites the
        // links in the editor.
        ImageButton button1 = (ImageButton)findViewById(R.id.update);
        button1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                sendTweet();
            }
        });

        ImageButton photoButton = (ImageButton)findViewById(R.id.photo);
        photoButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                startpluginchooser();
            }
        });

        ImageButton shortenButton = (ImageButton)findViewById(R.id.shorten);
        shortenButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                shortenLinks();
            }
        });


        /* Catch twidroid:// and twitter:// schemes and fill with that input */
        try {
            Uri uri = getIntent().getData();
            // A twidroid or twitter scheme URI replaces the editor content with its URL-decoded
            // query, overriding any text set from earlier extras. For example, a query of
            // hello%20world becomes 'hello world'.
            if ((uri != null) && ((uri.getScheme().equals("twidroid")) || (uri.getScheme().equals("twitter")))) {
                Log.i(TAG, "Twidroyd:// URI called: " + URLDecoder.decode(uri.getQuery()));
                textMessage.setText(URLDecoder.decode(uri.getQuery()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Accounts must be loaded before getSelectedAccount is used for the service name and the
        // credentials check.
        accountSpinner.updateAccounts();
        popupMessage = accountSpinner.getSelectedAccount().serviceName() + getText(R.string.alert_connection_failed);
        // Without credentials only the setup dialog is shown, and both its OK and cancel close the
        // screen, so the attach and silent-send steps never run.
        if(!accountSpinner.getSelectedAccount().has_credentials()) {
            popupMessage = getText(R.string.send_tweet_info_no_account).toString();
            myShowDialog(DIALOG_SETUP_ERROR);
         } else {
             // Get IMAGES from PendingIntent if available
            try {
                photoFilename = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
                Log.i(TAG, "URL: " + photoFilename);
                if ((photoFilename.contains("content://") || photoFilename.contains("file://"))&&(accountSpinner.getSelectedAccount().has_credentials())) {
                    activity_result_upload_image_path = photoFilename;
                    // With captions enabled, the caption dialog (id 379) first asks for text and
                    // an account; otherwise the upload starts at once with an empty caption.
                    if (prefs.isEnableCaptionsForUploads()) {
                        myShowDialog(379);
                    } else {
                        uploadImage(accountSpinner.getSelectedAccount(), photoFilename, "");
                    }
                    textMessage.requestFocus();
                }
            } catch(Exception noMessage) {
            }

             try {
                // A silent-send extra posts the current text and closes the screen right away. The
                // post itself runs on its own thread, and the counter setup below is skipped.
                if (intent.getBooleanExtra("com.braratra.extra.SILENTSEND", false)) {
                    Log.i(TAG, "Send Background");
                    this.sendTweet();
                    finish();
                    return;
                 }
             } catch (Exception ex) {
                 Log.i(TAG, "Send Background failed: " + ex.toString());
             }

            /* Add Character Left */
            version_view.setText(String.valueOf(140 - textMessage.getText().length() + " " + getText(R.string.info_chars_left)));
            if (textMessage.getText().toString().length() > 140) {
                markOversizedTweetRed(accountSpinner.getSelectedAccount());
            }
        }

    }

    /**
     * Asks any activity that handles the plugin MIME type to return content; the result arrives in
     * onActivityResult under request code 84.
     */
    void startpluginchooser() {
        Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
        sendIntent.setType("application/twidroid-plugin.get");
        startActivityForResult(Intent.createChooser(sendIntent, null), 84);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Bolds and reddens everything after character 140. Callers only invoke it once the text is
     * longer than 140, so the span range from 140 to the end is never empty.
     */
    public void markOversizedTweetRed(TwitterAccount account) {
        Spannable b = (Spannable)textMessage.getText();
        b.setSpan(appWidgetBoldStyle, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(appWidgfetforegroundColor, 140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textMessage.setText(b);
    }

    /**
     * Routes the draft one of three ways. Text with a direct-message prefix opens a redirect
     * notice, text over 140 characters is highlighted and may be offered for TwitLonger
     * shortening, and anything else is posted on a worker thread.
     */
    public void sendTweet() {
        final TwitterAccount account = accountSpinner.getSelectedAccount();
        // Prefixes are checked on trimmed text and include the trailing space, so ' dm bob hi' is
        // caught but 'dmitri says' is not.
        if ((textMessage.getText().toString().trim().startsWith("d ")) || (textMessage.getText().toString().trim().startsWith("Dm ")) || (textMessage.getText().toString().trim().startsWith("D ")) || (textMessage.getText().toString().trim().startsWith("DM ")) || (textMessage.getText().toString().trim().startsWith("dm ")) || (textMessage.getText().toString().trim().startsWith("m ")) || (textMessage.getText().toString().trim().startsWith("M "))) {
            myShowDialog(DIALOG_REDIRECT_DM);
        } else if (textMessage.getText().toString().length() > 140) {
            markOversizedTweetRed(account);
            // The shortening offer needs both the build flag and a Twitter account; otherwise the
            // highlight is the only feedback.
            if ((TwidroidCustomization.ENABLE_TWITLONGER) && (account.isTwitter())) {
                myShowDialog(DIALOG_SHORT_WITH_TWITLONGER);
            }
        } else {
            // The shared API is pointed at the selected account before the worker starts.
            // recoverable_error is reset so that an earlier failure does not hide send-later.
            getCachedApi().getTwitterApi().setAccount(account);
            recoverable_error = true;
            // Text of zero or one character is ignored, and a second tap while is_sending is true
            // does nothing.
            if (textMessage.getText().toString().length() > 1) {
              if (!is_sending) {
                is_sending = true;

                showSpinner(true);
                version_view.setText(getText(R.string.info_sending));
                try {
                    // Run network access on separate thread;
                    (new Thread(new Runnable() {
                        public void run() {

                            try {
                                // GPS uses the last known fix of the best enabled provider. With
                                // no fix the lookup throws and is logged, and the tweet goes out
                                // with whatever location was already set.
                                if (prefs.isEnableGPS()) {
                                    try {
                                        LocationManager lm = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                                        Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
                                        current_latitude = currentLocation.getLatitude();
                                        current_longitude = currentLocation.getLongitude();
                                        postLocation = true;
                                    } catch (Exception gpsLookupFailed) {
                                        gpsLookupFailed.printStackTrace();
                                    }
                                }
                                // The text is read here on the worker thread, after the location
                                // lookup, and the same string is reused below for the tracking
                                // event.
                                String text = textMessage.getText().toString();

                                // Blocking network call. A TwitterException jumps to the catch
                                // below, which skips clearing the editor and closing the screen.
                                TwitterApiWrapper.Tweet t = getCachedApi().getTwitterApi().sendTweet(account, text, postLocation, current_latitude, current_longitude, current_place_id);


                                // On success the UI thread clears the editor, shows a toast and
                                // closes the screen.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        textMessage.setText("");
                                        is_sending = false;
                                        try {
                                            showSpinner(false);
                                            Toast.makeText((Context) getWindow().getContext(), getText(R.string.info_tweet_sent), Toast.LENGTH_SHORT).show();
                                        } catch (Exception android2xTwitterEx) {}
                                        finish();
                                    }
                                });
                                // A pending TwitLonger message is linked to the new tweet's id. A
                                // failure there is only logged, and the id is cleared either way.
                                if (twitlonger_id != null) {

                                    try {
                                        TwitlongerApi.set(TwitterApiWrapper.httpClient, twitlonger_id, t.id);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    twitlonger_id = null;
                                }

                                // For the promo palette, the first web URL in the text, or 'none',
                                // is reported to Flurry as a send/promotweet event.
                                if (intent.hasExtra(EXTRA_DISABLE_ATTACH_BUTTONS)) {
                                    Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(text);
                                    String url = "none";
                                    if (m.find()) {
                                        url = m.group(1);
                                    }
                                    FlurryAgent.onEvent("send/promotweet", HttpTransport.asMap("url", url));
                                    Log.i(TAG, "Flurry tracking url: " + url);

                                }
                            } catch (TwitterException twitterEx) {
                                try {
                                    // Reasons 11 and 13 mark the failure as not recoverable, so
                                    // the error dialog requested next leaves out send-later.
                                    if ((twitterEx.getReason() == 11) || (twitterEx.getReason() == 13)) {
                                        recoverable_error = false;
                                    }
                                    Log.i("SendTweet", "update message throws twitterexception: " + twitterEx.toString());
                                    // popupMessage is set before the dialog is requested on the UI
                                    // thread, so a dialog built at that point reads the new value.
                                    popupMessage = accountSpinner.getSelectedAccount().serviceName() + " " + getText(R.string.alert_connection_failed) + ".";
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            try {
                                                showSpinner(false);
                                                version_view.setText("");
                                                myShowDialog(DIALOG_ERROR_SENDING);
                                                is_sending = false;
                                            } catch (Exception android2xTwitterEx) {}
                                        }
                                    });
                                } catch (TwitterException e) {
                                    Log.i("SendTweet", ": " + e.toString());
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                           try {
                                                myShowDialog(DIALOG_ERROR_SENDING);
                                            } catch (Exception android2xTwitterEx) {}
                                            is_sending = false;
                                        }
                                    });
                                }
                            }
                            // Posted after success and after a caught TwitterException, so the
                            // spinner is hidden, the counter cleared and is_sending reset once the
                            // worker ends.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        showSpinner(false);
                                        version_view.setText("");
                                    } catch (Exception android2xTwitterEx) {}
                                    is_sending = false;
                                }
                            });
                        }
                    })).start();
                } catch (TwitterException e) {
                }
              }
            }
        }
    }


    /**
     * Shortening runs as an async task that is given the editor itself, the chosen URL service,
     * and the bit.ly username and password from preferences.
     */
    public void shortenLinks() {
        Toast.makeText(getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
        ShortenLinks.ShortenTweetParams myTask =
            ShortenLinks.getInstance(this,
                                         prefs.getUrlService(),
                                         textMessage,
                                         prefs.getBitLyUsername(),
                                         prefs.getBitLyPassword());

        new ShortenLinks.ShortenLinksTask().execute(myTask);
    }


    /**
     * Activity calls this only once per id for managed dialogs and then reuses the result.
     * popupMessage and the recoverable_error branch are therefore fixed at first show, and only
     * the photo progress title is refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Both OK and back close the whole screen, since there is no usable account to post with.
        case DIALOG_SETUP_ERROR:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(popupMessage)
                .setTitle(getText(R.string.dialogtitle))
                .setPositiveButton(R.string.alert_dialog_ok,
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        Log.i(TAG, "Dialog was cancelled");
                        finish();
                    }
                })
                .create();
            return dialog;
        case DIALOG_SHORT_WITH_TWITLONGER:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.twitlonger_shorten_text_title)
                .setMessage(R.string.twitlonger_shorten_text)
                .setPositiveButton(R.string.alert_dialog_n_yes,
                                   new DialogInterface.OnClickListener() {
                    // Clears any earlier id, then shortens the editor text with a TwitLonger task.
                    // On success twitlonger_id holds the message id, which sendTweet links to the
                    // tweet after posting; on failure an error dialog is shown.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        twitlonger_id = null;

                        TwitlongerApi.TwitLonger t = TwitlongerApi.getInstance(SendTweet.this, textMessage, accountSpinner.getSelectedAccount(), -1, null);

                        new TwitlongerApi.TwitLongerShortenTask() {
                            public void onTwitLongerTaskFinished(TwitlongerApi.TwitLonger task) {
                                twitlonger_id = task.message_id;
                            }
                            public void onTwitLongerTaskError(TwitlongerApi.TwitLonger task) {
                                TwitlongerApi.TwitLongerErrorDialog dialog2 = new TwitlongerApi.TwitLongerErrorDialog(SendTweet.this, R.string.dialog_twitlonger_error_failed);
                                dialog2.show();
                            }

                        }.execute(t);
                        return;
                    }
                })
                .setNegativeButton(R.string.alert_dialog_n_no,
                                   new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            /* User clicked Cancel */
                            dialog.dismiss();
                        }
                    })
                .create();
            return dialog;
        // Caption dialog for the upload whose path is stored in activity_result_upload_image_path.
        case 379:
            AccountCaptionDialog alert = new AccountCaptionDialog(this) {};
            return alert;
        case DIALOG_AUTOCOMPLETE_REPLY:
            {
                AutoCompleteDialog o = new AutoCompleteDialog(this) {
                    public void onUserSelect(String screenName)
                    {
                        // If the character before the last one is '@', only the last character is
                        // dropped: 'hi @a' becomes 'hi @' plus the name and a space. Otherwise the
                        // name is appended.
                        if ((textMessage.getText().length() > 1)&&(textMessage.getText().subSequence(textMessage.getText().length() - 2, textMessage.getText().length() - 1).toString().equals("@")))  {
                            textMessage.setText(textMessage.getText().subSequence(0, textMessage.getText().length() - 1) + screenName + " ");
                        } else {
                            addTweetText(screenName + " ");
                        }
                    }
                    public void onRefreshClick()
                    {
                    }
                };
                o.setShowRealName(prefs.isEnableRealNames());
                o.disableUpdateFollowers();
                // Seeds the dialog's filter with the last typed character.
                if (textMessage.getText().length() > 1) {
                    o.setText(textMessage.getText().subSequence(textMessage.getText().length() - 1, textMessage.getText().length()).toString());
                }
                return o;
            }
        case DIALOG_ERROR:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(popupMessage)
                .setTitle(getText(R.string.dialogtitle))
                .setPositiveButton(R.string.alert_dialog_ok,
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* Click "OK" and do nothing */
                    }
                })
                .create();
            return dialog;
        case DIALOG_ERROR_SENDING:
            // The send-later path exists only in premium builds and only for recoverable errors.
            if ((TwidroidCustomization.PREMIUM_ENABLE) && (recoverable_error)) {
                    dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setMessage(R.string.dialog_no_connection_error)
                    .setTitle(getText(R.string.dialogtitle_error) + " " + getText(R.string.while_sending))
                    .setPositiveButton(R.string.general_send_later,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                        try {

                                            // Queues the current text, account id and location for
                                            // later delivery through the cached API, then clears
                                            // the editor; failures are ignored.
                                            getCachedApi().sendDeferred(getBaseContext(), 0, accountSpinner.getCurrentAccountId(), textMessage.getText().toString(), postLocation, current_latitude, current_longitude, null);
                                            textMessage.setText("");
                                        } catch (Exception android2xTwitterEx) {
                                        }
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
            } else {
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(popupMessage)
                .setTitle(getText(R.string.dialogtitle) + " " + getText(R.string.while_sending))
                .setPositiveButton(R.string.alert_dialog_ok,
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* Click "OK" and do nothing */
                    }
                })
                .create();
            }
            return dialog;
        case DIALOG_PHOTO_PROGRESS:
            // Created here on first show. uploadImage relies on mProgressDialog existing right
            // after it requests this dialog, so that it can attach its cancel listener.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
            mProgressDialog.setTitle(customDialogTitle);
            mProgressDialog.setMessage(getText(R.string.info_uploading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(MAX_PROGRESS);
            mProgressDialog.setProgress(1);
            // Cancelling fires the cancel listener set in uploadImage, which marks the upload
            // listener as cancelled.
            mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                        mProgressDialog.cancel();
                    }
            });
            return mProgressDialog;
        case DIALOG_PHOTROID_ERROR:
            // The title is the image_provider2 preference value followed by ' error'.
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(popupMessage)
                .setTitle(prefs.getStringPref("image_provider2", "tweetphoto") + " error")
                .setPositiveButton(R.string.alert_dialog_ok,
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* Click "OK" and do nothing */
                    }
                })
                .create();
        case DIALOG_REDIRECT_DM:
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_free)
                .setMessage("Please use the direct message screen of Twidroyd to send direct messages.")
                .setTitle("Sending Direct Messages")
                .setPositiveButton(R.string.alert_dialog_ok,
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* Click "OK" and do nothing */
                    }
                })
                .create();
        }
        return null;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are reused, so the title is reset here to the current upload service
        // each time the dialog is shown.
        if ((mProgressDialog != null)&&(id==DIALOG_PHOTO_PROGRESS))
            mProgressDialog.setTitle(customDialogTitle);
    }

    /**
     * Also toggles the window progress bar; exceptions from either call are ignored.
     */
    public void showSpinner(boolean show) {
      try {
        if (show) {
            setProgressBarVisibility(true);
            actvitySpinner.setVisibility(View.VISIBLE);
        } else {
            setProgressBarVisibility(false);
            actvitySpinner.setVisibility(View.GONE);
        }
      } catch (Exception android3xEx) {}
    }

    /**
     * Builds the process-wide API lazily on first use, and creates prefs too if this runs before
     * onCreate has set them.
     */
    public TwitterApiPlus getCachedApi() {
        if(capi != null) {
            return capi;
        } else {
            if (prefs == null) {
                prefs = new TwidroidPreferences(this);
            }
            capi = TwitterApiPlus.getInstance(this);
            return capi;
        }
    }

    private Uri mPhotoVideoUri;


    /**
     * Inserts a row in the external image store to get a target URI, passes it as EXTRA_OUTPUT,
     * and keeps it in mPhotoVideoUri, which onActivityResult reads under request code 7.
     */
    void startcamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Image");
        values.put(MediaStore.Images.Media.BUCKET_ID, "twidroid");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by Twidroid");
        mPhotoVideoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                      values);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
        // Quality 1 asks the camera for its high-quality setting.
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(i, ACTIVITY_GET_PICTURE);
    }

    /**
     * Same flow as startcamera, but it inserts the row into the video store and requests a video
     * capture.
     */
    void startvideocamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Image");
        values.put(MediaStore.Images.Media.BUCKET_ID, "twidroid");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by Twidroid");
        mPhotoVideoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
        i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(i, ACTIVITY_GET_PICTURE);
    }


    /**
     * Records the filename; the upload worker passes null here after a link has been appended.
     */
    protected void setHasPhoto(String filename, boolean enable) {
        photoFilename = filename;
    }

    /**
     * Handles request code 84 from the plugin chooser, 17881 (logged only), 8 (the returned intent
     * serialised as a URI string) and 7 (a camera capture into mPhotoVideoUri), then passes the
     * result on to the superclass.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        Log.i(TAG, "TwidroydActivity.onActivityResult: " + requestCode + " / " + resultCode);

        if (requestCode == 84) {
            // When the chooser is dismissed without an OK result, nothing is read from data.
            if (resultCode != RESULT_OK) {
                /**
                 * If the user tool the action_chooser, but did not select a plugin.
                 */
                return;
            }

            /**
             * Check if a location has been returned by a location chooser myPlacesPlugin.
             */
            if ((data.hasExtra("latitude")) && (data.hasExtra("longitude"))) {
                // Coordinates from a location plugin turn on location posting for the next send.
                this.postLocation = true;
                this.current_latitude = data.getDoubleExtra("latitude", 0);
                this.current_longitude = data.getDoubleExtra("longitude", 0);
                Toast.makeText(this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG).show();
            }


            // A place id also turns on location posting; it can arrive with or without
            // coordinates.
            if (data.hasExtra("place_id")) {
                this.postLocation = true;
                this.current_place_id = data.getLongExtra("place_id", 0);
            }

            /**
             * If a picture has been selected.
             */
            try {
                Uri returnUri = data.getData();

                // Title, subject and text extras are appended in that order, each with a trailing
                // space.
                if (data.hasExtra(Intent.EXTRA_TITLE)) {
                    addTweetText(data.getStringExtra(Intent.EXTRA_TITLE) + " ");
                }

                if (data.hasExtra(Intent.EXTRA_SUBJECT)) {
                    addTweetText(data.getStringExtra(Intent.EXTRA_SUBJECT) + " ");
                }

                if (data.hasExtra(Intent.EXTRA_TEXT)) {
                    addTweetText(data.getStringExtra(Intent.EXTRA_TEXT) + " ");
                }

                // An http URI is added as plain text and nothing is uploaded. A null data URI
                // throws here, and the catch ends the handling.
                if(returnUri.getScheme().equals("http")) {
                    addTweetText(returnUri.toString());
                    return;
                }

                // Content URIs follow the same rule as in onCreate: caption dialog if captions are
                // enabled, otherwise an immediate upload with an empty caption.
                if(returnUri.getScheme().equals("content")) {
                    this.activity_result_upload_image_path = returnUri.toString();
                    if (prefs.isEnableCaptionsForUploads())  {
                        myShowDialog(379);
                    } else {
                        uploadImage(accountSpinner.getSelectedAccount(), returnUri.toString(), "");
                    }
                    textMessage.requestFocus();
                }
            } catch (Exception executeException) {
                // The plugin returned nothing usable
            }
        }

        if(requestCode == 17881) {
            Log.i("com.braratra.sendTweet","Youtube Result " + data.toURI() + " / " + data);
        }

        if(requestCode == 8) {
            /**
             * If a tweetphoto image has been returned.
             */
            String filename;
            try {
                // Intent.toURI serialises the whole returned intent, and that string is used as
                // the filename; a null intent throws, and the method returns.
                filename = data.toURI();
            } catch (Exception noResult) {
                return;
            }
            try {
                Log.i(prefs.getStringPref("image_provider2", "tweetphoto"), "Got Filename + " + filename);
                // Needs RESULT_OK and a non-empty name, then shows the caption dialog whatever the
                // caption preference says.
                if (resultCode == RESULT_OK && filename != null && filename.length() > 0) {
                    activity_result_upload_image_path = filename;
                    myShowDialog(379);
                    textMessage.requestFocus();
                }
            } catch (Exception scanResultsFailed) {
                Log.i(TAG, "Nothing returned from gallery picker");
            }
        }

        if(requestCode == 7) {
            /**
             * If a photo or video has been captured by the camera.
             */
            String filename;
            try {
                // Uses the URI saved by startcamera or startvideocamera; if neither ran in this
                // instance it is null, and the method returns.
                filename = mPhotoVideoUri.toString();
            } catch (Exception noResult) {
                return;
            }
            try {
                Log.i(TAG, "Got MediaURI + " + filename);
                // Any result other than RESULT_CANCELED counts as a capture, and the file is taken
                // from the URI prepared before launch rather than from data.
                if (resultCode != RESULT_CANCELED && filename != null && filename.length() > 0) {
                    activity_result_upload_image_path = filename;
                    myShowDialog(379);
                    textMessage.requestFocus();
                }
            } catch (Exception scanResultsFailed) {
                Log.i(TAG, "Nothing returned from " + prefs.getStringPref("image_provider2", "tweetphoto"));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivity Result called");

    }

    /**
     * Appends by rebuilding the text from its string form, so styling spans such as the highlight
     * past character 140 are dropped.
     */
    public void addTweetText(String tweet) {
        textMessage.setText(textMessage.getText() + tweet);
    }

    /**
     * Points the shared API at the chosen account. When that account is not a Twitter account, it
     * falls back to the default Twitter account from the database; if there is none, it shows an
     * error and uploads nothing.
     */
    public void uploadImage(final TwitterAccount selected_account, final String photoFilename, final String caption) {
        getCachedApi().getTwitterApi().setAccount(selected_account);
        if(!getCachedApi().getTwitterApi().getAcount().isTwitter()) {
            Log.i(TAG,"Current account is no twitter account");
            getCachedApi();
            TwitterAccount account = TwitterAccount.getDefaultTwitterAccount(TwitterApiPlus.getDB(this.getBaseContext()));
            if (account == null) {
                Log.i(TAG,getText(R.string.twitter_account_needed).toString());
                popupMessage = getText(R.string.twitter_account_needed).toString();
                myShowDialog(DIALOG_ERROR);
                return;
            } else {
                Log.i(TAG,"Using existing Twitter Account");
                capi.getTwitterApi().setAccount(account);
            }
        }
        // the photo hosts take the Twitter account that replaced a non-Twitter one
        final TwitterAccount upload_account = capi.getTwitterApi().getAcount();

        // Video files go to the video_provider service; everything else goes to image_provider2
        // with the configured image quality.
        if(YFrogVideo.isVideo(photoFilename) == true) /* Yes we got a video */ {
            Log.i(TAG,"Video found");
            photoapi = YFrogVideo.getInstance(upload_account, prefs.getStringPref("video_provider", "yfrogvideo"));
        } else {
            Log.i(TAG,"photo provider: " + prefs.getStringPref("image_provider2", "tweetphoto"));
            photoapi = PhotoProvider.getInstance(upload_account, prefs.getStringPref("image_provider2", "tweetphoto"), prefs.getImageQuality());
        }
        customDialogTitle = photoapi.getServiceName();

        // showDialog builds mProgressDialog synchronously, and the listener and cancel hook below
        // depend on it.
        myShowDialog(DIALOG_PHOTO_PROGRESS);

        // Callbacks for providers that report through a listener. Completion appends the result
        // after a space and closes the progress dialog; an error shows the upload-error dialog and
        // clears is_sending.
        final PhotoProvider.onPhotoUploadCompleteListener listener = new PhotoProvider.onPhotoUploadCompleteListener(getBaseContext()) {
            public void onError(final String errorMessage, Exception ex) {
                myShowDialog(DIALOG_PHOTROID_ERROR);
                mProgressDialog.dismiss();
                is_sending = false;
            }

            public void onPhotoUploadComplete(final String resultString) {
                    textMessage.setText(textMessage.getText() + " " + resultString);
                    mProgressDialog.dismiss();
            }

            public void onProgress(int progress) {
                Log.i(TAG, "Upload progress: " + progress );
                mProgressDialog.setProgress(progress);
            }

        };

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                Log.i(TAG,"Dialog Cancel Pressed");
                listener.setCancelled();
            }
        });

        // Providers that need the UI thread are called directly here and report through the
        // listener. The others run on a worker thread whose return value is the link.
        if(photoapi.requireFrontendTask() == true) {
            try {
                    // OAuth accounts pass signed headers from the API, in XML form when the
                    // provider asks for it; other accounts pass null.
                    if(upload_account.isOAUTH()) {
                            photoapi.uploadPhoto(photoFilename, SendTweet.this, prefs, mHandler, caption, capi.getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature()), listener);
                    } else {
                            photoapi.uploadPhoto(photoFilename, SendTweet.this, prefs, mHandler, caption, null, listener);
                    }
            } catch (TwitterException e1) {
                    e1.printStackTrace();
                    popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                    mProgressDialog.dismiss();
                    myShowDialog(DIALOG_PHOTROID_ERROR);
            } catch (IOException e) {
                    e.printStackTrace();
                    popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                    mProgressDialog.dismiss();
                    myShowDialog(DIALOG_PHOTROID_ERROR);
            }
        } else {

            // Starts the bar at 0 for the worker path.
            mProgressDialog.setProgress(0);
            (new Thread(new Runnable() {
                public void run() {
                    try {
                            if(upload_account.isOAUTH()) {
                                    uploaded_photo_url = photoapi.uploadPhoto(photoFilename, SendTweet.this, prefs, mHandler, caption, capi.getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature()), listener);
                            } else {
                                    uploaded_photo_url = photoapi.uploadPhoto(photoFilename, SendTweet.this, prefs, mHandler, caption, null, listener);
                            }
                            is_sending = false;
                            // A null result appends nothing; errors are reported only through the
                            // catches below.
                            if (uploaded_photo_url != null) {
                                    mHandler.post(new Runnable() {
                                            public void run() {
                                                    textMessage.setText(textMessage.getText() + " " + uploaded_photo_url);
                                                    setHasPhoto(null,false);
                                                    Toast.makeText(SendTweet.this, SendTweet.this.getText(R.string.photo_uploaded), Toast.LENGTH_LONG).show();
                                            }
                                    });
                            }
                    } catch (TwitterException e) {
                            Log.i(TAG,": " + e.toString());
                            popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                    public void run() {
                                        myShowDialog(DIALOG_PHOTROID_ERROR);
                                        is_sending = false;
                                    }
                            });
                    } catch (SocketTimeoutException e) {
                        Log.i(TAG,": " + e.toString());
                        e.printStackTrace();
                        popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                        mHandler.post(new Runnable() {
                            public void run() {
                                myShowDialog(DIALOG_PHOTROID_ERROR);
                                is_sending = false;
                            }
                    });
                    } catch (IOException e) {
                        Log.i(TAG,": " + e.toString());
                        e.printStackTrace();
                        popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
                        mHandler.post(new Runnable() {
                            public void run() {
                                myShowDialog(DIALOG_PHOTROID_ERROR);
                                is_sending = false;
                            }
                    });
                    }
                    // Runs after success or any of the caught failures. It hides the spinner,
                    // closes the progress dialog and clears is_sending, and the worker then logs
                    // the Flurry attach event.
                    mHandler.post(new Runnable() {
                        public void run() {
                            showSpinner(false);
                            mProgressDialog.dismiss();
                            is_sending = false;
                        }
                    });
                    FlurryAgent.onEvent("attach", HttpTransport.asMap("service", photoapi.getServiceName()));
                }
            })).start();
      }


    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
            // True only when a hardware keyboard is exposed.
            isKeyBoardOpen = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
            super.onConfigurationChanged(newConfig);
    }

    /**
     * While version_view has focus, shows how many characters are left, counting the trimmed text
     * (130 characters gives 10); otherwise it clears the text.
     */
    public class CharKeyCounterOnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            Log.i(TAG,"CharKeyCounterOnFocusChangeListener::onFocusChange");
            if(version_view.hasFocus() != true) {
                version_view.setText("");
            } else {
                version_view.setText(new Integer(140 - textMessage.getText().toString().trim().length()).toString());
            }
        }
    }

    /**
     * Exceptions from showDialog are logged with the dialog id and dropped, so a dialog that fails
     * to open does not stop the caller.
     */
    public void myShowDialog(int id) {
        try {
            showDialog(id);
        } catch(Exception ex) {
            Log.i(TAG, "Show dialog failed " + id);
        }
    }

    /**
     * Caption prompt for uploads. The user edits a caption, prefilled with the tweet text, and
     * picks an account before uploadImage runs.
     */
    public class AccountCaptionDialog extends Dialog {
        AccountSpinner dialogAccountSpinner;
        EditText editText;
        LinearLayout buttonbox;

        public AccountCaptionDialog(Context context) {
            super(context);
        }

        /**
         * The views exist only after onCreate has set the layout, and the listeners are bound
         * again each time the dialog starts.
         */
        public void onStart(){
            editText = (EditText)findViewById(R.id.caption);
            if (textMessage != null) {
                editText.setText(textMessage.getText());
            }
            dialogAccountSpinner = (AccountSpinner)findViewById(R.id.dialogAccountSpinner);
            dialogAccountSpinner.updateAccounts();

            Button buttonOk = (Button) findViewById(R.id.buttonOk);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Uses the dialog's own account choice rather than the main spinner, together
                    // with the path stored before the dialog was shown.
                    uploadImage(dialogAccountSpinner.getSelectedAccount(), activity_result_upload_image_path, editText.getText().toString());
                    AccountCaptionDialog.this.dismiss();
                }
            });

            Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AccountCaptionDialog.this.dismiss();
            }
            });
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_upload_caption_and_account);
            setTitle(SendTweet.this.getText(R.string.dialog_label_caption));
        }
    }

    /**
     * Starts an analytics session with location reporting off and coarse, low-power location
     * criteria; onStop ends the session.
     */
    @Override
    public void onStart() {
               super.onStart();

              FlurryAgent.setReportLocation(false);
              Criteria c = new Criteria();
              c.setPowerRequirement(Criteria.POWER_LOW);
              c.setAccuracy(Criteria.ACCURACY_COARSE);
              FlurryAgent.setLocationCriteria(c);
              FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);
      }

    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
}
