/*
 * Robolectric tests that drive the settings screen as a user would, tapping preference rows and
 * answering their dialogs. They cover the theme choice, the URL-shortener fields, the startup
 * list, clearing the cache and the licences screen. Each test reaches the screen either from the
 * grid menu of a signed-in home timeline or by starting it directly, and checks results in the
 * saved preferences or the local database. The static helpers at the end are also used by other
 * test classes: signedInHome, openSettings, clickPreference, type and count.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braratra.misc.TwitterApiPlus;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, clear cache and open-source licences, all reached from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * TwidroidActivity.isExiting is static and the theme test sets it, so it is cleared after
	 * every test to keep it from reaching later ones.
	 */
	@After
	public void notExiting() {
		TwidroidActivity.isExiting = false;
	}

	@Test
	public void settingsFromTheGridMenuSaveANewThemeAndOfferARestart() throws Exception {
		// Settings is reached through the grid menu rather than by intent, so this test also
		// covers the menu path.
		TwidroidSettings20 settings = openSettings(signedInHome());

		clickPreference(settings, "ui_skin");
		shadowOf(ThemeLinkTest.showing("Choose a theme")).clickOnItem(2);
		Host.idle();
		// Confirming the restart must both finish the settings screen and raise the static exit
		// flag.
		ThemeLinkTest.showing("Restart needed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertTrue(settings.isFinishing());
		assertTrue(TwidroidActivity.isExiting);
		// A new TwidroidPreferences reads the stored theme back, so this checks the saved value
		// and not the screen's own state.
		assertEquals(R.style.Theme_SpringLime, new TwidroidPreferences(settings).getTheme());
	}

	@Test
	public void bitlyFieldsFollowTheShortenerAndTheKeyIsCheckedWithTheLogin() throws Exception {
		// Started directly, with no account signed in, because only preference state is involved.
		TwidroidSettings20 settings = (TwidroidSettings20) Host.start(new Intent(RuntimeEnvironment.getApplication(),
				TwidroidSettings20.class));
		EditTextPreference login = (EditTextPreference) settings.findPreference("bitly.login");
		EditTextPreference key = (EditTextPreference) settings.findPreference("bitly.apikey");
		// With the provider as first stored, the key field starts disabled.
		assertFalse(key.isEnabled());

		clickPreference(settings, "urlshortener_provider");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Host.idle();
		assertTrue(login.isEnabled() && key.isEnabled());
		assertEquals("bit.ly", settings.getStringValue("urlshortener_provider"));

		// a key without a login is refused and not stored
		type(settings, "bitly.apikey", "k1");
		assertEquals("Please enter your bit.ly login and API key.", ShadowToast.getTextOfLatestToast());
		// A null text means the refused key was never persisted.
		assertNull(key.getText());

		// A login unique to this run, so no key has been checked for it before the first one
		// below.
		String name = "bl" + Host.unique();
		type(settings, "bitly.login", name);
		type(settings, "bitly.apikey", "k1");
		assertEquals("Account verified", ShadowToast.getTextOfLatestToast());
		// the stand-in knows k1 as this login's key now: another key fails the check, yet is stored
		type(settings, "bitly.apikey", "k2");
		assertEquals("Could not verify the bit.ly account.", ShadowToast.getTextOfLatestToast());
		assertEquals("Account not verified", key.getSummary().toString());
		assertEquals("k2", new TwidroidPreferences(settings).getBitLyPassword());

		clickPreference(settings, "urlshortener_provider");
		// Item 0 of the provider list disables both fields again.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Host.idle();
		assertFalse(login.isEnabled() || key.isEnabled());
	}

	@Test
	public void theStartupListOffersTheSubscribedListsOrIsDisabledWithoutThem() throws Exception {
		String owner = "lo" + Host.unique();
		Host.signIn(owner, "pw");
		// syncSubscribedLists copies the account's lists into local storage before the screen is
		// built, here while the account has none.
		TwitterApiPlus capi = new TwitterApiPlus(RuntimeEnvironment.getApplication(), 50);
		capi.syncSubscribedLists();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwidroidSettings20.class);
		TwidroidSettings20 settings = (TwidroidSettings20) Host.start(intent);
		// With no synced lists, both startup preferences are disabled and the toggle's summary
		// reads "No lists".
		assertFalse(settings.findPreference("default_list_for_startup").isEnabled());
		assertFalse(settings.findPreference("enable_list_on_startup").isEnabled());
		assertEquals("No lists", settings.findPreference("enable_list_on_startup").getSummary().toString());

		// Creates a public list named news for the owner; a second sync then picks it up.
		Host.call("POST", "/" + owner + "/lists.json", owner, "pw", "name", "news", "mode", "public");
		capi.syncSubscribedLists();
		// The screen is started again so it is built after the second sync.
		settings = (TwidroidSettings20) Host.start(intent);
		ListPreference startup = (ListPreference) settings.findPreference("default_list_for_startup");
		assertTrue(startup.isEnabled());
		assertEquals("[" + owner + "@news]", Arrays.toString(startup.getEntries()));
		clickPreference(settings, "default_list_for_startup");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Host.idle();
		assertEquals("/" + owner + "/news", new TwidroidPreferences(settings).getStartupList());
		assertEquals("/" + owner + "/news", startup.getSummary().toString());
	}

	@Test
	public void clearCacheFromTheSettingsEmptiesTheStoredTweetsAfterConfirming() throws Exception {
		Activity home = signedInHome();
		// Waits until the home timeline has stored tweets, so the clear has something to remove.
		Host.waitFor(() -> count("messages") > 0);
		// clickPreference returns the settings screen, and Host.follow gives the activity its
		// click started.
		Activity clear = Host.follow(clickPreference(openSettings(home), "pref_clearcache"));
		assertTrue(clear instanceof TwidroidClearCache);

		AlertDialog question = ThemeLinkTest.showing("Clear cache");
		assertEquals("Are you sure?", shadowOf(question).getMessage().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polled with waitFor rather than a single idle, and the toast and table are checked only
		// once the screen is finishing.
		Host.waitFor(() -> clear.isFinishing());

		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("messages"));
	}

	@Test
	public void answeringNoClosesTheClearCacheScreenAndKeepsTheTweets() throws Exception {
		signedInHome();
		Host.waitFor(() -> count("messages") > 0);
		// Started directly by intent; the path from settings is covered by the previous test.
		Activity clear = Host.start(new Intent(RuntimeEnvironment.getApplication(), TwidroidClearCache.class));
		ThemeLinkTest.showing("Clear cache").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(clear.isFinishing());
		assertTrue(count("messages") > 0);
	}

	@Test
	public void theLicencesScreenOpensFromTheSettings() throws Exception {
		TwidroidSettings20 settings = (TwidroidSettings20) Host.start(new Intent(RuntimeEnvironment.getApplication(),
				TwidroidSettings20.class));
		Activity licences = Host.follow(clickPreference(settings, "open_source_licenses"));
		String shown = Host.shown(licences.getWindow().getDecorView());
		// The whole shown text is the failure message, so a failed check prints what the screen
		// held.
		assertTrue(shown, shown.contains("Open Source Licenses") && shown.contains("Apache License, Version 2.0"));
	}

	/** A signed-in user (with one tweet of their own) at the home timeline. */
	static Activity signedInHome() throws Exception {
		// The tweet is posted before sign-in, so the home timeline has content; tests that wait
		// for count("messages") > 0 rely on it.
		String me = "st" + Host.unique();
		Host.call("POST", "/statuses/update.json", me, "pw", "status", "hello from " + me);
		Host.signIn(me, "pw");
		// A launcher intent limited to the app's package resolves to its launcher activity.
		return Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra"));
	}

	/** Opens the grid menu and clicks its Settings cell. */
	static TwidroidSettings20 openSettings(Activity home) {
		home.findViewById(R.id.grid_menu_button).performClick();
		Host.idle();
		GridView grid = (GridView) home.findViewById(R.id.gridmenu);
		// Cell 12 is the one asserted below to read "Settings"; selecting it first scrolls it into
		// view, and the short idle lets the grid lay it out.
		grid.setSelection(12);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A GridView has child views only for visible cells, so the child index is the position
		// minus the first visible one: with first visible 8, cell 12 is child 4.
		View cell = grid.getChildAt(12 - grid.getFirstVisiblePosition());
		// Checking the label before clicking makes a reordered menu fail here instead of opening a
		// different screen.
		assertEquals("Settings\n", Host.shown(cell));
		grid.performItemClick(cell, 12, 12);
		// The clicked cell starts the settings activity, which Host.follow returns.
		return (TwidroidSettings20) Host.follow(home);
	}

	/** Clicks the row of the preference in the settings list, as a tap does. */
	@SuppressWarnings("deprecation")
	static Activity clickPreference(TwidroidSettings20 settings, String key) {
		// Matches the adapter's items to the preference by identity and clicks that row with its
		// own position and id, as a tap would.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				Host.idle();
				// Returns the screen so callers can pass it to Host.follow to get any activity the
				// click started.
				return settings;
			}
		}
		// Reached when the key has no row in the top-level list, including when findPreference
		// gave null.
		throw new AssertionError("no row for " + key);
	}

	/** Opens a text preference, types the text and presses OK. */
	static void type(TwidroidSettings20 settings, String key, String text) {
		// The click opens the preference's dialog first; the text goes into the preference's
		// EditText and only OK submits it.
		clickPreference(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static int count(String table) {
		// The table name is concatenated into the SQL, so it must be one of the app's fixed table
		// names; count(*) always yields one row, giving 0 for an empty table.
		Cursor c = TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()).rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
