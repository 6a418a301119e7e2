/*
 * Shows the user's favorite tweets and lets them refresh the list from the network. onResume loads
 * preferences and the cached API, then shows the stored favorites, refreshing first-hand only when
 * the always-refresh preference is set. showTweets reads favorites from the local database on a
 * worker thread and hands them to the list adapter on the UI thread. updateTweets downloads all
 * favorites on a worker thread, guarded by the shared isUpdating flag, and redraws through
 * showTweets when anything came back. Selecting a row by tap or D-pad centre stores it as the
 * current status and opens dialog 30.
 */
package com.braratra;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.MyEditText;

public class Favorites extends TwidroidActivity {

	String TAG = "Favorites";
	/**
	 * Both ids are offsets from Menu.FIRST; onOptionsItemSelected maps REFRESH_MENU_ID to a
	 * network refresh and NEW_TWEET_MENU_ID to toggling the tweet box.
	 */
	private final int REFRESH_MENU_ID = Menu.FIRST + 60;
	private final static int NEW_TWEET_MENU_ID = Menu.FIRST + 40;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_mentions);

		getListView().setEmptyView(findViewById(R.id.empty));

		// The D-pad centre key does the same as a tap: the selected row becomes the current status
		// and, if that worked, dialog 30 opens.
		getListView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					Log.i(TAG, "KeyDown");
					if (setCurrentStatus(getListView().getSelectedItemPosition()))
						myShowDialog(30);
				}

				// Returning false leaves the key event to the list's own key handling as well.
				return false;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				Log.i(TAG, "ItemOnClick");
				if (setCurrentStatus(position))
					myShowDialog(30);

			}

		});

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);

		activityText = (TextView) findViewById(R.id.progresstext);

		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_favorites).toString());

		version_view = (TextView) findViewById(R.id.charsleft);

		textMessage = (MyEditText) findViewById(R.id.updateText);
		// The charsleft view is handed to the edit box as its character counter display.
		textMessage.setCharCounterText(version_view);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);

		textMessage.setOnKeyListener(new CharKeyCounterListener());

		assignActionLayouts();
		// The tweet box starts hidden; the menu item NEW_TWEET_MENU_ID toggles it.
		showTweetBox(false);
		assignDockLayouts(-1);
		assignHoverButtonLayouts(accountSpinner);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Preferences and the cached API are loaded before showTweets, because showTweets reads
		// capi and updateTweets reads prefs.
		loadprefs(true);
		getCachedApi();
		showTweets(true);

		if (prefs.isAlwaysRefresh())
			updateTweets();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; every other key returns false without reaching the superclass
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "Back pressed");
			finish();
			return true;
		}

		return false;
	}

	@Override
	public void showTweets(final boolean jump_to_timeline) {

		new Thread(new Runnable() {

			public void run() {
				try {
					// A selected column of -1 means no single account is chosen, so favorites of
					// all accounts are read; otherwise only those of the current account.
					if (accountSpinner.getSelectedColumn() == -1)
						tweetlists = capi.DBgetFavorites();
					else
						tweetlists = capi.DBgetFavorites(accountSpinner.getCurrentAccountId());
					Log.i(TAG, "selectedcol: " + accountSpinner.getSelectedColumn() + " listl:"
							+ tweetlists.size());
					// The adapter is touched only on the UI thread through mHandler, and any
					// exception while setting the tweets is swallowed.
					mHandler.post(new Runnable() {
						public void run() {

							try {
								listadapter.setTweets(tweetlists);
							} catch (Exception e) {

							}
						}
					});

				} catch (TwitterException e) {
					// A database error is kept as the popup text and shown as dialog 1 on the UI
					// thread.
					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							try {
								myShowDialog(1);
							} catch (Exception e) {

							}
						}
					});
				}
			}

		}).start();
	}

	@Override
	protected void updateTweets() {
		if (getCachedApi() == null) {
			Log.i(TAG, "Favourites::updateTweets capi is null?");
			return;
		}

		// A refresh already in progress makes this call return without starting another thread.
		if (isUpdating && capi != null) {
			Log.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no "
					+ "Gigabit Ethernet!!");
			return;
		}

		// The flag is set on the UI thread before the worker starts, so a second call in the
		// meantime hits the early return above.
		isUpdating = true;
		setProgressAndMessage(4, getText(R.string.info_updating_favs));
		showSpinner(true);
		new Thread(new Runnable() {
			public void run() {
				try {

					// With no preferences loaded, long-tweet auto-expansion defaults to true; only
					// a non-empty result triggers a redraw, and an empty one just hides the
					// spinner.
					if (capi.updateAllFavorites(prefs == null ? true : prefs
							.isEnableTwitlongerAutoExpand()).size() > 0) {
						capi.DBgetFavorites();
						// showTweets starts its own thread, which rereads favorites from the
						// database and fills the list.
						showTweets(true);
						mHandler.post(new Runnable() {
							public void run() {
								showSpinner(false);
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showSpinner(false);
							}
						});
					}
				} catch (TwitterException e1) {
					handleTwitterException_is_recoverable(e1, 1);

				} catch (Exception e2) {
					Log.i(TAG, ": " + e2.toString());
					setPopUpMessage(e2.toString());
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});
				}

				// Reached after the success path and after either caught exception, so a failed
				// refresh does not block later ones.
				isUpdating = false;
			}

		}).start();

	}

	@Override
	public void setRecipient(String username) {
		sendDirectMessage(username);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case REFRESH_MENU_ID:
			updateTweets();
			return true;

		case NEW_TWEET_MENU_ID:
			toggleTweetbox();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean setCurrentStatus(long position) {
		try {
			// The list position is narrowed to an int; if getItem fails, the stack trace is
			// printed and false stops the callers from opening the dialog.
			int pos = new Long(position).intValue();
			Log.i(TAG, "Position: " + position);

			currentStatus = (TwitterApiWrapper.Tweet) listadapter.getItem(pos);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

}
