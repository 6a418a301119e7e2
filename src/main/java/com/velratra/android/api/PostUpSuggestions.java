/*
 * Maintains follow suggestions: a category list cached as a JSON file, and a personal suggestion
 * list cached as a JSON file and loaded into an SQLite table. Both caches follow the same pattern,
 * where isOutdated decides whether to download again and otherwise the stored copy is read.
 * updateSuggestions refreshes the personal file and then calls suggestions2db, which deletes
 * unclicked rows before inserting users not already present, so clicked rows survive each refresh.
 * getFeaturedUsers and hasFeaturedUsers read the table back. check_or_create_table recreates the
 * table when its probe query fails.
 */
package com.velratra.android.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.TwidroidPreferences;
import com.braratra.misc.TwitterApiPlus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostUpSuggestions {

	static final String SUGGESTION_CATEGORIES_ENDPOINT = "http://api.followserver.example/client/v1/users/suggestions";
	private static final String PERSONAL_SUGGESTIONS = "http://api.followserver.example/client/v1/users/suggestions/all";
	private static final String PERSONAL_SUGGESTIONS_LOCAL = PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + "suggested_users.json";
	private static final String LOG_COLLECTOR = "https://sapi.followserver.example/client/v1/apps/log";

	/**
	 * One day in milliseconds; cache files older than this are downloaded again.
	 */
	private static final long SUGGESTIONS_UPDATE_INTERVAL = 86400000 * 1; // 1 day

	public static final String SUGGESTIONS_TABLE = "suggestions";
	/**
	 * _id holds the user id, so each id can appear only once; clicks defaults to 0, the value that
	 * cleanup and getFeaturedUsers filter on.
	 */
	public static final String CREATE_TABLE_SUGGESTED_USERS = "create table suggestions (_id integer primary key, name text DEFAULT '', screenname text DEFAULT '',views integer default 0, description text DEFAULT '', profileimageurl text DEFAULT '',  clicks integer DEFAULT 0, adspace text DEFAULT '', unread integer DEFAULT 1);";

	private static final String TAG = "PostUpSuggestions";

	private static final String POSTUP_SUGGESTION_API_ENDPOINT = "http://api.followserver.example";

	public static ArrayList<TwitterApiWrapper.TwitterSuggestionCategory> getSuggestedCategories() {

		ArrayList<TwitterApiWrapper.TwitterSuggestionCategory> suggestions = new ArrayList<TwitterApiWrapper.TwitterSuggestionCategory>();
		// STEP 1: LOOK FOR SUGGESTIONS ON LOCAL IMAGE CACHE

		File f = new File(TwidroidPreferences.imageCachePath + "suggestion_categories.json");
		String json = "";

		try {
			// A stale, missing or empty cache triggers a network fetch; otherwise the file is read
			// and no request is made.
			if (isOutdated(f)) {
				// Cache is stale or missing: fetch from the backend and store a local copy

				json = HttpTransport.apiGet(HttpTransport.httpClient, PostUpSuggestions.SUGGESTION_CATEGORIES_ENDPOINT,
						HttpTransport.asMap("Accept", "application/json"));

				// The downloaded text is copied to the cache file in 2048-byte chunks, then parsed
				// below from the in-memory string rather than from the file.
				InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
				FileOutputStream fout = new FileOutputStream(TwidroidPreferences.imageCachePath + "suggestion_categories.json");
				byte[] b = new byte[2048];
				int read = 0;
				while (true) {
					read = is.read(b);
					if (read == -1)
						break;
					fout.write(b, 0, read);
				}
				is.close();
				fout.flush();
				fout.close();

			} else {
				// USE OFFLINE STORED SUGGESTIONS
				FileInputStream fstream = new FileInputStream(TwidroidPreferences.imageCachePath + "suggestion_categories.json");
				json = HttpTransport.toString(fstream);
			}

		} catch (UnsupportedEncodingException e) {
			// Any I/O or network failure returns the empty list, so callers never receive null.
			return suggestions;
		} catch (FileNotFoundException e) {
			return suggestions;

		} catch (IOException e) {
			return suggestions;

		}

		try {

			JSONArray suggestionsJS;

			JSONObject json_root = new JSONObject(json);
			// Expects a root object with a "category" array whose entries each have
			// twitter-category, category and name strings.
			suggestionsJS = json_root.getJSONArray("category");

			int len = suggestionsJS.length();
			for (int i = 0; i < len; i++) {
				JSONObject obj = suggestionsJS.getJSONObject(i);
				suggestions.add(new TwitterApiWrapper.TwitterSuggestionCategory(obj.getString("twitter-category"), obj
						.getString("category"), obj.getString("name")));
			}

		} catch (JSONException e) {
			// A parse error stops the loop, and the entries added before it are still returned.
			e.printStackTrace();
		}

		return suggestions;
	}

	public static List<TwitterApiWrapper.User> getFeaturedUsers(final SQLiteDatabase db, int limit) {
		List<TwitterApiWrapper.User> featuredusers = new ArrayList<TwitterApiWrapper.User>();
		// Only unclicked rows are candidates. The expression adspace='featured' evaluates to 1 or
		// 0, so featured rows sort first and ties are shuffled by RANDOM(); e.g. with limit 3 and
		// two featured rows, both appear plus one random other row.
		Cursor c = db.query(SUGGESTIONS_TABLE, new String[] { "_id", "name", "screenname", "description", "profileimageurl" },
				"clicks=0", null, null, null, "adspace=" + "'featured'" + " desc, RANDOM()", "" + limit);

		// An empty result gives an empty list; the cursor is closed on both branches.
		if (c != null && c.getCount() != 0) {
			c.moveToFirst();
			do {
				featuredusers.add(new TwitterApiWrapper.User(c.getLong(0), c.getString(1), c.getString(2), "", c.getString(3), c
						.getString(4), "", false));
			} while (c.moveToNext());
			c.close();
		} else {
			// NO FEATURED USERS AVAILABLE
			if (c != null) {
				c.close();
			}
		}
		return featuredusers;
	}

	public static boolean hasFeaturedUsers(final SQLiteDatabase db) {
		boolean exist = false;
		// Counts featured rows regardless of clicks, unlike getFeaturedUsers, so this can be true
		// while getFeaturedUsers returns nothing.
		Cursor c = db.rawQuery("select * from " + SUGGESTIONS_TABLE + " where  adspace='featured'", null);
		if (c.getCount() == 0) {
			Log.i("PostUpSuggestions", "Has NO featured users");
			exist = false;
			c.close();
		}
		else {
			Log.i("PostUpSuggestions", "Has " + c.getCount() + " featured users");
			exist = true;
			c.close();
		}
		return exist;
	}

	private static boolean isOutdated(File f) {
		// For a missing file lastModified returns 0, so the first clause is already true; the
		// length check also treats an existing zero-byte file as outdated even when it is recent.
		return f.lastModified() < System.currentTimeMillis() - (SUGGESTIONS_UPDATE_INTERVAL) || !f.exists() || f.length() == 0;
	}

	/**
	 * Refreshes the local copy of the personal suggestions when it is outdated, as
	 * getSuggestedCategories refreshes its file, then loads it into the suggestions table.
	 */
	public static void updateSuggestions(final SQLiteDatabase db) throws IOException {
		File f = new File(PERSONAL_SUGGESTIONS_LOCAL);
		if (isOutdated(f)) {
			String json = HttpTransport.apiGet(HttpTransport.httpClient, PERSONAL_SUGGESTIONS,
					HttpTransport.asMap("Accept", "application/json"));
			// Creates the storage directory on first use so the FileOutputStream can open the
			// file.
			f.getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(json.getBytes("UTF-8"));
			fout.close();
		}
		// Runs whether or not a download happened, so the table is reloaded from the stored file
		// on every call.
		suggestions2db(db);
	}

	public static void suggestions2db(final SQLiteDatabase db) {
		try {

			// Deleting clicks=0 rows first leaves only clicked rows; suggestionExists then keeps
			// those ids from being inserted again against the _id primary key.
			suggestionCleanUp(db);

			FileInputStream fstream = new FileInputStream(PERSONAL_SUGGESTIONS_LOCAL);
			String json = HttpTransport.toString(fstream);
			List<TwitterApiWrapper.User> users = TwitterApiWrapper.User.getUsers(json);

			for (TwitterApiWrapper.User u : users) {
				// Skips ids already in the table and one excluded screen name.
				if (!suggestionExists(db, u.id) && !u.getScreenName().equals("example_user_a")) {
					ContentValues values = new ContentValues();
					values.put("_id", u.id);
					values.put("name", u.getName());
					values.put("screenname", u.getScreenName());
					values.put("views", 0);
					values.put("description", u.getDescription());
					values.put("profileimageurl", u.profileImageUrl);
					values.put("clicks", 0);

					// Force these accounts into the featured slot
					String screenname = u.getScreenName().toLowerCase();
					// Matching is on the lowercased screen name; every other user takes its
					// adspace from getDisplayZone().
					if (screenname.equals("example_user_b") || screenname.equals("example_user_c")) {
						values.put("adspace", "featured");

					} else {
						values.put("adspace", u.getDisplayZone());
					}

					TwitterApiPlus.dbLockSafeInsert(db, SUGGESTIONS_TABLE, null, values);

				}
			}

		} catch (FileNotFoundException e) {
			// If the local file is missing, unclicked rows have already been deleted and nothing
			// is inserted.
			e.printStackTrace();
		}

	}

	public static boolean suggestionExists(final SQLiteDatabase db, long id) {
		boolean exist = false;
		// The id is concatenated into the SQL text; as a long it can only contain digits and a
		// sign.
		Cursor c = db.rawQuery("select screenname from suggestions where _id=" + id, null);
		if (c.getCount() == 0) {
			exist = false;
			c.close();
		}
		else {
			exist = true;
			c.close();
		}
		return exist;
	}

	public static void suggestionCleanUp(final SQLiteDatabase db) {

		// [FEATURE] PURGE ALL UNCLICKED SUGGESTIONS
		db.delete(SUGGESTIONS_TABLE, "clicks=0", null);
	}
	
	
	
	
	
	/**
	 * Drops the table, ignoring the failure when it does not exist, then recreates it empty; any
	 * existing rows, click counts included, are lost.
	 */
	public static void create_suggestions(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + SUGGESTIONS_TABLE + " ;");
		}
		catch (Exception e){
			
		}
			try {
				db.execSQL(CREATE_TABLE_SUGGESTED_USERS);
				
				
			} catch (SQLiteException e) {
			}
		
	}

	public static void check_or_create_table(SQLiteDatabase db) {
		
		try {
			// Probing the unread column fails both when the table is missing and when it lacks
			// that column; either failure leads to create_suggestions.
			db.rawQuery("select unread from " + SUGGESTIONS_TABLE + "  limit 1",
					null).close();

		} catch (SQLiteException ex) {
			
			create_suggestions(db);
		}

	}

}
