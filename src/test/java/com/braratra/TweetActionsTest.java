package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J21-J26: the actions of the tweet dialog, opened from a row of the home timeline. */
@RunWith(RobolectricTestRunner.class)
public class TweetActionsTest {
	/** The home timeline of a fresh signed-in user who follows a fresh author. */
	static TwidroidActivity home(String me, String author, String... others) throws Exception {
		Host.call("POST", "/friendships/create/" + author + ".json", me, "pw");
		Host.signIn(me, "pw");
		for (String other : others) {
			Host.signIn(other, "pw");
		}
		final TwidroidActivity client = (TwidroidActivity) Host.start(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra"));
		Host.waitFor(() -> client.getListView().getCount() > 0 && client.getListView().getChildCount() > 0);
		return client;
	}

	/** Taps the timeline row showing text and returns the tweet dialog it opens. */
	static Dialog open(TwidroidActivity client, String text) throws Exception {
		ListView list = client.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.shown(list.getChildAt(i)).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				Host.idle();
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no row shows " + text + " in\n" + Host.shown(list) + list.getCount() + " " + list.getChildCount()
				+ com.velratra.android.twitter.TwitterAccount.getDefaultAccount(com.braratra.misc.TwitterApiPlus.getDB(client)).getUsername()
				+ Host.call("GET", "/statuses/home_timeline.json", com.velratra.android.twitter.TwitterAccount.getDefaultAccount(com.braratra.misc.TwitterApiPlus.getDB(client)).getUsername(), "pw"));
	}

	/** Picks the account named in the account dialog. */
	static void pick(Dialog accounts, String name) {
		LinearLayout buttons = (LinearLayout) accounts.findViewById(R.id.buttonBox);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().contains(name)) {
				buttons.getChildAt(i).performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no account " + name);
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		Host.idle();
	}

	@Test
	public void retweetsAsTheChosenAccountAndRefusesASecondRetweet() throws Exception {
		String author = "au" + Host.unique(), me = "me" + Host.unique(), other = "ot" + Host.unique();
		String id = new JSONObject(Host.call("POST", "/statuses/update.json", author, "pw", "status", "worth sharing"))
				.getString("id");
		TwidroidActivity client = home(me, author, other);

		click(open(client, "worth sharing"), R.id.buttonReTweet);
		// two accounts: the account dialog comes first
		pick(ShadowDialog.getLatestDialog(), other);
		Host.waitFor(() -> Host.call("GET", "/statuses/retweeted_by_me.json", other, "pw").contains(id));
		assertFalse(Host.call("GET", "/statuses/retweeted_by_me.json", me, "pw").contains(id));

		Host.waitFor(() -> !TwidroidActivity.is_sending);
		click(open(client, "worth sharing"), R.id.buttonReTweet);
		pick(ShadowDialog.getLatestDialog(), other);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
						.contains(client.getText(R.string.alert_retweet_already_sent)));
	}
}
