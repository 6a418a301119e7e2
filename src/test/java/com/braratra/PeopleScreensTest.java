/*
 * Robolectric tests that drive the follower-request, suggested-user, retweet and favorites screens
 * and then check the rows shown, the dialogs opened and the intents started. Each test first
 * builds its server-side state through Host.call, using names from Host.unique so that runs don't
 * see each other's data. It then signs in, opens the screen with open and polls with Host.waitFor,
 * because with the paused looper the loading finishes only later. The helper following checks a
 * follow on the server rather than in the UI.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.velratra.android.twitter.TwitterApiWrapper;

/** Follower requests, suggested users, retweets, favorites. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
public class PeopleScreensTest {

	/**
	 * Builds the intent on the application context; Host.start returns the running activity, so
	 * the test can reach its views and fields.
	 */
	static Activity open(Class<? extends Activity> screen) {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/**
	 * Asks the server whether a follows b, authenticating as a. The answer is read from
	 * relationship.source.following in the JSON reply, so a reply without those keys throws a
	 * JSONException instead of yielding false.
	 */
	static boolean following(String a, String b) throws Exception {
		return new JSONObject(Host.call("GET", "/friendships/show.json?source_screen_name=" + a + "&target_screen_name=" + b,
				a, "pw")).getJSONObject("relationship").getJSONObject("source").getBoolean("following");
	}

	@Test
	public void followerRequestsOfTheChosenAccountAndApproveOnTheWeb() throws Exception {
		String first = "fi" + Host.unique(), second = "se" + Host.unique();
		String asksFirst = "af" + Host.unique(), asksSecond = "as" + Host.unique();
		// Both target accounts are made protected, so a follow from another user becomes a pending
		// request that the FollowerRequests screen lists.
		for (String me : new String[] { first, second }) {
			Host.call("POST", "/account/update_profile.json", me, "pw", "protected", "true");
		}
		Host.call("POST", "/friendships/create/" + first + ".json", asksFirst, "pw");
		Host.call("POST", "/friendships/create/" + second + ".json", asksSecond, "pw");
		// Signing in two accounts gives the screen's account spinner two entries, which the toggle
		// below relies on.
		Host.signIn(first, "pw");
		Host.signIn(second, "pw");

		FollowerRequests screen = (FollowerRequests) open(FollowerRequests.class);
		ListView list = screen.getListView();
		Host.waitFor(() -> list.getCount() > 0);
		String firstShown = Host.shown(list);
		// The test doesn't fix which account the spinner selects first, so the requester shown
		// first tells which account that is and which requester the switch must reveal.
		String own = firstShown.contains(asksFirst) ? asksFirst : asksSecond;
		String others = own.equals(asksFirst) ? asksSecond : asksFirst;
		Spinner accounts = screen.findViewById(R.id.account_spinner);
		// With two entries, 1 - position flips the selection between 0 and 1, for example from 0
		// to 1.
		accounts.setSelection(1 - accounts.getSelectedItemPosition());
		Host.waitFor(() -> Host.shown(list).contains(others));
		// After the switch only the other account's single requester may remain.
		assertEquals(1, list.getCount());

		// approving is done on the service's web page, as the dialog explains
		list.performItemClick(null, 0, 0);
		// The approve button of the request dialog opens an alert whose message must be the
		// API-limitation string.
		ShadowDialog.getLatestDialog().findViewById(R.id.approve_follower).performClick();
		AlertDialog limit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.approve_follower_api_limitation),
				shadowOf(limit).getMessage().toString());
		// Confirming the alert starts a view intent for the web page of pending requests;
		// Host.idle first lets the work posted by the click run.
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("http://twitter.com/friend_requests", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void suggestedCategoriesUsersFollowAndTheFeaturedCard() throws Exception {
		String me = "me" + Host.unique(), topic = "topic" + Host.unique(), expert = "ex" + Host.unique();
		// a name the app always features when the follow server suggests it
		String featured = "example_user_b";
		// The expert's description carries the topic as a hashtag, and the test then expects a
		// suggestion category whose name contains the topic and lists the expert.
		Host.call("POST", "/account/update_profile.json", expert, "pw", "description", "All about #" + topic);
		// The featured account's display name embeds me, so the card text checked below can only
		// come from this run.
		Host.call("POST", "/account/update_profile.json", featured, "pw", "name", "Featured for " + me);
		Host.signIn(me, "pw");
		// the first visit loads the follow server's suggestions, the featured card shows from the next
		Activity first = open(SuggestedUsers.class);
		// Polls until no SuggestedUsers inner or anonymous class (the $ suffix) is still running,
		// so the first load is over before that activity is finished.
		Host.waitFor(() -> !TimelineTest.running("com.braratra.SuggestedUsers$"));
		first.finish();

		SuggestedUsers screen = (SuggestedUsers) open(SuggestedUsers.class);
		ListView list = screen.getListView();
		Host.waitFor(() -> Host.shown(list).contains(topic));
		assertTrue(Host.shown(list).contains("Featured for " + me));
		// Header views take the first positions, so the search for the topic's category starts
		// after them; the loop has no bound and relies on that category being listed.
		int row = list.getHeaderViewsCount();
		while (!((TwitterApiWrapper.TwitterSuggestionCategory) list.getItemAtPosition(row)).getName().contains(topic)) {
			row++;
		}
		// Clicking the category row loads its users into the list, and each row's avatar is tagged
		// with the user's name.
		list.performItemClick(null, row, 0);
		// the row's Follow button (its avatar carries the same tag; the featured card may show the name untagged)
		Host.waitFor(() -> list.findViewWithTag(expert) != null);
		((View) list.findViewWithTag(expert).getParent()).findViewById(R.id.menubutton).performClick();
		// A toast ending with the expert's name marks the finished follow, and following then
		// confirms it on the server.
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(expert));
		assertTrue(following(me, expert));

		// the featured card follows on a tap
		screen.featuredView1.performClick();
		// The follow from the featured card is sent in the background, so the server is polled
		// until it reports the follow.
		Host.waitFor(() -> following(me, featured));
	}

	@Test
	public void retweetsOfMeAndByMeOpenTheUserDialog() throws Exception {
		String me = "me" + Host.unique(), other = "ot" + Host.unique();
		Host.signIn(me, "pw");
		// Each user retweets the other's status, which gives one retweet of me and one by me.
		long mine = new JSONObject(Host.call("POST", "/statuses/update.json", me, "pw", "status", "mine " + me)).getLong("id");
		long theirs = new JSONObject(Host.call("POST", "/statuses/update.json", other, "pw", "status", "theirs " + other)).getLong("id");
		Host.call("POST", "/statuses/retweet/" + mine + ".json", other, "pw");
		Host.call("POST", "/statuses/retweet/" + theirs + ".json", me, "pw");

		// The screen is expected to list "mine" first; after the filter switch to index 2 the
		// other user's status, retweeted by me, must appear.
		Retweets screen = (Retweets) open(Retweets.class);
		ListView list = screen.getListView();
		// onStart swaps in a new adapter from a worker thread, and a filter switch during a fetch is
		// lost: switch once that adapter is attached and no swap or fetch is running
		Host.waitFor(() -> !TimelineTest.running("com.braratra.Retweets$")
				&& !TimelineTest.running("com.braratra.adapter.RetweetAdapter$")
				&& screen.getListAdapter() == screen.listadapter && Host.shown(list).contains("mine " + me));
		((Spinner) screen.findViewById(R.id.selection_spinner)).setSelection(2);
		Host.waitFor(() -> Host.shown(list).contains("theirs " + other));

		// Clicking the first row opens a user dialog, and its profile button must start a view
		// intent for the profile page of screen.current_username.
		list.performItemClick(null, 0, 0);
		Dialog user = ShadowDialog.getLatestDialog();
		assertTrue(user.isShowing());
		user.findViewById(R.id.buttonProfile).performClick();
		assertEquals("http://twitter.com/" + screen.current_username,
				shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void favoritesRefreshAndTheAvatarOpensTheProfile() throws Exception {
		String me = "me" + Host.unique(), other = "ot" + Host.unique();
		Host.signIn(me, "pw");
		long id = new JSONObject(Host.call("POST", "/statuses/update.json", other, "pw", "status", "keep this " + other)).getLong("id");
		// Because me marks the other user's status as a favorite, it belongs in me's favorites.
		Host.call("POST", "/favorites/create/" + id + ".json", me, "pw");

		Favorites screen = (Favorites) open(Favorites.class);
		ListView list = screen.getListView();
		// The reload button starts the fetch; the test then polls until the favorite's text
		// appears in the list.
		screen.findViewById(R.id.reload).performClick();
		Host.waitFor(() -> Host.shown(list).contains("keep this " + other));

		// Tapping the first row's avatar starts the profile screen, and the activity returned by
		// Host.follow is used as that screen.
		list.getChildAt(0).findViewById(R.id.icon).performClick();
		Activity profile = Host.follow(screen);
		// The test waits for userFollowingLabel to be set before it expects the profile list to
		// show the other user.
		Host.waitFor(() -> ((TwidroidProfile) profile).userFollowingLabel != null);
		assertTrue(Host.shown(((TwidroidProfile) profile).getListView()).contains(other));
	}
}
