/*
 * Supplies autocomplete suggestions of followers read from a local SQLite "followers" table. The
 * inner Filter runs a prefix query on screen name or name for each typed constraint and builds
 * User objects from the rows. publishResults stores that list in the filter's followers field,
 * which the adapter's count, item and view methods all read before observers are notified. A null
 * constraint yields empty results, so the suggestion list is cleared.
 */
package com.braratra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;

import java.util.ArrayList;

public class AutoCompleteFollowersAdapter extends BaseAdapter implements ListAdapter, Filterable {

    private Context mContext;
    AutoCompleteFollowersFilter filter;
    /**
     * When true, rows show the user's name; otherwise they show the screen name.
     */
    boolean showrealname = false;
    int mGalleryItemBackground;
    SQLiteDatabase db;

    public AutoCompleteFollowersAdapter(Context context, SQLiteDatabase db) {
        this.mContext = context;
        this.filter = new AutoCompleteFollowersFilter();
        this.db = db;
    }

    public void setShowRealname(boolean r) {
        showrealname = r;
    }

    @Override
    public int getCount() {
        // Before the first filtering pass followers is still null, so the count is zero.
        return (filter != null && filter.followers != null) ? filter.followers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        // A null list or an out-of-range position gives null instead of throwing.
        try {
            o = filter.followers.get(position);
        } catch (Exception ee) {
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        long l = 0;
        try {
            // Falls back to id 0 when the position has no user.
            l = filter.followers.get(position).getId();
        } catch (Exception ee) {
        }
        return l;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built for every row; convertView is never reused.
        TextView textView = new TextView(mContext);

        textView.setPadding(5, 15, 5, 10);
        textView.setHeight(60);
        textView.setTextSize(16);
        textView.setTextColor(mContext.getResources().getColor(R.color.listview_background));

        try {
            // If the item is null the exception is swallowed and the row is left without text.
            TwitterApiWrapper.User follower = (TwitterApiWrapper.User) getItem(position);
            textView.setText(showrealname ? follower.name : follower.screenName);
        } catch (Exception ee) {
        }

        return textView;
    }

    public Filter getFilter() {
        return filter;
    }

    public class AutoCompleteFollowersFilter extends Filter {
        ArrayList<TwitterApiWrapper.User> followers;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = null;
            ArrayList<TwitterApiWrapper.User> newfollowers = new ArrayList<TwitterApiWrapper.User>();
            if (constraint != null) {
                // Single quotes become spaces before the text goes inside the quoted LIKE
                // patterns, e.g. "o'br" is searched as "o br".
                String search = constraint.toString().replaceAll("'", " ");
                newfollowers.clear();

                // Matches rows whose screenname or name starts with the typed text, sorted by
                // name; of the nine columns selected, only the first seven are read.
                final Cursor c = db.query("followers", new String[]{"_id", "name", "screenname", "location", "description", "profileimageurl",
                        "url", "lastupdate", "dirty"}, "screenname LIKE '" + search + "%' or name LIKE '" + search + "%'", null, null, null, "name asc");

                int numRows = c.getCount();
                c.moveToFirst();
                // Walks the rows in cursor order, building each User with false as its last
                // argument.
                for (int i = 0; i < numRows; ++i) {
                    TwitterApiWrapper.User follower = new TwitterApiWrapper.User(c.getInt(0), c.getString(1), c.getString(2), c
                            .getString(3), c.getString(4), c.getString(5), c.getString(6), false);
                    newfollowers.add(follower);
                    c.moveToNext();
                }
                c.close();
                results = new FilterResults();
                results.values = newfollowers;
                results.count = newfollowers.size();
            } else {
                // Results without values make publishResults install an empty list.
                results = new FilterResults();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values != null) {
                followers = (ArrayList<TwitterApiWrapper.User>) results.values;
            } else {
                followers = new ArrayList<TwitterApiWrapper.User>();
            }
            notifyDataSetChanged();
        }
    }
}
