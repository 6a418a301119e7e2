package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A reply's conversation, opened from the tweet dialog of the home timeline. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	@Test
	public void walksTheReplyChainFromTheStoredReplyToItsRoot() throws Exception {
		String me = "cv" + Host.unique(), friend = "cf" + Host.unique(), stranger = "cs" + Host.unique();
		long root = new JSONObject(Host.call("POST", "/statuses/update.json", stranger, "pw", "status", "where to eat?")).getLong("id");
		long answer = new JSONObject(Host.call("POST", "/statuses/update.json", me, "pw", "status", "@" + stranger + " the corner place",
				"in_reply_to_status_id", Long.toString(root))).getLong("id");
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "@" + me + " agreed", "in_reply_to_status_id",
				Long.toString(answer));
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		final TwidroidClient client = (TwidroidClient) Host.start(TimelineTest.LAUNCHER);
		// the home timeline holds the friend's reply and my answer, not the stranger's question
		Host.waitFor(() -> TimelineTest.texts(client.getListAdapter()).startsWith("@" + me + " agreed"));

		TimelineTest.settle(client);
		int shownBefore = ShadowDialog.getShownDialogs().size();
		client.getListView().performItemClick(null, 0, client.getListAdapter().getItemId(0));
		Host.idle();
		Dialog tweet = TweetActionsTest.shownSince(shownBefore, TwidroidActivity.TweetDialog.class);
		tweet.findViewById(R.id.buttonViewConv).performClick();
		final ConversationView conversation = (ConversationView) Host.follow(client);
		// the chain's three tweets; the list's load-more row goes only once the list has bound it
		final String chain = "@" + me + " agreed\n@" + stranger + " the corner place\nwhere to eat?\n";
		Host.waitFor(() -> TimelineTest.texts(conversation.getListAdapter()).length() >= chain.length());
		assertEquals(chain, TimelineTest.texts(conversation.getListAdapter()));
	}
}
