/*
 * Binds tweet rows to a list view: text with custom profile links, plixi/twitpic thumbnails,
 * cached avatars, a source or reply line, a location dot and mention/retweet backgrounds. When
 * hasMoreUsers is true, getCount reports one extra trailing row. Binding that row finds no tweet
 * at its index, so getView inflates a load-more view and calls fillBuffer. fillBuffer runs
 * LoadMoreAdapter.loadmore on a new thread and posts the appended batch back through mHandler.
 * List and flag changes made from other threads are posted to mHandler so they reach
 * notifyDataSetChanged on the handler's thread.
 */
package com.braratra.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.R;
import com.braratra.TwidroidActivity;
import com.braratra.Favorites;
import com.braratra.ListTimeline;
import com.braratra.TwidroidPreferences;
import com.braratra.TwidroidProfile;
import com.braratra.misc.MyLinkify;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.ImageCache;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

@SuppressWarnings("unchecked")
public class TweetAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views so a recycled row skips findViewById; it is stored as the row
	 * view's tag.
	 */
	public static class ViewHolder {
		public TextView text;
		public TextView sender;
		public TextView source;
		public TextView date;
		public ImageView icon;
		public ImageView dot;
		public ImageView image1;
		public ImageView retweet;
		public View context_holder;
		public View seperator;
	}

	protected TwidroidActivity twidroid;
	protected LayoutInflater mInflater;
	protected List tweets;
	/**
	 * One shared field reassigned by every getView call, so it only refers to the row currently
	 * being bound.
	 */
	protected ViewHolder holder;
	protected long highLightTweetId = -1;
	Handler mHandler;
	boolean displayScreenNames;
	boolean enableAvatars;
	int fontSize = 12;
	/**
	 * When true, getCount adds one trailing load-more row after the tweets.
	 */
	protected boolean hasMoreUsers = false;
	protected boolean invertColors = true;
	Linkify.TransformFilter transformFilter;
	/**
	 * Holds the tweet most recently bound by getView.
	 */
	TwitterApiWrapper.Tweet tweet;
	static String label_from = " from ";
	static String label_in_reply_to = " in reply to ";
	String retweetText = "Retweeted by ";
	/**
	 * Refreshed by getView and setTweets; the avatar staleness check measures file age against it.
	 */
	long systemMillis = System.currentTimeMillis();
	long treatAsNewTweet = System.currentTimeMillis();
	int currentPosition = 0;
	/**
	 * Set while a background load is running so fillBuffer does not start a second one; it is
	 * cleared on the handler thread.
	 */
	boolean isFillBuffer = false;
	Long tweetlong = Long.valueOf(0);
	File avatarFile;
	LoadMoreAdapter loadmoreadapter;

	public TweetAdapter() {
	}

	public TweetAdapter(List<TwitterApiWrapper.Tweet> tweets, Handler mHandler, int fontSize, boolean displayScreenNames, TwidroidActivity twidroid, boolean enableAvatars,
			boolean invertColors) {
		this.mInflater = LayoutInflater.from(twidroid);
		this.tweets = tweets;
		this.fontSize = fontSize;
		this.mHandler = mHandler;
		this.twidroid = twidroid;
		this.displayScreenNames = displayScreenNames;
		this.enableAvatars = enableAvatars;
		this.hasMoreUsers = false;
		this.invertColors = invertColors;
		// Trims the matched text and drops its first character, so " @bob" becomes "bob".
		transformFilter = new Linkify.TransformFilter() {
			public String transformUrl(Matcher match, String url) {
				return url.trim().substring(1);
			}
		};
		systemMillis = System.currentTimeMillis();
		retweetText = "\u2022 " + twidroid.getText(R.string.info_retweettext).toString() + " ";
		label_from = " " + twidroid.getText(R.string.tweet_label_from) + " ";
		label_in_reply_to = " " + twidroid.getText(R.string.tweet_label_in_reply_to) + " ";
	}

	public List<TwitterApiWrapper.Tweet> getTweets() {
		return tweets;
	}

	public void setTreatAsNewTweet(long treatAsNewTweet) {
		this.treatAsNewTweet = treatAsNewTweet;
	}

	public void setLoadMore(boolean hasMoreUsers) {
		this.hasMoreUsers = hasMoreUsers;
		notifyDataSetChanged();
	}

	/**
	 * Keeps the given list reference rather than a copy, so later adds change the caller's list.
	 */
	public void setTweets(List<TwitterApiWrapper.Tweet> tweets) {
		this.tweets = tweets;
		systemMillis = System.currentTimeMillis();
		notifyDataSetChanged();
	}

	/**
	 * The add and the refresh both run on the handler thread.
	 */
	public void addTweet(Object tweet) {
		mHandler.post(new Runnable() {
			public void run() {
				tweets.add(tweet);
				notifyDataSetChanged();
			}
		});

	}

	public void addThreadedList(List<TwitterApiWrapper.Tweet> newtweets) {
		mHandler.post(new Runnable() {
			public void run() {
				if (newtweets != null) {
					tweets.addAll(newtweets);
					// A non-empty batch keeps the load-more row, and an empty batch removes it,
					// which stops further loads. A null batch leaves the flag unchanged.
					hasMoreUsers = newtweets.size() > 0;
				}
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Without a LoadMoreAdapter this only drops the trailing row. Otherwise it loads only when no
	 * load is running and the list is non-empty.
	 */
	public void fillBuffer() {
		if (loadmoreadapter == null) {
			hasMoreUsers = false;
			this.notifyDataSetChanged();
			hasMoreUsers = false;
		}
		else {
			if (!isFillBuffer && tweets.size() > 0) {
				isFillBuffer = true;
				new Thread(new Runnable() {
					public void run() {
						try {
							// Runs off the handler thread. A null result appends nothing, but
							// isFillBuffer is still reset in finally.
							List<TwitterApiWrapper.Tweet> newtweets = loadmoreadapter.loadmore();
							if (newtweets != null)
								addThreadedList(newtweets);
						} catch (Exception e) {
							// A failed load removes the load-more row so it is not retried on
							// every bind.
							e.printStackTrace();
							mHandler.post(new Runnable() {
								public void run() {
									hasMoreUsers = false;
									notifyDataSetChanged();
								}
							});
						}
						finally{
							// Posted after addThreadedList's own post on the same handler queue,
							// so the flag clears only after the batch has been appended.
							mHandler.post(new Runnable() {
								public void run() {
									isFillBuffer = false;
								}
							});
						}						
					}
				}).start();
			}
		}
	}

	public int getCount() {
		// For example, 20 tweets with hasMoreUsers true give 21 rows.
		return tweets == null ? 0 : hasMoreUsers ? tweets.size() + 1 : tweets.size();
	}

	public Object getItem(int position) {
		try {
			// Past the end, which is the load-more row, this returns the boxed position instead of
			// a tweet.
			return tweets.get(position);
		} catch (IndexOutOfBoundsException e) {
			return position;
		}
	}

	public long getItemId(int position) {
		try {
			// The load-more row uses its position as its id.
			return ((TwitterApiWrapper.Tweet) tweets.get(position)).id;
		} catch (IndexOutOfBoundsException e) {
			return position;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		systemMillis = System.currentTimeMillis();

		// Rebuilds when nothing is recycled or when the recycled view is a load-more row, which
		// has no R.id.text.
		if (convertView == null || convertView.findViewById(R.id.text) == null) {
			if (enableAvatars)
				convertView = mInflater.inflate(R.layout.list_item_tweet, null);
			else
				convertView = mInflater.inflate(R.layout.list_item_tweet_textonly, null);

			holder = new ViewHolder();

			holder.context_holder = convertView.findViewById(R.id.context_holder);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.seperator = convertView.findViewById(R.id.sep);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			
			// Light text colours for a dark background.
			if(invertColors){
				holder.text.setTextColor(Color.WHITE);
				holder.source.setTextColor(Color.LTGRAY);
				holder.date.setTextColor(Color.LTGRAY);
			}
			
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender = (TextView) convertView.findViewById(R.id.sender);
			holder.dot = (ImageView) convertView.findViewById(R.id.dot);
			holder.image1 = (ImageView) convertView.findViewById(R.id.tweet_image_1);
			// The icon is hidden but still gets its listener, so the later binding code can run
			// unchanged.
			if (!enableAvatars) {
				holder.icon.setVisibility(View.GONE);
			}

			// Reads the tags set at the end of getView: Favorites and ListTimeline use the
			// position, other activities the tweet id.
			holder.icon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// Favorites and ListTimeline read a list position, the other screens a tweet id
						twidroid.setCurrentStatus(twidroid instanceof Favorites || twidroid instanceof ListTimeline
								? (Integer) v.getTag(R.id.icon) : (Long) v.getTag());
						Intent profile = new Intent(twidroid, TwidroidProfile.class);
						TwidroidActivity.setIPCUsername(twidroid.currentStatus.user_screenname);
						TwidroidActivity.setIPCAccountId(twidroid.currentStatus.account_id);
						twidroid.startActivity(profile);
					} catch (Exception e) {
						// Any failure, such as a missing or mistyped tag, is logged and the click
						// is ignored.
						Log.i("ImageCache", "Empty Image Tag");
					}
				}
			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// Fails for the trailing load-more row, whose index equals tweets.size().
			tweet = (TwitterApiWrapper.Tweet) tweets.get(position);
		}
		catch (Exception e1) {
			if (tweets.size() > 0)
				fillBuffer();
			
			// The returned view has no holder tag and no R.id.text, so the check above rebuilds
			// the row if it is recycled.
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}

		holder.text.setText(tweet.text);
		if (tweet.text.contains("http://plixi")) {
			Matcher m = MyLinkify.PLIXI_IMAGE_URL_PATTERN.matcher(tweet.text);
			// Cleared first so a recycled row does not keep the previous tweet's thumbnail.
			holder.image1.setImageDrawable(null);
			if (m.find()) {
				String imgurl = m.group();
				ImageCache.getImage(this, holder.image1, TwidroidPreferences.imageCachePath + Uri.parse(imgurl).getLastPathSegment(),
						"http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=thumbnail&url=" + imgurl, mHandler);
			}
		} else if (tweet.text.contains("http://twitpic")) {
			Matcher m = MyLinkify.TWITPIC_IMAGE_URL_PATTERN.matcher(tweet.text);
			holder.image1.setImageDrawable(null);
			if (m.find()) {
				String imgurl = m.group();
				// The cache file is named after the URL's last path segment, and the download uses
				// the pattern's first capture group.
				ImageCache.getImage(this, holder.image1, TwidroidPreferences.imageCachePath + Uri.parse(imgurl).getLastPathSegment(), "http://twitpic.com/show/mini/"
						+ m.group(1), mHandler);
			}
		} else
			holder.image1.setImageDrawable(null);

		MyLinkify.addCustomLinks(holder.text, "twitter://com.braratra.twidroidprofile/", null, null);

		try {
			if (enableAvatars) {
				// Avatars are cached under imageCachePath in a file named by getAvatarHash.
				avatarFile = new File(TwidroidPreferences.imageCachePath + tweet.getAvatarHash());

				if (avatarFile.exists() && avatarFile.length() > 0) {
					try {
						holder.icon.setImageURI(Uri.parse(TwidroidPreferences.imageCachePath + avatarFile.getName()));
						// reload cached avatars that have become stale
						if (avatarFile.lastModified() < systemMillis - 10200000L) {
							ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar, mHandler);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// When getImage returns false, the icon is cleared so the recycled row does
					// not keep an earlier avatar.
					if (!ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + tweet.getAvatarHash(), tweet.user_avatar, mHandler)) {
						holder.icon.setImageDrawable(null);
					}
				}
			}
			holder.date.setText(TwitterApiPlus.getCreatedAsDistance(tweet.createdAt));
			// A retweet shows "retweetText + username". Otherwise the row shows the reply label if
			// reply_user is set and is not the string "null", and the source label if not.
			if (tweet.retweeted_status_id > 0)
				holder.source.setText(retweetText + tweet.retweeted_username);
			else
				holder.source.setText("\u2022" + ((tweet.reply_user == null || tweet.reply_user.equals("null")) ? label_from + tweet.source : label_in_reply_to + tweet.reply_user));

			// The dot appears only for a positive latitude.
			if (tweet.latitude > 0)
				holder.dot.setVisibility(View.VISIBLE);
			else
				holder.dot.setVisibility(View.GONE);

			// A mention takes precedence over a retweet background.
			if (tweet.is_mention)
				holder.context_holder.setBackgroundResource(invertColors?R.drawable.tweet_type_mention_inverted:R.drawable.tweet_type_mention);
			else if (tweet.retweeted_status_id > 0) {
				holder.context_holder.setBackgroundResource(invertColors?R.drawable.tweet_type_retweet_inverted:R.drawable.tweet_type_retweet);
			} else
				holder.context_holder.setBackgroundDrawable(null);

			holder.sender.setText(displayScreenNames ? tweet.user_name : tweet.user_screenname);

			// Two tags are set: the default tag holds the tweet id as a Long, and the R.id.icon
			// tag holds the position as an Integer.
			tweetlong = tweet.id;
			holder.icon.setTag(tweetlong);
			holder.icon.setTag(R.id.icon, position);
		} catch (Exception e) {

		}

		return convertView;
	}

	public void openTweetMenu(final long tweetId) {
		// An id of 0 is ignored. Otherwise the status is set first, then dialog 30 is shown on the
		// handler thread.
		if (tweetId != 0)
			try {
				twidroid.setCurrentStatus(tweetId);
				mHandler.post(new Runnable() {
					public void run() {
						twidroid.myShowDialog(30);
					}
				});
			} catch (Exception e) {
			}
	}

	public void setLoadMoreAdapter(LoadMoreAdapter loadmoreadapter) {
		this.loadmoreadapter = loadmoreadapter;
	}

	/**
	 * Subclasses supply loadmore, which fillBuffer calls on a background thread. getMaxId gives
	 * the last tweet's id, or 0 when the list is empty.
	 */
	public static abstract class LoadMoreAdapter {
		TweetAdapter adapter;

		public LoadMoreAdapter(TweetAdapter adapter) {
			this.adapter = adapter;
		}

		public long getMaxId() {
			return (adapter.tweets.size() == 0) ? 0 : ((TwitterApiWrapper.Tweet) adapter.tweets.get(adapter.tweets.size() - 1)).id;
		}

		public abstract List<TwitterApiWrapper.Tweet> loadmore();
	}

	public boolean isLoadMore() {
		return hasMoreUsers;
	}

	public void setHighLightTweetId(long highLightTweetId) {
		this.highLightTweetId = highLightTweetId;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}

}
