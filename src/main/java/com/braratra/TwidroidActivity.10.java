package com.braratra;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.misc.MyLinkify;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwidroidActivity extends ListActivity implements
		SensorEventListener {
	static String TAG = "TwidroydActivity";
	static TwitterApiPlus capi = null;
	AccountSpinner accountSpinner;
	public TwitterApiWrapper.Tweet currentStatus;
	public Handler mHandler;
	public TwidroidPreferences prefs;
	protected String popupMessage = "Connection failed.";
	ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();
	boolean isLivePreviewEnabled = false;
	int selectable_item = 0;

	/**
	 * Callback with two flags; the meaning of each flag is up to the caller.
	 */
	public interface ReadyListener {
		public void ready(boolean first, boolean second);
	}

	// Options dialog for a selected tweet: buttons for the links in its text
	// and for the actions on it.
	public class TweetDialog extends Dialog {
		protected LayoutInflater mInflater;
		Context ctx;
		LinearLayout layout;

		public TweetDialog(Context context) {
			super(context);
			ctx = context;
			mInflater = LayoutInflater.from(ctx);
		}

		/**
		 * Rebuilds tweetlinkarr from the tweet text and adds one button per entry: web links
		 * first, then @ mentions, then hashtags, each in text order.
		 */
		public void populateLinks(LinearLayout buttonHolder) {
			LayoutInflater mInflater = LayoutInflater
					.from(TwidroidActivity.this.getBaseContext());
			tweetlinkarr = new ArrayList<CharSequence>();
			Pattern p = MyLinkify.WEB_URL_PATTERN;
			Matcher m = p.matcher(currentStatus.getText());

			while (m.find()) {
				tweetlinkarr.add(m.group());
			}

			Pattern p1 = TwitterApiPlus.USER_MATCHER;
			m = p1.matcher(currentStatus.getText());
			// The loop ends at the first match whose trimmed length is 1 or less, so later
			// mentions in the same text are not listed.
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}

			p1 = TwitterApiPlus.HASHTAG_MATCHER;
			m = p1.matcher(currentStatus.getText());
			while (m.find() && m.group().trim().length() > 1) {
				Log.i(TAG, "Matcher: " + m.group());
				tweetlinkarr.add(m.group());
			}

			// Clearing first keeps buttons from piling up, since onStart calls this on every
			// showing.
			buttonHolder.removeAllViews();
			Object[] mychars = tweetlinkarr.toArray();
			Button b;
			for (Object mygroup : mychars) {
				Log.i(TAG, "Button Title: " + ((String) mygroup).trim());
				b = (Button) mInflater.inflate(R.layout.referencebutton, null);
				// The click handler reads the action back from this trimmed label, so the label
				// text decides what the button does.
				b.setText(((String) mygroup).trim());
				if (((String) mygroup).trim().startsWith("@")) {
					b.setCompoundDrawablesWithIntrinsicBounds(
							getBaseContext().getResources().getDrawable(
									R.drawable.tweet_viewprofile), null, null,
							null);
				} else {
					b.setCompoundDrawablesWithIntrinsicBounds(
							getBaseContext().getResources().getDrawable(
									R.drawable.tweet_view), null, null, null);
				}
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TweetDialog.this.dismiss();
						// Removing the managed dialog makes the next showing build a fresh one.
						TwidroidActivity.this.removeDialog(81);
						String group = ((Button) v).getText().toString();
						if (group.trim().startsWith("@")) {
							// Show profile or list
							if (!group.trim().contains("/")) {
								group = "twitter://com.braratra.twidroidprofile/"
										+ group.trim().substring(1);
								showProfile(group,
										currentStatus.account_id);
								trackEvent("tweetdialog", "open_profile");
							} else {
								setIpc_listuri("/" + group.trim().substring(1));
								Intent intent = new Intent(
										TwidroidActivity.this,
										ListTimeline.class);
								TwidroidActivity.this.startActivity(intent);
								trackEvent("tweetdialog", "open_list");
							}
						} else if (group.trim().startsWith("#")) {
							// Search
							performSearch(group.trim(), accountSpinner
									.getCurrentAccountId());
							trackEvent("tweetdialog", "hashtag", group);
						} else {
							if (!group.startsWith("http")) {
								group = "http://" + group;
							}
							Uri uri = Uri.parse(group);
							trackEvent("tweetdialog", "url", group);

							// The host check is a substring test, so it matches anywhere in the
							// URL.
							if (group.contains("http://tweetphoto.com")
									|| group.contains("http://plixi.com")) {
								Intent intent = new Intent(TwidroidActivity.this,
										PlixiPreview.class);
								intent.setData(uri);
								TwidroidActivity.this.startActivity(intent);
							} else {
								if (prefs.isEnableInlineBrowser()
										&& !uri.getScheme()
												.equals("market")) {
									Intent intent = new Intent(
											TwidroidActivity.this,
											ImagePreview.class);
									intent.setData(uri);
									TwidroidActivity.this.startActivity(intent);
								} else {
									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW, uri);
									intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
									// The browser is given this package as the application id so
									// it can reuse one window for links from this app.
									intent.putExtra(
											Browser.EXTRA_APPLICATION_ID,
											TwidroidActivity.this.getPackageName());
									TwidroidActivity.this.startActivity(intent);
								}

							}
						}
					}
				});
				buttonHolder.addView(b);
				View divider = new View(TwidroidActivity.this.getBaseContext());
				// This findViewById is the dialog's own, so the dialog_tweet layout must contain
				// referenceDivider.
				divider.setLayoutParams(findViewById(R.id.referenceDivider)
						.getLayoutParams());
				divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
				buttonHolder.addView(divider);
				buttonHolder.invalidate();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_tweet);
			setTitle(getText(R.string.dialogtitle_tweet_options));
			layout = (LinearLayout) findViewById(R.id.list);
		}

		@Override
		public void onStart() {
			// The API works as the tweet's sender account when that user is one of ours. Otherwise
			// it falls back to the account that loaded the tweet, and the spinner is moved to
			// match through the handler.
			if (!getCachedApi().setAccountByUserId(
					(int) currentStatus.sender_id)) {
				final int order_id = getCachedApi()
						.getAccountOrderIdFromAccountId(
								currentStatus.account_id);
				if (accountSpinner != null) {
					mHandler.post(new Runnable() {
						public void run() {
							accountSpinner.setSelection(order_id);
						}
					});
				}
				getCachedApi().setAccountById(order_id);
			}
			populateLinks((LinearLayout) findViewById(R.id.links));

			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentStatus != null) {
						showProfile(currentStatus.user_screenname,
								currentStatus.account_id);
					}
					TweetDialog.this.dismiss();
				}
			});

			Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
			buttonCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetCopyToClipBoard();
					TweetDialog.this.dismiss();
				}
			});

			if (isLivePreviewEnabled) {

				Button livePreviewStart = (Button) findViewById(R.id.livePreviewStart);
				livePreviewStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLivePreviewWindow(true);
						selectItem(selectable_item);
						TweetDialog.this.dismiss();
					}
				});
			} else {
				findViewById(R.id.livePreviewStart)
						.setVisibility(View.GONE);
				findViewById(R.id.livePreviewStartDivider).setVisibility(
						View.GONE);
			}

			Button buttonConversation = (Button) findViewById(R.id.buttonViewConv);
			buttonConversation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TwidroidActivity.this,
							ConversationView.class);
					setIpc_tweet_id(currentStatus.id);
					setIPCAccountId(currentStatus.account_id);
					TwidroidActivity.this.startActivity(intent);
					TweetDialog.this.dismiss();

				}
			});
			View buttonConversationDidvider = (View) findViewById(R.id.buttonViewConvDivider);
			// The conversation button is offered only for replies, that is, when the reply-to id
			// is above 0.
			if (currentStatus.in_reply_to_status_id > 0) {
				buttonConversation.setVisibility(View.VISIBLE);
				buttonConversationDidvider.setVisibility(View.VISIBLE);
			} else {
				buttonConversation.setVisibility(View.GONE);
				buttonConversationDidvider.setVisibility(View.GONE);
			}

			Button buttonMap = (Button) findViewById(R.id.buttonMap);
			buttonMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = getBaseContext();
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							android.net.Uri
									.parse("http://maps.google.com/maps?q="
											+ currentStatus.latitude + ","
											+ currentStatus.longitude + " "));
					intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID,
							context.getPackageName());
					TwidroidActivity.this.startActivity(intent);
					TweetDialog.this.dismiss();
					trackEvent("tweet", "show_map");

				}
			});
			View buttonMapDidvider = (View) findViewById(R.id.buttonMapDivider);
			// Both coordinates must be non-zero. A tweet at latitude 0, longitude 10 therefore
			// gets no map button.
			if (currentStatus.latitude != 0 && currentStatus.longitude != 0) {
				buttonMap.setVisibility(View.VISIBLE);
				buttonMapDidvider.setVisibility(View.VISIBLE);
			} else {
				buttonMap.setVisibility(View.GONE);
				buttonMapDidvider.setVisibility(View.GONE);
			}

			Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
			buttonReTweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetRetweet();
					TweetDialog.this.dismiss();
				}
			});

			Button buttonReTweetWithComment = (Button) findViewById(R.id.buttonReTweetwithComment);
			buttonReTweetWithComment
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tweetRetweetWithComment();
							TweetDialog.this.dismiss();
						}
					});

			Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
			buttonDirect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDirectMessage(TwidroidActivity.this.currentStatus.user_screenname);
					TweetDialog.this.dismiss();
				}
			});

			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first closes the dialog before the network call and any error
					// dialog.
					TweetDialog.this.dismiss();
					if (!getCachedApi().setAccountByUserId(
							(int) TwidroidActivity.this.currentStatus.sender_id)) {
						final int order_id = getCachedApi()
								.getAccountOrderIdFromAccountId(
										TwidroidActivity.this.currentStatus.account_id);
						if (accountSpinner != null) {
							mHandler.post(new Runnable() {
								public void run() {
									accountSpinner.setSelection(order_id);
								}
							});
						}
						getCachedApi().setAccountById(order_id);
					}

					try {
						capi.getTwitterApi().destroyTweet(
								TwidroidActivity.this.currentStatus.id);
						// The cached copy is removed only after the server delete returns without
						// an exception.
						deleteCachedTweet(TwidroidActivity.this.currentStatus.id);
						Toast.makeText(TwidroidActivity.this,
								getText(R.string.info_tweet_deleted),
								Toast.LENGTH_LONG).show();
					} catch (TwitterException e) {
						try {
							// Only this server message changes popupMessage. Any other
							// TwitterException leaves it at its earlier value.
							if (e.toString().contains(
									"You may not delete another user's status.")) {
								popupMessage = getText(
										R.string.alert_cant_delete_others_tweets)
										.toString();
							}
							myShowDialog(1);
						} catch (Exception ee) {
							// If showing the dialog directly throws, it is posted to the handler
							// instead, and the return skips the timeline refresh.
							mHandler.post(new Runnable() {
								public void run()
								{
									myShowDialog(1);
								}
							});
							return;
						}
					} catch (Exception e) {
					}

					try
					{
						trackEvent("tweet", "delete");
						// This also runs after a non-Twitter exception, which is swallowed above,
						// and after a handled TwitterException.
						showTweets(true);
					}
					catch(Exception e)
					{
						mHandler.post(new Runnable() {
							public void run() 
							{
								myShowDialog(1);
							}
						});
						
					}

				}

			});

			Button buttonSpam = (Button) findViewById(R.id.buttonSpam);
			buttonSpam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myShowDialog(376);
					trackEvent("tweet", "report_spam");
					TweetDialog.this.dismiss();
				}

			});

			Button buttonReply = (Button) findViewById(R.id.buttonReply);
			buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReply();
					TweetDialog.this.dismiss();
				}
			});

			Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
			buttonReplyAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReplyAll();
					TweetDialog.this.dismiss();
				}
			});
			View buttonReplyAllDivider = (View) findViewById(R.id.referenceDividerReplyAll);

			Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
			buttonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeFavorite(currentStatus);
					TweetDialog.this.dismiss();
				}
			});

			Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
			buttonUnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					destroyFavorite(currentStatus);
					TweetDialog.this.dismiss();
				}
			});

			if (currentStatus.favorite) {
				buttonFavorite.setVisibility(View.GONE);
				buttonUnFavorite.setVisibility(View.VISIBLE);
			} else {
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonUnFavorite.setVisibility(View.GONE);
			}

			Button buttonShare = (Button) findViewById(R.id.buttonShare);
			buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetShare();
					TweetDialog.this.dismiss();
				}
			});

			// Delete is offered only for tweets sent by the active account. Spam reporting is
			// offered only for tweets from anyone else.
			if (getCachedApi().getAccount().getUser_id() == currentStatus.sender_id) {
				buttonDelete.setVisibility(View.VISIBLE);
				buttonSpam.setVisibility(View.GONE);
			} else {
				buttonDelete.setVisibility(View.GONE);
				buttonSpam.setVisibility(View.VISIBLE);
			}
			// split drops trailing empty strings, so "hi @" gives length 1 and hides Reply all,
			// while "@bob hi" gives length 2 and shows it.
			if (currentStatus.getText().split("@").length > 1) {
				buttonReplyAll.setVisibility(View.VISIBLE);
				buttonReplyAllDivider.setVisibility(View.VISIBLE);
			} else {
				buttonReplyAll.setVisibility(View.GONE);
				buttonReplyAllDivider.setVisibility(View.GONE);
			}
			if (currentStatus.is_public) {
				buttonReTweet.setVisibility(View.VISIBLE);
			} else {
				buttonReTweet.setVisibility(View.GONE);
			}
			buttonProfile.setVisibility(View.VISIBLE);
			buttonReTweet.setVisibility(View.VISIBLE);
			buttonDirect.setVisibility(View.VISIBLE);
			buttonReply.setVisibility(View.VISIBLE);
			
			((ScrollView) findViewById(R.id.scrollView)).scrollTo(0, 0);
			
		}
	}
}
