package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import java.io.File;
import java.io.FileOutputStream;

/** Profile, follow / unfollow / block / unblock, mute, edit own profile. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
public class PeopleProfileTest {

	/** Opens a profile as a @name link in a tweet does, and waits until it has loaded. */
	static TwidroidProfile profile(String name) throws Exception {
		TwidroidProfile p = (TwidroidProfile) Host.start(new Intent(Intent.ACTION_VIEW,
				Uri.parse("twitter://com.braratra.twidroidprofile/" + name)));
		// userFollowingLabel being set is taken as the sign that the profile has loaded.
		Host.waitFor(() -> p.userFollowingLabel != null);
		return p;
	}

	static JSONObject user(String name) throws Exception {
		return new JSONObject(Host.call("GET", "/users/show.json?screen_name=" + name, name, "pw"));
	}

	static JSONObject relation(String a, String b) throws Exception {
		// Only the source side of the relationship is returned, so following and blocking describe
		// a's stance toward b.
		return new JSONObject(Host.call("GET", "/friendships/show.json?source_screen_name=" + a
				+ "&target_screen_name=" + b, a, "pw")).getJSONObject("relationship").getJSONObject("source");
	}

	@Test
	public void profileShowsInfoFriendshipTimelineAndColumns() throws Exception {
		String me = "me" + Host.unique(), other = "ot" + Host.unique();
		Host.signIn(me, "pw");
		// other gets profile fields and one tweet, and follows me. The header must therefore say
		// "follows you" and show 1 tweet, 0 followers and 1 following.
		Host.call("POST", "/account/update_profile.json", other, "pw", "description", "Bakes bread", "location",
				"Lisbon", "url", "http://bread.example");
		Host.call("POST", "/statuses/update.json", other, "pw", "status", "fresh loaves " + other);
		Host.call("POST", "/friendships/create/" + me + ".json", other, "pw");

		TwidroidProfile p = profile(other);
		ListView list = p.getListView();
		String shown = Host.shown(list);
		assertTrue(shown, shown.contains(other + " follows you.\nBakes bread\nLisbon\nhttp://bread.example"));
		assertTrue(shown, shown.contains("Tweets\n1\nFollowers\n0\nFollowing\n1"));

		// the rows sit under two headers: row 2 is the tweets column, row 4 the friends column
		list.performItemClick(null, 2, 0);
		Host.waitFor(() -> Host.shown(list).contains("fresh loaves " + other));
		p.radioColumTitle.performClick();
		list.performItemClick(null, 4, 0);
		Host.waitFor(() -> Host.shown(list).contains(me));
	}

	@Test
	public void followWithTheChosenAccountThenUnfollowBlockAndUnblock() throws Exception {
		String me = "me" + Host.unique(), second = "se" + Host.unique(), other = "ot" + Host.unique();
		// other is used on the server but has no relation to either signed-in account.
		Host.call("GET", "/account/verify_credentials.json", other, "pw");
		Host.signIn(me, "pw");
		Host.signIn(second, "pw");
		TwidroidProfile p = profile(other);
		// Neither side follows the other, so the profile shows the strangers text.
		assertTrue(Host.shown(p.getListView()).contains(p.getString(R.string.profile_strangers)));

		// with two accounts, Follow asks which one follows
		Host.menu(p, p.getString(R.string.menu_profile_follow));
		// Each button in the account dialog is labelled @name. Only the second account's button is
		// clicked, so me must not end up following.
		LinearLayout accounts = ShadowDialog.getLatestDialog().findViewById(R.id.buttonBox);
		for (int i = 0; i < accounts.getChildCount(); i++) {
			if (((Button) accounts.getChildAt(i)).getText().equals("@" + second)) {
				accounts.getChildAt(i).performClick();
			}
		}
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(p.getString(R.string.info_now_following)));
		assertTrue(relation(second, other).getBoolean("following"));
		assertFalse(relation(me, other).getBoolean("following"));
		// the follow is logged to the follow server for the account that followed
		String log = Host.call("GET", "http://api.followserver.example/client/v1/follows/" + user(second).getLong("id"), second, "pw");
		assertTrue(log, new JSONObject(log).getJSONArray("follows").toString().contains("\"" + user(other).getLong("id") + "\""));

		Host.menu(p, p.getString(R.string.menu_profile_unfollow));
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(p.getString(R.string.info_unfollow)));
		assertFalse(relation(second, other).getBoolean("following"));
		log = Host.call("GET", "http://api.followserver.example/client/v1/follows/" + user(second).getLong("id"), second, "pw");
		// After unfollowing, that record holds no follows.
		assertEquals(log, 0, new JSONObject(log).getJSONArray("follows").length());

		Host.menu(p, p.getString(R.string.menu_profile_block));
		// The block is checked through the end of the toast and the server's blocking flag.
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(p.getString(R.string.info_user_blocked_2)));
		assertTrue(relation(second, other).getBoolean("blocking"));

		// opened again, the profile reads the block and offers Unblock
		TwidroidProfile again = profile(other);
		Host.waitFor(() -> again.isBlocked);
		Host.menu(again, p.getString(R.string.menu_profile_unblock));
		Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(p.getString(R.string.info_user_unblocked_2)));
		assertFalse(relation(second, other).getBoolean("blocking"));
	}

	@Test
	public void muteFromTheProfileTellsTheUserAndMutedUsersUnmutes() throws Exception {
		String me = "me" + Host.unique(), other = "ot" + Host.unique();
		Host.call("GET", "/account/verify_credentials.json", other, "pw");
		Host.signIn(me, "pw");
		TwidroidProfile p = profile(other);

		Host.menu(p, p.getString(R.string.menu_mute_user));
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the mute adds a muted-until line to the profile. It also leaves other a
		// mention that starts with "@other ".
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> Host.shown(p.getListView()).contains(p.getString(R.string.muted_until)));
		String mentions = Host.call("GET", "/statuses/mentions.json", other, "pw");
		assertTrue(mentions, mentions.contains("\"text\":\"@" + other + " "));

		// MutedUsers lists the mute, drops an expired one, and unmutes on a tap
		TwidroidActivity.capi.muteUser("gone" + Host.unique(), System.currentTimeMillis() - 1000);
		MutedUsers muted = (MutedUsers) Host.start(new Intent(RuntimeEnvironment.getApplication(), MutedUsers.class));
		assertEquals(1, muted.getListView().getCount());
		assertTrue(Host.shown(muted.getListView()).startsWith(other + "\n" + p.getString(R.string.muted_until)));
		// Tapping the row and confirming unmutes it, which leaves the list empty.
		muted.getListView().performItemClick(null, 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, muted.getListView().getCount());
	}

	@Test
	public void editOwnBioWebsiteAndTypedLocation() throws Exception {
		String me = "me" + Host.unique();
		Host.signIn(me, "pw");
		TwidroidProfile p = profile(me);
		// Each row holds the menu title, the text typed into the dialog, and the server field that
		// must hold that text afterwards.
		String[][] edits = { { p.getString(R.string.menu_profile_editbio), "Sails on weekends", "description" },
				{ p.getString(R.string.menu_profile_editwebiste), "http://sails.example", "url" },
				{ p.getString(R.string.menu_profile_editlocation), "Porto", "location" } };
		for (String[] edit : edits) {
			Host.menu(p, edit[0]);
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) d.findViewById(R.id.text_edit)).setText(edit[1]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.waitFor(() -> Host.shown(p.getListView()).contains(edit[1]));
			assertEquals(edit[1], user(me).getString(edit[2]));
		}
	}

	@Test
	public void locationFromGpsIsTheNearestPlaceName() throws Exception {
		String me = "me" + Host.unique();
		Host.signIn(me, "pw");
		// A fix at 52.50, 13.40 with 20 m accuracy becomes the GPS last known location, with the
		// provider enabled, before the profile opens.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.50);
		fix.setLongitude(13.40);
		fix.setAccuracy(20);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		TwidroidProfile p = profile(me);

		Host.menu(p, p.getString(R.string.menu_profile_gpsupdate));
		// The place name is checked both on the server and on screen.
		Host.waitFor(() -> user(me).getString("location").contains("Berlin"));
		Host.waitFor(() -> Host.shown(p.getListView()).contains("Berlin"));
	}

	@Test
	public void profileImageFromTheGalleryIsUploaded() throws Exception {
		String me = "me" + Host.unique();
		Host.signIn(me, "pw");
		TwidroidProfile p = profile(me);
		String before = user(me).getString("profile_image_url");

		Host.menu(p, p.getString(R.string.menu_profile_image));
		// The image menu starts a chooser for a result, and the test answers that request itself.
		Intent asked = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		// An 8×8 bitmap in one colour is written as PNG to the cache directory and returned as the
		// picked picture.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff2a9d8f);
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// the picker hands back the picture's path (the code reads a path or a content: URI)
		shadowOf(p).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse(png.getPath())));
		// The upload counts as done once profile_image_url differs from its earlier value.
		Host.waitFor(() -> !user(me).getString("profile_image_url").equals(before));
	}
}
