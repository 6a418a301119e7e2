package com.braratra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** J29: a user's profile, reached by a @name link. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PeopleProfileTest {

	@org.junit.Before
	public void debug() { org.robolectric.shadows.ShadowLog.stream = System.out; }

	@Test
	public void profileShowsInfoFriendshipTimelineAndColumns() throws Exception {
		String me = "me" + Host.unique(), other = "ot" + Host.unique();
		Host.signIn(me, "pw");
		Host.call("POST", "/account/update_profile.json", other, "pw", "description", "Bakes bread", "location",
				"Lisbon", "url", "http://bread.example");
		Host.call("POST", "/statuses/update.json", other, "pw", "status", "fresh loaves " + other);
		Host.call("POST", "/friendships/create/" + me + ".json", other, "pw");

		Activity profile = Host.start(new Intent(Intent.ACTION_VIEW,
				Uri.parse("twitter://com.braratra.twidroidprofile/" + other)));
		ListView list = profile.findViewById(android.R.id.list);
		try { Host.waitFor(() -> Host.shown(list).contains(other + " follows you.")); } finally { System.out.println("SHOWN>> " + Host.shown(profile.getWindow().getDecorView())); }
		String shown = Host.shown(list);
		assertTrue(shown, shown.contains("Bakes bread") && shown.contains("Lisbon") && shown.contains("http://bread.example"));

		// row 2 (after the two headers) is the tweets column
		list.performItemClick(null, 2, 0);
		Host.waitFor(() -> Host.shown(list).contains("fresh loaves " + other));
	}
}
