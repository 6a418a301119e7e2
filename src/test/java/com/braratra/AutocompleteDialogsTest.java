/*
 * Fills the followers and hashtag tables through a TwitterApiPlus, then shows the name and hashtag
 * autocomplete dialogs with a typed prefix and clicks a row in each. Both dialogs are anonymous
 * subclasses whose onUserSelect appends to one shared list, so the final list records the picks in
 * order. Each pick must also close its dialog.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutocompleteDialogsTest {
	@Test
	public void listsTheStoredNamesAndTagsThatStartWithTheTypedText() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TwitterApiPlus capi = new TwitterApiPlus(activity, 80);
		capi.insertFollower(follower(1, "Alice Smith", "alice"), 1);
		capi.insertFollower(follower(2, "Albert", "al_bert"), 1);
		capi.insertFollower(follower(3, "Bob", "bob"), 1);
		// Three tags come from one text, and two of them begin with #andr.
		capi.parseAndInsertHashTags("reading #android and #androiddev, not #java");

		final List<String> picked = new ArrayList<String>();
		AutoCompleteDialog names = new AutoCompleteDialog(activity) {
			public void onUserSelect(String screenName) {
				picked.add(screenName);
			}

			public void onRefreshClick() {
			}
		};
		// The prefix "al" matches two of the three followers and leaves out Bob.
		names.setText("al");
		names.show();
		final ListView nameList = (ListView) names.findViewById(R.id.list);
		// The name list is awaited until it holds two rows, while the tag list below is counted at
		// once.
		Host.waitFor(() -> nameList.getAdapter().getCount() == 2);
		// ordered by real name: Albert before Alice Smith
		nameList.performItemClick(null, 0, 0);
		assertEquals("[al_bert]", picked.toString());
		assertFalse(names.isShowing());

		AutocompleteHashtagsDialog tags = new AutocompleteHashtagsDialog(activity) {
			public void onUserSelect(String hashtag) {
				picked.add(hashtag);
			}

			public void onRefreshClick() {
			}
		};
		tags.setText("#andr");
		tags.show();
		ListView tagList = (ListView) tags.findViewById(R.id.list);
		assertEquals(2, tagList.getAdapter().getCount());
		// Row 1 being #androiddev means #android is listed first.
		tagList.performItemClick(null, 1, 1);
		assertEquals("[al_bert, #androiddev]", picked.toString());
		assertFalse(tags.isShowing());
	}

	private static TwitterApiWrapper.User follower(long id, String name, String screenName) {
		return new TwitterApiWrapper.User(id, name, screenName, "", "", "http://a0.twimg.com/" + screenName + ".png",
				null, false);
	}
}
