package com.braratra;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.ImageCache;
import com.braratra.ui.MyEditText;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class TwidroidActivity extends ListActivity implements SensorEventListener {
    static String TAG = "TwidroydActivity";
    public String current_username;
    public TwidroidPreferences prefs;
    protected String popupMessage = "Connection failed.";
    public String activity_result_upload_image_path;
    static boolean is_sending = false; //Is true while the app is sending
    static TwitterApiPlus capi = null;   //Twitter API
    MyEditText textMessage;  //The tweet box
    AccountSpinner accountSpinner;
    double current_latitude = 0;
    double current_longitude = 0;
    private float z;


    // Define a listener that responds to location updates
    private class MyLocationListener implements LocationListener   {
        public void onLocationChanged(Location location) {
            Log.i(TAG, "GPS Location changed:  "+location.getLatitude() + " / "+location.getLongitude()   );
            current_longitude=location.getLongitude();
            current_latitude=location.getLatitude();
            if( location.hasAccuracy() ){
                Log.i(TAG, "Location Accuracy: "+location.getAccuracy()   );
                setGeoLocation( current_latitude, current_longitude  );
                // A fix with accuracy under 20 (meters, as Location reports it) is good enough, so
                // GPS updates stop here. Fixes without accuracy still update the fields but are
                // not passed to setGeoLocation.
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

    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Null check, very rarely seen but good to have in that case we don't do anything
            //if e1 is null and even if e2 is null
            if ((e1 != null) && (e2 != null)) {
                // A fling counts as a swipe only with more than 120 px of horizontal travel and
                // over 200 px/s horizontal speed. Start x minus end x being positive means the
                // finger moved left, which selects the previous column.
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
            // True only when a swipe was handled, so other flings are left unconsumed.
            return result;
        }
    }


    public class TweetUserDialog extends Dialog {
        String my_username;

        public TweetUserDialog(Context context) {
            super(context);
            // Captures current_username when the dialog is built, so later changes to it do not
            // reach this dialog.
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
                    // The dialog is closed before the refresh starts.
                    dismiss();
                    refreshSubscribedLists();
                }
            });

            Log.i(TAG, "AccountDialog::onStart finished");
            buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
            // onStart runs every time the dialog is shown, so old buttons are cleared before they
            // are rebuilt.
            buttonbox.removeAllViews(); //clear all buttons in case we are refreshing.

            //Add lists to the button list
            Iterator<TwitterApiWrapper.TwitterList> it = getCachedApi().DBgetSubscribedTwitterLists().iterator();

            //Change Description Text
            TextView desc = (TextView) findViewById(R.id.dialog_description);


            setTitle(getText(R.string.dialogtitle_selectlist));
            // With no lists, only the no-lists title and text are shown and no buttons are added.
            if (!it.hasNext()){
                setTitle(getText(R.string.dialogtitle_selectlist_no_lists));
                desc.setText(getText(R.string.dialog_list_select_no_lists));
            }else{


                desc.setText(getText(R.string.dialog_list_select_description));

                while (it.hasNext()) {
                    TwitterApiWrapper.TwitterList c = it.next();
                    Button b = new Button(getBaseContext());
                    // The list URI travels in the button tag and is what onSelectListener
                    // receives.
                    b.setTag(c.getUri());
                    b.setText(c.toString());
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onSelectListener((String) v.getTag());
                        }
                    });
                    // Inserting at index 0 shows the buttons in reverse of the iteration order.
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
            // Refresh is hidden because the lists come from the caller.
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

            // TwidroidActivity.capi must be set before this dialog is created. Buttons are built
            // once in onCreate, so the account set stays fixed for the lifetime of this dialog
            // instance.
            Iterator<TwitterAccount> it = TwidroidActivity.capi.getAccounts().iterator();
            while (it.hasNext()) {
                TwitterAccount c = it.next();
                Button b = new Button(getBaseContext());
                // The account id is boxed into the tag and unboxed for onSelectListener.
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
            // Prefills the caption with the current tweet text when the tweet box exists.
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
     * Bundles everything one upload needs, because AsyncTask takes a single parameter type.
     */
    private class UpdateProfileImageParams {
        public UpdateProfileImageParams(String url, TwitterApiWrapper.User user, TwitterAccount account) {
            this.url = url;
            this.user = user;
            this.account = account;
        }

        String url;
        TwitterApiWrapper.User user;
        TwitterAccount account;
    }

    /**
     * Uploads a new profile image for an account, then refreshes the cached avatar. Returns null
     * on success or an error message otherwise.
     */
    private class UpdateProfileImageTask extends AsyncTask<UpdateProfileImageParams, Void, String> {
        /**
         * Only the first parameter object is used.
         */
        protected String doInBackground(UpdateProfileImageParams... url) {
            TwitterApiWrapper t;
            String errorcode = null;
            try {
                t = new TwitterApiWrapper(url[0].account);
                t.updateProfileImage(TwidroidActivity.this, url[0].url, TwidroidPreferences.imageCachePath);

                //Wait 5 seconds before reloading the user's avatar.
                try {
                    // Gives the server time to take the new image before the user is fetched
                    // again. An interrupt, such as the watchdog's cancel, only cuts the wait
                    // short, and the reload below still runs.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Log.i(TAG, "Profile API wait -- sleep interrupted");
                }
                // Cached avatars are keyed by hash. The old entry is dropped, the user is fetched
                // again to get the new hash, and the uploaded image is stored under that hash so
                // the new avatar shows without downloading it.
                ImageCache.deleteCacheFor(url[0].user.getAvatarHash());
                TwitterApiWrapper.User newuser = getCachedApi().getTwitterApi().show(url[0].user.screenName);
                ImageCache.fakeProfileImage(getBaseContext(), url[0].url, TwidroidPreferences.imageCachePath + newuser.getAvatarHash());


            } catch (TwitterException e) {
                Log.i(TAG, "Upload Twitter Exception");
                e.printStackTrace();
                // Twitter and missing-file errors show the generic connection-failed text, while
                // other I/O errors and anything else show the exception text.
                // FileNotFoundException must stay ahead of IOException, its superclass, or it
                // could not be caught separately.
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
            // Null means success. Any other value is the message shown to the user in
            // onPostExecute.
            return errorcode;

        }

        @Override
        protected void onPreExecute() {
            showSpinner(true);
            showLoadingDialog(getText(R.string.info_uploading).toString());
            // Set for the whole upload and cleared in onPostExecute.
            is_sending = true;
            new Thread() {
                public void run() {
                    try {
                        // Watchdog: 24 seconds after start the task is cancelled with
                        // interruption. A running upload or the 5 second wait can end early, and
                        // onCancelled then runs instead of onPostExecute. If the task has already
                        // finished, the cancel has no effect.
                        Thread.sleep(24 * 1000); //wait 24 seconds
                        cancel(true);  //and then cancel
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        @Override
        protected void onCancelled() {
            popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
            Log.i(TAG, "::Upload Photo Cancelled");
            showSpinner(false);
            hideLoadingDialog();
            myShowDialog(1);
        }

        @Override
        protected void onPostExecute(String result) {
            showSpinner(false);
            hideLoadingDialog();
            is_sending = false;
            if (result == null) {
                //Success!
                Toast.makeText(TwidroidActivity.this, getText(R.string.info_profile_image_updated), Toast.LENGTH_LONG).show();
                // Reloads the timeline so the new avatar appears.
                showTweets(true);
            } else {
                //Something went wrong!
                popupMessage = result;
                Log.i(TAG, "Show error dialog with message: " + result);
                myShowDialog(1);
            }
        }
    }

    //Handles key input.  Sends the tweet on Enter.
    public class CharKeyCounterListener implements View.OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is always consumed, even when send-on-enter is disabled, so it never reaches
            // the text box. Other keys pass through.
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

}
