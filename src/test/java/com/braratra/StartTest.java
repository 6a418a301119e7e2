/*
 * Robolectric tests for the app's start: the splash and licence agreement without an account, the
 * home timeline with one, OAuth sign-in through the browser, and the log-in form. The OAuth test
 * follows the flow end to end: the sign-in activity opens the authorize page, the test submits
 * that page itself, and the redirect is delivered back to the waiting activity. Results are
 * checked in the next activity started and in the account stored in the app's database.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.oauth.RequestTokenActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, OAuth sign-in, log in with name and password. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static Intent launcher() {
		// Limited to the app's package, the launcher intent resolves to its own launcher activity.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra");
	}

	private static TwitterAccount storedAccount() {
		// Reads the default account from the app's database, where a successful sign-in stores it.
		return TwitterAccount.getDefaultAccount(TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void withoutAnAccountTheSplashLeadsThroughTheEulaToSignIn() {
		Activity client = Host.start(launcher());
		// With no account, the launcher activity finishes at once and hands over to the splash.
		assertTrue(client.isFinishing());
		Activity splash = Host.follow(client);
		assertTrue(splash instanceof TwidroidSplash);

		splash.findViewById(R.id.setup).performClick();
		Host.idle();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getText(R.string.info_eula_title), shadowOf(eula).getTitle());
		// Accepting the agreement finishes the splash and starts the OAuth request-token screen.
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(splash.isFinishing());
		assertEquals(RequestTokenActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void decliningTheEulaLeaves() {
		Activity splash = Host.follow(Host.start(launcher()));
		splash.findViewById(R.id.setup).performClick();
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(splash.isFinishing());
		// Declining starts nothing and leaves the agreement marked as not accepted.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		assertFalse(new TwidroidPreferences(splash).isEulaAccepted());
	}

	@Test
	public void withAnAccountTheHomeTimelineShows() throws Exception {
		String user = "home" + Host.unique();
		// The tweet is posted before sign-in, so the timeline has known text to wait for.
		Host.call("POST", "/statuses/update.json", user, "pw", "status", "first words");
		Host.signIn(user, "pw");
		final Activity client = Host.start(launcher());
		assertFalse(client.isFinishing());
		Host.waitFor(() -> Host.shown(client.getWindow().getDecorView()).contains("first words"));
	}

	@Test
	public void oauthSignInStoresTheAccountAndOpensTheTimeline() throws Exception {
		String user = "oauth" + Host.unique();
		// The service is called first with the name and the password the sign-in below will use;
		// aWrongPasswordShowsTheError relies on the same first call so that a different password
		// fails.
		Host.call("GET", "/account/verify_credentials.json", user, "secret");
		final Activity signIn = Host.start(new Intent(RuntimeEnvironment.getApplication(), RequestTokenActivity.class));
		final Intent[] browser = new Intent[1];
		// A one-slot array lets the lambda keep the intent it polls for until the browser is
		// started.
		Host.waitFor(() -> (browser[0] = shadowOf(signIn).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		Uri authorize = browser[0].getData();
		assertEquals("/oauth/authorize", authorize.getPath());

		// the user signs in on the service's page; the browser follows its redirect back to the app
		HttpURLConnection page = (HttpURLConnection) new URL("https://api.twitter.com/oauth/authorize").openConnection();
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		page.getOutputStream().write(("oauth_token=" + authorize.getQueryParameter("oauth_token") + "&username=" + user
				+ "&password=secret").getBytes("UTF-8"));
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		// The callback must resolve, through the manifest, to the same activity that started the
		// flow.
		assertEquals(RequestTokenActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(callback, 0).activityInfo.name);
		// Delivers the callback to the activity already waiting, not to a new instance.
		Host.deliver(signIn, callback);

		Host.waitFor(() -> signIn.isFinishing());
		assertEquals(TwidroidClient.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		TwitterAccount account = storedAccount();
		assertEquals(user, account.getUsername());
		// The stored account must be OAuth and hold credentials.
		assertTrue(account.isOAUTH() && account.has_credentials());
	}

	private static Activity logIn(int service, String url, String user, String password) {
		Activity login = Host.start(new Intent(RuntimeEnvironment.getApplication(), LoginDialog.class));
		((Spinner) login.findViewById(R.id.api_spinner)).setSelection(service);
		Host.idle();
		// A null url leaves the base-URL field as the selected service set it.
		if (url != null) {
			((EditText) login.findViewById(R.id.amcustomApiBaseUrl)).setText(url);
		}
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.save).performClick();
		return login;
	}

	@Test
	public void logInByXAuthAndByBasicAuthEndTheSameWay() throws Exception {
		String user = "xauth" + Host.unique();
		final Activity xauth = logIn(0, null, user, "pw1");
		Host.waitFor(() -> xauth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(xauth).getResultCode());
		assertEquals(TwidroidClient.class.getName(), shadowOf(xauth).getNextStartedActivity().getComponent().getClassName());
		// With index 0 the stored account is an OAuth one.
		assertTrue(storedAccount().isOAUTH());

		String other = "basic" + Host.unique();
		// Index 3 is used with a custom API base URL.
		final Activity basic = logIn(3, "http://identi.ca/api", other, "pw2");
		Host.waitFor(() -> basic.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(basic).getResultCode());
		assertEquals(TwidroidClient.class.getName(), shadowOf(basic).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordShowsTheError() throws Exception {
		String user = "wrong" + Host.unique();
		Host.call("GET", "/account/verify_credentials.json", user, "right");
		final Activity login = logIn(0, null, user, "wrong");
		// The null check comes first because no dialog may exist yet; the wait ends when the
		// latest dialog shows the invalid-login message.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& login.getText(R.string.invalid_login).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(login.isFinishing());
		// A failed log-in keeps the form open and stores no account.
		assertEquals(0, TwitterAccount.getAccounts(TwitterApiPlus.getDB(login)).size());
	}
}
