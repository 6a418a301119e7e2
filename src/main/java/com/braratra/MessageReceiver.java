/*
 * Takes a broadcast carrying text in EXTRA_TEXT and sends it as a tweet on a background thread.
 * Every delivery rebuilds the preferences, the account and the wrapper, while the TwitterApiPlus
 * returned by getCachedApi is kept in a static field shared by all receiver instances. Text that
 * is missing, empty or longer than 140 characters is dropped before any thread starts.
 */
package com.braratra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.misc.TwitterApiPlus;

public class MessageReceiver extends BroadcastReceiver {
    static TwitterApiPlus capi = null;
    Context myContext;
    TwidroidPreferences prefs;
    TwitterAccount account;
    TwitterApiWrapper twitterApi;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.myContext = context;
        prefs = new TwidroidPreferences(context);
        new TwitterApiPlus(context, 80);
        account = new TwitterAccount(TwitterApiPlus.getDB(context));
        twitterApi = new TwitterApiWrapper(account);

        // For example, 141 characters is logged and dropped, while exactly 140 goes through.
        if (intent.hasExtra(Intent.EXTRA_TEXT) && (intent.getStringExtra(Intent.EXTRA_TEXT).length() > 0)) {

            if ((intent.getStringExtra(Intent.EXTRA_TEXT ).length() > 140)) {
                Log.i("SendTweet", "Message too long");
                return;
            }
        } else {
            return;
        }

        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        //get the tweet to send
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        //send the tweet
                        TwitterApiPlus api = getCachedApi();
                        // Null when there is no cached instance and the stored account has no
                        // credentials, so nothing is sent.
                        if (api == null) {
                            Log.i("SendTweet", "no credentials available");
                            return;
                        }
                        // The wrapper built from the receiver's account sends the text with the
                        // account held by the cached API object.
                        twitterApi.sendTweet(api.getAccount(), text, false, 0.0d, 0.0d, 0);
                    } catch (TwitterException e) {
                        try {
                            Log.i("SendTweet", "update message throws twitterexception: " + e.toString());
                        } catch (TwitterException e1) {
                            Log.i("SendTweet", " failed " + e1.toString());
                            e1.printStackTrace();
                        }
                    }
                }
            });
            t.start();

        } catch (TwitterException e) {
        }
    }

    /**
     * Returns the static instance once it exists. Otherwise it creates one only when the stored
     * account has credentials, and returns null if it does not.
     */
    public TwitterApiPlus getCachedApi() 
    {
        if (capi != null) {
            // Use cached copy
        } else {
            // Create a new one if there isn't one present
            if (account.has_credentials() && ((capi == null) || (twitterApi == null))) {
                setTwitterApi(new TwitterApiWrapper( account ));
            }
        }

        return capi;
    }

    public void setTwitterApi( TwitterApiWrapper twitterApi ) 
    {
        // Replaces the static capi with a new TwitterApiPlus built on myContext, so later
        // broadcasts reuse this instance.
        capi = new TwitterApiPlus( myContext, 80 );
    }

}
