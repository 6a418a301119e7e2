package com.braratra;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.belvovo.services.TwitlongerApi;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.ThemeProvider;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

public class TwidroidActivity extends ListActivity
        implements
        SensorEventListener{
    static String TAG="TwidroydActivity";
    AccountSpinner accountSpinner;
    ProgressDialog mProgressDialog;
    ProgressBar    actvitySpinner;
    double current_latitude;
    double current_longitude;
    PhotoProvider photoapi;
    public TwidroidPreferences prefs;
    MyEditText textMessage;
    String upgradeToProMessage;
    boolean postLocation=false;
    public boolean recoverable_error=true;
    public String twitlonger_id=null;
    protected String popupMessage="Connection failed.";
    String customDialogTitle="Twidroyd";
    /**
     * Any exception from showDialog is logged with the id and dropped. Callers never see the
     * failure; the dialog simply does not appear.
     */
    public void myShowDialog(int id){
        try{
            showDialog(id);
        }catch (Exception e){
            Log.i(TAG,"Show dialog failed "+id);
        }
    }

    /**
     * The title is stored rather than applied here. Dialog 2 reads it when built and again in
     * onPrepareDialog. It also stays in place for later calls that pass no title.
     */
    public void myShowDialog(int id, String customTitle){
        this.customDialogTitle=customTitle;
        myShowDialog(id);

    }


    public void sendDirectMessage(String username){
        // launch DirectMessage Threads activity
        Intent intent=new Intent(this,DirectMessagesThreads.class);
        this.setIPCUsername(username);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // True only when a hardware keyboard is exposed. Both "hidden" and "undefined" give false.
        isKeyBoardOpen=newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO;

        // The TypedArray is recycled only after the theme code has read it.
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
        
        // The superclass is called after the views are updated for the new configuration.
        super.onConfigurationChanged(newConfig);
    }
    public TwitterApiWrapper.Tweet currentStatus;
    public Handler mHandler;

    boolean isKeyBoardOpen;

    public void setForceUpdate(){
        updateTweets();
    }

    /**
     * Static, so one followers update runs at a time across every instance of this class and its
     * subclasses, not per screen.
     */
    static boolean isUpdating = false;
 
    
    static com.braratra.misc.TwitterApiPlus capi = null;


    /**
     * Calls from setForceUpdate have no effect unless a subclass overrides this.
     */
    void updateTweets(){
        // no-op here; subclasses provide their own update
        return;
    }


    public void UpdateFollowers(){
        // A second call returns early only while a run is in progress and capi is set. With capi
        // null, the flag alone does not block a new run.
        if (isUpdating==true && capi!=null){
            Log.i(TAG,"::updateInbox still updating");
            return;
        }
        // Set on the UI thread before the worker starts, so a repeated tap right after sees the
        // flag.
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
                    // The progress message is sent before the blocking capi call, so the status
                    // text is shown while followers load.
                    mHandler.sendMessage(msg);

                    capi.UpdateFollowers(mHandler,TwidroidActivity.this.getText(R.string.updating_list_of_followers));
                    // Reached only when UpdateFollowers returned without a TwitterException. On
                    // failure the stored follower-update flag is left as it was.
                    prefs.setUpdateFollowers(com.braratra.misc.TwitterApiPlus.getDB(TwidroidActivity.this), false);
                    
                    // The worker thread does not touch views itself. Spinner and dialog changes
                    // are posted through mHandler.
                    mHandler.post(new Runnable(){public void run(){
                        showSpinner(false);
                    }});
                }catch(TwitterException e){
                    Log.i(TAG,"::updateInbox "+e.toString());
                    // Matched by substring of the exception text. Any other failure shows the full
                    // exception text in dialog 1.
                    if (e.toString().contains("Rate limit exceeded")){
                        setPopUpMessage("Rate limit");
                    }else{
                        setPopUpMessage(e.toString());
                    }
                    mHandler.post(new Runnable(){public void run(){
                        showSpinner(false);
                        myShowDialog(1);
                    }});
                }
                // Cleared after both the success path and the TwitterException path, so a failed
                // run does not block the next one.
                TwidroidActivity.isUpdating = false;
            }
        }).start();
    }


    /**
     * The null check on prefs is repeated in the inner if. Nothing is posted when prefs is null or
     * the icon preference is off.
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
	            // A null ticker text means no ticker is shown when the icon appears.
	            Notification mNotification = new Notification(R.drawable.icon_statusbar_i,
	                    null,
	                    System.currentTimeMillis());
	            mNotification.setLatestEventInfo(this,
	                    getText(R.string.twidroid_service_label), null, contentIntent);
	
	
	            // The notification is ongoing and cannot be cleared by the user. It stays until it
	            // is cancelled under the same id.
	            mNotification.flags=Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
	            // Using a fixed resource id as the notification id means repeated calls replace
	            // one entry rather than stacking. Tapping it opens TwidroidClient with
	            // forcerefresh set.
	            mNM.notify(R.string.info_new_tweets, mNotification);
        	}
    	}
    }

    /**
     * Dialogs are built here only the first time an id is shown, and the Activity then reuses the
     * same instance. Any field read while building, such as popupMessage, customDialogTitle or
     * recoverable_error, is fixed from that first show. Anything that must change per show belongs
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 1:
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

            case 877512:{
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

            case 61:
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
            case 2:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
                mProgressDialog.setTitle(customDialogTitle);
                mProgressDialog.setMessage(this.getText(R.string.info_uploading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(0);
                // The cancel button closes only the progress dialog.
                mProgressDialog.setButton2(this.getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mProgressDialog.cancel();
                    }
                });

                return mProgressDialog;

            case 3:
                // The provider comes from the "image_provider2" preference, defaulting to
                // "tweetphoto". It is rebuilt only when dialog 3 is first built, so a later
                // preference change keeps the old title.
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
            case 40:

                dialog= new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_account_list_title)
                        .setItems(R.array.dialog_photo_list_items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which){
                                    case 0: // gallery
                                        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                        getIntent.setType("image/*");
                                        Intent chooserIntent = Intent.createChooser(getIntent, null);
                                        // Request code 8 marks a gallery pick and 84 a camera
                                        // capture. Result handling must use the same codes.
                                        startActivityForResult(chooserIntent, 8);

                                        break;
                                    case 1: // Camera
                                        startcamera();
                                        break;

                                }

                            }
                        })
                        .create();

                return dialog;
            case 10:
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

            case 38:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_exit_application_title)
                        .setMessage(R.string.dialog_exit_application_message)
                        .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both answers go through exitApplication; only the flag differs.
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

            case 35:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)

                        .setMessage(getText(R.string.alert_sdcard_access_title))
                        .setMessage(getText(R.string.alert_sdcard_access_failed))

                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Confirming the SD-card error closes this activity.
                                TwidroidActivity.this.finish();
                            }
                        })
                        .create();
                return dialog;

            case 375:

            	// The send-later variant is chosen only when PREMIUM_ENABLE and recoverable_error
            	// are both true. Otherwise a plain error with popupMessage is built. Because the
            	// choice is made at build time, a later change to recoverable_error has no effect
            	// on the cached dialog.
            	dialog = TwidroidCustomization.PREMIUM_ENABLE && recoverable_error ?

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(R.string.dialog_no_connection_error)
                        .setTitle(this.getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.general_send_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // queue the tweet and send it once a connection is available
		                		try{
			                		// A reply id is passed only when it is positive, otherwise 0.
			                		// The receiver is registered after queuing, so the queued
			                		// tweet has something to send on reconnect.
			                		getCachedApi().sendDeferred(getBaseContext(),getTweetReplyToId()>0?getTweetReplyToId():0,
			                				accountSpinner.getCurrentAccountId(),
			                				textMessage.getText().toString(),
			                				postLocation, current_latitude,current_longitude,null);
			                		ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(getApplicationContext());
			                		// The text box is cleared only when queuing did not throw. Any
			                		// exception is dropped, and the dialog is dismissed either
			                		// way.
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

            case 378:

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

            case 371:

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

            case 372:{
                // The tweet box is opened only when this dialog is first built, not on later
                // shows.
                showTweetBox(true);
                AutoCompleteDialog autoCompleteDialog = new AutoCompleteDialog(this) {

                    @Override
                    public void onUserSelect(String screenName) {
                        // replace the character typed after a trailing "@" with the chosen name
                        if (TwidroidActivity.this.textMessage.getText().length()>1
                                && TwidroidActivity.this.textMessage.getText().subSequence(TwidroidActivity.this.textMessage.getText().length()-2,TwidroidActivity.this.textMessage.getText().length()-1).toString().equals("@")){
                            // The typed character after the "@" is dropped and the chosen name
                            // appended with a trailing space. For example, "hi @j" becomes "hi @"
                            // plus "name ", giving "hi @name ". Text that is just "@" has length
                            // 1, so it goes to the else branch and yields "@name ".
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
                if (textMessage.getText().length()>1){
                    // Seeds the filter with only the last typed character. For "hi @j" the seed is
                    // "j". Text of length 0 or 1 leaves the filter unset.
                    autoCompleteDialog.setText(textMessage.getText().subSequence(textMessage.getText().length()-1,textMessage.getText().length()).toString());
                }
                return dialog;
            }

            case 87:
                return new TwitterListDialog(this) {

                    @Override
                    public void onSelectListener(String list_uri){
                        Toast.makeText(TwidroidActivity.this, "Opening List "+list_uri, Toast.LENGTH_LONG).show();
                        // The list uri is stored before ListTimeline starts, so it is set when
                        // that activity opens.
                        setIpc_listuri(list_uri);

                        Intent intent = new Intent(TwidroidActivity.this, ListTimeline.class);
                        intent.setData(Uri.parse("http://com.twidroid.list" + list_uri));
                        startActivity(intent);

                        dismiss();
                    }

                };

            case 390:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.twitlonger_shorten_text_title)
                        .setMessage(R.string.twitlonger_shorten_text)
                        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Reset before the task starts, so an id from an earlier run never
                                // survives. It is set only when the task finishes, and stays null
                                // on error.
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


            case 34:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setMessage(getText(R.string.alert_determine_location))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                return dialog;


            case 376:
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

            case 852:{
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

            case 379:
                return new AccountCaptionDialog(this) {};


            case 788:
                return new TweetUserDialog(this);


            case 380:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.dialog_retweet)

                        .setMessage(R.string.dialog_are_you_sure)
                        .setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // currentStatus must be non-null when the user confirms, or this
                                // throws.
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

            case 373:{

                dialog= new AccountDialog(this) {

                    @Override
                    public void onSelectListener(int account_id) {
                        // The account id is first mapped to its position in the account list, and
                        // that position is used for the lookup.
                        TwitterAccount acc=getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
                        reTweet(acc,currentStatus.id);
                        dismiss();
                    }

                };
                return dialog;
            }

            case 1862:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.appicon_free)
                        .setMessage("Please use the direct message screen of Twidroyd to send direct messages.")
                        .setTitle("Sending Direct Messages")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();

            case 30:

                Log.i(TAG,"Open Dialog for Tweet");
                // Returning null leaves the Activity with no dialog for id 30. A later show with a
                // status set will try to build it again.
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
     * Runs before every show of a managed dialog, including reuses. It refreshes what the cached
     * instances would otherwise keep from their first build: the real-name setting and seed
     * character for 372, the title for 2, and the title for 373.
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


    void startcamera(){
        Intent intent = new Intent(this, PluginTakePhoto.class);
        startActivityForResult(intent, 84);


    }

    /**
     * Also returns false when this layout has no tweet entry box.
     */
    public boolean isTweetBoxVisible() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.tweetentrybox);
        return ll != null && ll.getVisibility() == View.VISIBLE;
    }
    
}
