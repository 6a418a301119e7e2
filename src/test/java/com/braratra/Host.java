package com.braratra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.misc.TwitterApiPlus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and the start command: resolves and starts activities the way
 * Android does, runs the main looper while the app's background work finishes, and reads what
 * a screen shows.
 */
public class Host {
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

	/** Starts the activity that the intent resolves to, through its whole start. */
	public static Activity start(Intent intent) {
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: found.get(0).activityInfo.name;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
			// as on a device, an activity that finishes in onCreate is neither started nor resumed
			if (!controller.get().isFinishing()) {
				controller.start().postCreate(null).resume().visible();
			}
			controllers.put(controller.get(), controller);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts what the activity last asked Android to start, as Android would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/** Hands a running activity a new intent (singleTop/singleTask), as Android does. */
	public static void deliver(Activity activity, Intent intent) {
		controllers.get(activity).newIntent(intent);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post their results). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * A fresh suffix for user names: the stand-in keeps its users for as long as it runs. Letters
	 * only, so a name in a text never reads as a number (the app links digit runs as phone numbers).
	 */
	public static String unique() {
		StringBuilder letters = new StringBuilder();
		for (char c : Long.toString(System.nanoTime() % 1000000000L, 26).toCharArray()) {
			letters.append(c <= '9' ? (char) ('a' + c - '0') : (char) ('k' + c - 'a'));
		}
		return letters.toString();
	}

	/**
	 * A request to the stand-in microblog with Basic auth, as another client of the service
	 * makes it (the user is created on first use); form is name, value, name, value, …
	 */
	public static String call(String method, String url, String user, String password, String... form)
			throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : "http://api.twitter.com/1" + url)
				.openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		if (method.equals("POST")) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < form.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	/** Signs in by xAuth and stores the account, as LoginDialog does; the EULA counts as accepted. */
	public static TwitterAccount signIn(String user, String password) {
		TwitterAccount account = new TwitterAccount();
		account.setUsername(user);
		account.setPassword(password);
		account.setRememberMe(true);
		account.setApiUrl(TwitterAccount.TWITTER_API_ENDPOINT);
		account = new TwitterApiWrapper(account).getTransparentOAUTHCredentials(account);
		account.save(TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()));
		new TwidroidPreferences(RuntimeEnvironment.getApplication()).setEULAAcccept();
		return account;
	}

	/** Opens the options menu as the menu key does and picks the item with this title. */
	public static void menu(Activity activity, CharSequence title) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.toString().equals(String.valueOf(menu.getItem(i).getTitle()))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The texts a screen shows, in layout order. */
	public static String shown(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view.getContentDescription() != null) {
			out.append('[').append(view.getContentDescription()).append("]\n");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
