/*
 * Lists direct messages in rows, reusing TweetAdapter for tweets, invertColors and
 * highLightTweetId. It declares its own fields with the base class's names, which hide them, and
 * its constructor fills them itself instead of passing them to a superclass constructor. Each row
 * shows the sender, the message text with @user and #hashtag links, a relative time and an avatar.
 * Tapping the text stores that message as current and shows dialog 31 through the handler; tapping
 * the avatar opens the sender's profile.
 */
package com.braratra.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

import java.util.List;
import java.util.regex.Matcher;

public class MessageAdapter extends TweetAdapter {
	/**
	 * Static, so every MessageAdapter shares the handler passed to the most recently constructed
	 * one; openTweetMenu and avatar loading post to it.
	 */
	static Handler mHandler;
	private LayoutInflater mInflater;
	TwitterApiWrapper.DirectMessage message;
	int fontSize;
	TwidroidActivity twidroid;
	boolean displayScreenNames;
	boolean enableAvatars;
	Linkify.TransformFilter transformFilter;
	
	public MessageAdapter(List Messages, Handler mHandler, int fontSize, boolean displayScreenNames, TwidroidActivity twidroid, boolean enableAvatars, boolean invertColors) {
		mInflater = LayoutInflater.from(twidroid);
		tweets = Messages;
		MessageAdapter.mHandler = mHandler;
		this.fontSize = fontSize;
		this.twidroid = twidroid;
		this.invertColors = invertColors;
		this.displayScreenNames = displayScreenNames;
		this.enableAvatars = enableAvatars;
        // Trims the matched link text and drops its first character, so " @alice" becomes "alice"
        // in the profile link.
        this.transformFilter = new Linkify.TransformFilter() {
            public String transformUrl(final Matcher match, String url) {
                return url.trim().substring(1);
            }
        };
	}

	public int getCount() {
		return tweets.size();
	}

	public Object getItem(int position) {
		return tweets.get(position);
	}

	/**
	 * A position past the end of the list falls back to the position itself as the id.
	 */
	public long getItemId(int position) {
		try{
			return ((TwitterApiWrapper.DirectMessage)tweets.get(position)).getId();
		}
		catch(IndexOutOfBoundsException e)
		{
			return position;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder;
		if (convertView == null) {
			if (enableAvatars) {
			    convertView = mInflater.inflate(R.layout.list_item_tweet,
    				null);
			} else {
			    convertView = mInflater.inflate(R.layout.list_item_tweet_textonly,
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
			holder.seperator = convertView.findViewById(R.id.sep);
			if (!enableAvatars)
			    holder.icon.setVisibility(View.GONE);
			convertView.setTag(holder);
			
			// Set once per inflated row; the message id comes from the text view's tag, which is
			// reset on every bind, so a recycled row opens the message it now shows.
			holder.text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("TweetAdapter", "onClickText");
					openTweetMenu( (Long) v.getTag());
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		message = (TwitterApiWrapper.DirectMessage) tweets.get(position);

		final TwitterApiWrapper.DirectMessage clickedMessage = message;
		// Unlike the text listener, this one is replaced on every bind and captures the message,
		// so it needs no tag.
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
  				Intent twidroidProfile = new Intent(twidroid, TwidroidProfile.class);
  				TwidroidActivity.setIPCUsername(clickedMessage.user_screenname);
                TwidroidActivity.setIPCAccountId(clickedMessage.account_id);
                twidroid.startActivity(twidroidProfile);
			}
		});
		
		// The sender is set here, outside the try, so a row shows a name even if the later steps
		// fail; the try below may replace it with user_name.
		holder.sender.setText(message.user_screenname);
		holder.text.setTag(new Long(message.getId()));
		
		// Only the highlighted message shows its separator.
		if (highLightTweetId == message.getId()) {
			holder.seperator.setVisibility(View.VISIBLE);
		} else {
			holder.seperator.setVisibility(View.GONE);
		}
		
		holder.text.setText(message.getText());
        
        MyLinkify.addCustomLinksAll(holder.text, TwitterApiPlus.USER_MATCHER, TwitterApiPlus.HASHTAG_MATCHER, 
                "twitter://com.braratra.twidroidprofile/", null, 
                transformFilter);

		try {
			if (enableAvatars) {
				// When getImage returns false the icon is cleared, so a reused row does not show
				// another sender's avatar.
				if(ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + message.getAvatarHash(), message.user_avatar, mHandler)==false)
		    		holder.icon.setImageDrawable(null);
			}
			
	    	holder.source.setText("\u2022 " + TwitterApiPlus.getCreatedAsDistance(message.getCreatedAt()));
	    	holder.sender.setText(displayScreenNames?message.user_name : message.user_screenname);

		} catch (Exception e) {
		}
	
		return convertView;
	}


	/**
	 * The id is stored as the current message before dialog 31 is posted, so the dialog works on
	 * the tapped message.
	 */
	public void openTweetMenu(final long id) {
		twidroid.setCurrentMessage(id);
		mHandler.post(new Runnable() {
			public void run() {
				twidroid.myShowDialog(31);
			}
		});
	}
}
