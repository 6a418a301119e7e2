/*
 * Splash screen shown before sign-in. onResume lays out the logo and a setup button. The button
 * and certain keys both lead to handleClick. If the EULA has not been accepted, handleClick shows
 * the EULA dialog; otherwise it opens RequestTokenActivity and closes the splash. Accepting the
 * EULA records acceptance and a direct message check time before going on to the same activity.
 * Declining shows a toast and closes. Dialogs are created by onCreateDialog from the integer ids
 * below.
 */
package com.braratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.braratra.misc.TwitterApiPlus;
import com.braratra.oauth.RequestTokenActivity;

import java.util.GregorianCalendar;

public class TwidroidSplash extends Activity {
	public TwidroidPreferences prefs;
	/**
	 * Dialog ids passed through myShowDialog to showDialog and switched on in onCreateDialog.
	 */
	static final int DIALOG_ERROR = 1;
	static final int DIALOG_SHOW_EULA = 2;
	final String TAG = "TwidroydSplash";
	
	
	ImageButton b1 = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// prefs is created here, before onResume, so handleClick and the EULA dialog can always
		// use it.
		prefs = new TwidroidPreferences((Activity) this);
	}


	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG,"onResume called");
		

		TwitterApiPlus.getDB(getBaseContext());

		// The layout is set in onResume, not onCreate, so each resume rebuilds the views and
		// rebinds the click listener.
		setContentView(R.layout.main_splash2);
		ImageView imagetest = (ImageView) findViewById(R.id.logo); 
		  
		 b1 = (ImageButton) findViewById(R.id.setup);
		 b1.setImageResource(R.drawable.button_setup);		 
		 // Dynamic image loading based on package name.
			if (TwidroidActivity.class.getPackage().getName().toString().equals("com.twidroidpro"))
				imagetest.setImageResource(R.drawable.ui_launch_pro);
			else
				imagetest.setImageResource(R.drawable.ui_launch_free);
			b1.setVisibility(View.VISIBLE);
		    b1.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	handleClick();
		        }
		    });



	}

	 /**
	  * Down, unknown and enter keys act like pressing setup. Back sets the static exit flag and
	  * closes. Every other key returns false and is reported as unhandled.
	  */
	 @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	       switch(keyCode){
	         case KeyEvent.KEYCODE_DPAD_DOWN:
	         case KeyEvent.KEYCODE_UNKNOWN:
	         case KeyEvent.KEYCODE_ENTER:
	        	 handleClick();
	         return true;
	         case KeyEvent.KEYCODE_BACK:
	        	 TwidroidActivity.isExiting=true;
	 			finish();
	         return true;
	         }
	       return false;
	     }
	 
	 
	 
	 /**
	  * Acceptance is read from prefs on every click, so once the EULA is accepted later clicks
	  * skip the dialog.
	  */
	 private void handleClick() {
		 if (prefs.isEulaAccepted() == false) {
				myShowDialog(DIALOG_SHOW_EULA);
			} else {
				Intent i = new Intent(this, RequestTokenActivity.class);
				startActivity(i);
				this.finish();
			}
		
	 }

	 
		/**
		 * Any exception from showDialog is caught and logged with the id only, and no dialog
		 * appears.
		 */
		public  void myShowDialog(int id) {
			try
			{
				showDialog(id);
			} catch (Exception e) {
				Log.i(TAG, "Show dialog failed " +id);
				
			}
	}
	
	/**
	 * An unknown id yields null. The EULA dialog is the only path here that leads on to sign-in.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

			
		    switch(id) {
		    case DIALOG_ERROR:
		    	dialog = new AlertDialog.Builder(TwidroidSplash.this)
    			.setIcon(R.drawable.alert_dialog_icon)
    			.setMessage(getText(R.string.alert_connection_failed))
                .setTitle(getText(R.string.dialog_title_error))
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        })
             .create();	    	
		        break;
		    case DIALOG_SHOW_EULA:
		    	dialog = new AlertDialog.Builder(TwidroidSplash.this)
    			.setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.info_eula_title)
                .setMessage(R.string.info_eula)
                .setPositiveButton(R.string.general_accept,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            	// Acceptance is saved first, then the last direct message check is
                            	// set to the current time in milliseconds, and only then does
                            	// sign-in start.
                            	prefs.setEULAAcccept();
                            	
                            	prefs.setLastDirectMessageCheck(TwitterApiPlus.getDB(TwidroidSplash.this),new GregorianCalendar().getTimeInMillis());
                            	Intent i = new Intent(TwidroidSplash.this, RequestTokenActivity.class);
                				startActivity(i);
                				finish();
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            	// Declining closes the splash without saving anything, so the EULA
                            	// dialog is shown again next time.
                            	Toast.makeText(TwidroidSplash.this, getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
                            	finish();
                            }
                        })
             .create();	    	
	    break;
		        
		    default:
		        dialog = null;
		    }
		return dialog;
	}
	
}
