/*
 * Records a video for a caller and returns the content URI where the recorder saved it. onCreate
 * picks the external video store when the external storage directory exists, or the internal one
 * otherwise. It reserves a row there and launches the system video capture with that row as the
 * output. onActivityResult reports the URI or deletes the row, then finishes. mPhotoVideoUri
 * carries the reserved URI across these steps and, through the saved instance state, across
 * recreation. Unlike the photo capture, this flow reads no location or preferences.
 */
package com.braratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class PluginVideoRecorder extends Activity {
    /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {  
                super.onCreate(savedInstanceState);    
                
                context = this.getBaseContext();
                
                // A saved state means the recorder is already running, so only the URI is restored
                // and nothing new is launched.
                if (savedInstanceState != null) {
                    mPhotoVideoUri = savedInstanceState.getParcelable(KEY_PHOTO_VIDEO_URI);
                    return;
                }
                
                // Starts with the internal video store and is replaced below by the external one
                // when the external storage directory exists.
                Uri base = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

        		// Save the name and description of a video in a ContentValues map.  
            	ContentValues values = new ContentValues();
            	values.put(MediaStore.Video.Media.TITLE, "Image");
            	values.put(MediaStore.Video.Media.BUCKET_ID, "twidroid");
            	values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gpp");    
            	values.put(MediaStore.Video.Media.DESCRIPTION, "Image capture by Twidroid");
              
            if(Environment.getExternalStorageDirectory().exists()){
            		base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            
            try{
            	
            	File f = new File("/sdcard/video");
    	      	// A plain file at that path blocks recording with its own error dialog. No row is
    	      	// inserted, no recorder starts, and OK finishes the activity.
    	      	if(f.isFile()){
    	      		this.myShowDialog(DIALOG_SDCARD_FILE_ERROR);
    	      		
    	      	}
    	      	else{
    	      		
    	      		mPhotoVideoUri = getContentResolver().insert(base, values);
    	      		if (mPhotoVideoUri == null) {
    	      			this.myShowDialog(DIALOG_SDCARD_ERROR);
    	      			return;
    	      		}
        	      	
        	      	  Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        	      	  i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);  
        	      	  // EXTRA_VIDEO_QUALITY 1 asks the recorder for high quality, where 0 would
        	      	  // mean low.
        	      	  i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        	      	  // Uses request code 100, which onActivityResult does not check.
        	      	  startActivityForResult(i, ACTIVITY_GET_PICTURE);
    	      	}	
    	      	
    	      
            } catch (Exception e) {
    			// Any exception from the insert or from launching the recorder is shown as the
    			// general storage error.
    			e.printStackTrace();
            	this.myShowDialog(DIALOG_SDCARD_ERROR);
    		}
		      
   	}
    
    private Uri mPhotoVideoUri; 
    private static final String KEY_PHOTO_VIDEO_URI = "photoVideoUri";
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the reserved URI so a recreated activity can still report or delete it.
        outState.putParcelable(KEY_PHOTO_VIDEO_URI, mPhotoVideoUri);
    }
    private final int ACTIVITY_GET_PICTURE = 100;
    Context context;
    private final int DIALOG_SDCARD_ERROR = 199;
    /**
     * Ids for the two error dialogs built in onCreateDialog, both of which finish the activity on
     * OK.
     */
    private final int DIALOG_SDCARD_FILE_ERROR = 200;

    private final String TAG = "PluginVideoRecorder";
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
    	  // Success returns the reserved URI. Any other result deletes the row, ignoring deletion
    	  // errors, and reports RESULT_CANCELED.
    	  if (resultCode == RESULT_OK) {
          	Intent myintent = new Intent();
    		myintent.setData(mPhotoVideoUri);
    		setResult(RESULT_OK,myintent);
            
          } else {
        	  Log.i(TAG,"Cancelled video recorder - removing "+mPhotoVideoUri);
        	  
        	  // Remove file
  			
  			try{
  				getContentResolver().delete(mPhotoVideoUri, null, null);
  			}
      		catch (Exception e){}
  			
  			setResult(RESULT_CANCELED);
          }
          // finish only schedules the activity to close, so the log line after it still runs.
          finish();
          Log.i(TAG,"onActivity Result called");
      
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	    // Returns null for ids other than the two storage errors.
	    Dialog dialog = null;
	 
	    switch(id) {
	    case DIALOG_SDCARD_FILE_ERROR:
		    dialog = new AlertDialog.Builder(this)
		                    .setIcon(R.drawable.alert_dialog_icon)
		                    .setMessage(getText(R.string.alert_sdcard_video_file_exists))
		                    .setTitle(getText(R.string.dialogtitle_error))
		                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        	// user clicked ok
		                        	finish();
		                        }                       
		                    })
		                    .create(); 
		            		break;
	    case DIALOG_SDCARD_ERROR:
		    dialog = new AlertDialog.Builder(this)
		                    .setIcon(R.drawable.alert_dialog_icon)
		                    .setMessage(getText(R.string.alert_sdcard_access_failed))
		                    .setTitle(getText(R.string.dialogtitle_error))
		                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        	// user clicked ok
		                        	finish();
		                        }                       
		                    })
		                    .create(); 
		            		break;
	    
	    }       
	 
	    return dialog;
	}
    
    /***
     * Safely shows dialogs which will not cause BadTokenExceptions
     * @param id The dialog id to show
     */
    public void myShowDialog( final int id ) {
    	// Exceptions from showDialog are only logged, leaving the activity open.
    	try {
    		this.showDialog(id);
    	}
    	catch(Exception e) {
    		Log.i(TAG,"Show dialog failed "+id);
    	}
    }
    
	/**FLURRY START**/
	
	@Override
    public void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop below.
        FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);
    }
	
    @Override
    public void onStop() {
       super.onStop();
       // Calling Flurry Agent
       FlurryAgent.onEndSession(this);
    }
	
	/**FLURRY END**/
}
