/*
 * Two Robolectric tests of remote themes. The first posts a theme's fields with Host.call to a
 * per-run URL, opens the matching twidroydtheme link in the app, accepts the install and restart
 * dialogs and then reads the stored theme through TwidroidPreferences. The second downloads a
 * ThemeProvider.RemoteConfiguration itself and applies it to the default shared preferences,
 * checking how booleans, "null" values, missing keys and the premium flag are written. showing and
 * title find dialogs through their Robolectric shadow titles.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.braratra.misc.ThemeProvider;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A theme link opens the app, which downloads the theme and applies it after asking. */
@RunWith(RobolectricTestRunner.class)
public class ThemeLinkTest {
	/**
	 * isExiting is a static shared by every test in the JVM, and the restart flow finishes the
	 * activity, so the flag is cleared after each test.
	 */
	@After
	public void notExiting() {
		TwidroidActivity.isExiting = false;
	}

	@Test
	public void aThemeLinkInstallsTheThemeWithItsImagesAndOffersARestart() throws Exception {
		// A unique path gives each run its own theme on the server, so configurations from earlier
		// runs cannot be picked up.
		String path = "/themes/t" + Host.unique();
		String base = "http://themeserver.example" + path;
		Host.call("POST", base, "designer", "pw", "theme_name", "Sunset", "theme_description", "Warm colours",
				"ui_skin", "papayaorange", "menu_title_color", "#ff8800", "remote_icon", base + "/icon.png",
				"menu_bar_background", base + "/bar.png");
		Host.signIn("th" + Host.unique(), "pw");

		// The theme link keeps the host and path of the http URL above and changes only the
		// scheme.
		Activity home = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("twidroydtheme://themeserver.example" + path)));
		assertTrue(home instanceof TwidroidClient);
		// The download runs in the background, so the install prompt is polled for by title rather
		// than taken as the latest dialog.
		Host.waitFor(() -> showing("Install theme") != null);
		AlertDialog install = showing("Install theme");
		String shown = Host.shown(install.getWindow().getDecorView());
		// The prompt shows the theme name, a line break, then the description.
		assertTrue(shown, shown.contains("Sunset\nWarm colours"));
		install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Restart needed", title(restart));
		restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(home.isFinishing());
		TwidroidPreferences prefs = new TwidroidPreferences(home);
		// The ui_skin value "papayaorange" is expected to select the Theme_PapayaOrange style.
		assertEquals(R.style.Theme_PapayaOrange, prefs.getTheme());
		assertEquals("#ff8800", prefs.getCustomMenuBarTextColor());
		assertTrue(prefs.hasRemoteIcon() && prefs.hasRemoteBackground());
	}

	@Test
	public void applyingStoresBooleansDropsNullsAndKeepsThePremiumFlag() throws Exception {
		String url = "http://themes.example/config/r" + Host.unique();
		Host.call("POST", url, "designer", "pw", "invert_background", "true", "is_premium", "false",
				"menu_title_color", "null", "ui_skin", "coralred");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// These presets show what apply overwrites: the colour is removed because the server sent
		// "null", remote_icon is removed because the server sent none, and is_premium stays true
		// although the server sent false.
		settings.edit().putString("menu_title_color", "#000000").putString("remote_icon", "/old/icon.png")
				.putBoolean("is_premium", true).commit();

		AtomicReference<ThemeProvider.RemoteConfiguration> loaded = new AtomicReference<>();
		// onError does nothing, so a failed download leaves loaded empty and the wait below never
		// succeeds.
		new ThemeProvider.RemoteConfiguration(url) {
			public void onSuccess(ThemeProvider.RemoteConfiguration c, String name, String description, String icon) {
				loaded.set(c);
			}

			public void onError(ThemeProvider.RemoteConfiguration c, Exception e) {
			}
		}.download();
		Host.waitFor(() -> loaded.get() != null);
		loaded.get().apply(RuntimeEnvironment.getApplication());

		assertTrue(settings.getBoolean("invert_background", false));
		assertEquals("coralred", settings.getString("ui_skin", null));
		assertNull(settings.getString("menu_title_color", null));
		assertFalse(settings.contains("remote_icon"));
		assertTrue(settings.getBoolean("is_premium", false));
	}

	/** The open dialog with this title (other prompts of the start may open over it), or null. */
	static AlertDialog showing(String title) {
		// The first dialog in show order that is still open and has the title is returned.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && title(d).equals(title)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	static String title(Dialog dialog) {
		// Dialogs that are not AlertDialogs, or have no title, give an empty string, so equals in
		// showing never meets a null.
		return dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getTitle() != null
				? shadowOf((AlertDialog) dialog).getTitle().toString() : "";
	}
}
