/*
 * Shows one user's profile. onCreate takes the username from the intent data or from the shared
 * IPC state, then builds a two-part list header: a profile panel and a column title. onStart calls
 * showTweets, which fetches the user, the avatar, the relationship flags and the recent timeline
 * on a worker thread and posts each UI update through mHandler. selectColumn swaps the list
 * adapter between a count summary, the timeline, followers, friends and favorites. Menu actions
 * either hand off to other activities through IPC setters or open dialogs built in onCreateDialog.
 * The list-membership code switches the API account to each list's owner and restores the active
 * account in a finally block.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.velratra.android.twitter.TwitterListArray;
import com.braratra.adapter.FavoritesAdapter;
import com.braratra.adapter.FollowersAdapter;
import com.braratra.adapter.FriendsAdapter;
import com.braratra.adapter.TweetAdapter;
import com.braratra.ui.AccountSpinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TwidroidProfile extends TwidroidActivity {
	/**
	 * Dialog ids that onCreateDialog builds itself. They are reached only after
	 * super.onCreateDialog returns null for the id.
	 */
	static final int DIALOG_LOCATION_UPDATE = 701;
	static final int DIALOG_BIO_UPDATE = 702;
	static final int DIALOG_URL_UPDATE = 703;
	static final int DIALOG_MY_PROFILES = 704;
	static final int DIALOG_FOLLOW_PROFILES = 705;
	static final int DIALOG_SHOW_LISTS = 706;
	static final int DIALOG_LISTMEMBER = 707;
	/**
	 * Profile fetched by showTweets on a worker thread and null until then. The menu, column 0,
	 * the edit dialogs and the list-membership code all read it.
	 */
	TwitterApiWrapper.User user;
	TextView title_text;
	TextView userFollowingLabel;

	int selected_column = 0;
	/**
	 * Every menu entry is added in group 0, so onPrepareOptionsMenu can drop and rebuild the whole
	 * set on each opening.
	 */
	private static final int UPDATE_PROFILE_IMAGE_MENU_ID = 2;
	private static final int BLOCK_USER_MENU_ID = 3;
	private static final int UNBLOCK_USER_MENU_ID = 4;
	private static final int FOLLOW_USER_MENU_ID = 5;
	private static final int UNFOLLOW_USER_MENU_ID = 6;
	private static final int SEND_DIRECT_MESSAGE_MENU_ID = 7;
	private static final int UPDATE_PROFILE_LOCATION_GPS = 8;
	private static final int UPDATE_PROFILE_LOCATION_MANUAL = 9;
	private static final int UPDATE_PROFILE_BIO = 10;
	private static final int UPDATE_PROFILE_URL = 11;
	private static final int MY_PROFILES = 13;
	private static final int SEND_TWEET_MENU_ID = 17;
	private final int REFRESH_MENU_ID = 61;
	private final int LISTS_MENU_ID = 62;
	private final int ADD_TO_LIST_MENU_ID = 63;
	private static final int MUTE_USER = 64;

	/**
	 * Account id taken from IPC in onCreate or picked in the profiles dialog. It is passed on with
	 * setIPCAccountId when this screen hands off to the tweet, reply or direct-message activities.
	 */
	int user_account_id;

	/**
	 * Cleared after list memberships are saved and after a connection failure in showTweets.
	 */
	boolean isUpdating = false;
	/**
	 * lists of the shown user, loaded for the lists dialog
	 */
	List<TwitterApiWrapper.TwitterList> current_twitter_list;

	/**
	 * cache of the membership hashmap
	 */
	HashMap<String, Boolean> users_list_memberships = new HashMap<String, Boolean>();
	/**
	 * Every list returned by getAllLists, filled by showLoadMembershipsDialog. ListMemberDialog
	 * builds one checkbox per entry, and each entry's URI is the key into users_list_memberships.
	 */
	TwitterListArray current_lists;

	/**
	 * Set synchronously at the start of showTweets. It controls the red muted-until label and
	 * whether the mute menu entry is offered.
	 */
	boolean isMuted = false;

	/**
	 * Left empty because onCreate sets the content view and header layout itself.
	 */
	public void assignLayout() {
	}
	
	/**
	 * Loads the profile in stages on one worker thread. First the user record and the avatar
	 * download, then a UI post for the header fields, then the follow and block state for other
	 * users, then 40 timeline tweets with a second UI post. Any failure ends in a dialog or in
	 * handleTwitterException_is_recoverable. jump_to_timeline is not read.
	 */
	@Override
	public void showTweets(boolean jump_to_timeline) {
		// Created lazily on first use. A Handler built with no arguments binds to the calling
		// thread's looper, and this method is reached from onStart, so posts run on the UI thread.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Read before the thread starts, so the label posted later reflects the mute state at the
		// time of the call.
		isMuted = (this.getCachedApi().isMutedU(this.current_username));
		showSpinner(true);
		new Thread (new Runnable() {
			public void run() {
				try {
					user = getCachedApi().getTwitterApi().show(current_username);
					
					// A null profile is turned into a TwitterException with code 0, so it takes
					// the same recovery path as API errors.
					if (user == null) {
						throw new TwitterException("Error getting user profile", 0);
					}
					// Needs user.id, so it must follow the fetch. It has to set isMe before the
					// relationship checks below decide whether to run.
					detectMyAccounts();
					if (user.getProfileImageUrl() != null) {
					// Builds a larger avatar URL by replacing the first "normal" with "bigger" and
					// the first "-48-" with "-96-". For example, ".../abc_normal.png" becomes
					// ".../abc_bigger.png". The file is stored under imageCachePath + "bigger_" +
					// the avatar hash, which is the same path the completion callback loads from.
					new HttpTransport.SaveResourceToLocalStorageTask(user.profileImageUrl.replaceFirst("normal", "bigger").replaceFirst("-48-", "-96-"), TwidroidPreferences.imageCachePath + "bigger_" + user.getAvatarHash(), null) {
						public void onDownloadComplete(String targetFileLocation) {
							mHandler.post(new Runnable() {
								public void run() {
									((ImageView)findViewById(R.id.user_avatar)).setImageURI(Uri.parse(TwidroidPreferences.imageCachePath + "bigger_" + user.getAvatarHash()));
									findViewById(R.id.user_avatar).setOnClickListener(new View.OnClickListener() {
										
										public void onClick(View arg0) {
											// Removes "_normal" for the full-size image. For
											// example, ".../abc_normal.png" opens as ".../abc.png"
											// in a browser started as a new task.
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getProfileImageUrl().toString().replaceFirst("_normal", "").replaceFirst("-48-", "-96-")));
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											i.putExtra("com.android.browser.application_id", getPackageName());
											startActivity(i);
										}
									});
								}
							});
						}
					}.start();
					}

					// The header is filled as soon as the user record arrives, before the
					// relationship and timeline requests finish.
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							// Column 0 needs a non-null user, which is now set, so this swaps in
							// the count summary adapter.
							selectColumn(0);
							((TextView)(findViewById(R.id.user_fullname))).setText(user.name);
							((TextView)(findViewById(R.id.user_screen_name))).setText(user.screenName);
							((TextView)(findViewById(R.id.user_bio))).setText(user.description);

							// Treats both a null location and the literal text "null" as absent
							// and hides the field.
							if (user.location == null || user.location.equals("null")) {
								((TextView)(findViewById(R.id.user_location))).setVisibility(View.GONE);
							} else {
								((TextView)(findViewById(R.id.user_location))).setVisibility(View.VISIBLE);
								((TextView)(findViewById(R.id.user_location))).setText(user.location);
							}
							
							// mutedUserTimeout is passed to new Date, so it is taken as
							// milliseconds since the epoch. The label shows it in the long
							// date-and-time format.
							if (isMuted) {
								((TextView)(findViewById(R.id.user_muted))).setText(getText(R.string.muted_until) + " " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG ).format(new Date(getCachedApi().mutedUserTimeout(current_username))));
								((TextView)(findViewById(R.id.user_muted))).setTextColor(Color.RED);
							} else {
								((TextView)(findViewById(R.id.user_muted))).setText("");
							}
							
							
							if (user.getWebsite() == null || user.getWebsite().toString().length() <= 5) {
								((View)(findViewById(R.id.user_website))).setVisibility(View.GONE);
							} else {
								((View)(findViewById(R.id.user_website))).setVisibility(View.VISIBLE);
								((TextView)(findViewById(R.id.user_website))).setText(user.getWebsite().toString());
								((View)(findViewById(R.id.user_website))).setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View arg0) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(user.getWebsite().toString()));
										i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.putExtra("com.android.browser.application_id", getPackageName());
										startActivity(i);
									}
								});

							}
						}
					});
					
					hideLoadingDialog();
					
					// For the user's own profile these requests are skipped, and isFollowing,
					// isBlocked and isDM keep whatever values they already had.
					if (!isMe) {
						isFollowing = capi.getTwitterApi().isFriendship(getCachedApi().getAccount().getUsername(), user.getScreenName()) ;
						isBlocked = capi.getTwitterApi().isBlocked(user.getScreenName());

						Log.i(TAG, " Is Friend? " + capi.getAccount().getUsername() + " <> "  + user.getScreenName());
						// isDM becomes true only when autocomplete is enabled and the cached API
						// does not list this user id as followed.
						if (prefs.isEnableAutocomplete() && !capi.isFollowing(user.getId())) isDM = true;
						else isDM = false;
					}

					// Fetches the newest 40 tweets, with 0L meaning no upper id bound. The second
					// UI post then hands them to the TweetAdapter.
					tweetlists = getCachedApi().getTwitterApi().getUserTimelineforProfile(current_username,40,0L);
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							((TweetAdapter) listadapter).setTweets(tweetlists);

							userFollowingLabel = ((TextView)(findViewById(R.id.user_following)));
							if (isMe) {
								userFollowingLabel.setText("");
								userFollowingLabel.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
							} else {
								// Maps isFollowing as follows: 1 means you follow them, 2 means
								// they follow you, 3 means both, and anything else means neither.
								// onPrepareOptionsMenu tests bit 1 of the same value, so 1 and 3
								// offer unfollow.
								switch (isFollowing) {
								case 1:
									userFollowingLabel.setText(String.format((getText(R.string.profile_you_follow).toString()),current_username));
									break;
								case 2:
									userFollowingLabel.setText(String.format((getText(R.string.profile_user_is_following_you).toString()),current_username));
									break;
								case 3:
									userFollowingLabel.setText(R.string.profile_following_each_other);
									break;
								default:
									userFollowingLabel.setText(R.string.profile_strangers);
									break;
								}
							}

						}
					});
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e, 1);
				} catch (Exception e) {
					// For non-API exceptions, a rate-limit status below 2 clears is_sending and
					// shows dialog 10. Otherwise the connection-failed text goes into popupMessage
					// and dialog 1 is shown.
					if (getCachedApi().getTwitterApi().getRateLimitStatus() < 2) {
						is_sending = false;
							mHandler.post(new Runnable() {
							public void run() {
								hideLoadingDialog();
								showSpinner(false);
								myShowDialog(10);
							}
						});
					}
					else {
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								public void run() {
									hideLoadingDialog();
									myShowDialog(1);
									showSpinner(false);
								}
							});
						}
						isUpdating = false;
						e.printStackTrace();
					}
				}
				
			}
		}).start();

		// Runs on every call, including each onStart and each account switch, not just the first
		// display.
		trackPageView("/profile");
	}
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_profile);
		actvitySpinner = (ProgressBar)findViewById(R.id.activityspinner);
		activityText = (TextView)findViewById(R.id.progresstext);
		prefs = new TwidroidPreferences(this);

		title_text = (TextView)findViewById(R.id.title_text);
		disableShake = true;
		Intent thisIntent = getIntent();
		if (thisIntent.getData() != null) {
			current_username = thisIntent.getData().getPath();
			current_username = current_username.substring(1);
			if (current_username.contains("//")) {
				Uri tmp = Uri.parse(current_username);
				
				current_username = tmp.getPath();
				current_username = current_username.substring(1);
			}							
		} else {
		
			// Without URI data the username must come from IPC. If it is missing, the activity
			// finishes and returns before any views are set up.
			current_username = getIPCUsername();
			if (current_username == null) {
				Log.i(TAG, "profile called, but no username given");
				finish();
				return;
			}
			current_username = current_username.substring(current_username.lastIndexOf("/")+1);
	
			user_account_id = getIPCAccountId();
			// Switches the API account only for a positive IPC account id. Otherwise the current
			// account stays active.
			if (user_account_id > 0) {
				getCachedApi().getTwitterApi().setAccount( (TwitterAccount)getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(user_account_id)));
			}
		}
		current_username = current_username.trim();
		// Clears the shared IPC username after it has been consumed.
		setIPCUsername(null);
		
		// Names longer than ten characters are shortened in the title. For example, "abcdefghijkl"
		// shows as "abcdefghij...".
		if (current_username.length() > 10) title_text.setText( getText(R.string.activity_title_profile) + " " + current_username.subSequence(0,10) + "...");
		else title_text.setText( getText(R.string.activity_title_profile) + " " + current_username);

		// Starts as false. detectMyAccounts may set it to true once the profile has loaded.
		isMe = false;
		accountSpinner = (AccountSpinner)findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		assignDockLayouts(-1);
		
		showSpinner(true);

		// Clicks are handled according to the current adapter. With two header views, summary rows
		// sit at positions 2 to 5, and position - 1 maps them to columns 1 to 4 (timeline,
		// followers, friends, favorites).
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				if (getListAdapter() instanceof UserColumnsAdapter) {
					selectColumn(position -1);
				} else if (getListAdapter() instanceof FollowersAdapter || getListAdapter() instanceof FriendsAdapter) {
					try {
						// Subtracts the header count to get the adapter index. An out-of-range
						// position throws, and the exception is swallowed, so the click does
						// nothing.
						String username = ((TwitterApiWrapper.User)getListAdapter().getItem(position - getListView().getHeaderViewsCount())).screenName;
						new TweetUserDialog(TwidroidProfile.this, username).show();
					} catch (Exception e) {
						// invalid position
					}
					
				} else if (getListAdapter() instanceof FavoritesAdapter) {
					try {
						// A favorite becomes currentStatus and opens dialog 30. Timeline rows go
						// through setCurrentStatus(id) instead, and the dialog opens only when
						// that returns true.
						currentStatus = (TwitterApiWrapper.Tweet) getListAdapter().getItem(position - getListView().getHeaderViewsCount());
						myShowDialog(30);
					} catch (Exception e) {
						
					}
				}
				else {
					if (setCurrentStatus(id)) { 
						myShowDialog(30);
					}
				}
			}
		});

    	layoutInflater = LayoutInflater.from(this);
		// Header order matters: the profile panel is position 0 and the column title is position
		// 1. That gives the offset of 2 relied on by the click handler.
		LinearLayout l = (LinearLayout)layoutInflater.inflate(R.layout.partial_profile_columns, null);
		getListView().addHeaderView(l);
		radioColumTitle = new TextView(this);
		radioColumTitle.setVisibility(android.view.View.VISIBLE);
		radioColumTitle.setGravity(Gravity.CENTER);
		radioColumTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		// Both branches set white text, so the column title is white whatever the background
		// setting.
		if (prefs.isInvertBackground()) radioColumTitle.setTextColor(0xFFFFFFFF);
		else radioColumTitle.setTextColor(0xFFFFFFFF);
		 
		// The title background is the first drawable of the DockHolder styled attributes. The
		// TypedArray is recycled once the drawable has been read.
		TypedArray androidThemeStyle =  obtainStyledAttributes(null, R.styleable.DockHolder);
		radioColumTitle.setBackgroundDrawable(androidThemeStyle.getDrawable(0));
		androidThemeStyle.recycle();
		getListView().addHeaderView(radioColumTitle);
		getListView().setHeaderDividersEnabled(false);
		
		// Tapping the column title always returns to the count summary.
		radioColumTitle.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				selectColumn(0);
				
			}});
		
		// Builds a timeline adapter but does not attach it. The list shows nothing of its own
		// until selectColumn sets an adapter.
		listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, false, prefs.isInvertBackground());
		
		setup_tweetboxstyle(l);

		// Only direct TextView children of the panel are recolored: white on inverted backgrounds,
		// 0xFF444444 otherwise. Nested views keep their layout colors, which is why the profile
		// box is handled separately below.
		for (int i =0; i < l.getChildCount();i++) {
			if (prefs.isInvertBackground()) {
				if (l.getChildAt(i) instanceof TextView) ((TextView)l.getChildAt(i)).setTextColor(0xFFFFFFFF);
			}
			else {
				if (l.getChildAt(i) instanceof TextView) ((TextView)l.getChildAt(i)).setTextColor(0xFF444444);
			}
		}
		
		
		
		RelativeLayout user_screen_name_box = (RelativeLayout)l.findViewById(R.id.user_profile_layout);
		for (int i =0; i < user_screen_name_box.getChildCount();i++) {
			if (prefs.isInvertBackground()) {
				if (user_screen_name_box.getChildAt(i) instanceof TextView) ((TextView)user_screen_name_box.getChildAt(i)).setTextColor(0xFFFFFFFF);
			}
			else {
				if (user_screen_name_box.getChildAt(i) instanceof TextView) ((TextView)user_screen_name_box.getChildAt(i)).setTextColor(0xFF444444);
			}
		}

	}
		
	TextView radioColumTitle;
	/**
	 * Column 0 is the count summary, 1 the timeline, 2 followers, 3 friends and 4 favorites. Any
	 * other index, such as -1, changes only the title icons, because the switch has no default
	 * branch.
	 */
	public void selectColumn(int column_index) {
		Log.i(TAG, "Select Column Index: " + column_index);
		// Column 0 shows placeholders on both sides of the title. Every other column shows the
		// left arrow, matching the title's click-back to column 0.
		if (column_index==0) {
			radioColumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_white_placeholder_right,0,R.drawable.btn_white_placeholder_right,0);
		} else {
			radioColumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_white_arrow_left,0,R.drawable.btn_white_placeholder_right,0);
		}
		switch(column_index) {
			case 0: 
				// Does nothing until user is loaded. The summary adapter is created once and
				// reused on later returns to column 0.
				if (user != null) {
					if (userColumnsAdapter == null) 
						userColumnsAdapter = new UserColumnsAdapter(this);
					setListAdapter(userColumnsAdapter);
					radioColumTitle.setText("");
				}
				break;
			case 1: 
				// Each visit builds a new adapter over the shared tweetlists. loadmore pages
				// backward from the id of the last tweet held, in pages of 40, or fetches the
				// first 40 when the list is empty.
				listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, false, prefs.isInvertBackground());
				setLoadMore(true);
				radioColumTitle.setText(R.string.search_tweets);	
				((TweetAdapter)listadapter).setLoadMoreAdapter( 
						  new TweetAdapter.LoadMoreAdapter((TweetAdapter)listadapter) { 

							@Override
							public List loadmore() {
								return tweetlists.size()>0?getCachedApi().getTwitterApi().getUserTimelineBeforeProfile(current_username,new Integer(40), ((TwitterApiWrapper.Tweet) tweetlists.get(tweetlists.size()-1)).id):getCachedApi().getTwitterApi().getUserTimelineforProfile(current_username,new Integer(40), 0L);
							}
				});
				setListAdapter(listadapter);
				break;
			case 2: 
				// Followers, friends and favorites get a fresh adapter with the current API and
				// username on every selection.
				setListAdapter(new FollowersAdapter(this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), current_username, prefs.isInvertBackground()));
				radioColumTitle.setText(R.string.menu_followers);	
				break;
			case 3: 
				setListAdapter(new FriendsAdapter(this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), current_username, prefs.isInvertBackground()));
				radioColumTitle.setText(R.string.menu_friends);	
				break;
			case 4: 
				setListAdapter(new FavoritesAdapter(this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), current_username, prefs.isInvertBackground(), prefs.isAvatarsEnabled(), prefs.isEnableRealNames()));
				radioColumTitle.setText(R.string.menu_favorites);	
				break;
		}
	}
	
	/**
	 * Marks the profile as one of the user's own when any stored account's user id equals user.id,
	 * and makes that account active. It never resets isMe to false, and if several accounts match,
	 * the last one wins.
	 */
	public void detectMyAccounts() {
		ArrayList<TwitterAccount> accounts = getCachedApi().getAccounts();
		
		for (Iterator<TwitterAccount> itr = accounts.iterator(); itr.hasNext();) {
			TwitterAccount acc = itr.next(); 
			Log.i(TAG, acc.toString() + " user_id: " + acc.getUser_id() + " show user_id: " + user.id); 
			if (acc.getUser_id() == user.id) {
				isMe = true;
				getCachedApi().setAccountsByAccountId(acc.getAccount_id());
			}
		}
		Log.i(TAG, ">>>>Is this my account? " + isMe);
	}
	
	/**
	 * Opens a new profile screen for username by passing it through IPC state rather than intent
	 * data, which onCreate reads back with getIPCUsername.
	 */
	@Override
	public void showProfile(String username) {
		showSpinner(true);

		Intent showIntent = new Intent(this,TwidroidProfile.class);
		setIPCUsername(username);
		startActivity(showIntent);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);	
		return true;		
	}
	/**
	 * Rebuilds group 0 each time the menu opens. While user is null, no entries are added.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(0);
		if (user != null) {
		if (isMe) {
			menu.add(0, UPDATE_PROFILE_IMAGE_MENU_ID, 1, getText(R.string.menu_profile_image)).setIcon(R.drawable.icon_profile_photo);
			menu.add(0, UPDATE_PROFILE_LOCATION_GPS, 2, getText(R.string.menu_profile_gpsupdate)).setIcon(R.drawable.icon_geo);
			menu.add(0, UPDATE_PROFILE_LOCATION_MANUAL, 3, getText(R.string.menu_profile_editlocation)).setIcon(R.drawable.icon_profile_location);
			menu.add(0, UPDATE_PROFILE_BIO, 3, getText(R.string.menu_profile_editbio)).setIcon(R.drawable.icon_profile_bio);
			menu.add(0, UPDATE_PROFILE_URL, 3, getText(R.string.menu_profile_editwebiste)).setIcon(R.drawable.icon_profile_website);
		} else {
			menu.add(0, SEND_TWEET_MENU_ID, 1, getText(R.string.general_sent_tweet)).setIcon(R.drawable.icon_tweet_new);
			menu.add(0, SEND_DIRECT_MESSAGE_MENU_ID, 2, getText(R.string.menu_profile_send_direct)).setIcon(R.drawable.icon_direct_new);
			// Tests bit 1 of isFollowing: values 1 and 3 mean you already follow them, so unfollow
			// is offered, and 0 and 2 offer follow.
			if ((isFollowing & 1) == 0) {
				menu.add(0, FOLLOW_USER_MENU_ID, 3, getText(R.string.menu_profile_follow)).setIcon(R.drawable.icon_follow_user);
			} else {
				menu.add(0, UNFOLLOW_USER_MENU_ID, 3, getText(R.string.menu_profile_unfollow)).setIcon(R.drawable.icon_unfollow_user);
			}
			if (isBlocked) {
				menu.add(0, UNBLOCK_USER_MENU_ID, 4, getText(R.string.menu_profile_unblock)).setIcon(R.drawable.icon_unblock_user);
			} else {
				menu.add(0, BLOCK_USER_MENU_ID, 4, getText(R.string.menu_profile_block)).setIcon(R.drawable.icon_block_user);
				
			}
		}
		// Switching between own profiles is offered only when more than one account is stored.
		if (getCachedApi().getAccounts().size() > 1) {
			menu.add(0, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);
		}
		// List browsing and list membership entries appear only when the active account is a
		// Twitter account.
		if (getCachedApi().getTwitterApi().getAcount().isTwitter()) {
			menu.add(0, LISTS_MENU_ID, 2, getText(R.string.menu_profile_lists)).setIcon(R.drawable.icon_view_lists);
			menu.add(0, ADD_TO_LIST_MENU_ID, 20, getText(R.string.menu_profile_add_to_lists)).setIcon(R.drawable.icon_list_add);
		}
		
		if (!this.isMuted) {
			menu.add(0, MUTE_USER, 0, getText(R.string.menu_mute_user)).setIcon(R.drawable.gridmenu_manage_mute);
		}
		}
		return true;
		
		
		
	}
	
	/**
	 * Opens TwidroidClient with this username and account and with the list and tweet-box
	 * overrides set, then finishes this screen.
	 */
	@Override
	public void setReply() {
		setIPCListOverride(true);
		setIPCTweetBoxOverride(true);
		Intent i = new Intent(this,TwidroidClient.class);
		setIPCUsername(current_username);
		setIPCAccountId(user_account_id);
		is_showuser_override = false;
		startActivity(i);
		finish();				
	}

	@Override
	public void addTweetText(String text) {
		Intent i = new Intent(this,TwidroidClient.class);
		setIPCUsername(null);
		setIPCAccountId(user_account_id);
		setIPCReplyText(text);
		startActivity(i);
		finish();
	}

	@Override
	public void setUpdateText(String text) {
		Intent i = new Intent(this,TwidroidClient.class);
		setIPCUsername(null);
		setIPCAccountId(user_account_id);
		setIPCReplyText(text);
		startActivity(i);
		finish();
	}

	/**
	 * Opens the direct-message threads for this user under the same account and finishes.
	 */
	public void sendDirect() {
		Intent i = new Intent(this,DirectMessagesThreads.class);
		setIPCUsername(current_username);
		setIPCAccountId(user_account_id);
		startActivity(i);
		finish();				
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case ADD_TO_LIST_MENU_ID:
			showLoadMembershipsDialog();
			return true;
		case LISTS_MENU_ID:
			// Loads the user's lists on a worker thread. If there are none a toast is shown,
			// otherwise DIALOG_SHOW_LISTS lists them. API errors go to
			// handleTwitterException_is_recoverable.
			showLoadingDialog(getText(R.string.info_loading).toString());
		new Thread(new Runnable() {
			public void run() {
			
			try {
				current_twitter_list  = getCachedApi().getTwitterApi().getUserLists(current_username);
				mHandler.post(new Runnable() {
					public  void run() {
						hideLoadingDialog();
						
						if (current_twitter_list.size() > 0) {
							myShowDialog(DIALOG_SHOW_LISTS);
						} else {
							Toast.makeText(TwidroidProfile.this, getText(R.string.info_user_has_no_lists), Toast.LENGTH_LONG).show();
						}
						

					}
					});
			} catch (TwitterException t) {
				handleTwitterException_is_recoverable(t, 1);
			}
			
			}
		}).start();
		return true;
		
		case MY_PROFILES:
			myShowDialog(this.DIALOG_MY_PROFILES);
			return true;				 
		case UPDATE_PROFILE_LOCATION_GPS:
			showSpinner(true);
			updateLocationProfileGPS();
			return true;
		case UPDATE_PROFILE_LOCATION_MANUAL:
			myShowDialog(DIALOG_LOCATION_UPDATE);
			return true;
		case UPDATE_PROFILE_BIO:
			myShowDialog(DIALOG_BIO_UPDATE);
			return true;
		case UPDATE_PROFILE_URL:
			myShowDialog(DIALOG_URL_UPDATE);
			return true;
		case BLOCK_USER_MENU_ID:
			blockuser(user.screenName);
			return true;
		case UNBLOCK_USER_MENU_ID:
			unblockuser(user.screenName);
			return true;
		// setReply already finishes the activity. The break then passes the item on to
		// super.onOptionsItemSelected, which MUTE_USER also does.
		case SEND_TWEET_MENU_ID:
			setReply();
			finish();
			break;
		case SEND_DIRECT_MESSAGE_MENU_ID:
			sendDirect();
			finish();
			return true;
		case FOLLOW_USER_MENU_ID:
			// With several accounts, the user first picks which account follows. With one account,
			// following happens directly.
			if (getCachedApi().getAccounts().size() > 1) {
				myShowDialog(this.DIALOG_FOLLOW_PROFILES);
			} else {
				follow(user.screenName, false);
			}

			return true;
		case UNFOLLOW_USER_MENU_ID:
			unfollow(user.screenName);
			return true;
		case UPDATE_PROFILE_IMAGE_MENU_ID:
			startgallerypicker();
			return true;
		case REFRESH_MENU_ID:
			updateTweets();
			return true;		
		case MUTE_USER:
			showUserToMute(current_username);
			break;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	
	/**
	 * Tries sources in order. First the best enabled provider's last fix, then the GPS last fix,
	 * which replaces the first. If that fix reports exactly 0.0 accuracy and a "network" provider
	 * exists, the network fix is used. When GPS gives null, getAccuracy throws and the catch falls
	 * back to the best provider again.
	 */
	private void updateLocationProfileGPS() {
		Location myLocation = null;
	    // Get the location manager
	    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // Define the criteria how to select the locatioin provider -> use
	    // default
	    try { 
	    	Criteria criteria = new Criteria();
	    	myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
	    } catch (Exception e) {
	    	Log.i(TAG, "can get last known location");
	    }
	    try { 

	    	myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

	    	Log.i(TAG, "Accurancy: " + myLocation.getAccuracy());
	    	if (myLocation.getAccuracy() == 0.0 && locationManager.getAllProviders().contains("network")) {
	    		try {
	    			myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    		} catch (Exception e) {
	    			Log.i(TAG, "Location just doesnt work: " + e.toString());
	    			
	    		}
	    	}

	    } catch (Exception e) {
	    	Log.i(TAG, "Get Location failed: " + e.toString());
	    	Log.i(TAG, "best provider: " + locationManager.getBestProvider(new Criteria(), true));
	    	try {
	    		myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), true)); 
	    	} catch (Exception e2) {
	    		Log.i(TAG, "Location just doesnt work: " + e2.toString());
	    		Toast.makeText(this, getText(R.string.alert_location_service_na), Toast.LENGTH_LONG).show();
	    	}
	    }

		// A null result from every source shows the no-signal toast and sends nothing. Otherwise
		// the latitude and longitude go to updateLocation.
		if (myLocation == null) {
			Toast.makeText(this, getText(R.string.info_gps_no_signal_title), Toast.LENGTH_LONG).show();
		} else {
		updateLocation(new Double(myLocation.getLatitude()), new Double(myLocation.getLongitude()));
		}
		
	}

	/**
	 * Lets the user pick any image through a chooser. The result arrives in onActivityResult with
	 * request code 8.
	 */
	void startgallerypicker() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, null), 8);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked. Any returned intent whose toURI string is
		// non-empty is passed to updateProfileImage with the current account and user.
		try {
			if (data != null && data.toURI() != null) {
			
				String filename = data.toURI();
				if (filename != null && filename.length() > 0) {
					Log.i(TAG, "Got Filename + " + filename);
					updateProfileImage(capi.getAccount(), filename, user );
		        } else {
		        	popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
					myShowDialog(1);
		        }
			}
		} catch (Exception e) {
			Log.i(TAG, "uploading photo extension " + e);
			e.printStackTrace();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwidroydProfile.onCreateDialog: " + id);
		// The base class gets the first chance at every id, and only ids it leaves null fall
		// through to this switch.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null) return dialog;
		switch (id) {
		// Each edit dialog is pre-filled from the loaded user. OK sends the edited text to its own
		// update method, and Cancel just closes.
		case DIALOG_LOCATION_UPDATE:
		{
			View locationEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
			EditText textEdit = (EditText)locationEntryView.findViewById(R.id.text_edit);
			textEdit.setText(user.location);
			
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.dialogtitle_location)
				.setView(locationEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// User clicked OK so do some stuff 
						EditText textEdit = (EditText)locationEntryView.findViewById(R.id.text_edit);
						updateManualLocation(textEdit.getText().toString());
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			break;
		}
		case DIALOG_BIO_UPDATE:
		{
			
			View bioEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
			EditText textEdit = (EditText)bioEntryView.findViewById(R.id.text_edit);
			textEdit.setText(user.description);
			
			
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.dialogtitle_bio)
				.setView(bioEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// User clicked OK so do some stuff 
						EditText textEdit = (EditText)bioEntryView.findViewById(R.id.text_edit);
						updateBio(textEdit.getText().toString());
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			
			
			break;
		}
		case DIALOG_URL_UPDATE:
		{
			View urlEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
			EditText textEdit = (EditText)urlEntryView.findViewById(R.id.text_edit);
			// A missing website starts the field empty.
			textEdit.setText(user.website == null ? "" : user.website.toString());
			
			
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.dialogtitle_url)
				.setView(urlEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// User clicked OK so do some stuff 
						EditText textEdit = (EditText)urlEntryView.findViewById(R.id.text_edit);
						updateUrl(textEdit.getText().toString());
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
			.create();
			break;
		}
		case DIALOG_MY_PROFILES:
		{
			// Picking one of the user's own accounts turns this screen into that account's
			// profile. It sets the username, account id and title, switches the API account and
			// reloads through showTweets.
			dialog = new AccountDialog(this) {
				
				@Override
				public void onSelectListener(int account_id) {

					TwitterAccount acc = (TwitterAccount)getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
					current_username = acc.getUsername();
					user_account_id = account_id; 
					title_text.setText( getText(R.string.activity_title_profile)	+ " " + current_username);
					getCachedApi().getTwitterApi().setAccount( acc);
					showTweets(true);
					this.dismiss();
				}

				
			};
			break;
		}
		case DIALOG_FOLLOW_PROFILES:
		{
			// Makes the chosen account active and then follows with it. That account stays active
			// afterwards.
			dialog = new AccountDialog(this) {
				
				@Override
				public void onSelectListener(int account_id) {

					TwitterAccount acc = getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));

					getCachedApi().getTwitterApi().setAccount( acc);
					//just follow
					follow(user.screenName, false);
					this.dismiss();
				}
			};
			break;
			   
		}
		case DIALOG_SHOW_LISTS:
		{
			// Selecting a list hands its URI to ListTimeline through setIpc_listuri and closes the
			// dialog.
			dialog = new TwitterListDialogByName(this, current_twitter_list) {
				
				@Override
				public void onSelectListener(String listuri) {
					Toast.makeText(TwidroidProfile.this, "Opening List " + listuri, Toast.LENGTH_LONG).show();
					setIpc_listuri(listuri);
					Intent showIntent = new Intent(TwidroidProfile.this,ListTimeline.class);
					startActivity(showIntent);
					this.dismiss();
				}

			};
			break;
		}
		case DIALOG_LISTMEMBER: {
			dialog = new ListMemberDialog(this);
			break;
		}
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	/**
	 * Empties the shared tweet list, attaches a new paging adapter (the same loadmore rule as
	 * column 1) and then refetches everything through showTweets.
	 */
	@Override
	void updateTweets() {
		tweetlists.clear();
		listadapter = new TweetAdapter(tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, false, prefs.isInvertBackground());
		setLoadMore(true);
		((TweetAdapter)listadapter).setLoadMoreAdapter( 
				  new TweetAdapter.LoadMoreAdapter((TweetAdapter)listadapter) { 

					@Override
					public List loadmore() {
						return tweetlists.size()>0?getCachedApi().getTwitterApi().getUserTimelineBeforeProfile(current_username,new Integer(40), ((TwitterApiWrapper.Tweet) tweetlists.get(tweetlists.size()-1)).id):getCachedApi().getTwitterApi().getUserTimelineforProfile(current_username,new Integer(40), 0L);
					}
		});
		setListAdapter(listadapter);
		showTweets(true);
	}

	/**
	 * Four summary rows in the same order as selectColumn columns 1 to 4. Each row id is its
	 * string resource id, and getValue uses that id to pick the matching count from user.
	 */
	private class UserColumnsAdapter extends BaseAdapter {
		   
        private int[] mTitles = { R.string.pref_tweets, R.string.menu_followers, R.string.menu_friends, R.string.menu_favorites};
       
        public UserColumnsAdapter(Context context) {
        }
       
        public int getCount() {
            return mTitles.length;
        }
       
        public Object getItem(int position) {
            return position;
        }
       
        public long getItemId(int position) {
            return mTitles[position];
        }
       
        /**
         * Holder pattern: views are inflated once and their holder is kept in the tag. Colors are
         * applied only when a view is first inflated, while the texts are reset on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_profile_column, null);
                holder = new ViewHolder();
                holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                holder.text3 = (TextView) convertView.findViewById(R.id.text3);
                convertView.setTag(holder);     
                if (prefs.isInvertBackground()) {
            		holder.text1.setTextColor(0xFFFFFFFF);
                	holder.text2.setTextColor(0xFFFFFFFF);
                	holder.text3.setTextColor(0xFFFFFFFF);
            	} else {
            		holder.text1.setTextColor(getResources().getColor(R.color.text_color));
                	holder.text2.setTextColor(getResources().getColor(R.color.text_color));
                	holder.text3.setTextColor(getResources().getColor(R.color.text_color));
            	}

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text1.setText(mTitles[position]);
            holder.text3.setText(getValue(mTitles[position]));
            return convertView;
        }
       
        /**
         * Returns the count for a title resource as a string. Any other resource id returns null.
         */
        public String getValue(int type) { 
        	String value = null;
        	switch(type) {
        	case  R.string.pref_tweets:
        		return ""+TwidroidProfile.this.user.statuses_count;
        	case R.string.menu_favorites:
        		return ""+TwidroidProfile.this.user.favorites_count;
        	case R.string.menu_friends:
        		return ""+TwidroidProfile.this.user.friends_count;
        	case R.string.menu_followers:
        		return ""+TwidroidProfile.this.user.followers_count;
        	}
        	return value;
        }
       
        public class ViewHolder {
            public TextView text1;
            public TextView text2;
            public TextView text3;
        }
    }
	UserColumnsAdapter userColumnsAdapter;

	/**
	 * Rebuilds the membership cache from scratch. For each list it switches to the owner's account
	 * and asks whether this user is a member. The active account is restored in finally, whether
	 * or not a request failed. The dialog opens only after every list has been checked.
	 */
	public void showLoadMembershipsDialog() {
		showLoadingDialog(getText(R.string.info_dialog_loading_userlists).toString());
		users_list_memberships.clear();
		final TwitterAccount active_account = getCachedApi().getAccount();
		new Thread(new Runnable() {
			public void run() {
			
			try {

				current_lists  = getCachedApi().getAllLists();
				
				for (TwitterApiWrapper.TwitterList current_twitterlist : current_lists) {
					getCachedApi().setAccountByUserName(current_twitterlist.getListowner());
					users_list_memberships.put(current_twitterlist.getUri(), getCachedApi().getTwitterApi().showListMember(current_twitterlist, user.id));
				}
				mHandler.post(new Runnable() {
					public  void run() {
						hideLoadingDialog();
					
						myShowDialog(DIALOG_LISTMEMBER);
					
						
					}
					});
			} catch (TwitterException t) {
				handleTwitterException_is_recoverable(t, 1);
			} finally {
				getCachedApi().getTwitterApi().setAccount(active_account);
			}
			
			}
		}).start();
	};
	
	LayoutInflater layoutInflater;

	/**
	 * Opening the tweet box goes through setReply, which already finishes this screen.
	 */
	@Override
	protected void toggleTweetbox() {
		setReply();
		finish();
	}
	
	/**
	 * Checkbox dialog for list membership. Its layout is set in onCreate, and onStart, which runs
	 * after it, rebuilds the checkboxes from current_lists and the cached memberships on every
	 * show.
	 */
	public class ListMemberDialog extends Dialog {
		
		
		LinearLayout buttonbox;
		public ListMemberDialog(Context context) {
			super(context);
		}
		@Override
		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			
			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
			buttonbox.removeAllViews();

			for (Iterator<TwitterApiWrapper.TwitterList> itr = current_lists.iterator(); itr.hasNext();) {
				TwitterApiWrapper.TwitterList acc = itr.next(); 
				CheckBox accountButton = new CheckBox(getBaseContext());
				accountButton.setTag(acc.getUri());
				accountButton.setText(acc.toString());
				accountButton.setChecked(users_list_memberships.get(acc.getUri()));
				Log.i(TAG, "ListMemberDialog ::onStart >> " + acc.toString());
				// Adding each checkbox at index 0 reverses the order, so lists A, B, C appear as
				// C, B, A. The tag holds each list's URI for saving.
				buttonbox.addView(accountButton, 0);
			}
			
			
			
			Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLoadingDialog(getText(R.string.info_lists_savingmemberships).toString());
					// Copies each checkbox's URI, its checked state and the cached old state into
					// arrays before the thread starts, so the worker does not read views.
					final String[] saved_uris = new String[buttonbox.getChildCount()];
					final boolean[] saved_checked = new boolean[saved_uris.length];
					final boolean[] saved_old = new boolean[saved_uris.length];
					final TwitterListArray saved_lists = current_lists;
					final TwitterAccount active_account = getCachedApi().getAccount();
					for (int i=0;i < saved_uris.length;i++) {
						saved_uris[i] = (String)buttonbox.getChildAt(i).getTag();
						saved_checked[i] = ((CheckBox)buttonbox.getChildAt(i)).isChecked();
						saved_old[i] = users_list_memberships.get(saved_uris[i]);
					}
					new Thread(new Runnable() {
						public void run() {
							
							try { 
							int child_count = saved_uris.length;
							for (int i=0;i < child_count;i++) {

								TwitterApiWrapper.TwitterList current_list = saved_lists.getByUri(saved_uris[i]);
								
								getCachedApi().setAccountByUserName(current_list.getListowner());
								boolean new_value = saved_checked[i];
								boolean old_value = saved_old[i];
								// Only changed rows cause requests. For example, old false and new
								// true adds the user to that list, old true and new false removes
								// them, and equal values are skipped. Each call runs under the
								// list owner's account.
								if (new_value != old_value) {
									if (new_value) {
										getCachedApi().getTwitterApi().addListMember(current_list,user.id);
										trackEvent("list", "addmember");
									} else {
										getCachedApi().getTwitterApi().removeListMember(current_list,user.id);
										trackEvent("list", "removemember");
									}
								}
							}
							// The loading dialog is hidden before syncSubscribedLists runs, so the
							// sync finishes out of view.
							mHandler.post(new Runnable() {
								public  void run() {
									try { 
										hideLoadingDialog();
										isUpdating = false;
									} catch (Exception e) {
										e.printStackTrace();
										isUpdating = false;
									}
								}
								});
							getCachedApi().syncSubscribedLists();
							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								// On any failure the error text is the account's service name plus
								// " Error", shown as dialog 1.
								popupMessage = (capi.getAccount().serviceName()) + " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											myShowDialog(1);
											hideLoadingDialog();
										} catch (Exception t) {

										}
										
									}
								});
								
								isUpdating = false;
								e.printStackTrace();
							} finally {
								// Restores the account that was active when Save was pressed,
								// because the loop switched it per list owner.
								getCachedApi().getTwitterApi().setAccount(active_account);
							}
							
						}
					}).start();
					
					// The dialog closes at once; the worker thread uses the checkbox states and
					// memberships copied above.
					dismiss();
				}
			});

		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(getText(R.string.dialog_list_memberships_title));
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			desc.setText(getText(R.string.dialog_list_memberships_description));
		}
	}
	/**
	 * Every start, including a return from another activity, refetches the profile and timeline.
	 */
	@Override
	public void onStart() {
		super.onStart();
		showTweets(true);
	}
	@Override
	public void showTweetBox(boolean jump_to_timeline) {
	}
	
	/**
	 * Sets the panel background to the inverted or the normal profile drawable, depending on the
	 * invert-background preference.
	 */
	@Override
	protected void setup_tweetboxstyle(View l) {
		if (prefs.isInvertBackground()) {
			l.setBackgroundResource(R.drawable.profile_panel_background_inverted);
		}
		else {
			l.setBackgroundResource(R.drawable.profile_panel_background);
		}		
	}
	
}
