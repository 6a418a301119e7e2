/*
 * Keeps saved searches in the local savedsearches table in step with the remote service reached
 * through TwitterApiPlus. The database constructor looks a row up by its search text, and save and
 * destroySavedSearch build on that lookup: a remote id above zero marks a search as already
 * stored. syncSavedSearches turns remote JSON into rows, and getSavedSearch turns it into a single
 * object. delete calls the remote side first, then removes the local rows whatever the remote
 * outcome.
 */
package com.velratra.android.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.braratra.misc.TwitterApiPlus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {
	public static final String SAVEDSEARCHES_TABLE = "savedsearches";
    public static final String TAG = "SavedSearch";
    String searchstring;
    boolean enablealert;
    int account;
    long remote_id;
    boolean nearbysearch;

    public SavedSearch(String searchstring, boolean enablealert, int account,
            long remote_id, boolean nearbysearch) {
        this.searchstring = searchstring;
        this.enablealert = enablealert;
        this.account = account;
        this.remote_id = remote_id;
        this.nearbysearch = nearbysearch;
    }

    public SavedSearch() {
        this.searchstring = "";
        this.enablealert = false;
        this.account = -1;
        this.remote_id = -1;
        this.nearbysearch = false;
    }

    /*
     * Helper to retrieve an existing row
     */
    public SavedSearch(SQLiteDatabase db, String string) {
        // Column 0 is the row id, so the fields read start at index 1. When no row has this text,
        // every field keeps its Java default: null text, false flags, and 0 for account and
        // remote_id, which save reads as not yet stored.
        Cursor result = db.query(SAVEDSEARCHES_TABLE, new String[] { "id", "searchstring",
                "enablealert", "account ", "remote_id", "nearbysearch" },
                "searchstring = ?", new String[] { string }, null, null, "searchstring");
        if (result.getCount() != 0) {
            result.moveToFirst();
            searchstring = result.getString(1);
            enablealert = result.getInt(2) > 0 ? true : false;
            account = result.getInt(3);
            remote_id = result.getLong(4);
            nearbysearch = result.getInt(5) > 0 ? true : false;
            result.moveToNext();
        }
        result.close();
    }

    /**
     * Returns true only when a new local row was inserted. A search whose text is already stored
     * with a remote_id above zero is neither sent again nor inserted, and yields false.
     */
    public static boolean save(SQLiteDatabase db, TwitterApiPlus api, String string,
            int enablealert, boolean nearbysearch) {
        SavedSearch s = new SavedSearch(db, string);
        boolean saved = false;
        if (s.remote_id <= 0) {
            // The remote call sits outside the try, so its exceptions reach the caller; the object
            // it returns supplies the remote id stored below.
            s = api.getTwitterApi().saveSearch(string);
            try {
                ContentValues values = new ContentValues();
                values.put("searchstring", string);
                values.put("nearbysearch", nearbysearch);
                values.put("account", api.getTwitterApi().getAcount()
                        .getAccount_id());
                values.put("enablealert", enablealert);
                values.put("remote_id", s.remote_id);
                saved = db.insert(SavedSearch.SAVEDSEARCHES_TABLE, null,
                        values) > 0;
            } catch (Exception te) {
                Log.e(TAG, "Could not save search", te);
            }
        }
        return saved;
    }

    /**
     * Builds a search from one JSON object holding query and id; the other fields keep the blank
     * constructor's -1 and false values. A missing key or malformed text returns null.
     */
    public static SavedSearch getSavedSearch(String string) {
        SavedSearch s = null;
        Log.i(TAG, string);
        try {
            JSONObject obj = new JSONObject(string);
            s = new SavedSearch();
            s.searchstring = obj.getString("query");
            s.remote_id = obj.getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    /**
     * Inserts one row per array element, each tagged with the API's current account; enablealert
     * and nearbysearch are not written, and no lookup precedes the insert. A parse error ends the
     * loop and keeps the rows already inserted.
     */
    public static void syncSavedSearches(SQLiteDatabase db, TwitterApiPlus api,
            String string) {
        try {
            // try to parse the result as a jsonarray and sync with local DB
            JSONArray saved_searches = new JSONArray(string);

            for (int i = 0; i < saved_searches.length(); i++) {
                JSONObject obj = saved_searches.getJSONObject(i);
                String searchstring = obj.getString("query");
                long remote_id = obj.getLong("id");

                ContentValues values = new ContentValues();
                values.put("searchstring", searchstring);
                values.put("account", api.getTwitterApi().getAcount()
                        .getAccount_id());
                values.put("remote_id", remote_id);
                db.insert(SavedSearch.SAVEDSEARCHES_TABLE, null, values);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    public void delete(SQLiteDatabase db, TwitterApiPlus api) {
        // Points the API at the search's own account before the remote delete, so the request runs
        // for the account that stored it.
        api.setAccountsByAccountId(account);
        try {
            api.getTwitterApi().saveSearchDelete(remote_id);
        } catch (TwitterException e) {
            // the local row is removed even if the remote delete fails
        }

        try {
            // Deletes every row with this text, across accounts. String.valueOf turns a null
            // searchstring into the text "null", so the bind argument is never null.
            db.delete(SavedSearch.SAVEDSEARCHES_TABLE,
                    "searchstring = ?", new String[] { String.valueOf(searchstring) });
        } catch (SQLException e) {
            Log.e(TAG, "Could not delete local saved search", e);
        }
    }

    /**
     * With no matching row, the loaded search has remote_id 0 and account 0, and delete receives
     * those values.
     */
    public static void destroySavedSearch(SQLiteDatabase db, TwitterApiPlus api,String string) {
        SavedSearch s = new SavedSearch(db, string);
        s.delete(db, api);
    }

}
