/*
 * Shows the text of a TwitLonger message for the URI in the launching intent. onStart shows the
 * spinner, reports a Flurry page view and event, and runs ViewTask. ViewTask fetches the text with
 * TwitlongerApi.get on a background thread. onPostExecute puts the text in the view and hides the
 * spinner.
 */
package com.braratra;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvovo.services.TwitlongerApi;

public class TwitlongerViewer extends Activity {

	ProgressBar actvitySpinner;
	TextView statusView, textView;
	boolean isUpdating = false;
	Uri myUri;
	Handler mHandler;
	public static final int PROGRESS_UPDATE = 18888;

	static final String TAG = "TwitLongerpreview";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_textpreview);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		textView = (TextView) findViewById(R.id.webView);
		statusView = (TextView) findViewById(R.id.status_view);

		myUri = getIntent().getData();

		mHandler = new Handler();
	}

	@SuppressWarnings("deprecation")
	public void showSpinner(boolean show) {
		try {
			if (show) {
				setProgressBarVisibility(true);
				actvitySpinner.setProgress(0);
				actvitySpinner.setVisibility(View.VISIBLE);
			} else {
				isUpdating = false;
				setProgressBarVisibility(false);
				actvitySpinner.setVisibility(View.GONE);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		showSpinner(true);
		isUpdating = true;
		textView.setVisibility(View.VISIBLE);
		super.onStart();

		FlurryAgent.onStartSession(TwitlongerViewer.this, TwidroidCustomization.FLURRY_APP_KEY);
		FlurryAgent.onPageView();
		FlurryAgent.onEvent("/preview/twitlonger");

		// This runs on every start, so returning to this screen fetches the message again. An
		// intent without data closes the screen.
		if (getIntent().getData() != null) {
			new ViewTask().execute(getIntent().getData());
		} else
			finish();

	}

	public class ViewTask extends AsyncTask<Uri, String, String> {

		@Override
		protected String doInBackground(Uri... arg0) {
			// Only the first URI passed to execute is used.
			Uri task = arg0[0];
			String message = null;

			String url = task.toString();

			try {
				message = TwitlongerApi.get(url);
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}

			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result from a failed fetch leaves the spinner showing and the text unchanged.
			if (result != null) {
				// The service answers with the original link when the message was deleted.
				if (myUri.toString().equals(result)) {
					textView.setText(R.string.twitlonger_message_deleted);
				} else {
					textView.setText(result);
				}
				showSpinner(false);
			}
		}

	}

}
