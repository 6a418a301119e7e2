package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	String me = "ls" + Host.unique();

	@Before
	public void signIn() throws Exception {
		TwidroidActivity.capi = null;
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Host.signIn(me, "pw");
	}

	@Test
	public void listManagerCreatesRenamesAndDeletesListsAndSyncsThem() throws Exception {
		Host.call("POST", "/" + me + "/lists.json", me, "pw", "name", "first");
		Activity manager = Host.start(new Intent(RuntimeEnvironment.getApplication(), ListManager.class));
		ListView lists = ((ListManager) manager).getListView();
		Host.waitFor(() -> rows(lists).contains("@" + me + "/first"));

		shadowOf(manager).clickMenuItem(android.view.Menu.FIRST + 1);
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.listname)).setText("second");
		editor.findViewById(R.id.save).performClick();
		try { Host.waitFor(() -> rows(lists).contains("@" + me + "/second")); } catch (AssertionError e) { System.out.println("DBG " + rows(lists) + " server=" + Host.call("GET", "/" + me + "/lists.json", me, "pw")); throw e; }

		lists.performItemClick(null, 1, 1);
		((EditText) editor.findViewById(R.id.listname)).setText("third");
		((CheckBox) editor.findViewById(R.id.ispublic)).setChecked(false);
		editor.findViewById(R.id.save).performClick();
		Host.waitFor(() -> rows(lists).contains("@" + me + "/third"));
		assertTrue(Host.call("GET", "/" + me + "/lists/third.json", me, "pw").contains("\"mode\":\"private\""));

		lists.performItemClick(null, 0, 0);
		editor.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !rows(lists).contains("/first"));
		Host.waitFor(() -> subscribed().toString().equals("[/" + me + "/third]"));
	}

	/** What the rows of a list show, as the adapter draws them. */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(Host.shown(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	private static List<String> subscribed() {
		List<String> uris = new ArrayList<String>();
		for (com.velratra.android.twitter.TwitterApiWrapper.TwitterList l : new TwitterApiPlus(
				RuntimeEnvironment.getApplication(), 80).DBgetSubscribedTwitterLists()) {
			uris.add(l.getUri());
		}
		return uris;
	}
}
