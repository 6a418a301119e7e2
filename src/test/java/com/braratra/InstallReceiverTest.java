/*
 * Sends the store's INSTALL_REFERRER broadcast to this app with a URL-encoded referrer, then
 * checks the outcome in the default shared preferences and in the messages logged under the
 * FlurryAgent tag. install sends the broadcast and lets pending work run, and logged searches the
 * captured messages. A referrer with a theme parameter must set the ui_skin preference. Any other
 * referrer must only show up in the log.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;

/** InstallReceiver on the store's INSTALL_REFERRER broadcast. */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	void install(String referrer) throws Exception {
		// The whole referrer is URL-encoded as one extra, so the receiver has to decode it before
		// it splits the parameters. setPackage limits delivery to this app.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage("com.braratra").putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
		Host.idle();
	}

	static boolean logged(String text) {
		return ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void aThemeReferrerInstallsTheTheme() throws Exception {
		// Host.unique keeps the theme address different on each run, so a theme posted by another
		// test cannot pass the check.
		String theme = "http://themes.example/config/i" + Host.unique();
		Host.call("POST", theme, "designer", "pw", "theme_name", "Coral", "ui_skin", "coralred");

		install("utm_source=store&theme=" + theme);

		// The theme is applied asynchronously, so the test waits for ui_skin to take the posted
		// "coralred" before asserting.
		Host.waitFor(() -> "coralred".equals(settings.getString("ui_skin", null)));
		assertTrue(logged("event marketinstall"));
		assertTrue(logged("utm_source=store"));
	}

	@Test
	public void anyOtherReferrerIsOnlyLogged() throws Exception {
		install("utm_source=ad&utm_campaign=spring");

		assertTrue(logged("utm_campaign=spring"));
		// ui_skin stays null because only a theme parameter leads to a theme being installed.
		assertEquals(null, settings.getString("ui_skin", null));
		// a parameter without a value is passed over
		install("utm_source=mail&promo&utm_campaign=fall");
		assertTrue(logged("utm_campaign=fall"));
	}
}
