/*
 * Draws each tweet as a row in a link-focused list. The row shows the tweet text with its URLs
 * removed, the first web URL on its own line, a coloured dot picked from in_cache, the sender, a
 * short age and a background set by highlight and read state. getView reuses rows through a
 * ViewHolder kept in the row's tag. When the position is past the end of the list, it returns a
 * load-more row and starts fillBuffer. Avatars come from files under the image cache path named by
 * the avatar hash, and ImageCache fetches missing or stale files through mHandler.
 */
package com.braratra.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;
import com.braratra.TwidroidPreferences;
import com.braratra.TwidroidProfile;
import com.braratra.misc.MyLinkify;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

public class LinkExplorerTweetAdapter extends TweetAdapter {

    static class ViewHolder {
        TextView text;
        TextView url;
        TextView sender;
        TextView source;
        ImageView icon;
        ImageView retweet;
        View seperator;
        View dot;
    }

    protected ViewHolder holder;

    public LinkExplorerTweetAdapter(List<TwitterApiWrapper.Tweet> tweets, Handler mHandler,
            int fontSize, boolean displayScreenNames, TwidroidActivity twidroid, boolean enableAvatars, boolean invertColors) {
        super(tweets, mHandler, fontSize, displayScreenNames, twidroid, enableAvatars, invertColors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A recycled view that has no R.id.text view is not reused as a tweet row, so a fresh row
    	// is inflated instead of casting a tag it may not carry.
    	if (convertView == null || convertView.findViewById(R.id.text) == null) {
    		if (enableAvatars) {
    			convertView = mInflater.inflate(R.layout.list_item_tweet_explorer,
    				null);
    		} else {
    			convertView = mInflater.inflate(R.layout.list_item_tweet_explorer_textonly_url,
    				null);
    		}
    	
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.url = (TextView) convertView.findViewById(R.id.url);
			holder.seperator = convertView.findViewById(R.id.sep);
			// The font size is applied once, at inflation, in density-independent pixels.
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.dot = (View) convertView.findViewById(R.id.dot);
			if (invertColors) {
				holder.text.setTextColor(Color.WHITE);
				holder.url.setTextColor(Color.LTGRAY);
				holder.source.setTextColor(Color.LTGRAY);
			}
			if (!enableAvatars)
			    holder.icon.setVisibility(View.GONE);
			
			// the avatar's tag holds the tweet id; tapping it opens the author's profile
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any failure on this path, such as an unset tag, is caught and only logged,
					// so the tap does nothing.
					try {
						twidroid.setCurrentStatus((Long) v.getTag());
						Intent twidroidProfile = new Intent(twidroid, TwidroidProfile.class);
						TwidroidActivity.setIPCUsername(twidroid.currentStatus.user_screenname);
						TwidroidActivity.setIPCAccountId(twidroid.currentStatus.account_id);
						twidroid.startActivity(twidroidProfile);
					} catch (Exception e) {
						Log.i("ImageCache", "Empty Image Tag");
					}
				}
			});
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// A position past the end of the list throws here. More data is requested only when
			// the list is not empty, and a load-more row is returned in place of a tweet row.
			tweet = (TwitterApiWrapper.Tweet) tweets.get(position);
		}
		catch(Exception e) {
			if (tweets.size() > 0)
				fillBuffer();
			
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}
		
		holder.text.setText(tweet.text.replaceAll("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", ""));
		MyLinkify.addCustomLinks(holder.text, "twitter://com.braratra.twidroidprofile/", null, null);
		try {
			if (enableAvatars) {
			    avatarFile = new File(TwidroidPreferences.imageCachePath + tweet.getAvatarHash());
		
    			if (avatarFile.exists()) {
    				try {
    					holder.icon.setImageURI(Uri.parse(TwidroidPreferences.imageCachePath + avatarFile.getName()));
    					// The refresh limit is (1000*60*85)*2 = 10,200,000 ms, or 170 minutes. An
    					// older file is shown now and fetched again in the background.
    					if(avatarFile.lastModified() < systemMillis-(1000*60*85)*2) {
    					    ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar, mHandler);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			} else if(enableAvatars) {
    				// With no cached file, a false result clears the icon so a recycled row does
    				// not keep the previous tweet's avatar.
    				if (!ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar, mHandler)) {
    					holder.icon.setImageDrawable(null);
    				}
    			}
		    }
			
			holder.source.setText(TwitterApiPlus.getCreatedAsDistanceShort(tweet.createdAt));
						
			switch(tweet.in_cache) {
                case (0):
                    holder.dot.setBackgroundResource(R.drawable.link_explorer_yellow);
                    break;

                case (1):
                    holder.dot.setBackgroundResource(R.drawable.link_explorer_green);
                    break;

                // Any in_cache value other than 0 or 1 gives the red dot.
                default:
                    holder.dot.setBackgroundResource(R.drawable.link_explorer_red);
                    break;
			}
					
			// The match runs on the original text, before URLs were stripped. With no URL, the url
			// line is empty and the dot has no background.
			final Matcher m1 = MyLinkify.WEB_URL_PATTERN.matcher(tweet.text);

			if (m1.find()) {
			    holder.url.setText(m1.group());
			} else {
			    holder.url.setText("");
                holder.dot.setBackgroundDrawable(null);
			}
			
			// The highlighted tweet takes precedence over read state when choosing the row
			// background.
			if (highLightTweetId == tweet.id) {
			    convertView.setBackgroundResource(invertColors ? R.drawable.link_explorer_selected_inverted
                                                               : R.drawable.link_explorer_selected);
			} else if (tweet.readflag) {
			    convertView.setBackgroundResource(invertColors ? R.drawable.link_explorer_read_inverted 
                                                               : R.drawable.link_explorer_read);
			} else {
                convertView.setBackgroundResource(invertColors ? R.drawable.link_explorer_unread_inverted
                                                               : R.drawable.link_explorer_unread);
			}
			
			holder.sender.setText((displayScreenNames
					? tweet.user_name : tweet.user_screenname));
			
			// The id is stored last, as the avatar tag, for the click listener to pick up.
			tweetlong = tweet.id;
			holder.icon.setTag(tweetlong);
		} catch (Exception e) {
		}

		return convertView;
	}    
        
}
