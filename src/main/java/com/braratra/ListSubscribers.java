/*
 * Shows the subscribers of one list by reusing the ListMembers flow with a ListSubscribersAdapter.
 * It overrides the three hooks that ListMembers.onCreate calls: assignLayout sets up a custom
 * title bar and the subscribers title, and layoutAssignment builds the adapter on a worker thread
 * and installs it through mHandler. showTweets builds the adapter on the calling thread instead.
 * List selection, account choice and the tap-to-dialog-788 handling match the parent.
 */
package com.braratra;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.ListSubscribersAdapter;
import com.braratra.ui.AccountSpinner;

public class ListSubscribers extends ListMembers {

	@Override
	public void assignLayout() {
		Intent intent = getIntent();

		// The custom title feature must be requested before setContentView, and setFeatureInt
		// below must come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_followers);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_version);

		title_text = (TextView) this.findViewById(R.id.title_text);

		if (intent.getData() != null) {
			// Keeps the text after the last slash of the intent data, as in ListMembers.
			listuri = intent.getData().toString().substring(intent.getData().toString().lastIndexOf("/") + 1);
		} else {
			listuri = getIpc_listuri();
		}

		if (listuri == null)
			listuri = (String) getCachedApi().getTwitterApi().getName();

		title_text.setText(getText(R.string.activity_title_listsubscribers));

		assignDockLayouts(-1);

		accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);

		// If setAccountByUserName reports false, the spinner's selected account is used instead.
		if (!capi.setAccountByUserName(listuri)) {
			capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		}

		mAccountNameView = (TextView) findViewById(R.id.columntext);
		mAccountNameView.setText(listuri);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// The cast works only if the subscribers adapter's items are Users; any
					// exception is printed and no dialog opens.
					current_username = ((TwitterApiWrapper.User) listadapter.getItem(position)).screenName;
					myShowDialog(788);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		trackPageView("/list/subscribers");
	}

	@Override
	public void showTweets() {
		showSpinner(true);
		Log.i(TAG, "::showFollowers: " + listuri);
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		// Falls back to the selected account's username when no list is set.
		if (listuri == null)
			listuri = accountSpinner.getSelectedAccount().getUsername();
		mAccountNameView.setText(listuri);
		// Built on the calling thread, unlike layoutAssignment.
		listadapter = new ListSubscribersAdapter(this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri, true), prefs
				.isInvertBackground());
		setListAdapter(listadapter);
	}

	@Override
	public void layoutAssignment() {
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

		new Thread(new Runnable() {
			public void run() {
				try {
					// Built off the UI thread and installed only through the posted runnable,
					// because setListAdapter must run on the UI thread.
					final ListSubscribersAdapter adapter = new ListSubscribersAdapter(ListSubscribers.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(
							listuri, true), prefs.isInvertBackground());

					mHandler.post(new Runnable() {
						public void run() {
							listadapter = adapter;
							setListAdapter(listadapter);
						}
					});

				} catch (TwitterException e) {
					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});
					// Both failure branches show dialog 1 with popupMessage set and clear
					// isUpdating.
					isUpdating = false;
				} catch (Exception e) {
					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});
					isUpdating = false;
				}
			}
		}).start();
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without calling super, so no menu items are added.
		return true;
	}

}
