/*
 * Feeds a grid menu with fixed entries, each pairing a drawable from mThumbIds with a string
 * resource from mStringIds at the same index. The count comes from mThumbIds, and items and ids
 * are just positions. getView inflates a grid item once and caches its image and text views in a
 * ViewHolder stored as the view's tag for reuse.
 */
package com.braratra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braratra.R;

public class LightMenuAppsAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	public LightMenuAppsAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		// Both arrays hold 24 entries, so the count also bounds every index into mStringIds.
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		// The position itself serves as the item.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Make up a new view
		if (convertView == null) {
			// Only a null convertView is inflated; a recycled view is expected to carry a
			// ViewHolder tag.
			convertView = mInflater.inflate(R.layout.gridmenu_item, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			holder.icon = (ImageView) convertView.findViewById(R.id.image1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The same position picks the entry in both arrays, so their orders must match: position 4
		// is the refresh icon with the refresh-lists label.
		holder.icon.setImageResource((Integer) mThumbIds[position]);
		holder.text.setText((Integer) mStringIds[position]);
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView text;
	}

	/**
	 * The order fixes each entry's grid position, and any added icon needs a matching string at
	 * the same index in mStringIds.
	 */
	private Integer[] mThumbIds = {
			R.drawable.gridmenu_home, R.drawable.gridmenu_replies,
			R.drawable.gridmenu_direct_messages, R.drawable.gridmenu_search,
			R.drawable.gridmenu_refresh, R.drawable.gridmenu_new_tweet,
			R.drawable.gridmenu_profile, R.drawable.gridmenu_channels,
			R.drawable.gridmenu_suggested_users, R.drawable.gridmenu_retweets,
			R.drawable.gridmenu_trends, R.drawable.gridmenu_twittersphere,
			R.drawable.gridmenu_favorites, R.drawable.gridmenu_suggest_a_feature,
			R.drawable.gridmenu_nearby_tweets, R.drawable.gridmenu_manage_mute,
			R.drawable.gridmenu_show_user, R.drawable.gridmenu_follower_requests,
			R.drawable.gridmenu_view_lists,	R.drawable.gridmenu_manage_lists,		
			R.drawable.gridmenu_outbox, R.drawable.gridmenu_accounts, 
			R.drawable.gridmenu_settings, R.drawable.gridmenu_exit_application
	};

	/**
	 * Labels in the same order as mThumbIds.
	 */
	private Integer[] mStringIds = {
			R.string.menu_view_timeline,
			R.string.general_replies,
			R.string.pref_direct,
			R.string.title_search,
			R.string.alert_dialog_refreshlists,
			R.string.general_newtweet,
			R.string.menu_profile,
			R.string.menu_channels,
			R.string.suggested_users,
			R.string.menu_retweets,
			R.string.menu_trends,
			R.string.twittersphere,
			R.string.menu_favorites,
			R.string.menu_suggest_feature,
			R.string.menu_nearby_tweets,	
			R.string.menu_mute_users,
			R.string.menu_search_user,
			R.string.menu_follower_requests,
			R.string.menu_view_lists,
			R.string.menu_manage_lists,
			R.string.menu_outboxlisting,	
			R.string.menu_accounts,
			R.string.menu_settings,
			R.string.menu_exit
	};

}
