/*
 * Serves direct messages read-only from the dmmessages table through a content provider.
 * sUriMatcher maps each URI to code 1 for the whole list or 2 for one numeric id. query turns that
 * code into a strict SQLiteQueryBuilder over dmmessages, limited to the static projection map. The
 * nested helper opens the database and hands schema setup to TwitterApiPlus.initDB. Insert, update
 * and delete return null or 0, and dbTweetGetNextId reads through the db field that query sets.
 */
package com.braratra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.braratra.misc.TwitterApiPlus;

import java.util.HashMap;
import java.util.Locale;

public class DirectMessageProvider extends ContentProvider {

	/**
	 * Match codes are 1 for "directs" and 2 for "directs/#", and any other URI yields NO_MATCH.
	 */
	private static final UriMatcher sUriMatcher;
	private static HashMap<String, String> sTweetsProjectionMap;
	private DatabaseHelper dbHelper;
	/**
	 * Uses schema version 2, and onCreate and onUpgrade both run the same initDB, so an upgrade
	 * rebuilds through the same path as a fresh install.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, TwitterApiPlus.DATABASE_NAME, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			TwitterApiPlus.initDB(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			TwitterApiPlus.initDB(db);
		}
	}
	
	/**
	 * Only the helper is built here, and the database file is opened later by the first
	 * getReadableDatabase call in query.
	 */
	public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return (dbHelper == null) ? false : true;
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	/*
	 * select MAX
	 * Returns next id for message to be inserted.
	 */
	public int dbTweetGetNextId() {
		int followerscount;
        // Reads through the db field, which only query assigns, so query must run first on this
        // instance. If ids 1 through 41 exist, this returns 42.
        Cursor c = db.rawQuery("select max(id)+1 from  dmmessages", null);
        c.moveToFirst();
        followerscount = c.getInt(0);
        c.close();
		return followerscount;
	}
	
	public String getType(Uri uri) {
        String type;

		// Returns a directory MIME type for the list URI and an item type for the single-id URI.
		switch (sUriMatcher.match(uri)) {
		case 1:
			type = "vnd.android.cursor.dir/vnd.twidroid.directmessage";
			break;
		case 2:
			type = "vnd.android.cursor.item/vnd.twidroid.directmessage";
			break;
		default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
		}

        return type;
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
    	return null;
	}

	private SQLiteDatabase db;

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Strict mode, together with the projection map, rejects any requested column that is not
		// a key in sTweetsProjectionMap.
		qb.setStrict(true);
		db = dbHelper.getReadableDatabase();
		// Turns off this handle's internal locking, which TweetProvider's query leaves on.
		db.setLockingEnabled(false); 

		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("dmmessages");
			qb.setProjectionMap(sTweetsProjectionMap);
			break;
		case 2:
			qb.setTables("dmmessages");
			qb.setProjectionMap(sTweetsProjectionMap);
			// The "#" pattern only matches digits, so directs/17 gives "id=17 and is_outbox=0 and
			// deleted=0". The list URI applies no such filter.
			qb.appendWhere("id=" + uri.getPathSegments().get(1) + " and is_outbox=0 and deleted=0");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;

		// An empty or null sortOrder falls back to newest first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "created_at desc";
		} else {
			orderBy = sortOrder;
		}

		// Rejects any selection or order text that holds the word select, such as "id in (select
		// …)". Because of the \b boundaries, "selected" still passes, and (?s) lets the match span
		// newlines.
		for (String clause : new String[] { selection, orderBy })
			if (clause != null && clause.toLowerCase(Locale.US).matches("(?s).*\\bselect\\b.*"))
				throw new IllegalArgumentException("Invalid clause " + clause);

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Lets the cursor's observers be told when a change is notified on this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public void finalize(){
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		return 0;
	}
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("twidroid.provider.DirectMessage", "directs", 1);
		sUriMatcher.addURI("twidroid.provider.DirectMessage", "directs/#", 2);

		// Every entry maps a column to itself, so the map serves only as a whitelist of the
		// columns in dmmessages.
		sTweetsProjectionMap = new HashMap<String, String>();
		sTweetsProjectionMap.put("id", "id");
		sTweetsProjectionMap.put("sender_id", "sender_id");
		sTweetsProjectionMap.put("message", "message");
		sTweetsProjectionMap.put("created_at", "created_at");
		sTweetsProjectionMap.put("is_outbox", "is_outbox");
		sTweetsProjectionMap.put("deleted", "deleted");
		sTweetsProjectionMap.put("tsource", "tsource");
		sTweetsProjectionMap.put("purge", "purge");
		sTweetsProjectionMap.put("user_name", "user_name");
		sTweetsProjectionMap.put("user_screenname", "user_screenname");
		sTweetsProjectionMap.put("user_avatar", "user_avatar");
		sTweetsProjectionMap.put("recipient_userscreenname", "recipient_userscreenname");
		sTweetsProjectionMap.put("recipient_id", "recipient_id");
		sTweetsProjectionMap.put("recipient_username", "recipient_username");
		sTweetsProjectionMap.put("recipient_avatar", "recipient_avatar");


	}
}
