/*
 * Acts as a relay activity: on creation it opens a chooser of apps that can supply a video through
 * ACTION_GET_CONTENT, passes the picked result back unchanged to whoever started it, and closes.
 * Analytics sessions bracket its visible lifetime.
 */
package com.braratra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class GalleryVideoPicker extends Activity {
	Context context;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getBaseContext();
		
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getText(R.string.get_picture)), 1);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any non-OK result, including backing out of the chooser, is reported as cancelled with
		// no data, and finish always follows so the relay never lingers.
		if (resultCode == Activity.RESULT_OK) {
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);		  
	}
		
	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}		
}
