/*
 * Shows trend entries, held as Tweet objects, in the platform's simple one-line or two-line list
 * item layouts. Each entry's text goes on the first line and, in two-column mode, its user_name
 * goes on the second. Text color and size are set once when a row view is created and are reused
 * through the holder when the row is recycled.
 */
package com.braratra.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;

import java.util.List;

public class TrendAdapter extends TweetAdapter{
	protected TrendAdapter.ViewHolder holder;
	/**
	 * Read both when a row is built and when it is bound; recycled rows keep the layout they were
	 * made with, and a row built in one-line mode has no second text view.
	 */
	public boolean use_two_column_view = false;

	public TrendAdapter(List<TwitterApiWrapper.Tweet> tweets, Handler handler, int fontSize, TwidroidActivity ctx, boolean is_avatars_enabled, boolean invertColors, boolean use_two_column_view) {
		super(tweets, handler, fontSize, true, ctx, is_avatars_enabled, invertColors);
		
		this.use_two_column_view = use_two_column_view;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		

		if (convertView == null) {
			if(use_two_column_view){
				convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);
			}else{
				convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			}
			
			holder = new TrendAdapter.ViewHolder();
			if(use_two_column_view){
				holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
				holder.text1.setTextColor(convertView.getResources().getColor(R.color.text_color));
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				
				holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
				holder.text2.setTextColor(convertView.getResources().getColor(R.color.text_color));
				
				holder.text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				// Bottom padding of 8 pixels separates the second line from the next row.
				holder.text2.setPadding(0, 0, 0, 8);
			}else{
				holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
				holder.text1.setTextColor(convertView.getResources().getColor(R.color.text_color));
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				
			}
		
			// Overrides the resource color set above; in two-line mode the second line gets light
			// gray.
			if (invertColors){
				holder.text1.setTextColor(Color.WHITE);
				if(use_two_column_view) holder.text2.setTextColor(Color.LTGRAY);
			}

			convertView.setTag(holder);
		}else {
			holder = (TrendAdapter.ViewHolder) convertView.getTag();
		}
		
			// Rows are bound straight from the tweets list by position, so position must lie
			// within it.
			TwitterApiWrapper.Tweet trend = (TwitterApiWrapper.Tweet) tweets.get(position);	
			holder.text1.setText(trend.text);
			if(use_two_column_view)holder.text2.setText(trend.user_name);

		return convertView;
	}
	/**
	 * Holds the one or two text views of a row so binding needs no findViewById.
	 */
	static class ViewHolder {
		TextView text1;
		TextView text2;
	}

}
