/*
 * Runs the sign-in in two halves that share the static request token and secret. onCreate starts
 * RequestTokenTask unless its intent is already the callback. That task posts to
 * /oauth/request_token off the main thread, stores the token and opens the authorize page. The
 * browser's redirect to CALLBACK_URL comes back through onNewIntent or onCreate into
 * handleCallback, which checks the token and starts AccessTokenTask. AccessTokenTask signs the
 * exchange with the stored token, saves the new account and clears the shared fields. Every
 * failure ends in handOnToLogin.
 */
package com.braratra.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.velratra.android.misc.HttpParameter;
import com.velratra.android.twitter.OAuthHelper;
import com.velratra.android.twitter.TwitterAccount;
import com.braratra.R;
import com.braratra.TwidroidClient;
import com.braratra.TwidroidPreferences;
import com.braratra.misc.TwitterApiPlus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * OAuth sign-in: gets a request token, sends the user to the service's authorize page in the
 * browser, and on the callback exchanges the verifier for an access token, stores the account and
 * opens the timeline. When a step fails it hands on to TwidroidClient with action "login", which
 * offers the name and password login instead.
 */
public class RequestTokenActivity extends Activity {
	static final String TAG = "RequestTokenActivity";
	public static final String OAUTH_HOST = "https://api.twitter.com";
	/**
	 * Sent as oauth_callback and matched only as a prefix in handleCallback, so any query after it
	 * is accepted.
	 */
	public static final String CALLBACK_URL = "com.braratra.oauth://callback";

	/** The request token between the two halves; the callback may reach a new instance. */
	private static String requestToken;
	/**
	 * Signing key half for the access token request; cleared together with requestToken once that
	 * request ends, whatever its outcome.
	 */
	private static String requestTokenSecret;

	private TextView status;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_oauth);
		status = (TextView) findViewById(R.id.text_title);
		// handleCallback also returns true when it hands on to login, so a new request token is
		// fetched only when the intent is not a callback.
		if (!handleCallback(getIntent())) {
			status.setText(R.string.oauth_redirect_to_twitter);
			new RequestTokenTask().execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() in step with the callback this instance is handling.
		setIntent(intent);
		handleCallback(intent);
	}

	private boolean handleCallback(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
			return false;
		}
		String verifier = uri.getQueryParameter("oauth_verifier");
		// The callback must carry a verifier and the token this flow asked for; after the static
		// fields are reset, for example in a new process, no callback matches.
		if (verifier == null || requestToken == null || !requestToken.equals(uri.getQueryParameter("oauth_token"))) {
			handOnToLogin();
			return true;
		}
		status.setText(R.string.oauth_logging_in_twitter);
		new AccessTokenTask().execute(verifier);
		return true;
	}

	private void handOnToLogin() {
		startActivity(new Intent(this, TwidroidClient.class).setAction("login"));
		// Finishing keeps Back from returning to this half-done screen.
		finish();
	}

	/** A signed POST to the service's OAuth endpoint; the reply is form-encoded. */
	static List<HttpParameter> oauthPost(String path, HttpParameter[] params, TwitterAccount signer) throws Exception {
		String url = OAUTH_HOST + path;
		// OAuth wants seconds; the nonce is that number plus a random int, so it may be negative.
		long timestamp = System.currentTimeMillis() / 1000;
		long nonce = timestamp + new Random().nextInt();
		StringBuilder form = new StringBuilder();
		// The same params array goes into the signature below, so body and signature always cover
		// the same fields.
		for (HttpParameter p : params) {
			form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// A null signer signs with the consumer secret and an empty token secret, as the request
		// token step needs.
		connection.setRequestProperty("Authorization", OAuthHelper.generateAuthorizationHeader("POST", url, params,
				String.valueOf(nonce), String.valueOf(timestamp), signer));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = null;
		try {
			OutputStream out = connection.getOutputStream();
			try {
				out.write(form.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] buffer = new byte[1024];
			// in is null when there is no error body; the loop ends when read returns -1.
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Log.i(TAG, "close failed: " + e);
				}
			}
			connection.disconnect();
		}
		List<HttpParameter> reply = new ArrayList<HttpParameter>();
		// Any status but 200 yields an empty list, which value() turns into nulls and so into the
		// login hand-off.
		if (connection.getResponseCode() == 200) {
			OAuthHelper.decodeTokenParameters(body.toString("UTF-8"), reply);
		}
		return reply;
	}

	/**
	 * Returns the first pair with that name, or null.
	 */
	static String value(List<HttpParameter> params, String name) {
		for (HttpParameter p : params) {
			if (p.getName().equals(name)) {
				return p.getValue();
			}
		}
		return null;
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... none) {
			try {
				List<HttpParameter> reply = oauthPost("/oauth/request_token",
						new HttpParameter[] { new HttpParameter("oauth_callback", CALLBACK_URL) }, null);
				requestToken = value(reply, "oauth_token");
				requestTokenSecret = value(reply, "oauth_token_secret");
			} catch (Exception e) {
				Log.i(TAG, "request token failed: " + e);
				// Clears a token that might have been set before the exception.
				requestToken = null;
			}
			return requestToken;
		}

		protected void onPostExecute(String token) {
			if (token == null) {
				handOnToLogin();
				return;
			}
			// This activity stays open; the redirect comes back as a new intent.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OAUTH_HOST + "/oauth/authorize?oauth_token="
					+ Uri.encode(token))));
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, TwitterAccount> {
		protected TwitterAccount doInBackground(String... verifier) {
			try {
				TwitterAccount signer = new TwitterAccount();
				// The access token request is signed with the request token and its secret.
				signer.setOAUTHCredentials(requestToken, requestTokenSecret);
				List<HttpParameter> reply = oauthPost("/oauth/access_token",
						new HttpParameter[] { new HttpParameter("oauth_verifier", verifier[0]) }, signer);
				if (value(reply, "oauth_token") == null || value(reply, "screen_name") == null) {
					return null;
				}
				TwitterAccount account = new TwitterAccount();
				account.setApiUrl("https://" + TwitterAccount.TWITTER_API_ENDPOINT);
				account.setUsername(value(reply, "screen_name"));
				// The account is signed by its token; the password column only marks it as set up.
				account.setPassword("oauth");
				account.setOAUTHCredentials(value(reply, "oauth_token"), value(reply, "oauth_token_secret"));
				if (value(reply, "user_id") != null) {
					// A non-numeric user_id throws here, which the catch turns into null and so
					// into the login hand-off.
					account.setUser_id(Long.parseLong(value(reply, "user_id")));
				}
				account.setRememberMe(true);
				account.save(TwitterApiPlus.getDB(getBaseContext()));
				return account;
			} catch (Exception e) {
				Log.i(TAG, "access token failed: " + e);
				return null;
			} finally {
				// Runs on every path, so a request token is used once; a repeated callback then
				// fails the check in handleCallback.
				requestToken = null;
				requestTokenSecret = null;
			}
		}

		protected void onPostExecute(TwitterAccount account) {
			if (account == null) {
				handOnToLogin();
				return;
			}
			// Setup is marked complete only after the account has been saved.
			new TwidroidPreferences(RequestTokenActivity.this).setSetupComplete();
			startActivity(new Intent(RequestTokenActivity.this, TwidroidClient.class));
			finish();
		}
	}
}
