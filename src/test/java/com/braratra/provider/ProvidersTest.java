/*
 * Reads the app's content providers through a ContentResolver, as another app would. The tests
 * cover the tweets and direct messages a BackgroundService run stores after Host has posted them,
 * the filtering of single-item URIs, and the settings provider's counters. The tests share one
 * database and the provider's in-process counters, so each clears or sets what it reads first:
 * accounts are deleted before signing in, and new.direct is zeroed. rows() turns a cursor into one
 * line per row and closes it.
 */
package com.braratra.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.braratra.BackgroundService;
import com.braratra.Host;
import com.braratra.misc.TwitterApiPlus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What other apps read through the content providers. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	static final Uri TWEETS = Uri.parse("content://twidroid.provider.Tweet/tweets");
	static final Uri DIRECTS = Uri.parse("content://twidroid.provider.DirectMessage/directs");
	static final Uri SETTINGS = Uri.parse("content://twidroid.provider.Settings");
	final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** The column's value in each row, one row a line. */
	static String rows(Cursor c, String column) {
		StringBuilder out = new StringBuilder();
		// The cursor starts before the first row, so moveToNext visits every row; an empty cursor
		// gives the empty string, which the tests read as a hidden row.
		while (c.moveToNext()) {
			out.append(c.getString(c.getColumnIndexOrThrow(column))).append('\n');
		}
		c.close();
		return out.toString();
	}

	@Test
	public void otherAppsReadWhatTheBackgroundUpdateStored() throws Exception {
		// the new database restores the account backup that other test runs on this machine write
		TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()).delete("accounts", null, null);
		// The Host.unique() suffix keeps these users apart from those left by earlier runs.
		String me = "pm" + Host.unique(), friend = "pf" + Host.unique();
		Host.call("POST", "/statuses/update.json", friend, "pw", "status", "older");
		Thread.sleep(1000); // newest first by created_at, which counts seconds
		long tweet = new JSONObject(Host.call("POST", "/statuses/update.json", friend, "pw", "status", "newer")).getLong("id");
		// Must come before the direct message below, because the service accepts a message only
		// when the recipient follows the sender.
		Host.call("POST", "/friendships/create/" + friend + ".json", me, "pw");
		Host.call("POST", "/direct_messages/new.json", friend, "pw", "user", me, "text", "for you");
		Host.signIn(me, "pw");
		ContentValues zero = new ContentValues(); // SettingsProvider keeps its counters for the process
		// A counter key with value 0 sets new.direct to 0, so the check at the end sees only this
		// run's single message.
		zero.put("new.direct", 1);
		zero.put("value", 0);
		resolver.insert(SETTINGS, zero);
		// Only create() is called; the wait below ends once the service has stopped itself.
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());

		// Newest first: "newer" was posted a second after "older".
		assertEquals("newer\nolder\n", rows(resolver.query(TWEETS, null, null, null, null), "message"));
		// An item URI with the tweet's id, plus a one-column projection, returns just that tweet's
		// author.
		assertEquals(friend + "\n", rows(resolver.query(Uri.withAppendedPath(TWEETS, "" + tweet),
				new String[] { "user_screenname" }, null, null, null), "user_screenname"));
		// is_outbox=0 limits the list to received messages.
		assertEquals("for you\n", rows(resolver.query(DIRECTS, null, "is_outbox=0", null, null), "message"));
		Cursor count = resolver.query(SETTINGS, null, "new.direct", null, null);
		count.moveToFirst();
		// The one received message raised the counter from 0 to 1.
		assertEquals(1, count.getInt(0));
	}

	@Test
	public void itemUrisShowOnlyPublicUndeletedReceivedRowsAndUnknownUrisAreRefused() throws Exception {
		// Rows are written straight into the database, skipping the update: one public, one
		// private, one public but deleted.
		TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()).execSQL(
				"insert into messages (id, message, is_public, deleted) values (1, 'public', 1, 0), (2, 'private', 0, 0), (3, 'gone', 1, 1)");
		TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()).execSQL(
				"insert into dmmessages (id, message, is_outbox) values (1, 'received', 0), (2, 'sent', 1)");

		assertEquals("public\n", rows(resolver.query(Uri.withAppendedPath(TWEETS, "1"), null, null, null, null), "message"));
		// Private and deleted rows yield an empty cursor, not an error.
		assertEquals("", rows(resolver.query(Uri.withAppendedPath(TWEETS, "2"), null, null, null, null), "message"));
		assertEquals("", rows(resolver.query(Uri.withAppendedPath(TWEETS, "3"), null, null, null, null), "message"));
		assertEquals("received\n", rows(resolver.query(Uri.withAppendedPath(DIRECTS, "1"), null, null, null, null), "message"));
		// A sent message (is_outbox=1) is hidden from its item URI.
		assertEquals("", rows(resolver.query(Uri.withAppendedPath(DIRECTS, "2"), null, null, null, null), "message"));
		assertEquals("vnd.android.cursor.item/vnd.twidroid.tweet", resolver.getType(Uri.withAppendedPath(TWEETS, "1")));
		assertEquals("vnd.android.cursor.dir/vnd.twidroid.directmessage", resolver.getType(DIRECTS));
		// An unknown path must throw IllegalArgumentException; if the query returns at all, the
		// AssertionError fails the test.
		try {
			resolver.query(Uri.parse("content://twidroid.provider.Tweet/users"), null, null, null, null);
			throw new AssertionError("unknown URI answered");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void settingsCountersAreSetOrAddedTo() throws Exception {
		ContentValues set = new ContentValues();
		set.put("new.mentions", 1);
		set.put("value", 5);
		resolver.insert(SETTINGS, set);
		// The first insert sets new.mentions to 5; this copy adds addvalue, so its value 2 is
		// added rather than set, giving 7.
		ContentValues add = new ContentValues(set);
		add.put("value", 2);
		add.put("addvalue", 1);
		resolver.insert(SETTINGS, add);
		// A key with no value column stores its own value as text, read back below as "last
		// words".
		ContentValues text = new ContentValues();
		text.put("new.text", "last words");
		resolver.insert(SETTINGS, text);

		Cursor mentions = resolver.query(SETTINGS, null, "new.mentions", null, null);
		mentions.moveToFirst();
		assertEquals(7, mentions.getInt(0));
		// The same counter reads back both as the int 7 and as the string "7".
		assertEquals("7", mentions.getString(0));
		Cursor last = resolver.query(SETTINGS, null, "new.text", null, null);
		last.moveToFirst();
		assertEquals("last words", last.getString(0));
	}
}
