/*
 * Tests of tweet and user search, nearby search, saved searches and trends. Each test gets a new
 * signed-in user me and a unique word from the instance fields and the @Before method. It posts
 * matching tweets or profiles through Host.call, opens TwitterSearch through open, types through
 * type and polls the rows read by ListsTest.rows. saved reads me's saved searches from the server,
 * so changes are checked where they end up; two tests call TwitterApiPlus and SavedSearch
 * directly.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.braratra.adapter.SearchUsersAdapter;
import com.braratra.adapter.TrendAdapter;
import com.braratra.adapter.TweetAdapter;
import com.braratra.misc.TwitterApiPlus;
import com.velratra.android.twitter.SavedSearch;
import com.velratra.android.twitter.TwitterAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Search (tweets, users, nearby tweets), saved searches, trends. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own user name and search
	 * word.
	 */
	String me = "se" + Host.unique();
	String word = "w" + Host.unique();

	@Before
	public void signIn() {
		Host.signIn(me, "pw");
	}

	@Test
	public void searchFindsTweetsAndUsersByTheTypedText() throws Exception {
		String poster = "po" + Host.unique();
		// The query contains an ampersand, so it has to be URL-encoded in the request for the
		// whole text to be searched.
		Host.call("POST", "/statuses/update.json", poster, "pw", "status", "tea & " + word + " today");
		Host.call("POST", "/account/update_profile.json", poster, "pw", "description", "tea & " + word);
		TwitterSearch search = open();
		ListView rows = search.getListView();

		type(search, "tea & " + word);
		Host.waitFor(() -> ListsTest.rows(rows).contains("tea & " + word + " today"));

		// The users option swaps in a SearchUsersAdapter, and the poster is expected there because
		// of the matching description.
		search.findViewById(R.id.option_users).performClick();
		Host.waitFor(() -> rows.getAdapter() instanceof SearchUsersAdapter && ListsTest.rows(rows).contains(poster));
	}

	@Test
	public void nearbySearchFindsTweetsNearTheLastKnownLocation() throws Exception {
		String poster = "po" + Host.unique();
		// The near tweet is 0.07 degrees of latitude, about 8 km, from the device location, and
		// the far one is 1.8 degrees, about 200 km; only the near one may appear.
		Host.call("POST", "/statuses/update.json", poster, "pw", "status", word + " here", "lat", "-48.87",
				"long", "-123.39");
		Host.call("POST", "/statuses/update.json", poster, "pw", "status", word + " far", "lat", "-47.0", "long",
				"-123.39");
		// The app gets the fine-location permission and a last known GPS fix, so the nearby search
		// can run without waiting for a location update.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-48.8);
		here.setLongitude(-123.4);
		here.setAccuracy(10);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// the grid's "nearby" cell
		TwitterSearch search = (TwitterSearch) Host.start(new Intent(RuntimeEnvironment.getApplication(),
				TwitterSearch.class).setData(android.net.Uri.parse("file://nearby?salt=1")));
		ListView rows = search.getListView();
		Host.waitFor(() -> ListsTest.rows(rows).contains(word + " here"));
		assertFalse(ListsTest.rows(rows).contains(word + " far"));
	}

	@Test
	public void nearbySearchWithoutAFixAsksForTheLocation() throws Exception {
		// Without a last known location, the nearby search must ask for the location in an alert
		// dialog.
		Host.start(new Intent(RuntimeEnvironment.getApplication(), TwitterSearch.class)
				.setData(android.net.Uri.parse("file://nearby?salt=2")));
		String ask = RuntimeEnvironment.getApplication().getString(R.string.alert_determine_location);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ask.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}

	@Test
	public void anotherServiceIsSearchedAtItsOwnAddressWithoutPaging() throws Exception {
		String poster = "po" + Host.unique();
		Host.call("POST", "/statuses/update.json", poster, "pw", "status", "tea & " + word + " there");
		Host.call("POST", "/account/update_profile.json", poster, "pw", "description", "tea & " + word);
		// The account is saved as the default with another API base, so the search must go to that
		// address; isLoadMore being false shows the adapter offers no further page.
		TwitterAccount identica = new TwitterAccount();
		identica.setUsername(me);
		identica.setPassword("pw");
		identica.setRememberMe(true);
		identica.setApiUrl("http://identi.ca/api");
		identica.setDefaultAccount(true);
		identica.save(TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()));
		TwitterSearch search = open();
		ListView rows = search.getListView();

		type(search, "tea & " + word);
		Host.waitFor(() -> ListsTest.rows(rows).contains("tea & " + word + " there"));
		assertFalse(((TweetAdapter) rows.getAdapter()).isLoadMore());

		search.findViewById(R.id.option_users).performClick();
		Host.waitFor(() -> rows.getAdapter() instanceof SearchUsersAdapter && ListsTest.rows(rows).contains(poster));
	}

	@Test
	public void savedSearchesAreSavedRefreshedAndDeleted() throws Exception {
		TwitterSearch search = open();
		ListView rows = search.getListView();
		((TextView) search.findViewById(R.id.updateText)).setText("saved " + word);
		// The menu item Menu.FIRST + 5 is expected to save the typed text; the assertion checks
		// the exact string in quotes in the server's JSON.
		shadowOf(search).clickMenuItem(Menu.FIRST + 5);
		Host.waitFor(() -> ListsTest.rows(rows).contains("saved " + word));
		assertTrue(saved().contains("\"saved " + word + "\""));

		// saved by another client, shown after a refresh
		Host.call("POST", "/saved_searches/create.json", me, "pw", "query", "other " + word);
		shadowOf(search).clickMenuItem(63);
		Host.waitFor(() -> ListsTest.rows(rows).contains("other " + word));

		// Item 0 of the manage dialog must be the other search, because that is the one that has
		// to disappear, while the first saved search stays.
		shadowOf(search).clickMenuItem(Menu.FIRST + 4);
		AlertDialog manage = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(manage).clickOnItem(0);
		Host.waitFor(() -> !ListsTest.rows(rows).contains("other " + word));
		assertFalse(saved().contains("other " + word));
		assertTrue(saved().contains("saved " + word));

		// a search that is part of a saved one is saved too
		((TextView) search.findViewById(R.id.updateText)).setText("saved");
		shadowOf(search).clickMenuItem(Menu.FIRST + 5);
		// The server must then hold the bare quoted "saved" as well.
		Host.waitFor(() -> saved().contains("\"saved\""));
	}

	@Test
	public void aSavedSearchIsDeletedAsTheAccountThatSavedIt() throws Exception {
		String other = "se" + Host.unique();
		Host.signIn(other, "pw");
		TwitterApiPlus capi = new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80);
		// The search is saved as me and deleted while capi is set to the other account. It must
		// still vanish from me's server list, which reads [], and from the list capi returns.
		capi.setAccountByUserName(me);
		SavedSearch.save(TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()), capi, "mine " + word, 0, false);
		capi.setAccountByUserName(other);
		SavedSearch.destroySavedSearch(TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()), capi, "mine " + word);
		assertEquals("[]", saved());
		assertTrue(capi.listSavedSearch().isEmpty());
	}

	@Test
	public void trendsShowTheMostUsedTagsAndSearchTheChosenOne() throws Exception {
		String tag = "#t" + word;
		// Twelve distinct users post the tag, so the trend row shows a count of 12 tweets.
		for (int i = 0; i < 12; i++) {
			Host.call("POST", "/statuses/update.json", "tr" + Host.unique(), "pw", "status", "trend " + i + " " + tag);
		}
		// The flag makes the search screen list trends, and the test waits for a TrendAdapter
		// holding the tag.
		TwidroidActivity.setIpc_showTrends(true);
		TwitterSearch search = open();
		ListView rows = search.getListView();
		Host.waitFor(() -> rows.getAdapter() instanceof TrendAdapter && ListsTest.rows(rows).contains(tag));
		int i = 0;
		// The loop has no bound and relies on the tag being listed, which the wait above ensures.
		while (!ListsTest.row(rows, i).contains(tag)) {
			i++;
		}
		assertTrue(ListsTest.row(rows, i).contains("12 tweets"));

		// Clicking the trend searches for its tag, and the newest post, trend 11, must appear.
		rows.performItemClick(null, i, i);
		Host.waitFor(() -> ListsTest.rows(rows).contains("trend 11 " + tag));
	}

	@Test
	public void bothTrendAddressesAreRead() throws Exception {
		String tag = "#b" + word;
		for (int i = 0; i < 12; i++) {
			Host.call("POST", "/statuses/update.json", "tr" + Host.unique(), "pw", "status", "both " + i + " " + tag);
		}
		TwitterApiPlus capi = new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80);
		// Both trend addresses must yield the tag, with the tweet count carried in the user_name
		// field.
		for (String url : new String[] { "/trends.json", "/trends/current.json" }) {
			boolean found = false;
			for (com.velratra.android.twitter.TwitterApiWrapper.Tweet t : capi.getTrends(url)) {
				found |= t.text.equals(tag) && t.user_name.startsWith("12 tweets");
			}
			assertTrue(url, found);
		}
	}

	/** Starts the search screen as the grid does and waits for the saved searches it lists first. */
	private static TwitterSearch open() throws Exception {
		TwitterSearch search = (TwitterSearch) Host.start(new Intent(RuntimeEnvironment.getApplication(),
				TwitterSearch.class));
		// The first adapter is a TrendAdapter, and the test waits for it so that typing does not
		// race the initial load.
		Host.waitFor(() -> search.getListView().getAdapter() instanceof TrendAdapter);
		return search;
	}

	private static void type(TwitterSearch search, String query) {
		((TextView) search.findViewById(R.id.updateText)).setText(query);
		// The update button runs the search for the text just set in the box.
		search.findViewById(R.id.update).performClick();
	}

	private String saved() throws Exception {
		// Fetches me's saved searches from the server as a raw JSON string.
		return Host.call("GET", "/saved_searches.json", me, "pw");
	}
}
