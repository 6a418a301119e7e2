/*
 * Keeps a local SQLite cache of Twitter timelines, mentions, direct messages, favorites,
 * followers, lists, saved searches, mutes and an outbox, and moves data between that cache and the
 * remote API through a TwitterApiWrapper. All instances share one static database handle opened by
 * init, which also creates or migrates the schema. The wrapper holds the account that remote calls
 * act for, so the multi-account update methods switch it to each account in turn before fetching.
 * Fetches pass the highest stored id of an account as a watermark, store results through
 * insertTweet or insertMessage, and hand back the rows that were newly stored and pass the mute
 * and own-account filters. Writes go through locksafeExecSQL or the dbLockSafe helpers, which
 * retry or swallow SQLite errors, and the settings table serves as a key/value store through the
 * static put/get helpers.
 */
package com.braratra.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velratra.android.api.PostUpSuggestions;
import com.velratra.android.twitter.SavedSearch;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterApiWrapper.DirectMessage;
import com.velratra.android.twitter.TwitterApiWrapper.Tweet;
import com.velratra.android.twitter.TwitterApiWrapper.TwitterList;
import com.velratra.android.twitter.TwitterApiWrapper.User;
import com.velratra.android.twitter.TwitterException;
import com.velratra.android.twitter.TwitterListArray;
import com.belvovo.services.TwitlongerApi;
import com.braratra.OutboxListing;
import com.braratra.R;
import com.braratra.TwidroidCustomization;
import com.braratra.TwidroidPreferences;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry the current account list, the default account and the API wrapper, while the
 * database handle and MAX_TWEETS are static and so shared by every instance and every static
 * helper.
 */
public class TwitterApiPlus {


	public static final String ACCOUNTS_TABLE = "accounts";

	private static String TAG = "Twidroid::TwitterApiPlus";

	// If there are no local tweets on initial load, the total tweets to download
	private static int MAX__FIRST_FETCH_TWEETS = 25;
	/**
	 * One connection shared by all instances and static helpers; init opens it lazily and opens it
	 * again when it has been closed, running the schema check each time.
	 */
	private static SQLiteDatabase db;
	
	/**
	 * Returns the shared handle, opening and schema-checking it first when it is null or closed.
	 */
	public static SQLiteDatabase getDB(Context ctx) {
		return TwitterApiPlus.init(ctx);
	}
	
	/**
	 * Each call builds a new instance, and its constructor writes 80 into the static MAX_TWEETS,
	 * so the initial value of 150 only holds until the first instance is created.
	 */
	public static TwitterApiPlus getInstance(Context ctx) {
		
		return new TwitterApiPlus(ctx, 80);
		
	}

	// maximum number of tweets loaded from the database and fetched per refresh
	public static int MAX_TWEETS = 150;
	
	/**
	 * Name of the database file passed to openOrCreateDatabase in init and to deleteDatabase in
	 * cleanup_all.
	 */
	public static String DATABASE_NAME = "twitdroid";
	public static final String MESSAGES_TABLE = "messages";
	public static final String DMMESSAGES_TABLE = "dmmessages";
	
	/** hashtag cache table */
	public static final String HASHTAGS_TABLE = "hashtags";
	public static final String SETTINGS_TABLE = "settings";
	public static final String OUTBOX_TABLE = "outbox";
	public static final String FOLLOWERS_TABLE = "followers";
	public static final int DATABASE_VERSION = 1;

	public static final String MUTE_TABLE = "muted";

    /**
     * A string resource id reused as the notification id, so each outbox notification replaces the
     * one shown before it.
     */
    public static final int OUTBOX_NOTIFICATIONS = R.string.info_saved_into_outbox;
	
	static Pattern p1_url = null;
	static Pattern p1 = null;
	static Pattern p2 = null;
	/**
	 * Handed out by getUrlRegex; group 1 takes everything after the scheme up to the next space.
	 */
	private static String regex = "http://([^ ]*)";
	
	// matches @username - with support for (@username) 
	public static final Pattern USER_MATCHER = Pattern
	.compile("[^\\.0-9a-zA-Z(), ]?@([a-zA-Z0-9_/-]+)");
	// matches #hashtag
	public static final Pattern HASHTAG_MATCHER = Pattern
	.compile("(#[^ \\.,]*)");
	
	public static final Pattern COMBINED_MATCHER = Pattern
	.compile("(#[^ \\.,]*)|[^\\.0-9a-zA-Z(), ]?@([a-zA-Z0-9_/-]+)");


	/**
	 * Writes the static limit, so it changes the row limit of every instance's timeline, mention
	 * and fetch calls, not only this one.
	 */
	public void setMaxTweets(int m) {
		TwitterApiPlus.MAX_TWEETS = m;
	}
	
	/**
	 * Deletes the cached rows and the account rows of every account saved without remember-me,
	 * then drops the in-memory default account and API wrapper so the next getTwitterApi call
	 * builds a fresh wrapper.
	 */
	public void logout(Context ctx) {
		boolean has_privacy = false;
	
		// getAccounts also reloads defaultAccount from the database as a side effect, before it is
		// replaced at the end of this method.
		for (TwitterAccount acc : getAccounts()) {
			if (acc.isRememberMe() == false) { 
				this.cleanupDbByAccountId(acc.getAccount_id());
				has_privacy = true;
			}
		}
		
		if (has_privacy) {
			try {
				// Runs only when at least one account lacked remember-me; clearing the cached list
				// makes the next getAccounts reload it, and the backup file is rewritten from the
				// remaining account rows.
				locksafeExecSQL(db,"delete from accounts where rememberme=0");  
				accounts = null;
				TwitterAccount.backup2File(getDB(ctx));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		// A blank account rather than null, so getDefaultAccount returns it without reading the
		// database again.
		defaultAccount = new TwitterAccount();
		api = null;
	}
	
	/** removes all cached data of one account */
	public void cleanupDbByAccountId(int account_id) {
		// drop all information
		try {
			// Each statement reports its own failure through the return value of locksafeExecSQL,
			// so a problem with one table does not keep the following tables from being cleared.
			locksafeExecSQL(db,"delete from messages where account="+ account_id);
			locksafeExecSQL(db,"delete from dmmessages where account="+ account_id);
			locksafeExecSQL(db,"delete from followers where account="+ account_id);
			locksafeExecSQL(db,"delete from outbox where account="+ account_id);
		} catch (Exception e) {
			//  catch all exceptions so we keep on doing cleanup methods
		}
	}

	/** removes the cached favorites of one account */
	private void cleanupFavorites(int account_id) {
		// Removes the whole rows, so a tweet that is both a favorite and part of the timeline
		// disappears from the cache until it is fetched again.
		locksafeExecSQL(db,"delete from messages where favorite=1 and account="+ account_id +";");
	}
	
	/**
	 * Stores a new mute or extends an existing one; muted_until is an epoch time in milliseconds,
	 * since getMutedUsers and getMutedUsersList compare it with new Date().getTime(). Muting for
	 * one hour means passing the current time plus 3600000.
	 */
	public void muteUser(String screen_name, long muted_until) {
		if (!isMutedU(screen_name)) {
			ContentValues values = new ContentValues();
			values.put("screen_name", screen_name);
			values.put("muted_until", muted_until);
			TwitterApiPlus.dbLockSafeInsert(db, MUTE_TABLE, null, values);
		} else {
			// already exists - so extend timeout
			locksafeExecSQL(db,"update muted set muted_until=? where screen_name=?", new Object[] { muted_until, screen_name });
		}
	}
	
	/**
	 * Deletes the row whether or not the mute has already expired.
	 */
	public void unMuteUser(String screen_name) {
		locksafeExecSQL(db,"delete from muted where screen_name=?", new Object[] { screen_name });
	}
	
	/** check for mute user */
	public boolean isMutedU(String screen_name) {
		try {
			// Expiry is not checked here: a row whose muted_until has passed still counts as muted
			// until getMutedUsers deletes it.
			Cursor c = db.rawQuery("select screen_name from muted where screen_name=?", new String[] { screen_name });
			if (c.getCount()==0) {
				c.close();
				return false;    
			} else {
				c.close();
				return true;
			}
		} catch (Exception e) {
			// Any failure of the query, such as a missing muted table, drops and recreates the
			// table, which discards every stored mute, and then answers false.
			create_muted_users(db);
			return false;
		}
	}
	
	
	/**
	 * Returns the stored expiry in milliseconds, or 0 when the user has no mute row at all.
	 */
	public long mutedUserTimeout(String screen_name) {
		Cursor c = db.rawQuery("select muted_until from muted where screen_name=?", new String[] { screen_name });
		if (c.moveToFirst()) {
			long timeout = c.getLong(0);
			c.close();
			return timeout;
		} else {
			c.close();
			return 0;
		}
		
	}
	
	/**
	 * Upsert into the key/value settings table: the row with this key is updated first, and a new
	 * row is inserted only when the update changed nothing. Because dbLockSafeUpdate also returns
	 * 0 on an SQLException, a failed update leads to an insert attempt as well, which the primary
	 * key on vkey rejects when the row exists.
	 */
	public static void putString(SQLiteDatabase db, String key, String value) {
			ContentValues values = new ContentValues();
			values.put("valtext", value);
			if (dbLockSafeUpdate(db,SETTINGS_TABLE, values, "vkey=?", new String[] { key }) == 0) {
				values.put("vkey", key);
				dbLockSafeInsert(db,SETTINGS_TABLE, null, values);
			}	
		
	}

	/**
	 * Returns defvalue only when no row has the key; a key written by putInt, putLong or
	 * putBoolean reads back here as the column default, an empty string.
	 */
	public static String getString(SQLiteDatabase db, String key,String defvalue) {
		Cursor c = db.rawQuery("select valtext from settings where vkey=?", new String[] { key });
		if (c.getCount()==0) {
			c.close();
			return defvalue;    
		} else {
			c.moveToFirst();
			String watermark = c.getString(0);
			c.close();
			return watermark;
		}
		
	}
	
	/**
	 * Same update-then-insert pattern as putString, but writing valnumber, which putLong and
	 * putBoolean share, so one key can be read back with any numeric getter.
	 */
	public static void putInt(SQLiteDatabase db, String key, int value) {
		
		ContentValues values = new ContentValues();
			values.put("valnumber", value);
			if (dbLockSafeUpdate(db, SETTINGS_TABLE, values,
					"vkey=?", new String[] { key }) == 0) {
				values.put("vkey", key);
				dbLockSafeInsert(db,SETTINGS_TABLE, null, values);
			}

	}

	/**
	 * Reads valnumber as an int; a value stored by putLong that exceeds the int range is not
	 * returned unchanged.
	 */
	public static int getInt(SQLiteDatabase db, String key, int defvalue) {
		Cursor c = db.rawQuery("select valnumber from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			int watermark = c.getInt(0);
			c.close();
			return watermark;
		}

	}

	/**
	 * Shares the valnumber column with putInt and putBoolean.
	 */
	public static void putLong(SQLiteDatabase db, String key, long value) {

		ContentValues values = new ContentValues();
		values.put("valnumber", value);
		if (dbLockSafeUpdate(db, SETTINGS_TABLE, values,
				"vkey=?", new String[] { key }) == 0) {
			values.put("vkey", key);
			dbLockSafeInsert(db,SETTINGS_TABLE, null, values);
		}

	}
	
	/**
	 * Returns the number of rows changed, or 0 when the update throws an SQLException, so callers
	 * can't tell a missing row from a failed update.
	 */
	public static int dbLockSafeUpdate(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (SQLException e) {
			return 0;
		}
	}
	
	/**
	 * Any SQLException, including a constraint conflict, is swallowed and the caller learns
	 * nothing about the outcome.
	 */
	public static void dbLockSafeInsert(SQLiteDatabase db, String table, String nullColumnHack,
			ContentValues values) {
		try {
			db.insert(table, nullColumnHack, values);
		} catch (SQLException e) {
			
		}
		
	}

	public static long getLong(SQLiteDatabase db, String key, long defvalue) {
		Cursor c = db.rawQuery("select valnumber from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}

	}
	
	/**
	 * Stores true as 1 and false as 0, and returns the given value so the call can be used inside
	 * an expression.
	 */
	public static boolean putBoolean(SQLiteDatabase db, String key, boolean value) {

		ContentValues values = new ContentValues();
		values.put("valnumber", value ? 1 : 0);
		if (dbLockSafeUpdate(db, SETTINGS_TABLE, values,
				"vkey=?", new String[] { key }) == 0) {
			values.put("vkey", key);
			dbLockSafeInsert(db,SETTINGS_TABLE, null, values);
		}

		return value;
	}

	/** true = 1, false = 0 **/
	public static boolean getBoolean(SQLiteDatabase db, String key, boolean defvalue) {
		// Any stored number above 0 reads as true; 0 or a negative value reads as false, and a
		// missing key gives defvalue.
		Cursor c = db.rawQuery("select valnumber from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark > 0 ? true : false;
		}

	}

	/**
	 * Stores every hashtag found in text. The hashtag column is UNIQUE, so insertOrThrow throws
	 * for a tag already stored and the empty catch skips it. The scan stops at the first match
	 * that is one character or less after trimming, so in "a # b #c" the bare "#" ends the loop
	 * and nothing is stored.
	 */
	public void parseAndInsertHashTags(String text) {
		Matcher m = HASHTAG_MATCHER.matcher(text);
		while (m != null) {
			if (m == null || !m.find() || m.group().trim().length() <= 1) {
				break;
			}

			try {
				Log.i(TAG, "Matcher: " + m.group());
				ContentValues values = new ContentValues();
				values.put("hashtag", m.group());
				// insertOrThrow returns the new row id, positive on success; conflicts arrive as
				// exceptions instead.
				long result = db.insertOrThrow(HASHTAGS_TABLE, null, values);
				if (result > 0) {
					Log.i(TAG, " insert hashtag ok");
				} else {
					Log.i(TAG, " insert hashtag failed");
				}
			} catch (Exception e) {

			}
		}

	}
	
	/**
	 * Brings a freshly opened database to the current schema. A select naming a column that
	 * doesn't exist throws SQLiteException, and each probe relies on that. If messages already has
	 * retweeted_username the rebuild is skipped; otherwise the accounts table is recreated,
	 * migrated with the OAuth columns, or kept, and every other table is dropped and created empty
	 * before the version is set to 1.
	 */
	public static void initDB(SQLiteDatabase db) {
		
		try {
			// The cursor is closed at once; only whether the query compiles matters.
			db.rawQuery("select retweeted_username from messages limit 1",null).close();
		}  catch (SQLiteException e) {
			try {
				Cursor c  = db.rawQuery("select oauth_token from accounts LIMIT 1",null);
				boolean no_notifications = c.getColumnIndex("enable_notifications") == -1;
				c.close();
				if (no_notifications) { // check for non existance
					// migrate database 
					Cursor r = db.rawQuery("select rememberme from accounts LIMIT 1",null);
					boolean no_rememberme = r.getColumnIndex("rememberme") == -1;
					r.close();
					if (no_rememberme) {
						// no rememberme column, recreate accounts table
						create_accounts(db);
					} else {
						// migrate db 2 new oauth based database
						Log.i(TAG, "+++++++ Database Migration for OAUTH +++++++++");
						migrate_accounts_table(db);
					}
				}
			} catch (SQLiteException e1) {
				// create all tables - no accounts table found
				create_accounts(db);					
			}
			
			// Each create_* call drops its table first, so on this path cached tweets, direct
			// messages, followers, settings, lists, saved searches and the outbox are all
			// discarded; only the accounts handling above can keep rows.
			create_hashtags(db);
			create_settings(db);
			create_saved_searches(db);
			create_lists(db);
			create_messages_table(db);
			create_directmessages(db);
			create_followers(db);
			create_outbox(db);
			// Version 1 marks a database that went through the rebuild, which the check below then
			// raises to 2.
			db.setVersion(1);
		}
		
			
		// check db version
		if (db.getVersion() == 1) {
			// A new database reaches this point with version 1 from the rebuild above; setting 2
			// afterwards keeps later opens from recreating, and so emptying, the muted table.
			PostUpSuggestions.check_or_create_table(db);
			create_muted_users(db);
			db.setVersion(2);	
		}
		
	}

	/**
	 * Adds the three OAuth-era columns one at a time. ALTER fails for a column that already exists
	 * and that error is ignored, so a partly migrated table can be run through again without harm
	 * to the other columns.
	 */
	public static void migrate_accounts_table(SQLiteDatabase db) {
		for (String column : new String[] { "oauth_token text DEFAULT ''", "oauth_secret text DEFAULT ''",
				"enable_notifications integer DEFAULT '1'" }) {
			try {
				db.execSQL("alter table accounts add " + column);
			} catch (SQLiteException e) {
				// column already there
			}
		}
	}

	/**
	 * Opens the file when the shared handle is null or closed and runs initDB on every such open,
	 * so the schema check happens before any caller query.
	 */
	public static SQLiteDatabase init(Context ctx) { 
		if (db == null || !db.isOpen()) {	
			db = ctx.openOrCreateDatabase(DATABASE_NAME, 0, null);
			initDB(db);
		}

		return db;
	}

	/**
	 * rememberme defaults to 1; logout deletes accounts whose value is 0 together with their
	 * cached rows.
	 */
	public static final String CREATE_TABLE_ACCOUNTS = "create table "
		+ ACCOUNTS_TABLE + " (id integer primary key, "
		+ "username text DEFAULT '', password text DEFAULT '',"
		+ "apiurl text DEFAULT '', "
		+ "enablessl integer default '0', "
		+ "user_id integer default '0', "
		+ "defaultaccount integer default '0', "
		+ "rememberme integer default '1', "
		+ "is_protected integer default '0', "
		+ "tweet_id integer default '0', "
		+ "mention_id integer default '0', "
		+ "direct_id integer default '0', " 
		+ "oauth_token text DEFAULT '', "
		+ "oauth_secret text DEFAULT '', "
		+ "enable_notifications integer default '1'"
	    + ");";
		
	/**
	 * The list queries further down also use the literal table name rather than this constant.
	 */
	private static final String LISTS_TABLE = "subscribedlists";
	/**
	 * uri is the primary key, so storing the same list a second time makes insertOrThrow in
	 * syncSubscribedList throw.
	 */
	public static final String CREATE_TABLE_LISTS = "create table " + LISTS_TABLE
	+ " (uri text primary key, " + "listowner text DEFAULT '', "
	+ " account int(11) DEFAULT -1," 
	+ "listname text DEFAULT '', "
	+ " is_public integer default '0', "	
	+ " enablenotification integer default '0' " + ");";

	/**
	 * screen_name is UNIQUE, which is why muteUser updates an existing row instead of inserting a
	 * second one.
	 */
	public static final String CREATE_TABLE_MUTED_USERS = "create table " + MUTE_TABLE
	+ " (_id integer primary key AUTOINCREMENT, screen_name text UNIQUE DEFAULT '',muted_until integer default 0" + ");";

	/**
	 * vkey is the primary key; valtext holds strings while valnumber holds ints, longs and
	 * booleans.
	 */
	public static final String CREATE_TABLE_SETTINGS = "create table settings (vkey text primary key , valtext text DEFAULT '', valnumber integer default '0');";

	/**
	 * The UNIQUE hashtag column is what rejects duplicates in parseAndInsertHashTags.
	 */
	public static final String CREATE_TABLE_HASHTAGS = "create table hashtags (id integer primary key AUTOINCREMENT, hashtag text UNIQUE DEFAULT '');";

	/**
	 * id is UNIQUE but not the primary key, so a second insert of the same tweet id fails with a
	 * constraint error that insertTweet catches. created_at is stored in seconds and every reader
	 * multiplies it by 1000.
	 */
	private static final String CREATE_TABLE_MESSAGES = "create table messages (id integer UNIQUE , sender_id int DEFAULT 0, message text DEFAULT '', created_at integer DEFAULT 0,  is_public int(11) DEFAULT 1, deleted int(11) DEFAULT 0,in_reply_to_user_id  integer default 0, in_reply_to_status_id  integer default 0,tsource text DEFAULT '', purge int(11) DEFAULT 0,favorite  integer default 0, user_name text DEFAULT '',user_screenname text DEFAULT '',user_avatar text DEFAULT '',reply_user text DEFAULT '', preview_url text DEFAULT '', account int(11) DEFAULT -1, readflag1 int(11) DEFAULT 0, is_mention int(1) DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL default 0, retweeted_status_id integer default 0,retweeted_username text DEFAULT '');";
	/**
	 * The five indexes cover columns used in the where and order clauses of the timeline, mention,
	 * reply and cleanup queries.
	 */
	private static final String CREATE_INDEX1 = "CREATE INDEX messages1 ON messages (created_at);";
	private static final String CREATE_INDEX2 = "CREATE INDEX messages2 ON messages (is_public);";
	private static final String CREATE_INDEX3 = "CREATE INDEX messages3 ON messages (deleted);";
	private static final String CREATE_INDEX4 = "CREATE INDEX messages4 ON messages (in_reply_to_user_id);";
	private static final String CREATE_INDEX5 = "CREATE INDEX messages5 ON messages (account);";

	/**
	 * _id is the user id and primary key, so a user appears once across all accounts; account
	 * holds whichever account last stored the row, and dirty drives the sweep in UpdateFollowers.
	 */
	public static final String CREATE_TABLE_FOLLOWERS = "create table followers (_id integer primary key , name text DEFAULT '', screenname text DEFAULT '',location text DEFAULT '', description text DEFAULT '', profileimageurl text DEFAULT '',  url text DEFAULT '',lastupdate integer default '0',dirty integer default '0',device_updates integer default '0', account int(11) DEFAULT -1);";

	/**
	 * id is the primary key, so a duplicate message makes insert report -1; is_outbox 1 marks
	 * messages the account sent.
	 */
	private static final String CREATE_TABLE_DMMESSAGES = "create table dmmessages (id integer primary key, sender_id int DEFAULT 0, message text DEFAULT '', created_at integer DEFAULT 0,  is_outbox int(11) DEFAULT 0, deleted int(11) DEFAULT 0,tsource text DEFAULT '', purge int(11) DEFAULT 0, user_name text DEFAULT '',user_screenname text DEFAULT '',user_avatar text DEFAULT '' ,recipient_userscreenname text DEFAULT '', recipient_id int DEFAULT 0 ,recipient_username text DEFAULT '', recipient_avatar text DEFAULT '', preview_url text DEFAULT '', account int(11) DEFAULT -1, readflag1 int(11) DEFAULT 0);";

	/**
	 * remote_id is UNIQUE, so each remote saved search can be stored once.
	 */
	public static final String CREATE_TABLE_SAVEDSEARCHES = "create table savedsearches (id integer primary key AUTOINCREMENT, searchstring text DEFAULT '',  nearbysearch integer default '0',  enablealert integer default '0', account int(11) DEFAULT -1, remote_id int(11)  UNIQUE DEFAULT -1 );";


	/**
	 * The drop comes first so the create always uses the current definition; a drop error for a
	 * missing table and a failed create are both ignored.
	 */
	public static void create_lists(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + LISTS_TABLE + " ;");
			} catch (Exception e) {

			}
			try {
				db.execSQL(CREATE_TABLE_LISTS);
			} catch (SQLiteException e) {
			}

	}
	
	/**
	 * Also called by isMutedU when its query fails, which drops every stored mute.
	 */
	public static void create_muted_users(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + MUTE_TABLE + " ;");
		} catch (Exception e) {

		}
		try {
			db.execSQL(CREATE_TABLE_MUTED_USERS);
		} catch (SQLiteException e) {}
		
	} 

	/**
	 * Dropping the settings table loses every value stored through the put helpers.
	 */
	public static void create_settings(SQLiteDatabase db) {

			try {
				db.execSQL("drop table " + SETTINGS_TABLE + " ;");
			} catch (Exception e) {

			}
			try {
				db.execSQL(CREATE_TABLE_SETTINGS);
			} catch (SQLiteException e) {
			}

	}

	/**
	 * Unlike most create_* methods, a failed create is printed rather than ignored silently.
	 */
	public static void create_hashtags(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + HASHTAGS_TABLE + ";");
			} catch (Exception e) {

			}

			try {
				db.execSQL(CREATE_TABLE_HASHTAGS);
			} catch (SQLiteException e1) {
				e1.printStackTrace();
			}
	}

	/**
	 * errormessage carries the recipient of a queued direct message (see sendDeferred), and
	 * messagetype decides how process_outbox sends the row.
	 */
	public static final String CREATE_TABLE_OUTBOX = "create table "
			+ OUTBOX_TABLE + " (" + "id integer primary key AUTOINCREMENT, "
			+ "message text DEFAULT '', "
			+ "mediaurl text DEFAULT '', "
			+ "errormessage text DEFAULT '', "
			+ " account integer default '0'," 
			+ " latitude REAL DEFAULT 0,"
			+ " longitude REAL default 0,"
			+ " messagetype int DEFAULT 0,"
			+ " place_id int DEFAULT 0"
			+ ");";
	
	/**
	 * Discards every queued message before creating the table again.
	 */
	public static void create_outbox(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + OUTBOX_TABLE + ";");
			} catch (Exception e) {

			}
			try {
				db.execSQL(CREATE_TABLE_OUTBOX);
			} catch (SQLiteException e1) {
				e1.printStackTrace();
			}

	}

	/**
	 * Probes the newest outbox column; if the select fails the outbox is dropped and recreated,
	 * which discards any queued messages.
	 */
	public static void check_table_outbox(SQLiteDatabase db) {
			try {
				db.rawQuery("select place_id  from " + OUTBOX_TABLE + " limit 1",null).close();
			} catch (SQLiteException e) {
				// create managed table - no table found
				create_outbox(db); // database upgrade
			}
	}

	/**
	 * After creating the empty table it hands the handle to TwitterAccount.checkBackupFile; logout
	 * writes that file through TwitterAccount.backup2File.
	 */
	public static void create_accounts(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + ACCOUNTS_TABLE + ";");
			} catch (SQLiteException e) {
			}
			try {
				db.execSQL(CREATE_TABLE_ACCOUNTS);
				TwitterAccount.checkBackupFile(db);
			} catch (SQLiteException e) {
			}

	}
	
	/**
	 * All six statements share one try, so the indexes are created only when the table creation
	 * succeeded.
	 */
	public static void create_messages_table(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + MESSAGES_TABLE + ";");
		} catch (Exception e) {

		}
		try {
			db.execSQL(CREATE_TABLE_MESSAGES);
			db.execSQL(CREATE_INDEX1);
			db.execSQL(CREATE_INDEX2);
			db.execSQL(CREATE_INDEX3);
			db.execSQL(CREATE_INDEX4);
			db.execSQL(CREATE_INDEX5);
		} catch (SQLiteException e) {
		}

	}
	
	public static void create_followers(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + FOLLOWERS_TABLE + ";");
		} catch (SQLiteException e) {
		}
		try {
			db.execSQL(CREATE_TABLE_FOLLOWERS);
		} catch (SQLiteException e) {
		}
		
	}

	public static void create_directmessages(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + DMMESSAGES_TABLE + ";");
		} catch (Exception e) {

		}
		try {
			db.execSQL(CREATE_TABLE_DMMESSAGES);
		} catch (SQLiteException e) {
		}
	}

	public static void create_saved_searches(SQLiteDatabase db) {
		try {
			db.execSQL("drop table savedsearches;");
		} catch (Exception e) {

		}
		try {
			db.execSQL(CREATE_TABLE_SAVEDSEARCHES);
		} catch (SQLiteException e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			if (db.isOpen()) {
			}
		}
		super.finalize();
	}

	/**
	 * Opens the shared database if needed, loads the default account, builds the API wrapper for
	 * it, and writes maxtweets into the static MAX_TWEETS that every instance reads.
	 */
	public TwitterApiPlus(Context ctx, int maxtweets) {
		if (db == null || !db.isOpen()) {
			db = TwitterApiPlus.init(ctx);
		}
		
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		api = new TwitterApiWrapper(defaultAccount);
		MAX_TWEETS = maxtweets;

	}

	/**
	 * Switches the wrapper to the first account with this user id; on false the current account
	 * stays as it was.
	 */
	public boolean setAccountByUserId(long user_id) {
		for (TwitterAccount acc : this.getAccounts()) {
			if (acc.getUser_id() == user_id) {
				this.getTwitterApi().setAccount(acc);
				return true;
			}

		}
		return false;
	}
	
	/**
	 * Besides returning the account, this also switches the wrapper to it; null when no account
	 * has the user id.
	 */
	public TwitterAccount getAccountByUserId(long user_id) {
		for (TwitterAccount acc : this.getAccounts()) {
			if (acc.getUser_id() == user_id) {
				this.getTwitterApi().setAccount(acc);
				return acc;
			}

		}
		return null;
	}
	
	/**
	 * Compares the username exactly, so case differences do not match.
	 */
	public boolean setAccountByUserName(String user_name) {
		for (TwitterAccount acc : this.getAccounts()) {
			if (acc.getUsername().equals(user_name)) {
				this.getTwitterApi().setAccount(acc);
				return true;
			}

		}
		return false;
	}

	/**
	 * Returns the position in getAccounts, or 0 when no account has the id, the same value as for
	 * the first account.
	 */
	public int getAccountOrderIdFromAccountId(int account_id) {
		for (int i = 0; i < this.getAccounts().size(); i++) {
			if (this.getAccounts().get(i).getAccount_id() == account_id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Treats id as a list position: an index past the end selects the first account, an empty list
	 * changes nothing, and false is returned on every path.
	 */
	public boolean setAccountById(int id) {
		if (this.getAccounts().size() != 0) {
			if (this.getAccounts().size() > id) {
				this.getTwitterApi().setAccount(this.getAccounts().get(id));
			} else {
				this.getTwitterApi().setAccount(this.getAccounts().get(0));
			}
		}
		return false;
	}

	/**
	 * Created lazily by getTwitterApi and reset to null by logout and destroyAll; its current
	 * account is the one every remote call acts for.
	 */
	private TwitterApiWrapper api = null;

	/**
	 * Loaded by the constructor and refreshed by each getAccounts call; logout and destroyAll
	 * replace it with a blank account.
	 */
	TwitterAccount defaultAccount;

	/**
	 * Cached account list; null or empty makes getAccounts read it from the database again.
	 */
	ArrayList<TwitterAccount> accounts;

	/**
	 * Leaves api, defaultAccount and accounts null; they are filled lazily from the static db,
	 * which must already have been opened by init.
	 */
	public TwitterApiPlus() {

	}

	public TwitterAccount getAccount() {
		// Prefers the account the wrapper is currently set to and falls back to the default
		// account.
		return this.getTwitterApi().getAcount() != null ? this.getTwitterApi().getAcount() : this.getDefaultAccount();
	}
	
	/**
	 * Returns the cached default account, loading it from the database only
	 * if none is set. Call reloadDefaultAccount() to force a reload.
	 */
	public TwitterAccount getDefaultAccount() {
		return defaultAccount == null ? this.reloadDefaultAccount() : defaultAccount;
	}

	/** reloads the default account from the database */
	public TwitterAccount reloadDefaultAccount() {
		return defaultAccount = TwitterAccount.getDefaultAccount(db);

	}

	/**
	 * Loads the accounts from the database only if none are cached, the
	 * default account is reloaded on every call. Call reloadAccounts() to
	 * force a reload of the accounts.
	 */
	public ArrayList<TwitterAccount> getAccounts() {
		// An empty cached list also triggers a reload, so with no accounts stored every call
		// queries the database.
		if (accounts == null || accounts.size() == 0) {
			this.accounts = TwitterAccount.getAccounts(db);
		}
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		return accounts;
	}

	/**
	 * returns the accounts as comma separated list of username@apiurl
	 */
	public static String getUserNames(ArrayList<TwitterAccount> accounts) {
		// Two accounts a on x and b on y give "a@x,b@y"; an empty list gives an empty string.
		String user_ids = "";
		try {
			for (TwitterAccount u : accounts) {
				user_ids += u.getUsername() + "@" + u.getApiUrl() + ",";
			}

			if (user_ids.length() > 0) {
				// Drops the trailing comma left by the loop.
				user_ids = user_ids.substring(0, user_ids.length() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return user_ids;
	}
	
	/** reload accounts from database */
	public void reloadAccounts() {
		this.accounts = TwitterAccount.getAccounts(db);
	}
	
	/**
	 * quicky for gettin follower count back
	 */
	public int dbFollowersCount() {
		// Counts the stored users of all accounts together.
		Cursor c = db.rawQuery("select count(_id) from  "
				+ TwitterApiPlus.FOLLOWERS_TABLE, null);
		c.moveToFirst();
		int followerscount = c.getInt(0);
		c.close();
		return followerscount;
	}

	/**
	 * Returns the search strings of all accounts sorted by text; the empty selection string means
	 * no where clause, and an SQL error is logged and leaves the list empty or partial.
	 */
	public ArrayList<CharSequence> listSavedSearch() {

		ArrayList<CharSequence> savedSearches = new ArrayList<CharSequence>();

		try {
			Cursor c = db.query("savedsearches", new String[] {
					"id",
					"searchstring",
					"enablealert",
					"account ",
					"remote_id" }, "", null,
					null, null, "searchstring");

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				CharSequence s = c.getString(1);

				savedSearches.add(s);

				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e(TAG, "TwitterApiPlus.listSavedSearch" + e.toString());
		}

		return savedSearches;

	}

	/**
	 * Wraps each non-empty saved search as a pseudo-Tweet whose text is the search and whose
	 * source is "savedsearches", with ids counting 0, 1, 2 over the kept entries and the current
	 * time in seconds.
	 */
	public List<Tweet> getSavedSearches() {

		List<Tweet> tweetlist = new ArrayList<Tweet>();
		int i = 0;
		for (CharSequence item : this.listSavedSearch()) {
			String s = (String) item;
			if (s.length() > 0) {
				Tweet t = new Tweet(i++, -1, s, new Date().getTime() / 1000,
						true, "savedsearches", false, "user_name",
						"user_screenname", "user_avatar", "reply_user", -1,
						false, 0, "", 0.0f, 0.0f, 0L, false);
				tweetlist.add(t);
			}
		}

		return tweetlist;
	}
	
	public static CharSequence[] arrayList2charsequence(ArrayList<CharSequence> arr) {
		CharSequence[] out = new CharSequence[arr.size()];
		for (int i = 0; i < arr.size(); i++) {		
			out[i] = arr.get(i);
		}
		return out;
	}
	
	/**
	 * There is no deleted filter, so a soft-deleted tweet still counts as existing.
	 */
	public boolean status_exists(long tweetId) {
		Cursor c = db.rawQuery("select message from " + MESSAGES_TABLE + " where id="+ tweetId,null);
		if (c.getCount()==0) {
			c.close();
			return false;    
		} else {
			c.close();
			return true;
		}
	}
	
	/**
	 * For each account the row at offset 850 in descending id order is the 851st newest, and every
	 * row with a smaller id is deleted. With 900 mentions, 49 are removed and 851 stay; with 850
	 * or fewer moveToFirst fails and nothing is deleted. Mentions and other tweets are trimmed
	 * separately.
	 */
	public void cleanupdb() {
		try {
				// keep only the newest 850 mentions and 850 other tweets per account
				for (int i = 0; i < this.getAccounts().size(); i++) {
					TwitterAccount acc = this.getAccounts().get(i);
					Cursor c = db.rawQuery("select id from " + MESSAGES_TABLE+ " where is_mention=1 and account="+ acc.getAccount_id() + "  order by id desc LIMIT 850,1",null);
					if (c.moveToFirst()) {
						long number = c.getLong(0);
						TwitterApiPlus.locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + " where is_mention=1 and account="+ acc.getAccount_id() + " and  id< " + number);
					}
					c.close();
					c = db.rawQuery("select id from " + MESSAGES_TABLE+ " where is_mention=0 and account="+ acc.getAccount_id() + "  order by id desc LIMIT 850,1",null);
					if (c.moveToFirst()) {
						long number = c.getLong(0);
						TwitterApiPlus.locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + " where is_mention=0 and account="+ acc.getAccount_id() + " and  id< " + number);
					}
					c.close(); // close cursor
				}
		} catch (Exception e) {
			Log.i("CLEANUPThread", "Error while cleaning up db "+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the whole database file, accounts included, and calls init to open and build the
	 * schema again.
	 */
	public void cleanup_all(Context ctx) {
		try {
			ctx.deleteDatabase(DATABASE_NAME);
			init(ctx);
			
		} catch (Exception e) {
			Log.i("CLEANUPThread", "Error while cleaning up db "+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the version and product name strings as query parameters and returns the response with
	 * "v" put in front.
	 */
	public String check_for_update(Context ctx) {
		Map<String,String> vars = TwitterApiWrapper.asMap("v",ctx.getText(R.string.version_info),"p",ctx.getText(R.string.product_name));
		String page = "v"+ getTwitterApi().apiGet("http://api.appvendor.example/v/",vars, false);
		return page;
	}
	
	/**
	 * Asks a place-lookup web service for up to five populated places near the point and formats
	 * the first one as "name, country". Every failure, including an empty result array, reaches
	 * the caller as a TwitterException.
	 */
	public String getNearestPlaceName(Double latitude, Double longitude) throws JSONException {
		try {
		String json = getTwitterApi().apiGet("http://ws.geonames.org/findNearbyJSON?featureClass=P&featureCode=PPLA&featureCode=PPL&featureCode=PPLC&lat="+ latitude +"&lng="+ longitude +"&maxRows=5",null, false);
		JSONArray obj_ar = new JSONObject(json).getJSONArray("geonames");
		JSONObject obj = obj_ar.getJSONObject(0);
			return obj.getString("name") + ", " + obj.getString("countryName");
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}
	
	/**
	 * Formats the nearest intersection as "street1 & street2, place, admin code"; JSON errors
	 * reach the caller as JSONException.
	 */
	public String getNearestIntersection(Double latitude, Double longitude) throws JSONException {
		String json = getTwitterApi().apiGet("http://ws.geonames.org/findNearestIntersectionJSON?lat="+ latitude +"&lng="+ longitude,null, false);
		JSONObject obj = new JSONObject(json).getJSONObject("intersection");
		return  obj.getString("street1") + " & " + obj.getString("street2") + ", " + obj.getString("placename") + ", " + obj.getString("adminCode1");
	}
	
	static final String min_ago = "min";
	static final String min_ago_short = "min";
	static final String mins_ago = "mins"; 	
	static final String mins_ago_short = "mins"; 
	static final String hr_ago = "hr"; 
	static final String hr_ago_short = "hr"; 
	static final String hrs_ago = "hrs"; 
	static final String hrs_ago_short = "hrs"; 
			
	/**
	 * Same thresholds as getCreatedAsDistance, but dates older than a day are formatted without
	 * the year.
	 */
	public static String getCreatedAsDistanceShort(long date) {
	long currenttime = System.currentTimeMillis();
			long diff_in_mins = (currenttime - date) / 60000;
			String s;
			if (diff_in_mins < 60) {
				if (diff_in_mins < 2) {
					s = String.valueOf(diff_in_mins) + min_ago_short;
				} else {
					s = String.valueOf(diff_in_mins) + mins_ago_short;
				}
			} else if (diff_in_mins < 1440) {
				// between 1hr+ and less then 24hrs
				if (diff_in_mins < 119) {
					// Radix 1 is outside the range Long.toString accepts, so base 10 is used; 90
					// minutes give 90 / 60 = 1 and "1hr".
					s = Long.toString(diff_in_mins / 60, 1) + hr_ago_short;
				} else {
					s = Long.toString(diff_in_mins / 60, 1) + hrs_ago_short;
				}
			} else {
				// more then one day
				Format formatter = new SimpleDateFormat(date_format_short);
				s = formatter.format(new Date(date));
			}
			return s;
	}	
	
	public static final String date_format = "dd-MMM-yyyy";
	public static final String date_format_short = "dd-MMM";
	public static final String time_format = "h:mm a";
	
	/**
	 * Returns the age of a date as short relative text (minutes or hours),
	 * or the formatted date when it is older than one day.
	 */
	public static String getCreatedAsDistance(long date) {
		// date is in epoch milliseconds and the age is cut to whole minutes, so 59.9 minutes count
		// as 59; a date in the future gives a negative count, which lands in the first branch.
		long currenttime = System.currentTimeMillis();
		long diff_in_mins = (currenttime - date) / 60000;

		String s;
		if (diff_in_mins < 60) {
			if (diff_in_mins < 2) {
				s = String.valueOf(diff_in_mins) + min_ago;
			} else {
				s = String.valueOf(diff_in_mins) + mins_ago;
			}
		} else if (diff_in_mins < 1440) {
			// between 1hr+ and less then 24hrs
			if (diff_in_mins < 119) {
				// Below 119 minutes the singular unit is used; at exactly 119 the count is still
				// 119 / 60 = 1 but the plural unit is chosen, giving "1hrs".
				s = Long.toString(diff_in_mins / 60, 1) + hr_ago;
			} else {
				s = Long.toString(diff_in_mins / 60, 1) + hrs_ago;
			}
		} else {
			// more then one day
			Format formatter = new SimpleDateFormat(date_format);
			// Uses the default locale for the month name.
			s = formatter.format(new Date(date));
		}
		return s;
	}

	public static String getUrlRegex() {
		return regex;
	}

	/** checks if the user id is stored in the followers table */
	public boolean isFollowing(long followerId) {
		// Checks the user id alone, whichever account stored the row.
		Cursor c = db.rawQuery(
				"select * from " + FOLLOWERS_TABLE + " where _id="+ followerId, null);
		if (c.getCount() > 0) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}

	public List<DirectMessage> getRecentDirectMessages() throws TwitterException {
			return getTwitterApi().getDirectMessages();
	}
	
	public List<DirectMessage> getDirectMessages(Date since) throws TwitterException {
		return getTwitterApi().getDirectMessages(since);
	}
	
	/**
	 * Received, not deleted messages of all accounts, newest id first.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessages() {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" }, "is_outbox=0 and deleted=0", null,
					null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				// The constructor takes the columns out of select order: id, message, created_at
				// in milliseconds, user name, screen name, avatar, sender_id, account, read flag,
				// outbox flag, then the four recipient columns.
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1), (c.getInt(4) == 1), c.getString(10), c.getLong(11),c.getString(12),c.getString(13));
				
				messages.add(message);
				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());

		}
		return messages;
	}
	
	/** find a specific message in the database */
	public DirectMessage getDirectMessage(long id) {
		// Stays null when no received, not deleted message has this id or the query fails.
		DirectMessage retval = null;
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" }, "is_outbox=0 and deleted=0 and id="
					+ id, null, null, null, "id desc");
			if (c.moveToFirst()) {
				Log.i(TAG, "found message: " + " " + id);
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1), (c.getInt(4) == 1), c
								.getString(10), c.getLong(11),c.getString(12),c.getString(13));
				retval = message;
			} else {
				Log.i(TAG, "Direct Message not found in database");
			}
			c.close();

		} catch (SQLException e) {
			Log.e("Twidroyd::getDirectMessage", e.toString());

		}
		return retval;
	}
	
	
	/** returns direct messages threaded for one user */
	public ArrayList<DirectMessage> DBgetDirectMessagesThread(long user_id) {
		// Matches messages in both directions with the user, so sent messages are part of the
		// thread.
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" , "recipient_avatar"}, "(sender_id="+ user_id +" or recipient_id="+ user_id + ") and deleted=0", null,
					null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1), (c.getInt(4) == 1), c.getString(10), c.getLong(11),c.getString(12),c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());

		}
		return messages;
	}
	
	/** returns all messaged belonging to one account */
	public ArrayList<DirectMessage> DBgetDirectMessages(int account_id) {
		// Same as the unfiltered variant but limited to one account.
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" }, "is_outbox=0 and deleted=0 and account="+ account_id, null,
					null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1), (c.getInt(4) == 1), c.getString(10), c.getLong(11),c.getString(12),c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e(TAG, e.toString());

		}
		return messages;
	}

    /** returns all direct messages that are not deleted, sent and received */
    public ArrayList<DirectMessage> DBgetAllDirectMessages() {
        // Includes sent messages, unlike the received-only variants above.
        ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
        try {
            Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
                    "sender_id", "message", "created_at", "is_outbox",
                    "user_name", "user_screenname", "user_avatar", "account",
                    "readflag1", "recipient_userscreenname", "recipient_id",
                    "recipient_username", "recipient_avatar" }, "deleted=0", null,
                    null, null, "id desc");
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {

                DirectMessage message = new DirectMessage(c.getLong(0), c
                        .getString(2), c.getLong(3) * 1000, c.getString(5), c
                        .getString(6), c.getString(7), c.getInt(1), c.getInt(8),
                        (c.getInt(9) == 1), (c.getInt(4) == 1), c.getString(10), c.getLong(11),c.getString(12),c.getString(13));
                messages.add(message);
                c.moveToNext();
            }
            c.close();

        } catch (SQLException e) {
            Log.e(TAG, e.toString());

        }
        return messages;
    }
	
	/**
	 * Returns the id of the oldest of up to 8 tweets older than
	 * jump_to_tweet_id, or 0 if there is none.
	 */
	public long getAdjustedTweetIdForScrollView(int account_id, long jump_to_tweet_id) {
		// With jump_to_tweet_id 1000 and older stored ids 999 down to 990, the eight newest by
		// created_at are 999 to 992, moveToLast gives 992, and DBgetTimeline then loads ids from
		// 992 upward so a few tweets before the target are visible. An account_id of 0 or less
		// searches all accounts.
		String accountQuery = "";
		if (account_id > 0) {
			accountQuery = " and account="+ account_id;
		}
		Cursor c = db.rawQuery("select id from " + MESSAGES_TABLE
				+ " where deleted=0 and id<" + jump_to_tweet_id + accountQuery + " order by created_at desc limit 8", null);
		if (c.getCount() == 0) {
			c.close();
			return 0;
		} else {
			c.moveToLast();
			long result = c.getLong(0);
			c.close();
			return result;
		}
	}
	
	/**
	 * Loads the timeline from the database, optionally filtered by links
	 * (1 = only with links, 2 = only without links) and by account.
	 */
	public ArrayList<Tweet> DBgetTimeline(int account_id, long jump_to_tweet_id, int filterlinks) {
		
		// filterlinks 0 and 3 add no condition, 1 keeps tweets containing a link prefix, 2 keeps
		// those without; account_id 0 or less reads all accounts.
		String accountQuery = "";
		
		if (filterlinks==1) {
			accountQuery += " and  message LIKE '%http://%' "; // only links
		}
		
		if (filterlinks==2) {
			accountQuery += " and message NOT LIKE '%http://%' "; // only NO links
		}
		
		if (filterlinks==3) {
			accountQuery += " "; // matches any
		}
		
		if (account_id > 0) {
			accountQuery += " and account="+ account_id;
		}
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		
		try {
			Cursor c;
			// When getAdjustedTweetIdForScrollView finds nothing it returns 0, and the bound id>=0
			// then matches every row; both branches keep the MAX_TWEETS newest by created_at.
			if (jump_to_tweet_id > 0) {
				long adjustedTweetIdForScrollView = this.getAdjustedTweetIdForScrollView(account_id, jump_to_tweet_id);
				c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
						"message", "created_at", "is_public", "tsource",
						"favorite", "user_name", "user_screenname",
						"user_avatar", "reply_user", "account", "readflag1", "retweeted_status_id","retweeted_username","latitude","longitude","in_reply_to_status_id","is_mention" }, "deleted=0 and id>="
						+ adjustedTweetIdForScrollView   + accountQuery, null, null, null, "created_at desc",
						new Integer(MAX_TWEETS).toString());

			} else {
				c = db.query(MESSAGES_TABLE, new String[] { "id",
						"sender_id", "message", "created_at", "is_public",
						"tsource", "favorite", "user_name", "user_screenname",
						"user_avatar", "reply_user", "account", "readflag1", "retweeted_status_id","retweeted_username","latitude","longitude","in_reply_to_status_id","is_mention"  }, "deleted=0 " + accountQuery, null, null,
						null, "created_at desc",
						new Integer(MAX_TWEETS).toString());
			}

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
					Tweet message = new Tweet(c.getLong(0),
						c.getInt(1), // sender_id
						c.getString(2), // message
						c.getLong(3) * 1000, // from timestamp in seconds to ms
						c.getInt(4) == 0 ? false : true, // is_public (not displayed)
						c.getString(5), // source
						c.getInt(6)>0, // favorite
						c.getString(7), // user_name
						c.getString(8), // user_screenname
						c.getString(9), // user_avatar
						c.getString(10), // reply_user
						c.getInt(11), // account_id
						(c.getInt(12)==1), // read flag 1
						c.getLong(13), //	retweeted status id
						c.getString(14), // retweeted username 
						c.getFloat(15), // latitude
						c.getFloat(16),	// longitude
						c.getLong(17), // in reply to id!
						c.getInt(18)>0	// is_mention						
				);
				messages.add(message);
				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		return messages;
	}
	
	/**
	 * Unlike the per-account variant, this one also requires is_public=1.
	 */
	public ArrayList<Tweet> DBMentions() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_public",
					"tsource", "favorite", "user_name", "user_screenname",
					"user_avatar", "reply_user", "account", "readflag1","retweeted_status_id","retweeted_username","latitude","longitude", "in_reply_to_status_id","is_mention"   }, "is_public=1 and deleted=0 and is_mention=1", null, null, null,
					"created_at desc", new Integer(MAX_TWEETS).toString());
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) == 0 ? false
								: true, c.getString(5), c.getInt(6)>0, c.getString(7), c
								.getString(8), c.getString(9), c.getString(10),
								c.getInt(11), (c.getInt(12)==1), c.getLong(13), c.getString(14),
								c.getFloat(15), c.getFloat(16), c.getLong(17),c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e("Twidroyd Replies Error", e.toString());

		}
		return messages;
	}
	
	public ArrayList<Tweet> DBMentions(int account_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_public",
					"tsource", "favorite", "user_name", "user_screenname",
					"user_avatar", "reply_user", "account", "readflag1","retweeted_status_id","retweeted_username","latitude","longitude", "in_reply_to_status_id","is_mention" }, "deleted=0 and account="+ account_id + " and  is_mention=1", null, null, null,
					"created_at desc", new Integer(MAX_TWEETS).toString());
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) == 0 ? false
								: true, c.getString(5), c.getInt(6)>0, c.getString(7), c
								.getString(8), c.getString(9), c.getString(10),
								c.getInt(11), (c.getInt(12)==1), c.getLong(13), c.getString(14),
								c.getFloat(15), c.getFloat(16), c.getLong(17),c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e("Twidroyd Replies Error", e.toString());

		}
		return messages;
	}

	/**
	 * Tweets replying to this user id across all accounts, at most the 50 newest.
	 */
	public ArrayList<Tweet> DBRepliesThreaded(int user_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_public",
					"tsource", "favorite", "user_name", "user_screenname",
					"user_avatar", "reply_user", "account", "readflag1","retweeted_status_id","retweeted_username","latitude","longitude" , "in_reply_to_status_id","is_mention" }, "deleted=0 and in_reply_to_user_id="+ user_id, null, null, null,
					"created_at desc", "50");

			int numRows = c.getCount();

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) == 0 ? false
								: true, c.getString(5), c.getInt(6)>0, c.getString(7), c
								.getString(8), c.getString(9), c.getString(10),
								c.getInt(11), (c.getInt(12)==1), c.getLong(13), c.getString(14),
								c.getFloat(15), c.getFloat(16), c.getLong(17),c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());

		}

		return messages;
	}
	
	
	/**
	 * Favorites of all accounts without a row limit.
	 */
	public ArrayList<Tweet> DBgetFavorites() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_public",
					"tsource", "favorite", "user_name", "user_screenname",
					"user_avatar", "reply_user", "account", "readflag1","retweeted_status_id","retweeted_username","latitude","longitude","in_reply_to_status_id","is_mention"   }, "deleted=0 and favorite=1", null, null, null,
					"created_at desc");

			int numRows = c.getCount();

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) == 0 ? false
								: true, c.getString(5), c.getInt(6)>0, c.getString(7), c
								.getString(8), c.getString(9), c.getString(10),
								c.getInt(11), (c.getInt(12)==1), c.getLong(13), c.getString(14),
								c.getFloat(15), c.getFloat(16), c.getLong(17),c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());

		}

		return messages;
	}
	
	public ArrayList<Tweet> DBgetFavorites(int account_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_public",
					"tsource", "favorite", "user_name", "user_screenname",
					"user_avatar", "reply_user", "account", "readflag1","retweeted_status_id","retweeted_username","latitude","longitude" , "in_reply_to_status_id","is_mention" }, "deleted=0 and favorite=1 and account="+ account_id, null, null, null,
					"created_at desc");

			int numRows = c.getCount();

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) == 0 ? false
								: true, c.getString(5), c.getInt(6)>0, c.getString(7), c
								.getString(8), c.getString(9), c.getString(10),
								c.getInt(11), (c.getInt(12)==1), c.getLong(13), c.getString(14),
								c.getFloat(15), c.getFloat(16), c.getLong(17),c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());

		}

		return messages;
	}

	/** for single account **/
	private List<DirectMessage> UpdateDirectMessages(long watermark,
			long notify_watermark) {

		// Fetches received messages newer than watermark, or the recent set when watermark is 0,
		// stores each one, and returns those that were stored and are recent enough to notify
		// about.
		List<DirectMessage> messages;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);

		if (this.getTwitterApi() == null) {
			return newMessages;
		} 

			if (watermark > 0) {
				messages = this.getTwitterApi().getDirectMessages(watermark);
			} else {
				messages = this.getTwitterApi().getRecentDirectMessages();
			}
			for (DirectMessage nMessage : messages) {
				// Only messages created within the hour before notify_watermark count as new; with
				// notify_watermark at 10:00 a message from 08:59 is stored but not returned.
				long now = notify_watermark - 3600000; // 1 hour
				try {
					// insertMessage returns false for a duplicate id, because db.insert reports a
					// conflict with -1 rather than throwing, so already stored messages end in the
					// discard branch.
					if (this.insertMessage(nMessage, 0)
							&& (nMessage.getCreatedAt() > now))
						newMessages.add(nMessage);
					else
						Log.i(TAG, "discard old dm");
				} catch (Exception e) {
					Log.i(TAG, "Message not added to database - already exists - notify watermark " + notify_watermark +" id watermark: " + watermark);
				}
			}
		
		return newMessages;
	}

	/** get all direct messages send from the current user (default/current account)
	 * threaded together with direct messages received 
	 **/
	private List<DirectMessage> UpdateDirectMessagesSent(long watermark) {

		// Fetches messages the current account sent, newer than watermark, and stores them with
		// the outbox flag.
		List<DirectMessage> messages;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);

		if (this.getTwitterApi() == null) {
			return newMessages;
		} 

			if (watermark > 0) {
				// A watermark of 0 or less is passed as 0.
				messages = this.getTwitterApi().getDirectMessagesSent(watermark);
			} else {
				messages = this.getTwitterApi().getDirectMessagesSent(0);
			}
			for (DirectMessage nMessage : messages) {
				if (this.insertMessage(nMessage, 1)) {
					newMessages.add(nMessage);
				}

			}
		
		return newMessages;
	}

	/**
	 * Fetches mentions since watermark, or the default recent set when it is 0. Tweets sent by the
	 * current account's user id and tweets from or retweeted by muted users are skipped; the rest
	 * are stored as mentions and the newly stored ones returned. With dismiss_own_tweets, tweets
	 * whose screen name is one of the names in allnames are stored but not returned.
	 */
	private List<Tweet> updateMentions(boolean dismiss_own_tweets, long userId,
			long watermark, String allnames, boolean expand_twitlonger) {

		List<Tweet> newMessages = new ArrayList<Tweet>(10);

		if (this.getTwitterApi() == null) {
			return newMessages;
		}

		List<Tweet> messages = null;

		int new_messages = 0;
			if (watermark > 0) {
				messages = this.getTwitterApi().getMentions(watermark);
			} else {
				messages = this.getTwitterApi().getMentions();
			}
			
			long user_id = this.getTwitterApi().getAcount().getUser_id();
			String mutedUserList = getMutedUsersList();
			for (Tweet nstatus : messages) {
				if (nstatus.sender_id != user_id) {
					if (!inNameList(mutedUserList, nstatus.user_screenname))  { 
						if (!inNameList(mutedUserList, nstatus.retweeted_username)) { 
		
							// insertTweet gives a positive value for a new row and also when a
							// mention replaces a stored non-mention copy.
							if (insertTweet(nstatus, 1, expand_twitlonger) > 0) {
								if (!dismiss_own_tweets) {
									new_messages++;
									newMessages.add(nstatus);
								} else {
									try {
										if (!inNameList(allnames, nstatus.user_screenname)) {
											newMessages.add(nstatus);
											new_messages++;
										}
									} catch (NullPointerException e) {
										
									}
								}
							}
						}
					}
				}
			}

		return newMessages;
	}

	/**
	 * page_id 0 uses the unpaged call. Every fetched tweet is returned, new or not, because
	 * updateAllFavorites decides from the list size whether another page follows.
	 */
	public List<Tweet> UpdateFavorites(int page_id, boolean expand_twitlonger) {
		List<Tweet> messages = new ArrayList<Tweet>(0);
		if (this.getTwitterApi() == null) {
			return messages;
		}

		int new_messages = 0;
		if (page_id > 0) {
			messages = this.getTwitterApi().getFavorites(page_id);
		} else {
			messages = this.getTwitterApi().getFavorites();
		}

		for (Tweet nstatus : messages) {
			// Stored as a non-mention; for an already stored tweet insertTweet returns 0, and the
			// else branch sets the favorite flag on the existing row.
			long inserted = insertTweet(nstatus, 0, expand_twitlonger);
			if (inserted > 0) {
				new_messages++;
			} else {
				// tweet already stored, so set favorite ourselfs
				locksafeExecSQL(db,"update messages set favorite=1 where id=" + nstatus.id);
			}

		}

		return messages;
	}

	public long getWaterMark(TwitterAccount account) {
		// max() yields one row even when nothing matches, so the getCount check does not catch an
		// empty table; the second selected column is not read.
		Cursor c = db.rawQuery("select max(id),max(created_at) from " + MESSAGES_TABLE + " where  deleted=0 and account="+ account.getAccount_id(),null);
		if (c.getCount()==0) {
			c.close();
			return 0;    
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
	}

	public long getMentionsWaterMark(TwitterAccount account) {
		// Highest stored mention id of the account, or 0 when it has none.
		Cursor c = db.rawQuery("select id,created_at from " + MESSAGES_TABLE + " where account=" + account.getAccount_id() + " and deleted=0 and is_mention=1 order by id desc LIMIT 1",null); 
		if (c.getCount()==0) {
			c.close();
			return 0;    
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
	}

	public long getDirectMessageWaterMark(TwitterAccount account) {
		// Includes sent and deleted messages, so the watermark also covers messages stored by
		// UpdateDirectMessagesSent.
		Cursor c = db.rawQuery("select max(id) from " + DMMESSAGES_TABLE + " where account=" + account.getAccount_id(),null); 
		c.moveToFirst();
		if (c.getCount()==0) {
			c.close();
			return 0;    
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
		
	}

	/**
	 * Fetches the timeline of the current account newer than the watermark,
	 * stores it in the database and returns the tweets that were actually
	 * added and are not from muted users.
	 */
	private List<Tweet> UpdateMessages(boolean dismiss_own, long userId, long watermark, String allnames, boolean expand_twitlonger) {
		// list of tweets accutal added (not only retrieved) into the database 
		List<Tweet> newMessages = new ArrayList<Tweet>(10);

		if (this.getTwitterApi() == null) {
			return newMessages;
		}

		int newTweets = 0;
		List<Tweet> messages;
		try {
			// An incremental fetch asks for up to MAX_TWEETS tweets since the watermark; the first
			// fetch of an empty account asks for 25.
			if (watermark > 0) {
				messages = this.getTwitterApi().getUserTimeline(this.getAccount().getUsername(), MAX_TWEETS , watermark);
			} else {
				messages = this.getTwitterApi().getUserTimeline(this.getAccount().getUsername(), MAX__FIRST_FETCH_TWEETS, 0);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			return newMessages;
		}
		
		// insert into the database
		String mutedUserList = getMutedUsersList();
		// The mute list is read once per fetch; inNameList matches whole names only, so muting
		// "bob" does not hide "bobby".
		for (Tweet nstatus : messages) {
			if (inNameList(mutedUserList, nstatus.user_screenname)) {
				// user muted, ignore user and ignore tweet
			} else {
				if (inNameList(mutedUserList, nstatus.retweeted_username)) {
					// tweet retweeted by person muted, ignore user and ignore tweet
				} else {

					// -1 keeps the mention flag the tweet arrived with.
					long inserted = insertTweet(nstatus, -1, expand_twitlonger);
					if (inserted > 0) {
						if (!dismiss_own) {
							newTweets++;
							newMessages.add(nstatus);
						} else {
							try {
								if (!inNameList(allnames, nstatus.user_screenname)) {
									newMessages.add(nstatus);
									newTweets++;
								}
							} catch (NullPointerException e) {
							
							}
						}
					}
				}
			}
		}
		
		

		return newMessages;
	}

	/**
	 * Fetches followers and friends of all accounts into the followers table
	 * and removes the stored entries that were not returned.
	 */
	public boolean UpdateFollowers(Handler mHandler, CharSequence labelText)
			throws TwitterException {
		// Mark and sweep: every stored row is flagged dirty, each user the API returns for any
		// account is inserted or updated with dirty=0, and rows still dirty at the end are
		// deleted. If an account's fetch throws, its rows are unflagged so they survive without
		// being refreshed.
		int page = 0;
		ArrayList<Long> idlist = new ArrayList<Long>(40);

		// flag all rows as 'dirty'
		TwitterApiPlus.locksafeExecSQL(db,"update " + FOLLOWERS_TABLE + " set dirty=1;");
		// collect ids of followers already stored
		List<User> dbfollowers = DBgetFollowers();
		
		for (Iterator<User> iterator = dbfollowers.iterator(); iterator
				.hasNext();) {
			User u = iterator.next();
			// The id list is built once before the first account, so it does not see users
			// inserted during this run.
			idlist.add(u.getId());
		}
		List<User> followers;

		// loop all one account in the database
		for (int i = 0; i < this.getAccounts().size(); i++) {
			TwitterAccount acc = this.getAccounts().get(i);
			// Switching the wrapper's account first makes api.getUserId refer to this account in
			// the requests below.
			this.getTwitterApi().setAccount(acc);
			page = 0;
			try {
				do {
					followers = this.getTwitterApi().getFollowers(page,
							new Long(api.getUserId()).toString());
					for (Iterator<User> iterator = followers.iterator(); iterator
							.hasNext();) {
						User u = iterator.next();
						try {
							if (in_array(idlist, u.getId())) {
								updateFollower(u, acc.getAccount_id());
							} else {
								insertFollower(u, acc.getAccount_id());
							}
						} catch (Exception e) {

						}
					}
					// Paging continues while a page comes back full at 100 users; with exactly 200
					// followers a third, empty page is still requested.
					page = page + 1;
					if (mHandler != null) {
						Message msg = new Message();
						// Progress message for mHandler: arg1 counts the pages fetched so far and
						// obj is the label followed by the page number.
						msg.what = 18888;
						msg.arg1 = page;
						msg.obj = labelText + " " + page;
			
						mHandler.sendMessage(msg);
					}
				} while (followers.size() == 100);
				int friendpage = 0;
				// users followed by the account

				do {
					followers = this.getTwitterApi().getFriends(friendpage,
							new Long(api.getUserId()).toString());
					for (Iterator<User> iterator = followers.iterator(); iterator
							.hasNext();) {
						User u = iterator.next();
						// This loop has no per-user catch, so an error here ends the account
						// through the outer catch and unflags its rows.
						if (in_array(idlist, u.getId())) {
							updateFollower(u, acc.getAccount_id());
						} else {
							insertFollower(u, acc.getAccount_id());
						}
					}
					friendpage = friendpage + 1;
					if (mHandler != null) {
						Message msg = new Message();
						msg.what = 18888;
						// arg1 adds the follower pages so the count keeps growing across both
						// phases.
						msg.arg1 = friendpage + page;
						msg.obj = labelText + " " + friendpage;
						mHandler.sendMessage(msg);
					}
				} while (followers.size() == 100);
			} catch (Exception e) {
				// keep the stored entries of this account
				TwitterApiPlus.locksafeExecSQL(db,"update " + FOLLOWERS_TABLE + " set dirty=0 where account=" + acc.getAccount_id() + ";");

			}
		}
		// clean up 'dirty' follower ids
		try {
			// Removes users no account returned, plus rows of accounts whose fetch could not run
			// at all.
			TwitterApiPlus.locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE + " where dirty=1;");
		} catch (SQLiteException e) {

		}

		return true;
	}
	
	/** cleans up all saved outbox messages */
	public void cleanUpOutbox() {
		// Deletes every queued message of all accounts.
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + OUTBOX_TABLE + ";");
	}

	/**
	 * Linear search over the boxed ids, compared as long values.
	 */
	private boolean in_array(ArrayList<Long> idlist, long value) {
		for (int i = 0; i < idlist.size(); i++) {
			if (idlist.get(i).longValue() == value)
				return true;
		}
		return false;
	}

	/**
	 * @method nullify - returns s or '' if s is null
	 */
	public String nullify(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * getProfileImageUrl must not be null; url is only set when a website exists, otherwise the
	 * default empty string stays. lastupdate is in seconds, and a duplicate _id makes insert
	 * return -1 and the method false.
	 */
	public boolean insertFollower(User u, int account_id) {

		ContentValues values = new ContentValues();
		values.put("_id", u.getId());
		values.put("name", nullify(u.getName()));
		values.put("screenname", nullify(u.getScreenName()));
		values.put("location", nullify(u.getLocation()));
		values.put("description", nullify(u.getDescription()));
		values.put("dirty", 0);
		values.put("profileimageurl", u.getProfileImageUrl().toString());
		if (u.getWebsite() != null) {
			values.put("url", u.getWebsite().toString());
		}
		values.put("lastupdate", new Date().getTime() / 1000);
		values.put("account", account_id);

		return db.insert(FOLLOWERS_TABLE, null, values) > 0;
	}

	/**
	 * url is left as stored when the user has no website, and account becomes the account of this
	 * sync.
	 */
	public boolean updateFollower(User u, int account_id) {
		ContentValues values = new ContentValues();

		values.put("name", nullify(u.getName()));
		values.put("screenname", nullify(u.getScreenName()));
		values.put("location", nullify(u.getLocation()));
		values.put("description", nullify(u.getDescription()));
		values.put("dirty", 0);
		values.put("profileimageurl", u.getProfileImageUrl().toString());
		if (u.getWebsite() != null) {
			values.put("url", u.getWebsite().toString());
		}
		values.put("lastupdate", new Date().getTime() / 1000);
		values.put("account", account_id);
		return db
				.update(FOLLOWERS_TABLE, values, "_id=" + u.getId(), null) > 0;
	}

	/**
	 * Deletes by user id across all accounts.
	 */
	public boolean deleteFollower(int i) {
		return db.delete(FOLLOWERS_TABLE, "_id=" + i, null) > 0;
	}

	/**
	 * Stores a direct message, outbox = 1 for messages sent by the account
	 */

	private boolean insertMessage(DirectMessage m, int outbox) {
		// Stores one direct message; outbox 1 marks a message the account sent, and created_at is
		// stored in seconds.
		ContentValues values = new ContentValues();

		values.put("id", m.getId());
		values.put("message", m.getText());
		values.put("created_at", m.getCreatedAt() / 1000);
		values.put("is_outbox", outbox);
		
		// set account of message
		values.put("account", m.account_id);
		
		if (outbox == 0) {
			values.put("sender_id", m.sender_id);
			values.put("user_name", m.user_name);
			values.put("user_screenname", m.user_screenname);
			values.put("user_avatar", m.user_avatar);
			values.put("recipient_userscreenname", m.recipient_userscreenname);
			values.put("recipient_id", m.recipient_id);
			// For received messages the recipient name comes from the current account instead of
			// the message, and no recipient avatar is stored.
			values.put("recipient_username", getAccount().getUsername());
		} else {
			// store sent messages aswell. since it's threaded as well.
			values.put("sender_id", m.sender_id);
			values.put("user_name", m.user_name);
			values.put("user_screenname", m.user_screenname);
			values.put("user_avatar", m.user_avatar);
			values.put("recipient_userscreenname", m.recipient_userscreenname);
			values.put("recipient_username", m.recipient_username);
			values.put("recipient_id", m.recipient_id);
			values.put("recipient_avatar", m.recipient_avatar);
		}

		return db.insert(DMMESSAGES_TABLE, null, values) > 0;
	}

	/**
	 * Stores a tweet and returns a positive value when a row was added, 0 otherwise; is_mention 1
	 * or 0 overrides the tweet's own flag and -1 keeps it.
	 */
	public long insertTweet(Tweet m, int is_mention,boolean expand_twitlonger) {
		// expand tweet in database to beable to search it later on
		if (expand_twitlonger) {
			// The expanded text replaces m.text on the caller's Tweet object as well as in the
			// stored row.
			if(TwidroidCustomization.ENABLE_TWITLONGER && m.text.contains("http://tl.gd/")) {
				m.text = TwitlongerApi.get(m.text);
			}
		}

		
		ContentValues values = new ContentValues();

		values.put("id", m.getId());
		values.put("sender_id", m.sender_id);
		values.put("message", m.text);
		values.put("created_at", m.getCreatedAt() / 1000);

		// secondary information
		values.put("in_reply_to_user_id", m.in_reply_to_user_id);
		values.put("in_reply_to_status_id", m.in_reply_to_status_id);
		values.put("reply_user", m.reply_user);
		values.put("is_public", m.is_public);
		
		if(is_mention==-1) {
			// take value from m
			values.put("is_mention", m.is_mention ? 1 : 0); 
		} else {
			values.put("is_mention", is_mention);
		}
		
		values.put("latitude", m.latitude);
		values.put("longitude", m.longitude);
		values.put("deleted", 0);
		
		// retweet information
		values.put("retweeted_username", m.retweeted_username); 
		values.put("retweeted_status_id", m.retweeted_status_id); 
		
		// display information
		values.put("tsource", m.source);
		values.put("user_name", m.user_name);
		values.put("user_screenname", m.user_screenname);
		values.put("user_avatar", m.user_avatar);

		values.put("favorite", m.favorite);
		values.put("account", m.account_id);

		long result = 0;
		try {
			// messages has no integer primary key, so a fresh insert returns SQLite's rowid rather
			// than the tweet id; callers only test for a value above 0.
			result = db.insertOrThrow(MESSAGES_TABLE, null, values);
			if (result <= 0) {
				result = 0;
			}

		} catch (SQLException e) {

			// Tweet 42 stored from the timeline as a non-mention conflicts here; its non-mention
			// row is deleted, the mention is inserted and 42 is returned. When 42 is already
			// stored as a mention, nothing is deleted, the second insert fails and 0 is returned.
			if(is_mention == 1) {
				try {
					// the tweet may already be stored as non-mention, replace it
					locksafeExecSQL(db,"delete from " + MESSAGES_TABLE+ " where is_mention=0 and id=" + m.getId());
					try {
						result = db.insertOrThrow(MESSAGES_TABLE, null, values);
						result = m.getId();
					} catch (Exception e1) {
						Log.i(TAG, "Mention Update exception - alread exists - handling case: two accounts mentioned in single tweet: " + e1.toString());
						result = 0;				
					}
				} catch (SQLiteException e1) {
					Log.i(TAG, "database is locked. can't update tweets");
					result = 0;				
				}
			} else {
				// Any other is_mention value gives 0 on a conflict, which UpdateFavorites uses to
				// flag the stored row instead.
				result = 0;
			}
		} 
		return result;
	}

	public int updateTweet(long tweetId, Tweet m) {
		// Rewrites the stored row with m's id and returns 1, or 0 when the tweet isn't stored or
		// the update fails; the mention, retweet, reply_user and location columns stay as stored.
		if (this.status_exists(m.getId())) {

			ContentValues values = new ContentValues();
			values.put("id", m.getId());
			values.put("sender_id", m.sender_id);
			values.put("message", m.getText());
			values.put("created_at", m.getCreatedAt() / 1000);
			// secondary information
			values.put("in_reply_to_user_id", m.in_reply_to_user_id);
			values.put("in_reply_to_status_id", m.in_reply_to_status_id);

			values.put("is_public", m.is_public);
			values.put("deleted", 0);
			// display information
			values.put("tsource", m.source.replaceAll("\\<.*?>", ""));
			values.put("user_name", m.user_name);
			values.put("user_screenname", m.user_screenname);
			values.put("user_avatar", m.user_avatar);

			values.put("favorite", m.favorite);
			values.put("account", m.account_id);
			try {
				if (db.update(MESSAGES_TABLE, values, "id="
						+ m.getId(), null) > 0) {
					return 1;
				}
				return 0;
			} catch (SQLException e) {
				return 0;
			}

		} else {
			return 0;
		}
	}

	/**
	 * Soft delete: the readers filter on deleted=0, so the row stays but is hidden.
	 */
	public boolean deleteMessage(Long messageId) {
		try {
			locksafeExecSQL(db,"update "+ DMMESSAGES_TABLE +" set deleted=1 where id="+ messageId.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Hard delete of one queued message.
	 */
	public boolean deleteOutboxMessage(long messageId) {
		try {
			locksafeExecSQL(db,"delete from " + OUTBOX_TABLE+ " where id=" + messageId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Soft delete for tweets, hidden from every reader that filters on deleted=0.
	 */
	public boolean deleteTweet(Long messageId) {
		try {
			locksafeExecSQL(db,"update "+ MESSAGES_TABLE +" set deleted=1 where id="+ messageId.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** * DATA ACCESS METHODS ** */
	public Cursor getFollowerListCursor() {
		// The caller owns the returned cursor and must close it.
		Cursor c = db.query(FOLLOWERS_TABLE, new String[] { "_id",
				"name", "screenname",
				"location", "description", "profileimageurl", "url",
				"lastupdate", "dirty" }, null, null, null, null, null);
		return c;
	}

	/**
	 * Get all followers stored in the database.
	 */
	public List<User> DBgetFollowers() {
		// Followers and friends of all accounts, in table order.
		ArrayList<User> followers = new ArrayList<User>();
		try {
			Cursor c = getFollowerListCursor();
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				User follower = new User(c.getInt(0), c.getString(1), c
						.getString(2), c.getString(3), c.getString(4), c
						.getString(5), c.getString(6), false);
				followers.add(follower);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
		}
		return followers;
	}

	/**
	 * Deletes all cached data (but not the accounts) and clears the image cache.
	 */
	public void clearall() {
		// Keeps accounts, settings, mutes and subscribed lists, and removes the image cache
		// directory.
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + OUTBOX_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + HASHTAGS_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + DMMESSAGES_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from savedsearches;");
		clearfilecache();
	}
	
	public void clearfilecache() {
		// The whole cache directory is removed, then the no-media marker file is created again.
		deleteDir(new File(TwidroidPreferences.imageCachePath));
		// re-create no media file
		TwidroidPreferences.createNoMediaFile();
	}

	/**
	 * deletes all data including the accounts
	 */
	public void destroyAll() {
		// Unlike clearall this also deletes the accounts but leaves the outbox, then resets the
		// in-memory account and wrapper.
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + ACCOUNTS_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from savedsearches;");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + HASHTAGS_TABLE + ";");
		TwitterApiPlus.locksafeExecSQL(db,"delete from " + DMMESSAGES_TABLE + ";");
		clearfilecache();
		defaultAccount = new TwitterAccount();
		api = null;
	}

	/**
	 * Deletes depth first and stops at the first failure; a path that is neither a directory nor
	 * deletable returns false.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}
	
	/** executes sql statement but with some means of handling database locks */
	public static boolean locksafeExecSQL(SQLiteDatabase db, String sql) {
		// Up to three attempts with a 15 ms pause after each failure, the last included, so a
		// persistent error costs about 45 ms before false is returned; an interrupt is printed and
		// the loop goes on.
		int retry = 3;
		while (retry>0) {
			try {
				db.execSQL(sql);
				return true;
			} catch (SQLiteException e) {
				e.printStackTrace();
				retry--; // only retry 3 times
				try {
					Thread.sleep(15); // for 15ms
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} 
		}
		return false;
	}

	/** executes a statement with bound arguments, retrying on database locks */
	private static boolean locksafeExecSQL(SQLiteDatabase db, String sql, Object[] bindArgs) {
		// Same retry loop for statements with ? placeholders filled from bindArgs.
		int retry = 3;
		while (retry>0) {
			try {
				db.execSQL(sql, bindArgs);
				return true;
			} catch (SQLiteException e) {
				e.printStackTrace();
				retry--;
				try {
					Thread.sleep(15);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Marks the tweet as favorite for the current account and in the
	 * database if it is stored there.
	 */
	public void createFavorite(long tweetId) {
		// The remote call comes first; if it throws, the stored flag is not changed.
		getTwitterApi().createFavorite(tweetId);
		if (this.status_exists(tweetId)) {
			locksafeExecSQL(db,"update messages set favorite=1 where id=" + tweetId);
		}
	}

	/**
	 * Removes the tweet from the favorites of the current account and
	 * in the database if it is stored there.
	 */
	public void destroyFavorite(long tweetId) {
		getTwitterApi().destroyFavorite(tweetId);
		if (this.status_exists(tweetId)) {
			locksafeExecSQL(db,"update messages set favorite=0 where id=" + tweetId);
		}
	}
	
	/** get data from message database */
	public Tweet getTweet(long tweetId) {
		// Soft-deleted tweets are not found; an SQLException is printed and gives null, while a
		// missing row raises the cursor exception instead.
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[]{ "id",  "sender_id",				
					"message", "created_at",
					"is_public", "tsource", "favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account",
					"readflag1","retweeted_status_id","retweeted_username","latitude","longitude" , "in_reply_to_status_id","is_mention" 	 }, "deleted=0 and id=" + tweetId, null, null,
					null, "created_at desc","50");
			if (!c.moveToFirst()) {
				c.close();
				// callers (ConversationView.getTweet) catch this to fetch the tweet from the API
				throw new android.database.CursorIndexOutOfBoundsException(0, 0);
			}
			Tweet message = new Tweet(c.getLong(0), // tweet_id
					c.getInt(1), // sender_id
					c.getString(2), // message
					c.getLong(3) * 1000, //	fm timestamp in seconds to ms
					c.getInt(4) == 0 ? false : true, // is_public
					c.getString(5), // source
					c.getInt(6)>0, //	favorite
					c.getString(7), // user_name
					c.getString(8), // user_screenname
					c.getString(9), // user_avatar
					c.getString(10), // reply_user
					c.getInt(11), // account_id
					(c.getInt(12)==1), // read flag 1
					c.getLong(13), //	retweeted status id
					c.getString(14), // retweeted username 
					c.getFloat(15), // latitude
					c.getFloat(16),	// longitude
					c.getLong(17), // in reply to id!
					c.getInt(18)>0	// is_mention
					);
			c.close();
			return message;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/** get Tweet from Twitter server */
	public void getRemoteTweet(long tweetId, boolean expand_twitlonger) {
		// Fetches one tweet and stores it as a non-mention; any failure is only logged and nothing
		// is returned.
		try {
			Log.i(TAG,"Get Tweet #"+ tweetId+ " ");
			Tweet t = getTwitterApi().getTweet(tweetId);
			insertTweet(t, 0, expand_twitlonger); // not marked as mention
		} catch (Exception e) {
			Log.i(TAG,"Couldnt get Tweet #"+ tweetId+ " ");
		}
	}

	/** get data from message database */
	public DirectMessage DBgetMessage(long messageId) {
		// Unlike getDirectMessage there is no deleted or outbox filter, so sent and deleted
		// messages are found too.
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" }, "id=" + messageId, null,
					null, null, "id desc");
			if (c.moveToFirst() == false) {
				c.close();
				return null;
			} else {
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1), (c.getInt(4) == 1), c.getString(10), c.getLong(11),c.getString(12),c.getString(13));
				c.close();
				return message;
			}
		} catch (SQLException e) {

		}
		return null;
	}
	
	
	/** gets recent trends from TwitterSphere and
	 * returns them as HTML list.
	 */
	public String getTwitterSphere() {
		// Builds an HTML unordered list with one linked item per element of the fetched JSON
		// array; a parse error keeps the items built so far.
		StringBuffer st = new StringBuffer();
		String json = getTwitterApi().apiGet("http://twittersphere.com/j/",null, false);
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length();i++) {
				JSONObject obj = arr.getJSONObject(i);
				st.append("<li><a href=\""+ obj.getString("link")+"\">"+ obj.getString("title")+"</a></li>");
			}
		} catch (JSONException e) {
		}
		return "<ul>"+st.toString()+"</ul>";
	}

	/**
	 * Returns the topics currently trending on Twitter as tweets, with the
	 * trend name as text and its description as user name.
	 */
	public List<Tweet> getTrends(String url) {
		// Two response shapes are read: "trends" as an array, or as an object whose first named
		// member holds the array, as in {"trends":{"k":[{"name":"x"}]}}. A JSON error returns the
		// tweets built so far.
		String json = getTwitterApi().apiGet(getTwitterApi().getTWITTER_HOSTNAME() + url, null, false);
		List<Tweet> tweetlist = new ArrayList<Tweet>();

		try {
			JSONObject root = new JSONObject(json);
			JSONArray trends;
			try {
				trends = root.getJSONArray("trends");
			} catch (JSONException e) {
				// "trends" may be an object holding the array
				JSONObject o = root.getJSONObject("trends");
				// the first child is the array
				trends = o.getJSONArray(o.names().getString(0));
				
			}
			for (int i = 0; i < trends.length(); i++) {
				JSONObject jtweet = trends.getJSONObject(i);
				// Pseudo-tweet with the list position as id, -1 as sender, the trend name as text,
				// the current time in seconds, and the description text as user name.
				Tweet t = new Tweet(i, -1,
						jtweet.getString("name"), new Date().getTime() / 1000,
							true, "trends", false, jtweet.getJSONObject("description")
							.getString("text"), "user_screenname", "user_avatar", "reply_user", -1,false,0,"",0.0f,0.0f,0L,false);
					tweetlist.add(t);

			}

		} catch (JSONException e) {
		}
		return tweetlist;
	}

	/**
	 * For each account, switches the wrapper, fetches received messages since the account's
	 * watermark and returns them, then stores the account's sent messages without returning them.
	 */
	public List<DirectMessage> UpdateAllDirectMessages(long notify_watermark) {
		List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>();
		for (int i = 0; i < this.getAccounts().size(); i++) {
			TwitterAccount acc = this.getAccounts().get(i);
			this.getTwitterApi().setAccount(acc);
				// accounts was filled by the getAccounts call above, so get(i) is the same account
				// as acc.
				long watermark = getDirectMessageWaterMark(accounts
						.get(i));
				// retrieve incoming direct messages and insert into database
				newDirectMessages.addAll(UpdateDirectMessages(watermark, notify_watermark));
				// retrieve latest outgoing direct messages and insert into
				// database
				UpdateDirectMessagesSent(watermark);
		}
		return newDirectMessages;
	}
	
	/**
	 * allnames becomes ",a,b" for accounts a and b; inNameList wraps it, so the leading comma does
	 * no harm.
	 */
	public List<Tweet> updateAllMentions(boolean dismiss_own_tweets, boolean expand_twitlonger) {
		List<Tweet> tweetList = new ArrayList<Tweet>();
		try {
			String allnames = "";
			for (int i = 0; i < this.getAccounts().size(); i++) {
				allnames += "," + accounts.get(i).getUsername(); 
			}

			for (int i = 0; i < this.getAccounts().size(); i++) {
				TwitterAccount acc = this.getAccounts().get(i);
				this.getTwitterApi().setAccount(acc);
					
					tweetList.addAll(updateMentions(dismiss_own_tweets,
					acc.getUser_id(),getMentionsWaterMark(accounts
							.get(i)),allnames, expand_twitlonger));
					
				
			}
		} catch (Exception e) {
			// Any failure, network or database, reaches the caller as a TwitterException.
			throw new TwitterException(e);
		}
		return tweetList;
	}
	
	
	/**
	 * Collects the newly stored timeline tweets of all accounts, each fetched from that account's
	 * own watermark.
	 */
	public List<Tweet> updateAllMessages(boolean dismiss_own_tweets, boolean expand_twitlonger) {
		List<Tweet> tweetList = new ArrayList<Tweet>();
		
		String allnames = "";
		for (TwitterAccount acc : getAccounts()) {
			allnames += "," + acc.getUsername();
		}

		for (TwitterAccount acc : getAccounts()) {
			getTwitterApi().setAccount(acc);
			tweetList.addAll(UpdateMessages(dismiss_own_tweets, acc.getUser_id(), new Long(
					getWaterMark(acc)), allnames, expand_twitlonger));
		}

		return tweetList;
	}

	public List<Tweet> updateAllFavorites(boolean expand_twitlonger) {

		// fetch favorites from all accounts (stored per account)
		List<Tweet> tweetList = new ArrayList<Tweet>();
		for (int i = 0; i < this.getAccounts().size(); i++) {
			TwitterAccount acc = this.getAccounts().get(i);
			
			int page = 0;
			// Deletes the account's stored favorite rows outright before fetching again, so tweets
			// no longer favorited leave the cache, timeline copies included.
			cleanupFavorites(acc.getAccount_id());
			
			List<Tweet> pageTweets;
			do {
					this.getTwitterApi().setAccount(acc);
					pageTweets = UpdateFavorites(page, expand_twitlonger);

					tweetList.addAll(pageTweets);
					// Another page is requested while a page returns 100 or more tweets.
					page++;
			} while (pageTweets.size() > 99);

		

	}

		return tweetList;
	}
	/**
	 * Stores the lists the account subscribes to plus the lists it owns; the second result is
	 * appended to the first list.
	 */
	public void syncSubscribedList(TwitterAccount account) {
		getTwitterApi().setAccount(account);
		List<TwitterList> lists = this.getTwitterApi().getUsersSubscriptions(
				account.getUsername());
		// run through all your own lists
		lists.addAll(this.getTwitterApi().getUserLists(account.getUsername()));

		for (int i = 0; i < lists.size(); i++) {
			TwitterList list = lists.get(i);
			ContentValues values = new ContentValues();
			values.put("uri", list.getUri());
			values.put("listowner", list.getListowner());
			values.put("listname", list.getListname());
			values.put("is_public", list.is_public());
			values.put("enablenotification", false);
			values.put("account", account.getAccount_id());
			try {
				// A list already stored, for example under another account, makes insertOrThrow
				// throw, and the row is skipped.
				db.insertOrThrow("subscribedlists", null, values);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns all subscribed and own lists stored in the database, ordered by name.
	 */
	public ArrayList<TwitterList> DBgetSubscribedTwitterLists() {
		// Lists of all accounts sorted by name; an SQL error leaves the list empty or partial.
		ArrayList<TwitterList> messages = new ArrayList<TwitterList>();
		try {
			Cursor c = db.query("subscribedlists", new String[] { "uri",
					"listowner", "listname", "is_public", "enablenotification", "account" }, null, null,null,null,"listname");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				TwitterList message = new TwitterList(c.getString(1), c
						.getString(2), (c.getInt(3) == 1), c.getInt(5));
				messages.add(message);
				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e(TAG, "getSubscribedTwitterLists: " + e.toString());
		}
		return messages;

	}

	/**
	 * Clears every stored list and fetches them again for Twitter accounts only.
	 */
	public void syncSubscribedLists() {
		locksafeExecSQL(db,"delete from subscribedlists");
		for (int i = 0; i < this.getAccounts().size(); i++) {
			if (this.getAccounts().get(i).isTwitter()) {
				// dont't contact identi.ca
				this.getTwitterApi().setAccount(this.getAccounts().get(i));
				this.syncSubscribedList(this.getAccounts().get(i));
			}
		}
	}
	
	public TwitterList dbGetTwitterList(String listuri) {
		// Expects a stored row; with none, moveToFirst fails and reading column 1 throws.
		Cursor c = db.query("subscribedlists", new String[] { "uri",
			"listowner", "listname", "is_public", "enablenotification", "account" }, "uri=?", new String[] { listuri },null,null,"listname");
			c.getCount();
			c.moveToFirst();
			TwitterList message = new TwitterList(c.getString(1), c.getString(2),(c.getInt(3) == 1), c.getInt(5));
			c.close();
			return message;	
	}

	/**
	 * set account, if none is set yet, load default account
	 */
	public TwitterApiWrapper getTwitterApi() {
		// Builds the wrapper for the default account on first use; the update methods switch its
		// account later.
		if (api == null) {
			api = new TwitterApiWrapper(this.getDefaultAccount());
		}
		return api;
	}
	
	/**
	 * Lists subscribed to by each Twitter account, gathered into one array.
	 */
	public TwitterListArray getAllListSubscriptions() {
		TwitterListArray list = new TwitterListArray();
		list.clear();

		int size = this.getAccounts().size();
		for (int i = 0; i < size; i++) {
			if (this.getAccounts().get(i).isTwitter()) {
				// don't contact identi.ca
				this.getTwitterApi().setAccount(this.getAccounts().get(i)); 
				list.addAll(this.getTwitterApi().getUsersSubscriptions(this.getAccounts().get(i).getUsername()));
			}
		}
		return list;
	}

	/**
	 * Lists owned by each Twitter account, gathered into one array.
	 */
	public TwitterListArray getAllLists() {
		TwitterListArray list = new TwitterListArray();
		list.clear();

		int size = this.getAccounts().size();
		for (int i = 0; i < size; i++) {
			if (this.getAccounts().get(i).isTwitter()) {
				// don't contact identi.ca
				this.getTwitterApi().setAccount(this.getAccounts().get(i));
				list.addAll(this.getTwitterApi().getUserLists(this.getAccounts().get(i).getUsername()));
			}
		}
		return list;
	}
	
	/** retrieves alist of saved searches */
	public void getAllSavedSearches() {
		// Clears all saved searches, then stores each Twitter account's saved searches through
		// SavedSearch.syncSavedSearches.
		int size = this.getAccounts().size();
		locksafeExecSQL(db,"delete from savedsearches");
		for (int i = 0; i < size; i++) {
			if (this.getAccounts().get(i).isTwitter()) {
				// don't contact identi.ca
				this.getTwitterApi().setAccount(this.getAccounts().get(i));
				String json = this.getTwitterApi().getSavedSearches();
				SavedSearch.syncSavedSearches(db,this, json);
			}
		}
	}

	/** sets the account index in getAccounts array of the account with id "account_id" 
	 * the account that is going to be used when switching account ids */
	public TwitterAccount setAccountsByAccountId(int account_id) {
		// Finds the list position of the account and selects it through setAccountById; null
		// leaves the current account unchanged.
		for (int i = 0; i < this.getAccounts().size(); i++) {
			if (this.getAccounts().get(i).getAccount_id() == account_id) {
				this.setAccountById(i);
				return this.getAccounts().get(i);
			}
		}
		return null;
	}
	
	
	/** returns the account with id "account_id" */
	public TwitterAccount getAccountsByAccountId(int account_id) {
		// Pure lookup, unlike setAccountsByAccountId it does not switch the wrapper.
		for (int i = 0; i < this.getAccounts().size(); i++) {
			if (this.getAccounts().get(i).getAccount_id() == account_id) {
				return this.getAccounts().get(i);
			}
		}
		return null;
	}

	public void deleteList(TwitterList list) {
		// Acts as the list owner's account; when no account has that name, the current account
		// stays selected.
		this.setAccountByUserName(list.getListowner());
		this.getTwitterApi().deleteList(list);
	}

	public TwitterList getTwitterListAsOwner(String uri) {
		// The owner name is taken from the list uri and selects that account before the request.
		this.setAccountByUserName(TwitterList.getListOwnerFromUri(uri));
		return this.getTwitterApi().showList(uri);
	}

	public void removeAllTweetsByUsername(String the_username) {
		// Hard delete matched without regard to case, across all accounts.
		locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + " where user_screenname = ? COLLATE NOCASE", new Object[] { the_username });
	}
	
	
	/** saves a message into the outbox to be sent later by process_outbox */
	public void sendDeferred(Context ctx, long messagetype, int account_id, String message, boolean postLocation, double latitude, double longitude, String recipient) throws Exception {
		// messagetype 0 posts a status, 1 sends a direct message to recipient, and a larger value
		// is the id of the status being replied to, as process_outbox reads it. recipient goes
		// into the errormessage column, and without postLocation the coordinates are stored as 0,
		// which process_outbox treats as no location.
		try {
			// save it
			ContentValues values = new ContentValues();
			values.put("messagetype", messagetype);
			values.put("account",account_id);
			
			values.put("message", message);
			values.put("errormessage", recipient);
			if (postLocation) {
				values.put("latitude", latitude);
				values.put("longitude", longitude);
			} else {
				values.put("latitude", 0);
				values.put("longitude", 0);
			}
			// After the insert, the queue length is counted so the notification can show it.
			getDB(ctx).insertOrThrow(OUTBOX_TABLE, null,values);
			Cursor c = getDB(ctx).rawQuery("select count(*) as total_messages from outbox",null);
			c.moveToFirst();
			int number = c.getInt(0);
			c.close();
			updateOutboxStatus(ctx,number,ctx.getText(R.string.info_saved_into_outbox),message);
			Toast.makeText(ctx, R.string.info_saved_into_outbox, Toast.LENGTH_LONG).show();
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(ctx, "Error while saving into outbox: " + e1.toString(), Toast.LENGTH_LONG).show();
			// The toast has already reported the failure; the exception is still passed on
			// wrapped.
			throw new Exception(e1);
		} 
	}
	
	/** returns number of messages in outbox */
	public int outboxCount() {
		// Any failure, such as a missing outbox table, gives 0.
		try {
			Cursor c = db.rawQuery("select count(*) from outbox",null);
			c.moveToFirst();
			int number = c.getInt(0);
			c.close();
			return number;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Sends all queued outbox messages in order and removes the sent ones
	 * from the outbox. Stops at the first message that can not be sent.
	 */
	public boolean process_outbox(Context ctx) {
		// Messages are sent oldest id first. When the second of three fails, the first is deleted,
		// the second and third stay queued and false is returned. When all succeed, the sent rows
		// are deleted and the notification is refreshed with the count left.
		Log.i(TAG, "outbox check");
		try {
			Cursor c = db.rawQuery("select id, messagetype, account, message, latitude, longitude, errormessage, place_id from outbox order by id asc",null);
			ArrayList<Long> removeIds = new ArrayList<Long>();
			if (c.moveToFirst()) {
				do {
					
					long id = c.getLong(0);
					long message_type = c.getLong(1);
					String text = c.getString(3);
					int account = c.getInt(2);
					double latitude = c.getDouble(4);
					double longitude = c.getDouble(5); 
					String recipient = c.getString(6);
					long place_id = c.getLong(7);
					boolean postLocation = false;
					// Location is sent when both coordinates are more than 0.001 from zero or a
					// place id is set; latitude 0.0005 with longitude 13 and no place sends none.
					if ((latitude > 0.001 || latitude < -0.001) && (longitude > 0.001 || longitude < -0.001) || place_id > 0) {
						postLocation = true;
					}
					// process outbox
					Log.i(TAG, "processing outbox queue: "+ id + " msg: " + text + " account: "+ account);
					try {
						// Selects the queued message's account so the send acts for it.
						setAccountsByAccountId(account); // set proper account for delivery
						if (message_type == 0) {
							// status update
							getTwitterApi().sendTweet(getAccountsByAccountId(account), text, postLocation, latitude,longitude, place_id);
						}
						if (message_type == 1) {
							// direct message
							try {
								getTwitterApi().sendMessage(getAccountsByAccountId(account), recipient, text);
							} catch (TwitterException e) {
								// A direct-message failure whose text starts with a JSON parse
								// error is treated as delivered and removed from the outbox; other
								// errors stop processing.
								if (!e.toString().startsWith("org.json.JSONException")) {
									throw new TwitterException(e);
								}
							}
						}
						// For replies the message type itself is passed as the id of the status
						// being answered.
						if (message_type > 1) {
							// reply to status
							getTwitterApi().sendReply(getAccountsByAccountId(account), text, message_type, postLocation, latitude,longitude, place_id);
						}
						
						removeIds.add(new Long(id));
					} catch (TwitterException e) {
							// just leave it in the database for Future use
							Log.i(TAG, "Can not send message: " + text + " error: " + e.toString());
							c.close();
							for (Long sentId : removeIds) {
								locksafeExecSQL(db,"delete from " + OUTBOX_TABLE+ " where id=" + sentId.toString());
							}
							return false;
					}
				} while (c.moveToNext());
			}

			if (c != null) {
				c.close();
			}

			Iterator<Long> it = removeIds.iterator();
			while (it.hasNext()) {
				// remove message from outbox by it's id
				locksafeExecSQL(db,"delete from " + OUTBOX_TABLE+ " where id=" + it.next().toString());
			}

			
			// With two sent and one left, the title reads "2" plus the plural sent text and the
			// body uses the singular queue text; with none left the body uses the empty-outbox
			// text.
			if (removeIds.size()>0) {
				c = getDB(ctx).rawQuery("select count(*) as total_messages from outbox",null);
				c.moveToFirst();
				int number = c.getInt(0);
				c.close();
				CharSequence message;
				
				if (removeIds.size()==1) {
					message = ctx.getText(R.string.message_has_been_sent_single);
					// no plural
				} else {
					message = new Integer(removeIds.size()).toString() + " " +ctx.getText(R.string.messages_have_been_sent); // plural
				}
				
				
				updateOutboxStatus(ctx, number, message, number == 0 ? ctx.getText(R.string.outbox_emtpy) : number == 1 ? ctx.getText(R.string.message_in_queue_singular) : new Integer(number).toString() + " "+ ctx.getText(R.string.message_in_queue_plural));
				
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/** shows a message up on the status bar */
	public void updateOutboxStatus(Context ctx, int number, CharSequence title, CharSequence text) {
		
		// Tapping the notification opens OutboxListing.
		Intent intent31 = new Intent(ctx, OutboxListing.class);
		intent31.addFlags(Intent.FLAG_FROM_BACKGROUND);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				intent31, 0);
		NotificationManager mNM = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(
				R.drawable.icon_statusbar_i, null, System.currentTimeMillis());
		
		// The count badge is only set for a non-empty queue.
		if (number > 0 ) {
			notification.number = number;
		}
		
		notification.setLatestEventInfo(ctx,title, text,contentIntent);
		// Waits 50 ms, then vibrates for 150 ms.
		notification.vibrate = new long[] {50, 150};
		
		mNM.notify(
				OUTBOX_NOTIFICATIONS,
				notification);
	}
	
	/**
	 * Marks a stored tweet as retweeted by the current account, with its own id as
	 * retweeted_status_id; a tweet that isn't stored changes nothing.
	 */
	public void markAsRetweeted(long tweet_id) {
		try {
			ContentValues values = new ContentValues();
			values.put("id",tweet_id);
			values.put("retweeted_status_id", tweet_id);
			values.put("retweeted_username", getTwitterApi().getAcount().getUsername());
			db.update(MESSAGES_TABLE, values, "id="	+ tweet_id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queue in sending order, with coordinates read back as floats.
	 */
	public ArrayList<OutboxItem> DBgetOutboxListing() {
		ArrayList<OutboxItem> messages = new ArrayList<OutboxItem>();
		
		try {
			Cursor c = db.query("outbox", new String[] { "id",
					"messagetype", "account", "message", "latitude", "longitude", "errormessage","place_id" }, null, null,null,null,"id asc",null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				OutboxItem item = new OutboxItem(
						c.getLong(0),
						c.getInt(1), 
						c.getInt(2),
						c.getString(3),
						c.getFloat(4),
						c.getFloat(5),
						c.getString(6),
						c.getLong(7));
				
				
				messages.add(item);
				c.moveToNext();
			}
			c.close();

		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		return messages;
	}

	
	/**
	 * Sets the read flag that the readers turn into the tweet's read state.
	 */
	public boolean setTweetRead(Long messageId) {
		try {
			locksafeExecSQL(db,"update "+ MESSAGES_TABLE+ " set readflag1=1 where id="+ messageId.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 1 keeps tweets containing a link prefix and 2 keeps the others; any other value gives an
	 * empty list.
	 */
	public static List filterTweetList(List<Tweet> newlist, int i) {
		ArrayList<Tweet> returnlist = new ArrayList<Tweet>();
		if (i==1) {
			for (Tweet t : newlist) {
			if (t.text.contains("http://")) {
				returnlist.add(t);
			}
		}
		}
		
		if (i==2) {
			for (Tweet t : newlist) {
					if (!t.text.contains("http://")) {
							returnlist.add(t);
					}
						
			}
		}

		
		return returnlist;
	}
	
	/** removes expired mutes and returns all muted users */
	public ArrayList<MutedUser> getMutedUsers() {
	
		// Lists every mute sorted by name after removing the expired ones.
		ArrayList<MutedUser> mutedUsers = new ArrayList<MutedUser>();
		try {
			// Expired means muted_until earlier than the current time in milliseconds.
			TwitterApiPlus.locksafeExecSQL(db,"delete from "+ MUTE_TABLE +" where muted_until <"+ new Date().getTime());
			
			
		Cursor c = db.query(MUTE_TABLE, new String[] { "_id",
			"screen_name", "muted_until" }, null, null,
			null, null, "screen_name asc", null);
	int numRows = c.getCount();
	c.moveToFirst();
	for (int i = 0; i < numRows; ++i) {

		MutedUser item = new MutedUser(c.getLong(0), c
				.getString(1), c.getLong(2));

		mutedUsers.add(item);
		c.moveToNext();
	}
	c.close();

} catch (SQLException e) {
	Log.e(TAG, e.toString());
}
return mutedUsers;
}
	
	/** get a list of users muted - note that this list is NOT escaped ready for SQL queries */
	/**
	 * Whether name stands whole in a comma-separated list, such as the muted list "a,b," or the
	 * account names ",a,b"; "bob" is not in "xbob,". An empty name (a tweet nobody retweeted) is
	 * in no list, though the wrapped list may hold ",,".
	 */
	static boolean inNameList(String names, String name) {
		// The comparison is case-sensitive, so "Bob" is not found in "bob,".
		return !"".equals(name) && ("," + names + ",").contains("," + name + ",");
	}

	/**
	 * Names of unexpired mutes, each followed by a comma, such as "alice,bob,"; empty when none.
	 * Expired rows are skipped here but only deleted by getMutedUsers.
	 */
	public String getMutedUsersList() {
		StringBuffer sb = new StringBuffer();
		try {
		
		Cursor c = db.query(MUTE_TABLE, new String[] { "screen_name" }, "muted_until >"+ new Date().getTime(), null,
			null, null, "screen_name asc", null);
		int numRows = c.getCount();
		c.moveToFirst();
		for (int i = 0; i < numRows; ++i) {
			sb.append(c.getString(0) + ",");
			c.moveToNext();
		}
		c.close();

		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		return sb.toString();
	}

}
