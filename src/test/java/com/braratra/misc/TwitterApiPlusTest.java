/*
 * Opens the app database through TwitterApiPlus.getDB and checks that every listed table answers a
 * count query and that the schema version is 2.
 */
package com.braratra.misc;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterApiPlusTest {
	@Test
	public void createsItsTablesOnFirstOpen() {
		SQLiteDatabase db = TwitterApiPlus.getDB(RuntimeEnvironment.getApplication());
		for (String table : new String[] { "accounts", "messages", "dmmessages", "outbox", "settings", "followers",
				"hashtags", "savedsearches", "subscribedlists", "muted", "suggestions" }) {
			// A count(*) query always gives one row, so the check is that the query on each table
			// runs at all.
			assertEquals(table, 1, db.rawQuery("select count(*) from " + table, null).getCount());
		}
		assertEquals(2, db.getVersion());
	}
}
