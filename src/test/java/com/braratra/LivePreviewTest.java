package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/** The live preview (long press, tweet dialog) and the Link Explorer in landscape. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
	@Test
	public void previewsLinksAndPlacesAndOpensTheLinkExplorerInLandscape() throws Exception {
		String me = "lp" + Host.unique(), friend = "lf" + Host.unique();
		String link = "http://logs.example/" + friend;
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "read " + link);
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "here now", "lat", "48.137", "long", "11.575");
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.signIn(me, "pw");
		final TwidroidClient client = (TwidroidClient) Host.start(TimelineTest.LAUNCHER);
		Host.waitFor(() -> TimelineTest.texts(client.getListAdapter()).equals("here now\nread " + link + "\n"));
		ListView list = client.getListView();
		WebView web = (WebView) client.findViewById(R.id.preview_webView);

		// a long press on the tweet with the link previews the link's page
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Host.idle();
		assertEquals(View.VISIBLE, client.findViewById(R.id.preview_holder).getVisibility());
		assertEquals("http://www.google.com/gwt/n?u=" + URLEncoder.encode(link, "UTF-8"), shadowOf(web).getLastLoadedUrl());
		assertEquals(link, ((TextView) client.findViewById(R.id.progresstext2)).getText().toString());

		// the tweet dialog's live preview of the located tweet without a link shows its static map
		TweetActionsTest.open(client, "here now").findViewById(R.id.livePreviewStart).performClick();
		Host.idle();
		assertEquals(View.VISIBLE, client.findViewById(R.id.preview_holder).getVisibility());
		String map = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(map, map.matches("(?s).*http://maps\\.google\\.com/maps/api/staticmap\\?center=48\\.13\\d*,11\\.57\\d*&.*"));

		// turned to landscape, the timeline opens the Link Explorer at the selected tweet
		RuntimeEnvironment.setQualifiers("+land");
		client.onConfigurationChanged(client.getResources().getConfiguration());
		final LinkExplorer explorer = (LinkExplorer) Host.follow(client);
		Host.waitFor(() -> TimelineTest.texts(explorer.getListAdapter()).equals("read " + link + "\n"));
		WebView explorerWeb = (WebView) explorer.findViewById(R.id.preview_webView);
		assertEquals("http://www.google.com/gwt/n?u=" + URLEncoder.encode(link, "UTF-8"), shadowOf(explorerWeb).getLastLoadedUrl());
		// Back returns to the timeline at the tweet viewed last
		explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(explorer).getNextStartedActivity();
		assertEquals(TwidroidClient.class.getName(), back.getComponent().getClassName());
		assertEquals(explorer.currentStatus.id, back.getLongExtra("tweet_id", 0));
		assertTrue(explorer.isFinishing());
	}
}
