package com.braratra;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.adapter.LinkExplorerTweetAdapter;
import com.braratra.misc.MyLinkify;
import com.braratra.ui.AccountSpinner;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Link Explorer, the landscape companion of the timeline: the stored tweets that hold a link are
 * listed on the left, and the page of the selected tweet's link is shown on the right (the live
 * preview of TwidroidActivity). The row dots tell whether a link is loading (yellow) or loaded
 * (green); the link of the next tweet is loaded ahead in a hidden view.
 *
 * Extras: tweet_id, the tweet to open with (else the next older one with a link);
 * last_visibleItem_position, the timeline row shown when no tweet was selected; account_id, the
 * timeline column (-1 all accounts, else the index of the account). Turning the device back to
 * portrait, or Back, returns to the timeline at the tweet last viewed here.
 */
public class LinkExplorer extends TwidroidActivity {
	static final String TAG = "TwidroydLinkExplorer";
	/** Only links in the tweets this far below the current one are loaded ahead. */
	static final int PRE_CACHE_AHEAD = 3;
	/** DBgetTimeline filter: only tweets with links. */
	static final int ONLY_LINKS = 1;
	/** DBgetTimeline filter: all tweets. */
	static final int ALL_TWEETS = -1;

	int column = -1;
	int account_id = -1;
	WebView cachingWebView;
	TextView title_text;
	/** The tweet whose link the hidden view is loading, null when it is idle. */
	TwitterApiWrapper.Tweet cachingTweet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// without an account TwidroidActivity has already handed over to the splash screen
		if (isFinishing())
			return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_link_explorer);

		title_text = (TextView) findViewById(R.id.title_text);
		cachingWebView = (WebView) findViewById(R.id.caching_webview);
		// the tweet dialog picks accounts through the spinner; the column comes with the intent
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);

		getListView().setEmptyView(findViewById(R.id.empty));
		listadapter = new LinkExplorerTweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this,
				prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		setListAdapter(listadapter);

		initLivePreview();

		// a tap shows the row's link, a long press opens the tweet dialog
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position < tweetlists.size()) {
					selectItem(position);
					start_pre_cache();
				}
			}
		});
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (position < tweetlists.size() && setCurrentStatus(id)) {
					myShowDialog(DIALOG_TWEET);
					return true;
				}
				return false;
			}
		});

		readExtras(getIntent());
		showTweets(true);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// started again from the timeline (SINGLE_TOP): go to the tweet selected there
		setIntent(intent);
		readExtras(intent);
		showTweets(true);
	}

	void readExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		jump_to_tweet_id = -1;
		last_visibleItem_position = 0;
		column = -1;
		if (extras != null) {
			jump_to_tweet_id = extras.getLong("tweet_id", -1);
			last_visibleItem_position = extras.getInt("last_visibleItem_position", 0);
			column = extras.getInt("account_id", -1);
		}
		account_id = -1;
		if (column >= 0 && column < accountSpinner.getCount()) {
			accountSpinner.setSelection(column);
			account_id = accountSpinner.getCurrentAccountId();
		} else {
			column = -1;
		}
		title_text.setText(column == -1 && accountSpinner.isMultiAccount() ? getText(R.string.title_all_accounts)
				: accountSpinner.getSelectedAccount().toString());
	}

	/**
	 * Reads the column's tweets with links from the database and selects the tweet to start with.
	 */
	@Override
	public void showTweets(final boolean jump_to_timeline) {
		final long jump_id = jump_to_tweet_id;
		final int visible_position = last_visibleItem_position;
		new Thread(new Runnable() {
			public void run() {
				long start_id = jump_id;
				// no tweet selected in the timeline: start at its first visible row
				if (start_id <= 0) {
					List<TwitterApiWrapper.Tweet> timeline = capi.DBgetTimeline(account_id, -1, ALL_TWEETS);
					if (visible_position >= 0 && visible_position < timeline.size())
						start_id = timeline.get(visible_position).id;
				}
				final List<TwitterApiWrapper.Tweet> tweets = capi.DBgetTimeline(account_id, start_id, ONLY_LINKS);
				final long select_id = start_id;
				mHandler.post(new Runnable() {
					public void run() {
						tweetlists = tweets;
						listadapter.setTweets(tweets);
						if (jump_to_timeline && tweets.size() > 0) {
							// newest first: the tweet itself or the next older one
							int position = tweets.size() - 1;
							for (int i = 0; i < tweets.size(); i++) {
								if (select_id <= 0 || tweets.get(i).id <= select_id) {
									position = i;
									break;
								}
							}
							selectItem(position);
							getListView().setSelection(position);
							start_pre_cache();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void selectItem(int position) {
		if (position < 0 || position >= tweetlists.size())
			return;
		if (setCurrentStatus(((TwitterApiWrapper.Tweet) tweetlists.get(position)).id))
			super.selectItem(position);
	}

	/**
	 * Loads the link of the next tweets whose link is not loaded yet into the hidden view, which
	 * puts the page into the web cache the preview reads first.
	 */
	@Override
	protected void start_pre_cache() {
		if (cachingWebView == null || listadapter == null || cachingTweet != null)
			return;
		int current = listadapter.getCurrentPosition();
		for (int i = current + 1; i < tweetlists.size() && i <= current + PRE_CACHE_AHEAD; i++) {
			final TwitterApiWrapper.Tweet tweet = (TwitterApiWrapper.Tweet) tweetlists.get(i);
			if (tweet.in_cache != -1)
				continue;
			Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(tweet.getText());
			if (!m.find())
				continue;
			String url = (tweet.target_url != null) ? tweet.target_url : m.group();
			if (!url.startsWith("http://"))
				continue;

			tweet.in_cache = 0;
			cachingTweet = tweet;
			listadapter.notifyDataSetChanged();
			cachingWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (cachingTweet != tweet)
						return;
					cachingTweet = null;
					tweet.in_cache = 1;
					listadapter.notifyDataSetChanged();
				}
			});
			Log.i(TAG, "pre-caching " + url);
			cachingWebView.loadUrl(sanitizeUrlForView(url));
			// one page at a time; the next selection goes on from there
			return;
		}
	}

	/**
	 * Hands the tweet viewed last to the timeline, which scrolls to it, and closes the explorer.
	 */
	void backToTimeline() {
		Intent intent = new Intent(this, TwidroidClient.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (currentStatus != null)
			intent.putExtra("tweet_id", currentStatus.id);
		startActivity(intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			backToTimeline();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToTimeline();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * There is no tweet box here, so "@" opens no name list.
	 */
	@Override
	public boolean handleATKeywithAutocompleteDialog(int level, KeyEvent msg) {
		return false;
	}

	@Override
	protected void onDestroy() {
		if (cachingWebView != null)
			cachingWebView.stopLoading();
		super.onDestroy();
	}
}
