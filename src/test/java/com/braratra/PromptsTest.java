/*
 * Tests of the rate and recommend prompts shown to long-time users, and of the feature-suggestion
 * action. Prompt timing depends on the firsttime_startup preference, and startedAgo backdates it
 * so that TwidroidPreferences sees that much time as passed since the first start. At four minutes
 * only the recommend prompt may show; at 145 days the rate prompt may too. The first test follows
 * the rate prompt to the intents it starts, drained in order and picked out by find; the last test
 * opens the light-menu grid and checks that the suggestion reaches the promo server.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.braratra.ui.ThemedTopbarButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rate and recommend prompts of a long-time user, and suggest a feature from the light menu. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
	/**
	 * A day in milliseconds is 86,400,000. DAY must be a long because 145 * DAY = 12,528,000,000
	 * is larger than the int maximum.
	 */
	static final long DAY = 86400 * 1000L;

	@Test
	public void aLongTimeUserIsAskedToRateAndToRecommendTheApp() throws Exception {
		// The first start is backdated before the home screen opens, so the prompt check on start
		// already sees 145 days.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("firsttime_startup", System.currentTimeMillis() - 145 * DAY).commit();
		Activity home = SettingsTest.signedInHome();
		Host.waitFor(() -> ThemeLinkTest.showing("Rate this app") != null);
		// the timeline is shown again after the first refresh: each prompt still comes once
		TimelineTest.settle((TwidroidClient) home);
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> ThemeLinkTest.title(d).equals("Rate this app")).count());
		ThemeLinkTest.showing("Rate this app").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();

		List<Intent> started = new ArrayList<>();
		// Every started intent is drained into a list, because the order in which the app starts
		// them is not fixed.
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null;) {
			started.add(i);
		}
		// Exactly one SendTweet intent is expected, the prefilled recommendation, next to the
		// store page view intent.
		assertEquals(1, started.stream().filter(i -> i.getComponent() != null
				&& i.getComponent().getClassName().equals(SendTweet.class.getName())).count());
		Intent market = find(started, Intent.ACTION_VIEW);
		assertEquals("market://details?id=com.braratra", market.getDataString());
		// Starting the collected SendTweet intent shows the recommendation's heading and prefilled
		// text.
		Activity box = Host.start(find(started, SendTweet.class.getName()));
		String shown = Host.shown(box.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Recommend this app to your followers")
				&& shown.contains("I am using this microblog app on my phone. Give it a try!"));
	}

	@Test
	public void theFirstStartStartsBothClocksAndEachPromptIsShownOnce() {
		TwidroidPreferences prefs = new TwidroidPreferences(RuntimeEnvironment.getApplication());
		// Straight after the preferences object is built, neither prompt may show.
		assertFalse(prefs.canShowRateTwidroydDialog());
		assertFalse(prefs.canShowRecommenTwidroydDialog());

		// Four minutes after the first start the recommend prompt is allowed, but the rate prompt
		// is not.
		startedAgo(4 * 60 * 1000L);
		assertTrue(prefs.canShowRecommenTwidroydDialog());
		assertFalse(prefs.canShowRateTwidroydDialog());
		startedAgo(145 * DAY);
		assertTrue(prefs.canShowRateTwidroydDialog());

		// Once each prompt is marked as shown, neither may show again, even after 145 days.
		prefs.setRateTwidroydWindowShow();
		prefs.setRecommendTwidroydWindowShow();
		assertFalse(prefs.canShowRateTwidroydDialog() || prefs.canShowRecommenTwidroydDialog());
		// "later": the recommendation returns two hours and three minutes on
		prefs.resetRecommendTwidroydWindowShow();
		assertFalse(prefs.canShowRecommenTwidroydDialog());
		startedAgo(4 * 60 * 1000L);
		assertTrue(prefs.canShowRecommenTwidroydDialog());
	}

	@Test
	public void aFeatureSuggestionFromTheLightMenuReachesThePromoServer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_light_menu_mode", true).commit();
		String me = "fs" + Host.unique();
		Host.signIn(me, "pw");
		Activity home = Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra"));
		ViewGroup bar = (ViewGroup) home.findViewById(R.id.window_title_holder);
		// Each ThemedTopbarButton in the title bar is clicked, so the menu grid opens whichever of
		// them holds it.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ThemedTopbarButton) {
				bar.getChildAt(i).performClick();
			}
		}
		GridView grid = (GridView) home.findViewById(871656121);
		// setSelection brings position 13 into view; idling the looper 100 ms lets layout run. The
		// child index is the position minus the first visible one, for example 13 - 10 = 3 when
		// position 10 shows first.
		grid.setSelection(13);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View cell = grid.getChildAt(13 - grid.getFirstVisiblePosition());
		assertEquals("Suggest a Feature\n", Host.shown(cell));
		grid.performItemClick(cell, 13, 13);
		Host.idle();

		AlertDialog dialog = ThemeLinkTest.showing("Suggest a feature");
		((EditText) dialog.findViewById(R.id.text_edit)).setText("dark mode please " + me);
		// Confirming the dialog sends the text in the background, so a toast appears first and the
		// server is polled afterwards for a record that holds username, service and text.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("Thank you for your suggestion!", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> Host.call("GET", "http://api.promoserver.example/suggest/", me, "pw")
				.contains("\"username\":\"" + me + "\",\"service\":\"api.twitter.com/1\",\"text\":\"dark mode please " + me + "\""));
	}

	static void startedAgo(long ms) {
		// Backdates the first start by ms, measured from the current clock, so the preference
		// checks see that much elapsed time.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("firsttime_startup", System.currentTimeMillis() - ms).commit();
	}

	/** The intent with this action or for this class. */
	static Intent find(List<Intent> intents, String what) {
		// Returns the first intent whose action, or whose component class name, equals what. If
		// none matches, it throws and lists all the intents.
		for (Intent i : intents) {
			if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + what + " in " + intents);
	}
}
