/*
 * Drives the channel flow end to end against the HTTP service through Host. It seeds a public list
 * with one member's tweet, signs a third user in, opens the channels directory from the launcher
 * screen's grid menu, taps the list's entry and waits for that member's tweet. It then sends
 * feedback from the menu dialog and reads it back from the feedback endpoint. Every check waits
 * through Host.waitFor, because the directory and the tweets arrive from background threads that
 * post to the main looper.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The channels directory, a channel's tweets and the feedback post, from the grid menu. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
	@Test
	public void listsChannelsShowsOneAndSendsFeedback() throws Exception {
		String me = "ch" + Host.unique(), owner = "co" + Host.unique(), member = "cm" + Host.unique();
		String slug = "picks" + Host.unique();
		// The member's first status creates the member on the service and also returns the numeric
		// user id that the member-add call needs.
		long memberId = new JSONObject(Host.call("POST", "/statuses/update.json", member, "pw", "status", "worth reading"))
				.getJSONObject("user").getLong("id");
		// The owner creates the list before adding the member; the directory later shows it as
		// "@owner/slug", the text tapped below.
		Host.call("POST", "/" + owner + "/lists.json", owner, "pw", "name", slug, "mode", "public");
		Host.call("POST", "/" + owner + "/" + slug + "/members.json", owner, "pw", "id", Long.toString(memberId));
		Host.signIn(me, "pw");
		TwidroidClient client = (TwidroidClient) Host.start(TimelineTest.LAUNCHER);

		client.findViewById(R.id.grid_menu_button).performClick();
		GridView dock = (GridView) client.findViewById(R.id.gridmenu);
		MenuTest.tap(dock, client.getString(R.string.menu_channels));
		final Channels channels = (Channels) Host.follow(client);
		final GridView directory = (GridView) channels.findViewById(R.id.channels_menu);
		// The directory fills in the background; tapping before any entry exists would find
		// nothing to match.
		Host.waitFor(() -> directory.getAdapter().getCount() > 0);
		MenuTest.tap(directory, "@" + owner + "/" + slug);
		Host.waitFor(() -> TimelineTest.texts(channels.getListAdapter()).equals("worth reading\n"));

		shadowOf(channels).clickMenuItem(channels.DIALOG_CHANNEL_FEEDBACK);
		Host.idle();
		AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) feedback.findViewById(R.id.text_edit)).setText("more science " + me);
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> Host.call("GET", "http://api.promoserver.example/suggest/channel_feedback.php", me, "pw")
				.contains("more science " + me));
		JSONArray posts = new JSONArray(Host.call("GET", "http://api.promoserver.example/suggest/channel_feedback.php", me, "pw"));
		JSONObject post = posts.getJSONObject(posts.length() - 1);
		assertEquals(me, post.getString("username"));
		assertEquals("twidroyd", post.getString("service"));
	}
}
