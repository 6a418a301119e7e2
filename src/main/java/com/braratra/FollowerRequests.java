/*
 * Lists the pending follower requests of the selected account and offers actions on each
 * requester. ShowFollowerRequestsTask does the loading: on the UI thread it points the API at the
 * account chosen in the spinner and starts a 12-second watchdog, fetches the requests in the
 * background, then installs a fresh UsersAdapter or shows the connection-failed dialog. The load
 * runs on onStart, on updateTweets, on showTweets and on each spinner selection. Tapping a row
 * opens FollowerRequesterDialog, whose approve and deny buttons both explain an API limit and send
 * the user to the request page on the web. The account dialog switches accounts.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper.User;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.FollowersAdapter;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class FollowerRequests extends TwidroidActivity {

	FollowersAdapter listadapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Layout, listeners and views are all set up in assignLayout; the first load happens in
		// onStart.
		assignLayout();

	}

	/**
	 * Here the tweet-box toggle closes the screen instead of showing a tweet box.
	 */
	@Override
	protected void toggleTweetbox() {
		finish();
	}

	public void assignLayout() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_followers_requests);

		TextView title_text = (TextView) findViewById(R.id.title_text);
		TextView empty_list = (TextView) findViewById(R.id.empty);
		empty_list.setText(R.string.info_no_pending_requests);

		// The cast requires the list's parent in main_followers_requests to be a FrameLayout; with
		// the inverted theme the background turns black and the empty-list text white.
		if (prefs.isInvertBackground()) {
			((FrameLayout) getListView().getParent()).setBackgroundResource(R.drawable.black);
			empty_list.setTextColor(0xFFFFFFFF);
		}

		title_text.setText(getText(R.string.menu_follower_requests));

		assignDockLayouts(-1);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);

		// The account picker is only shown when the user has more than one account.
		if (accountSpinner.isMultiAccount())
			this.findViewById(R.id.account_spinner_holder).setVisibility(View.VISIBLE);
		else
			this.findViewById(R.id.account_spinner_holder).setVisibility(View.GONE);

		// Merged view is turned off, so the spinner always names one account, which is what
		// setAccount in the tasks needs.
		accountSpinner.setEnableMergedView(false);

		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// queued as the spinner's own listener does, so the reload runs once the spinner's
				// setSelection has made the chosen account current
				mHandler.post(new Runnable() {
					public void run() {
						new ShowFollowerRequestsTask().execute();
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		getListView().setEmptyView(empty_list);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				try {
					// The screen name is kept in current_username so that setReply can pass it on
					// later.
					current_username = ((User) getListView().getAdapter().getItem(position)).screenName;

					FollowerRequesterDialog d = new FollowerRequesterDialog(
							FollowerRequests.this,
							((User) getListView().getAdapter().getItem(position)).screenName);
					d.show();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		trackPageView("/followers");
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
		showSpinner(true);

		// This points the API at the selected account; the list itself is loaded by
		// ShowFollowerRequestsTask.
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		new ShowFollowerRequestsTask().execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so the list is reloaded on every
		// return to this screen.
		new ShowFollowerRequestsTask().execute();
	}

	@Override
	public void setReply() {
		// Stores the chosen user name for the client screen through setIPCUsername, starts
		// TwidroidClient and closes this screen.
		Intent intent = new Intent(this, TwidroidClient.class);
		setIPCUsername(current_username);
		startActivity(intent);
		finish();
	}

	@Override
	void updateTweets() {

		new ShowFollowerRequestsTask().execute();
	}

	/**
	 * Holds the row's child views so a recycled row needs no new findViewById calls; getView keeps
	 * it in the row's tag.
	 */
	class ViewHolder {
		TextView text;
		ImageView icon;
		TextView sender;
		@SuppressWarnings("unused")
		TextView source;
		TextView date;
	}

	public class UsersAdapter extends BaseAdapter {
		protected boolean invertColors = true;
		protected LayoutInflater mInflater;
		protected List<User> users = new ArrayList<User>();
		protected ViewHolder holder;
		User tweet;
		/**
		 * Text size in dip applied to each newly inflated row's main text.
		 */
		private int fontSize = 12;

		public UsersAdapter(List<User> users) {
			mInflater = LayoutInflater.from(FollowerRequests.this);
			this.users = users;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// An out-of-range position falls back to the position itself as the id.
			long result = position;

			try {
				result = users.get(position).id;
			} catch (IndexOutOfBoundsException ex) {

			}

			return result;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated fresh when there is nothing to recycle or when the recycled view
			// has no R.id.text, which happens when it comes from another layout.
			if (convertView == null || (convertView.findViewById(R.id.text) == null)) {
				convertView = mInflater.inflate(R.layout.list_item_tweet, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				if (prefs.isInvertBackground())
					holder.text.setTextColor(0xffffffff);
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.sender = (TextView) convertView.findViewById(R.id.sender);
				holder.source = (TextView) convertView.findViewById(R.id.source);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			tweet = users.get(position);
			if (tweet != null) {
				// The screen name stored on the icon is read back by the click listener below to
				// choose whose profile to open.
				holder.icon.setTag(tweet.screenName);

				// The body joins description, counts and website; with followers_count 10 and
				// friends_count 3 the middle reads "Followers: 10 / Following: 3".
				holder.text.setText(tweet.getDescription() + "\n\n" + "Followers: "
						+ tweet.followers_count + " / Following: " + tweet.friends_count + "\n"
						+ tweet.website.toString());

				holder.icon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(FollowerRequests.this, TwidroidProfile.class);
						setIPCUsername((String) view.getTag());
						startActivity(intent);
					}
				});

				try {
					// The cache file name is imageCachePath plus the avatar hash; when getImage
					// returns false the icon is cleared so a recycled row does not keep the
					// previous user's avatar.
					if (!ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath
							+ tweet.getAvatarHash(), tweet.getProfileImageUrl().toString(),
							mHandler)) {
						holder.icon.setImageDrawable(null);
					}
					holder.sender.setText(tweet.getName());
					holder.date.setText(tweet.getScreenName());
				} catch (Exception e) {

				}

			}
			return convertView;
		}
	}

	/**
	 * Each run of the task gives a new adapter, so the list shows only the last successful fetch.
	 */
	private class ShowFollowerRequestsTask extends AsyncTask<Void, Void, List<User>> {

		@Override
		protected List<User> doInBackground(Void... params) {

			List<User> list;

			try {
				// A TwitterException yields null, which onPostExecute turns into the
				// connection-failed dialog.
				list = getCachedApi().getTwitterApi().getIncomingFriendRequests();
			} catch (TwitterException ex) {
				ex.printStackTrace();

				list = null;
			}

			return list;
		}

		@Override
		// can use UI thread here
		protected void onPreExecute() {
			showSpinner(true);

			// The account is set on the UI thread before doInBackground starts, so the fetch uses
			// the account selected in the spinner.
			getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

			new Thread() {
				public void run() {

					try {
						// After 1000 * 12 = 12000 ms the task is cancelled with interruption; on a
						// task that has already completed, AsyncTask.cancel has no effect, so
						// onCancelled fires only for slow fetches.
						sleep(1000 * 12);
						ShowFollowerRequestsTask.this.cancel(true);

					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}.start();
		}

		@Override
		protected void onPostExecute(List<User> result) {
			showSpinner(false);

			// A non-null result, even an empty one, replaces the adapter; an empty list then shows
			// the empty view.
			if (result != null) {
				UsersAdapter adapter = new UsersAdapter(result);
				getListView().setAdapter(adapter);
			}
			else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);

			}

		}

		@Override
		protected void onCancelled() {
			// A timeout from the watchdog ends here and shows the same connection-failed message
			// as a failed fetch.
			Log.i(TAG, "::ShowFollowerRequestsTask Cancelled");
			showSpinner(false);
			setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
			myShowDialog(1);
		}

	}

	/**
	 * Accepts one follower and then refetches the request list, so the accepted user drops out of
	 * the new adapter; it uses the same account setup, watchdog and result handling as
	 * ShowFollowerRequestsTask.
	 */
	private class ApproveFollowerRequestsTask extends AsyncTask<String, Void, List> {

		@Override
		protected List doInBackground(String... username) {

			List list;

			try {
				// Only the first argument is read, as the screen name to accept.
				getCachedApi().getTwitterApi().acceptFollower(username[0]);
				list = getCachedApi().getTwitterApi().getIncomingFriendRequests();
			} catch (TwitterException ex) {
				ex.printStackTrace();

				list = null;
			}

			return list;
		}

		@Override
		// can use UI thread here
		protected void onPreExecute() {
			showSpinner(true);

			getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

			new Thread() {
				public void run() {

					try {
						sleep(1000 * 12);
						ApproveFollowerRequestsTask.this.cancel(true);

					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}.start();
		}

		@Override
		protected void onPostExecute(List result) {
			showSpinner(false);
			if (result != null) {
				UsersAdapter adapter = new UsersAdapter(result);
				getListView().setAdapter(adapter);
			}
			else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);

			}

		}

		@Override
		protected void onCancelled() {
			Log.i(TAG, "::ShowFollowerRequestsTask Cancelled");
			showSpinner(false);
			setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
			myShowDialog(1);
		}

	}

	/**
	 * Per-requester options: open the profile, or approve or deny, which both point the user to
	 * the web.
	 */
	public class FollowerRequesterDialog extends Dialog {

		String username;

		public FollowerRequesterDialog(Context context, String username) {
			super(context);

			this.username = username;
		}

		@Override
		public void onStart() {

			// The buttons are looked up here because the content view only exists after onCreate,
			// which runs before onStart.
			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The profile opens in the context of the account the API currently points at.
					showProfile(username, getCachedApi().getTwitterApi().getAcount().getAccount_id());
					FollowerRequesterDialog.this.dismiss();
				}
			});

			Button approve_follower = (Button) findViewById(R.id.approve_follower);
			approve_follower.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Approve and deny build the same alert, with the same message, and OK opens
					// the follower-request page in the browser.
					AlertDialog d = new AlertDialog.Builder(FollowerRequests.this)
							.setIcon(R.drawable.alert_dialog_icon)
							.setTitle(R.string.dialog_title_twitter_api_limitation)
							.setMessage(R.string.approve_follower_api_limitation)
							.setPositiveButton(R.string.general_ok, new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// send to browser the twitter page
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://twitter.com/friend_requests"));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// With the app's package as the browser's application id,
									// repeated opens can reuse the browser window tied to this
									// app.
									intent.putExtra(Browser.EXTRA_APPLICATION_ID,
											getPackageName());

									startActivity(intent);
								}
							})
							.setNegativeButton(R.string.general_cancel, new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							})

							.create();
					d.show();
					// The options dialog closes right away, leaving only the alert on screen.
					FollowerRequesterDialog.this.dismiss();
				}
			});

			Button deny_follower = (Button) findViewById(R.id.deny_follower);
			deny_follower.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog d = new AlertDialog.Builder(FollowerRequests.this)
							.setIcon(R.drawable.alert_dialog_icon)
							.setTitle(R.string.dialog_title_twitter_api_limitation)
							.setMessage(R.string.approve_follower_api_limitation)
							.setPositiveButton(R.string.general_ok, new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// send to browser the twitter page
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://twitter.com/friend_requests"));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(Browser.EXTRA_APPLICATION_ID,
											getPackageName());

									startActivity(intent);
								}
							})
							.setNegativeButton(R.string.general_cancel, new OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							})

							.create();
					d.show();
					FollowerRequesterDialog.this.dismiss();
				}
			});
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_requesting_user);
			setTitle(getText(R.string.dialogtitle_user_options));
		}

	}

	protected LayoutInflater mInflater;

	/**
	 * DIALOG_MY_PROFILES is the dialog id for the account picker, and MY_PROFILES is the menu item
	 * that opens it.
	 */
	static final int DIALOG_MY_PROFILES = 704;
	private static final int MY_PROFILES = Menu.FIRST + 12;

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwitterSearch.onCreateDialog: " + id);
		// Dialogs known to the superclass take precedence; this class only builds one when super
		// returns null.
		Dialog dialog = super.onCreateDialog(id);

		if (dialog == null) {
			switch (id) {
			case DIALOG_MY_PROFILES:
				dialog = new AccountDialog(this) {
					@Override
					public void onSelectListener(int account_id) {
						// The account id is mapped to its position in the account list; that
						// position picks both the account object and the spinner entry.
						TwitterAccount acc = (TwitterAccount) getCachedApi().getAccounts().get(
								getCachedApi().getAccountOrderIdFromAccountId(account_id));
						accountSpinner.setSelection(getCachedApi()
								.getAccountOrderIdFromAccountId(account_id));
						// The API is switched to the picked account before showTweets reloads the
						// list.
						getCachedApi().getTwitterApi().setAccount(acc);
						showTweets(true);
						dismiss();
					}
				};
				break;

			default:
				dialog = null;
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The title is set in onPrepareDialog, so it is applied each time the dialog is shown, not
		// just when it is first built.
		switch (id) {
		case DIALOG_MY_PROFILES:
			dialog.setTitle(getText(R.string.dialog_complete_action_using));
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MY_PROFILES:
			myShowDialog(DIALOG_MY_PROFILES);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The account menu item is only added when there is more than one account to choose from.
		if (getCachedApi().getAccounts().size() > 1)
			menu.add(Menu.NONE, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles))
					.setIcon(R.drawable.icon_account_list);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Search starts a search and back closes the screen, but the method still returns false
	    // for all keys, without calling the superclass handler.
	    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	startSearch();
	    }
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return false;
	}
}
