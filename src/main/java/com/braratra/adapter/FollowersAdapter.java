/*
 * Lists a user's followers in pages of 100 fetched from the API, with a trailing load-more row
 * while more may exist. When getView reaches a position past the end of users it starts
 * fillBuffer. That method fetches on a background thread and posts the new users to the handler's
 * thread through addThreadedList, so list changes and notifications happen there. The UI and the
 * loader thread share two flags: isFillBuffer allows one fetch at a time, and hasMoreUsers
 * controls the extra row in getCount.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;
import com.braratra.TwidroidPreferences;
import com.braratra.TwidroidProfile;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class FollowersAdapter extends BaseAdapter{

    protected LayoutInflater mInflater;
    protected List<TwitterApiWrapper.User> users = new ArrayList<TwitterApiWrapper.User>();
    Handler mHandler;
    /**
     * Holds the row bound most recently; getView reassigns it on every call.
     */
    protected ViewHolder holder;
    protected int fontSize = 12;
    TwidroidActivity ctx;
    boolean hasMoreUsers = true;
    protected boolean invertColors = true;  
    TwitterApiWrapper api;
    /**
     * The user bound by the latest getView call.
     */
    TwitterApiWrapper.User tweet;

    /**
     * Account name passed to the followers and friends requests.
     */
    String slug;
    boolean isFillBuffer = false;

	public FollowersAdapter(TwidroidActivity context, Handler mHandler, int twitterFontSize, TwitterApiWrapper api, String username, boolean invertColors) {
		this.mInflater = LayoutInflater.from(context);
		this.api = api;
		this.fontSize =twitterFontSize;
		this.mHandler = mHandler;
		ctx = context;
		this.invertColors = invertColors;
		this.slug = username;

		transformFilter = new Linkify.TransformFilter() {

			public String transformUrl(final Matcher match, String url) {

				// Trims the matched text and drops its first character, e.g. " @alice" becomes
				// "alice", so the link carries the bare name.
				return url.trim().substring(1);

			}

		};	
		hasMoreUsers = true;
	}

	public void addThreadedList(final List newusers) {
		mHandler.post(new Runnable(){
			public void run(){			
				users.addAll(newusers);
				// A full page is 100 users, so 100 or more new users means another page may exist,
				// while fewer removes the load-more row.
				hasMoreUsers = newusers.size() > 99;
				FollowersAdapter.this.notifyDataSetChanged();
			}
		});	
	}

	/**
	 * Clears isFillBuffer on the handler's thread, so it runs after the append posted before it
	 * and a load-more row bound in between cannot load the same page again.
	 */
	void clearFillBufferLater() {
		mHandler.post(new Runnable() {
			public void run() {
				isFillBuffer = false;
			}
		});
	}

	public void addSingleUserToList(final TwitterApiWrapper.User u, final int position) {
		mHandler.post(new Runnable(){
			public void run(){
				// A user is inserted only when position lies strictly inside the current list;
				// otherwise it is dropped, but observers are still notified.
				if (users.size() > position) {
					users.add(position, u);
				}
				FollowersAdapter.this.notifyDataSetChanged();
			}
		});	
	}


	public void fillBuffer() {
		if (isFillBuffer == false) {
			Log.i("TweetAdapter", "++++>>::Fillbuffer");
			isFillBuffer = true;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {	
						// The page index comes from how many users are already loaded: 0 loaded
						// asks for page 0, 100 for page 1, 250 for page 2.
						List<TwitterApiWrapper.User> newusers = api.getFollowers((users.size() / 100) , slug);

						// Add users to list
						addThreadedList(newusers);
					} catch (Exception e) {
						// Show Error message
						hasMoreUsers = false;
						ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
						mHandler.post(new Runnable() {
							public void run() {
								ctx.myShowDialog(1);
							}
						});			
					} finally {
						// The flag is cleared through the handler rather than directly, for the
						// reason given on clearFillBufferLater.
						clearFillBufferLater();
					}

					// Update UI
					mHandler.post(new Runnable() {
						public void run() {
							FollowersAdapter.this.notifyDataSetChanged();
						}
					});	
				}
			});

			thread.start();
		}
	}

	@Override
	public int getCount() {		
		// One extra row is counted for the load-more item while more users may exist.
		return hasMoreUsers? users.size() + 1 : users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions without a user, such as the load-more row, use the position itself as the id.
		long id = position;
		try {
			id = users.get(position).id;
		}catch (IndexOutOfBoundsException e) {}
		return id;
	}

	protected Linkify.TransformFilter transformFilter;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view without the text child, such as the load-more layout, is not reused, and
		// a user row is inflated instead.
		if (convertView == null || convertView.findViewById(R.id.text) == null) {
			convertView = mInflater.inflate(R.layout.list_item_user, null);
			// Creates a ViewHolder and stores references to the child views
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			if (invertColors) holder.text.setTextColor(Color.WHITE);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.following = (TextView) convertView.findViewById(R.id.user_following);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Past the end of the list: load more items
		try {
			// The lookup fails only for the extra row past the end, which starts loading the next
			// page.
			tweet = users.get(position);
		} catch (Exception ee) {
			fillBuffer();
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}

		tweet = users.get(position);
		if (tweet != null) {
			// The screen name stored on the icon is read back by its click listener to open that
			// profile.
			holder.icon.setTag(tweet.screenName);
			holder.text.setText(tweet.getDescription() + "\n\nFollowers: " + tweet.followers_count + " / Following: " + tweet.friends_count + "\n" + tweet.website.toString());
			Linkify.addLinks(holder.text, Linkify.WEB_URLS);
			// Mentions matched by USER_MATCHER become links under the twidroidprofile scheme, with
			// their text rewritten by transformFilter.
			Linkify.addLinks(holder.text, TwitterApiPlus.USER_MATCHER, "twitter://com.braratra.twidroidprofile/", null, transformFilter);

			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ctx, TwidroidProfile.class);
					TwidroidActivity.setIPCUsername((String)arg0.getTag());
					ctx.startActivity(intent);
				}
			});

			try {
				// When getImage returns false the icon is cleared, so a recycled row does not keep
				// the previous avatar.
				if (ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + tweet.getAvatarHash(), tweet.getProfileImageUrl().toString(), mHandler) == false) {
					holder.icon.setImageDrawable(null);
				}
				holder.sender.setText(tweet.name);
				holder.date.setText(tweet.screenName);
			} catch (Exception e) {

			}
		}

		return convertView;
	}

	/**
	 * Empties the list so that fillBuffer starts again from page 0.
	 */
	public void reload() {
		users.clear();
		hasMoreUsers = true;
		fillBuffer();
	}

	static class ViewHolder {
		TextView text;
		ImageView icon;
		TextView sender;
		TextView source;
		TextView date;
		TextView following;
		Button followButton;
	}
}
