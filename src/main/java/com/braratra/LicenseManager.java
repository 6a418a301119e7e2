/*
 * Runs a license-check screen for the app. On start it may take a license key from the launching
 * Intent's query, reads the phone's device ID, and then either accepts an installed app-store
 * client that has a user entry or sends the stored key and device ID to a license server on a
 * background task. The server's reply string sets the second status line, the explanation text and
 * whether the buy and enter-key buttons are shown, and a LICENSE_OK reply turns on premium in
 * prefs. Entering a key through the dialog stores it and starts the same check. Without a device
 * ID the screen closes.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.twitter.TwitterApiWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * prefs, capi, activityText and TAG are not declared here, so they come from TwidroidActivity.
 */
public class LicenseManager extends TwidroidActivity {

	TextView textLine1, textLine2, explainText;
	ImageView imageLine1, imageLine2;

	Button dismissButton,buyButton, verifyButton;

	final String AND_APP_STORE_APPID = "APP_STORE_APP_ID";
	final String AND_APP_STORE_API_KEY = "APP_STORE_API_KEY";
	/**
	 * Filled in by onStart and copied into every License sent to the server.
	 */
	String deviceId;

	/**
	 * Holds column 0 of the provider's first row when isAppStoreInstalled finds one, and otherwise
	 * keeps its earlier value.
	 */
	String and_appstore_username = null;

	/**
	 * Passed to myShowDialog by the verify button and matched in onCreateDialog.
	 */
	final int DIALOG_ENTER_LICENSEKEY = 1001;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.dialog_license_check);
		setTitle(R.string.app_title);

		// The verifier task posts to the license server through this cached API.
		capi = getCachedApi();

		textLine1 = (TextView) findViewById(R.id.text1);
		textLine2 = (TextView) findViewById(R.id.text2);
		imageLine1 = (ImageView) findViewById(R.id.image1);
		imageLine2 = (ImageView) findViewById(R.id.image2);
		explainText = (TextView) findViewById(R.id.explaination);

		dismissButton = (Button) findViewById(R.id.cancel);
		buyButton = (Button) findViewById(R.id.buy_pro);
		verifyButton = (Button) findViewById(R.id.check_license);

		activityText = (TextView) findViewById(R.id.progresstext);

		// Both buttons stay hidden until onStart or a server reply finds no usable license.
		buyButton.setVisibility(View.GONE);
		verifyButton.setVisibility(View.GONE);

		verifyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				myShowDialog(DIALOG_ENTER_LICENSEKEY);
			}
		});

		dismissButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		buyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Context context = getBaseContext();
				// The purchase page opens in a browser. NEW_TASK is set because the start comes
				// from the base context, not the activity, and the application-id extra ties the
				// browser window to this package.
				Intent i=new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://vendor.example/buy/"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
				context.startActivity(i);
			}
		});

	}


	@Override
	public void onStart()
	{
		super.onStart();

		// Extract the license key from the Intent data, if any, and save it
		try
		{
			// With no Intent data, data is null and getQuery throws, so the empty catch leaves the
			// stored key unchanged.
			Uri data = this.getIntent().getData();
			prefs.setLicenseKey(URLDecoder.decode(data.getQuery()));
			Toast.makeText(this, "License: " + prefs.getLicenseKey(),
					Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {}

		TelephonyManager tm = null;

		try
		{
			// A failure here leaves tm null, which is handled the same way as a missing device ID.
			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception e)
		{
			// no permission
		}
		if (tm != null && tm.getDeviceId() != null)
		{
			deviceId = tm.getDeviceId();

			// The "not found" state is the default, and the branches below replace it.
			imageLine1.setImageResource(R.drawable.license_fail);
			textLine1.setText(R.string.app_andappstore_not_found);

			// If there is no license key, but AndAppStore is installed, then we
			// will assume that it has the license
			if (prefs.getLicenseKey() == null && isAppStoreInstalled())
			{
				textLine1.setText(R.string.app_andappstore_found);
				imageLine1.setImageResource(R.drawable.license_ok);
			}
			else
			{
				if (prefs.getLicenseKey() != null)
				{
					textLine1.setText(R.string.app_license_key_found);
					imageLine1.setImageResource(R.drawable.license_ok);

					License myLicense = new License();
					myLicense.license = prefs.getLicenseKey();
					myLicense.deviceid = deviceId;

					// The network call runs off the UI thread, so onStart returns before any
					// verdict arrives.
					new LicenseVerifierTask().execute(myLicense);

				}
				else
				{
					textLine1.setText(R.string.app_license_key_not_found);
					imageLine1.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_no_key_no_appstore);

					buyButton.setVisibility(View.VISIBLE);
					verifyButton.setVisibility(View.VISIBLE);
				}
			}

		}
		else
		{
			// This is an emulator or doesn't have high enough permissions for
			// us to access the device ID
			Toast.makeText(this,
					"This application will not run on the Emulator",
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Log.i(TAG, "TwidroydClient.onCreateDialog: " + id);

		// Dialogs from the parent class win, so the switch only sees ids the parent returns null
		// for.
		Dialog d = super.onCreateDialog(id);
		if (d != null)
			return d;

		switch (id) {

		case DIALOG_ENTER_LICENSEKEY: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.simple_text_entry, null);
			EditText e = (EditText) textEntryView.findViewById(R.id.text_edit);
			e.setText(prefs.getLicenseKey());

			return new AlertDialog.Builder(LicenseManager.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_label_license_key_enter)
					.setView(textEntryView)
					.setPositiveButton(
							R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									/* User clicked OK: store the key and verify it */
									EditText e = (EditText) textEntryView
											.findViewById(R.id.text_edit);

									// The new key is saved before it is checked, so it stays
									// stored even if the server rejects it.
									prefs.setLicenseKey(e.getText().toString());

									License myLicense = new License();
									myLicense.license = prefs.getLicenseKey();
									myLicense.deviceid = deviceId;

									textLine1
											.setText(R.string.app_license_key_found);
									imageLine1
											.setImageResource(R.drawable.license_ok);

									textLine2.setText(null);
									imageLine2.setImageBitmap(null);
									explainText.setText("");

									new LicenseVerifierTask()
											.execute(myLicense);
								}
							})
					.setNegativeButton(
							R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}

		}

		// Any id not handled above gets no dialog.
		return null;
	}

	// Return true if the AndAppStore client is installed and has a user entry
	public boolean isAppStoreInstalled() {

		ContentResolver cr = getContentResolver();
		// Asks the store client's content provider for its user row. A null cursor is taken to
		// mean that provider is absent.
		Cursor curs = cr.query(
				Uri.parse("content://com.andappstore.client/user"), null, null,
				null, null);

		if (curs == null) {
			Log.i("LicenseManager", "AppStore cursor is null");
			return false;
		} else {
			try {
				Log.i("LicenseManager", "AppStore cursor is NOT null");

				// Any row counts as installed. The early return still closes the cursor through
				// finally.
				if (curs.moveToFirst()) {
					and_appstore_username = curs.getString(0);
					return true;
				}

				// Reached only for an empty cursor. A null username, or the literal text "null",
				// is shown as a store that is not set up.
				Log.i("LicenseManager", "AndAppStore username: "
						+ and_appstore_username);

				if (and_appstore_username == null
						|| and_appstore_username.equals("null")) {

					textLine1.setText(R.string.app_and_appstore_not_setup);

				}

			} finally {
				curs.close();
			}
		}

		return false;
	}

	// Check if the hashed string checks out
	public boolean isValidPurchase(String result)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		boolean licenseOk = false;

		// A null or empty reply is rejected before any hashing.
		if (result == null || result.length() == 0)
			return false;

		Log.i(TAG, "Server: " + result);

		MessageDigest md = MessageDigest.getInstance("SHA1");
		String mesg1 = this.AND_APP_STORE_API_KEY;

		// The raw SHA-1 bytes of the UTF-8 key are decoded as a String in the platform default
		// charset and must equal the reply exactly.
		String digest1 = new String(md.digest(mesg1.getBytes("UTF-8")));
		if (result.equals(digest1)) {
			licenseOk = true;
		}

		return licenseOk;

	}

	// Background task that checks a license with the license server
	// param is the license key and device id
	private class LicenseVerifierTask extends AsyncTask<License, Integer, String> {

		@Override
		protected String doInBackground(License... params) {

			final String URL = "https://api.vendor.example/l/";

			String result = null;
			publishProgress(5);

			// Only the first License passed to execute is sent, as form fields key and deviceid.
			Map<String, String> pMap = TwitterApiWrapper.asMap("key",params[0].license,"deviceid",params[0].deviceid);

			// retry on empty responses, up to 5 attempts
			int tryCount = 0;
			// Posts at least once and repeats only while the reply is an empty string, for five
			// posts at most. A null reply stops at once. For example, replies "", "", "LICENSE_OK"
			// give three posts and return LICENSE_OK, and five empty replies return "".
			do
			{
				result = capi.getTwitterApi().apiPost(URL,false,pMap,null);
				tryCount++;
			}
			while (result != null && result.length() == 0 && tryCount < 5);

			// onProgressUpdate ignores these values, so only activityText shows progress.
			publishProgress(100);
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute()
		{
			activityText.setText(R.string.app_verifiying);
		}

		protected void onPostExecute(String result)
		{
			activityText.setVisibility(View.GONE);

			if (result == null)
			{
				textLine1.setText(R.string.app_connection_failed);
				imageLine1.setImageResource(R.drawable.license_fail);
				explainText.setText(R.string.app_explain_no_connection);
			}
			else
			{
				if (result.equals("INVALID_LICENSE"))
				{
					textLine2.setText(R.string.app_license_invalid);
					imageLine2.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_no_key_no_appstore);

					buyButton.setVisibility(View.VISIBLE);
					verifyButton.setVisibility(View.VISIBLE);
				}
				else if (result.equals("TOO_MANY_ACTIVATIONS"))
				{
					textLine2.setText(R.string.app_license_too_many);
					imageLine2.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_too_many);

					buyButton.setVisibility(View.VISIBLE);
					verifyButton.setVisibility(View.VISIBLE);
				}
				else if (result.equals("LICENSE_OK"))
				{
					buyButton.setVisibility(View.GONE);
					textLine2.setText(R.string.app_license_valid);
					imageLine2.setImageResource(R.drawable.license_ok);
					explainText
							.setText(R.string.app_license_explain_valid);

					// This is the only place in the screen that enables premium.
					prefs.setEnablePremium(true);

				}
				else
				{
					// Any other reply, including an empty string left after five empty attempts,
					// throws this from the UI thread.
					throw new RuntimeException(
							"Unhandled License Manager Response: " + result);
				}
			}
		}

	}

	/**
	 * Plain holder that pairs a key with the device ID for one verification request.
	 */
	static class License
	{
		String license;
		String deviceid;
	}
}
