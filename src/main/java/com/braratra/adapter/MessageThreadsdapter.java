/*
 * Builds a list of direct-message conversations from the local "dmmessages" table. updateList
 * reads every non-deleted message, newest id first, and keeps only the first message seen for each
 * pair of participants, so each conversation shows its newest message. The constructor runs
 * updateList once, so rows exist before the first getView; calling it again rebuilds threadlist
 * and notifies the list. getView fills each row with the conversation title, relative time, text
 * and avatar.
 */
package com.braratra.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidPreferences;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageThreadsdapter extends BaseAdapter {
	Context mContext;
	private LayoutInflater mInflater;
	ArrayList<TwitterApiWrapper.DirectMessage> threadlist = new ArrayList<TwitterApiWrapper.DirectMessage>();	
	protected boolean invertColors = true;
	/**
	 * Used as a set of conversation keys; only the keys matter, and each value equals its key.
	 */
	HashMap<String,String> has_ids = new HashMap<String,String>();
	private Handler mHandler;
	int fontSize;
	boolean displayScreenNames;
	boolean enableAvatars;



	public MessageThreadsdapter(Handler mHandler, 
    		int fontSize,
    		final boolean displayScreenNames,
    		Context ctx, boolean enableAvatars, boolean invertColors) {			
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		this.mHandler = mHandler;
		this.fontSize = fontSize;
		// The flag is stored inverted, so getView passes the opposite of the constructor argument
		// to getDisplayTitle.
		this.displayScreenNames = !displayScreenNames;
        this.enableAvatars = enableAvatars; 
        this.invertColors = invertColors;
        
        updateList();
	}
	
	public int getCount() {
		return threadlist.size();
	}
	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	public Object getItem(int position) {
		return threadlist.get(position);
	}

	public long getItemId(int position) {
		try{
			return threadlist.get(position).getId();
		}
		catch(IndexOutOfBoundsException e)
		{
			return position;
		}
	}
	public void updateList()
	{
		has_ids.clear();
		// A new list replaces the old one rather than clearing it, so the list is rebuilt in full
		// on each call.
		threadlist = new ArrayList<TwitterApiWrapper.DirectMessage>();

		// Ordering by id descending makes the first row met for any conversation its newest. The
		// column order fixes the indexes read below.
		final Cursor cursor = TwitterApiPlus.getDB(mContext).query(
	            "dmmessages",
	            new String[] {
	                    "id",
	                    "sender_id",
	                    "message",
	                    "created_at",
	                    "is_outbox",
	                    "user_name",
	                    "user_screenname",
						"user_avatar",
						"account",
						"readflag1",
						"recipient_userscreenname",
						"recipient_id",
						"recipient_username",
						"recipient_avatar",
	                    
	            },
	            "deleted=0",
	            null, null, null,
	            "id desc");

		final int numRows = cursor.getCount();
		
		// On an empty table numRows is 0, so the loop body never runs and the list stays empty.
		cursor.moveToFirst();
		String key="";
		for (int i = 0; i < numRows; ++i) {
			// created_at is multiplied by 1000, turning seconds into milliseconds. The readflag1
			// and is_outbox columns become booleans only when they equal 1.
			TwitterApiWrapper.DirectMessage row = new TwitterApiWrapper.DirectMessage(
					cursor.getLong(0),
					cursor.getString(2),
					cursor.getLong(3)*1000,
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getInt(1), 
					cursor.getInt(8), 
					(cursor.getInt(9)==1), 
					(cursor.getInt(4)==1),
					cursor.getString(10),
					cursor.getLong(11),
					cursor.getString(12),
					cursor.getString(13)
					);
						
			// one entry per conversation: the newest message of each sender/recipient pair
			if (row.sender_id > row.recipient_id) {
				// The larger id goes first, so both directions share one key: sender 7 to
				// recipient 3 and sender 3 to recipient 7 both give "7:3".
				key = "" + row.sender_id + ":" + row.recipient_id;
			} else {
				key =  "" + row.recipient_id + ":" + row.sender_id;
			}
			
			// has_ids works as a set of conversation keys already listed. It is cleared at the start
			// of each rebuild.
			if (!(has_ids.containsKey(key))) {
				has_ids.put(key, key);
				threadlist.add(row);
			}
			cursor.moveToNext();
		}
		cursor.close();
		// Notifies after the rebuild so an attached list redraws with the new threads.
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.list_item_dmthread, null);
						
			// Both branches inflate list_item_dmthread; without avatars the icon is hidden below
			// instead.
			if (enableAvatars) {
			    convertView = mInflater.inflate(R.layout.list_item_dmthread,
    				null);
			} else {
			    convertView = mInflater.inflate(R.layout.list_item_dmthread,
					null);
			}
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			if (invertColors)
				holder.text.setTextColor(Color.WHITE);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);	
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.button = (ImageView) convertView.findViewById(R.id.menubutton);			
			if (!enableAvatars)
			    holder.icon.setVisibility(View.GONE);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TwitterApiWrapper.DirectMessage message = threadlist.get(position);
		holder.sender.setText(message.getDisplayTitle(displayScreenNames));
    	holder.source.setText("\u2022 " + TwitterApiPlus.getCreatedAsDistance(message.getCreatedAt()));
    	holder.text.setText(message.getText());

		try {
			if (enableAvatars) {
				// A false result clears the icon so a reused row does not keep another thread's
				// avatar; any exception is printed and the row is still returned.
				if(!ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + message.getAvatarHash(true), message.getDisplayAvatar(), mHandler)) {
		    		holder.icon.setImageDrawable(null);
		    	}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return convertView;
	}
    
    /**
     * Row holder for this adapter, with an extra reference to the row's menu button image.
     */
    static class ViewHolder {
    	TextView text;
        TextView sender;
        TextView source;
        ImageView icon;
	    ImageView button;
	}


}
