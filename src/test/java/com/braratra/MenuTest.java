/*
 * Turns on the light menu, turns off always-refresh, signs in and opens the timeline. For each
 * entry in the cells table it opens the grid menu from the top-bar button, taps the cell with that
 * label and checks what happened: an activity of the expected class started, a dialog with the
 * expected id showed, or nothing started. tap scrolls the grid one cell at a time, because only
 * laid-out cells have views. find walks the view tree depth first and returns the first view of
 * the given type. The exit cell is tapped last because it finishes the activity.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.braratra.ui.ThemedTopbarButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Each cell of the light menu opens the screen its label names. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void eachLightMenuCellOpensWhatItsLabelNames() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_light_menu_mode", true).putBoolean("is_always_refresh", false).commit();
		Host.signIn("mu" + Host.unique(), "pw");
		TwidroidClient client = (TwidroidClient) Host.start(TimelineTest.LAUNCHER);
		ShadowActivity shadow = shadowOf(client);
		// The first ThemedTopbarButton in depth-first order is used as the menu button.
		View menuButton = find(client.getWindow().getDecorView(), ThemedTopbarButton.class);

		// label → what opens: an activity, a dialog id, or nothing (twittersphere has no screen)
		Object[][] cells = { { R.string.menu_view_timeline, TwidroidClient.class },
				{ R.string.general_replies, TwidroidMentions.class }, { R.string.pref_direct, DirectMessagesThreads.class },
				{ R.string.title_search, TwitterSearch.class }, { R.string.menu_profile, TwidroidProfile.class },
				{ R.string.menu_channels, Channels.class }, { R.string.suggested_users, SuggestedUsers.class },
				{ R.string.menu_retweets, Retweets.class }, { R.string.menu_trends, TwitterSearch.class },
				{ R.string.twittersphere, null }, { R.string.menu_favorites, Favorites.class },
				{ R.string.menu_suggest_feature, TwidroidActivity.DIALOG_SUGGEST_FEATURE },
				{ R.string.menu_nearby_tweets, TwitterSearch.class }, { R.string.menu_mute_users, MutedUsers.class },
				{ R.string.menu_search_user, TwidroidActivity.DIALOG_SEARCH_USER },
				{ R.string.menu_follower_requests, FollowerRequests.class },
				{ R.string.menu_view_lists, TwidroidActivity.DIALOG_LIST_VIEW }, { R.string.menu_manage_lists, ListManager.class },
				{ R.string.menu_outboxlisting, OutboxListing.class }, { R.string.menu_accounts, TwidroidAccounts.class },
				{ R.string.menu_settings, TwidroidSettings20.class } };
		// Each round reopens the menu, because tapping a cell closes it. getNextStartedActivity
		// consumes the start it returns, so one round's start cannot leak into the next check.
		for (Object[] cell : cells) {
			menuButton.performClick();
			Host.idle();
			tap((GridView) client.findViewById(871656121), client.getString((Integer) cell[0]));
			Intent started = shadow.getNextStartedActivity();
			String label = client.getString((Integer) cell[0]);
			// Integer entries are dialog ids, compared with the last shown dialog, which is then
			// dismissed so the next round starts with none open. A null class means no activity
			// may start.
			if (cell[1] instanceof Integer) {
				assertEquals(label, cell[1], shadow.getLastShownDialogId());
				client.dismissDialog((Integer) cell[1]);
			} else {
				assertEquals(label, cell[1] == null ? null : ((Class<?>) cell[1]).getName(),
						started == null ? null : started.getComponent().getClassName());
			}
			// Trends opens the same search screen as search and nearby, so the trends flag tells
			// them apart. It is cleared so that later cells start with it unset.
			if (cell[0].equals(R.string.menu_trends)) {
				assertTrue(TwidroidActivity.isIpc_showTrends());
				TwidroidActivity.setIpc_showTrends(false);
			}
		}
		// the last cell exits
		menuButton.performClick();
		Host.idle();
		tap((GridView) client.findViewById(871656121), client.getString(R.string.menu_exit));
		assertTrue(client.isFinishing());
	}

	/** Scrolls the grid to the cell with the label and taps it. */
	static void tap(GridView grid, String label) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// setSelection scrolls cell i into the laid-out range. Its child index is i minus the
			// first visible position: for example, i = 12 with position 9 first visible gives
			// child 3.
			grid.setSelection(i);
			Host.idle();
			View cell = grid.getChildAt(i - grid.getFirstVisiblePosition());
			if (((TextView) cell.findViewById(R.id.text1)).getText().toString().equals(label)) {
				grid.performItemClick(cell, i, i);
				Host.idle();
				return;
			}
		}
		// Reaching this point means no cell's text1 matched the label.
		throw new AssertionError("no cell " + label);
	}

	static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		// The loop condition rejects views that are not groups before any cast. A null result from
		// one child moves the search on to the next child.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
