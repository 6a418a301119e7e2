/*
 * Takes a photo for a caller and hands back the content URI where the camera wrote it. onCreate
 * first inserts an empty MediaStore image row, tagged with the last known location when GPS is
 * enabled, and gives its URI to the camera as the output target. onActivityResult returns that URI
 * on success or deletes the row on cancel, then finishes. mPhotoVideoUri links these two steps, so
 * it is saved and restored if the activity is recreated while the camera is open. Storage failures
 * show an error dialog whose OK button ends the activity.
 */
package com.braratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class PluginTakePhoto extends Activity {
    /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {  
                super.onCreate(savedInstanceState);    
                
                context = this.getBaseContext();
                prefs = new TwidroidPreferences(this);
                
                // A saved state means the camera was already launched before recreation. Restoring
                // the URI and returning avoids inserting a second row and starting the camera
                // again.
                if (savedInstanceState != null) {
                    mPhotoVideoUri = savedInstanceState.getParcelable(KEY_PHOTO_VIDEO_URI);
                    return;
                }
                
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "Image");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");    
                
                
                
                if(prefs.isEnableGPS()) {
                	try{
                		// Any exception in this block, such as no enabled provider or no last fix,
                		// is caught and logged, and the image is then stored without coordinates.
                		LocationManager lm = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                		Criteria crit = new Criteria();
                		String locationManger = lm.getBestProvider(crit, true);
                		Location currentLocation = lm.getLastKnownLocation(locationManger);
                		// Coordinates are stored as decimal strings, so 48.5 becomes "48.5".
                		values.put(MediaStore.Images.Media.LATITUDE, new Double(currentLocation.getLatitude()).toString());
    	        		values.put(MediaStore.Images.Media.LONGITUDE, new Double(currentLocation.getLongitude()).toString());
                	}
    	        	catch (Exception ex){
    	        		Log.i("PluginTakePhoto","Can not determine location: "+ex.toString());
    	        	}    
                }
                
                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by Twidroid");
                
                try {
                    // The insert reserves the row the camera writes into. A null result or an
                    // exception is treated as unusable external storage.
                    mPhotoVideoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (mPhotoVideoUri == null) {
                        this.myShowDialog(DIALOG_SDCARD_ERROR);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.myShowDialog(DIALOG_SDCARD_ERROR);
                    return;
                }
	      	
	      	Intent capturer = new Intent("android.media.action.IMAGE_CAPTURE");
	        capturer.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
                
                // Uses request code 7. onActivityResult does not check the code, so any result
                // ends this activity.
                startActivityForResult(capturer, ACTIVITY_GET_PICTURE);
                
   	}
    
    private Uri mPhotoVideoUri; 
    private static final String KEY_PHOTO_VIDEO_URI = "photoVideoUri";
    public static final int ACTIVITY_GET_PICTURE = 7;
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending output URI so that onActivityResult can still report or delete it
        // after recreation.
        outState.putParcelable(KEY_PHOTO_VIDEO_URI, mPhotoVideoUri);
    }
    Context context;
    public TwidroidPreferences prefs;
    
    public final String TAG = "PluginTakePhoto";
    
    private final int DIALOG_SDCARD_ERROR = 199;
    
    /** Deletes zero-length files left in the camera folder. */
    protected void cleanUpEmtpyFilesOnAcerK1(){
    	// Fixed camera folder path. Only its direct children are checked.
    	File dir = new File("/sdcard/DCIM/Camera");
        
        if(dir.exists()) {

            String[] children = dir.list();

            // dir.list() returns null when the path cannot be listed as a directory, and then
            // nothing is deleted.
            if (children == null) {
                //Either dir does not exist or is not a directory
                Log.i(TAG," "+dir.getAbsolutePath()+"  has no children  exist: "+dir.exists());
            } else {
                for (int i = 0; i < children.length; i++) {           	
                	File thefile = new File(dir.getAbsolutePath() + "/" + children[i]);
                	
                	// Only zero-byte files are removed, and a failed delete is ignored, so files
                	// with content are left alone.
                	if(thefile.length() == 0){
                		try{
                			thefile.delete();
                		}
                		catch(Exception jj){}
                	}
                }
   
            }
          }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {   
    	// On success the caller receives the reserved URI as the result data, not anything the
    	// camera's own result intent carries.
    	if (resultCode == RESULT_OK) {   	
    		Intent myintent = new Intent();
    		myintent.setData(mPhotoVideoUri);
    		setResult(RESULT_OK,myintent);
		} else {
			// Remove file
			Log.i(TAG,"Cancelled camera - removing "+mPhotoVideoUri);
			try{
				// On cancel the placeholder row is deleted so no empty image stays in the media
				// store. Errors while deleting are ignored.
				getContentResolver().delete(mPhotoVideoUri, null, null);
			}
    		catch (Exception e){}
			
			setResult(RESULT_CANCELED);
        }
		
		// finish runs in both branches, so this activity never outlives one capture.
		finish();
    }
   
    @Override
    protected Dialog onCreateDialog(int id) {
	    // Any id other than the storage error yields null.
	    Dialog dialog = null;
	 
	    switch(id) {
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
    	// Exceptions are only logged, so a dialog that fails to show leaves the activity open with
    	// no feedback to the user.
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
        // The analytics session spans onStart to onStop, paired with onEndSession below.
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
