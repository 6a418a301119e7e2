/*
 * Turns a share request into a mobile Facebook sharer page opened in the browser, then closes
 * without showing any UI of its own. The link comes from the "uri" extra and the text from the
 * standard EXTRA_TEXT extra, and each stays empty when absent.
 */
package com.braratra;

import android.app.Activity;
import android.content.Intent;
import android.location.Criteria;
import android.net.Uri;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;

public class PluginShareFacebook extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        String intenttext = "";
        String refer = "";
        Intent theIntent = getIntent();
        if(theIntent.hasExtra("uri")) {
        	refer = theIntent.getStringExtra("uri");
        }
        if(theIntent.hasExtra("android.intent.extra.TEXT")) {
        	intenttext = theIntent.getStringExtra("android.intent.extra.TEXT");
        }
    	
        // Both values are URL-encoded with the platform default charset, so "a b&c" becomes
        // "a+b%26c" and cannot break the query string.
        Uri uri = Uri.parse("http://m.facebook.com/sharer.php?u=" + URLEncoder.encode(refer) + "&ui_type=s&t=" +  URLEncoder.encode(intenttext));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK starts the browser in its own task, since this activity finishes right away.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.browser.application_id", getPackageName());
        startActivity(intent); 
        
        // Analytics run only when the customization flag is on. They set coarse, low-power
        // location criteria, start a session and log one share event.
        if(TwidroidCustomization.ENABLE_FLURRY_LOGGER) {
		    FlurryAgent.setReportLocation(false);
		    Criteria c = new Criteria();
		    c.setPowerRequirement(Criteria.POWER_LOW);
		    c.setAccuracy(Criteria.ACCURACY_COARSE);
		    FlurryAgent.setLocationCriteria(c);
		    FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);
        
		    FlurryAgent.onEvent("tweet/sharefacebook");
        }
        finish();	    
    }
}
