/*
 * Posts one tweet that mentions a fresh account and one that mentions no one, signs that account
 * in, opens the home timeline and waits for its update to end. It then sets the mentions counter
 * to 2 through the settings content provider and taps the dock's replies button. The mentions
 * screen must show only the mention, bring the counter back to 0 and show its title.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mentions, reached from the dock of the home timeline. */
@RunWith(RobolectricTestRunner.class)
public class MentionsTest {
	@Test
	public void theDockOpensTheMentionsOfTheAccount() throws Exception {
		String me = "mn" + Host.unique(), other = "mo" + Host.unique();
		Host.call("POST", "/statuses/update.json", other, "pw", "status", "@" + me + " are you there?");
		Host.call("POST", "/statuses/update.json", other, "pw", "status", "nothing for anyone");
		Host.signIn(me, "pw");
		TwidroidClient client = (TwidroidClient) Host.start(TimelineTest.LAUNCHER);
		Host.waitFor(() -> !TwidroidActivity.isUpdating);
		ContentValues counter = new ContentValues();
		counter.put("new.mentions", 1);
		counter.put("value", 2);
		// The counter is written under the key new.mentions with value 2. The later check for 0
		// shows that opening the mentions screen resets it.
		client.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), counter);

		client.findViewById(R.id.replies).performClick();
		final TwidroidMentions mentions = (TwidroidMentions) Host.follow(client);
		// The test first waits for any text, then compares the exact text, so a late load cannot
		// fail the comparison early.
		Host.waitFor(() -> TimelineTest.texts(mentions.getListAdapter()).length() > 0);
		assertEquals("@" + me + " are you there?\n", TimelineTest.texts(mentions.getListAdapter()));
		assertEquals(0, TwidroidPreferences.getMentionsCount(mentions));
		assertTrue(Host.shown(mentions.getWindow().getDecorView()).contains(mentions.getText(R.string.activity_title_mentions)));
	}
}
