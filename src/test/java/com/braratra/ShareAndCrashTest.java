/*
 * Two Robolectric tests: one for the plugin that shares a tweet to Facebook, one for the crash
 * reporter. The share test builds the intent the tweet dialog sends, checks the system lists the
 * plugin as a target, and then checks the browser intent the plugin starts. The crash test passes
 * an error to the default uncaught-exception handler and reads the log collector back for that
 * report.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share to Facebook and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndCrashTest {
	@Test
	public void sharingATweetToFacebookOpensTheMobileSharePageWithItsLinkAndText() {
		// as the tweet dialog's share sends it; the chooser offers the plugin among the app's targets
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "@ann:\n\nfish & chips")
				.putExtra("uri", "http://twitter.com/ann/statuses/42");
		List<String> targets = new ArrayList<>();
		// Collects the class names of all activities that accept the share, so a failure lists
		// them.
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0)) {
			targets.add(r.activityInfo.name);
		}
		assertTrue(targets.toString(), targets.contains(PluginShareFacebook.class.getName()));

		// Naming the class makes the intent explicit, as if the user had picked the plugin in the
		// chooser.
		Activity plugin = Host.start(share.setClassName("com.braratra", PluginShareFacebook.class.getName()));
		Intent browser = shadowOf(plugin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link and text are form-encoded: in "@ann:\n\nfish & chips", @ becomes %40, : becomes
		// %3A, each newline %0A, spaces + and & %26.
		assertEquals("http://m.facebook.com/sharer.php?u=http%3A%2F%2Ftwitter.com%2Fann%2Fstatuses%2F42&ui_type=s"
				+ "&t=%40ann%3A%0A%0Afish+%26+chips", browser.getDataString());
		assertTrue(plugin.isFinishing());
	}

	@Test
	public void anUncaughtErrorIsPostedToTheLogCollector() throws Exception {
		// The app is started and signed in before the handler is invoked.
		SettingsTest.signedInHome();
		// A marker unique to this run picks this report out from others posted in earlier tests.
		String marker = "crash" + Host.unique();
		// what the runtime does with an error no code catches, without ending the test's thread
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException(marker));
		String crashes = Host.call("GET", "http://api.logcollector.example/suggest/logcollector.php", "x", "pw");
		// The report must carry the package name, the version and a stack trace that begins with
		// the exception class and the marker.
		assertTrue(crashes.contains("\"package_name\":\"com.braratra\",\"package_version\":\"1.0\",\"stacktrace\":\"java.lang.IllegalStateException: " + marker));
	}
}
