/*
 * Shows the users in one list, identified by listuri. onCreate calls assignLayout, which sets up
 * the screen and picks the list from the intent's data, then getIpc_listuri, then the API's name;
 * layoutAssignment then builds the adapter. layoutAssignment builds it on a worker thread and
 * installs it through mHandler; showTweets builds it on the calling thread. Tapping a user stores
 * their screen name and opens dialog 788. ListSubscribers overrides assignLayout, showTweets and
 * layoutAssignment to reuse this flow.
 */
package com.braratra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.FollowersAdapter;
import com.braratra.adapter.ListMembersAdapter;
import com.braratra.ui.AccountSpinner;

public class ListMembers extends TwidroidActivity {	
	/**
	 * Declared as FollowersAdapter but holds a ListMembersAdapter; item clicks cast its items to
	 * TwitterApiWrapper.User.
	 */
	FollowersAdapter listadapter;
	String listuri;
	TextView title_text;
	
@Override
public void onCreate(Bundle icicle) {
	super.onCreate(icicle);
	// Order matters: assignLayout sets listuri, accountSpinner and the API account that
	// layoutAssignment relies on.
	assignLayout();
	layoutAssignment();
}

public void assignLayout(){		
	Intent intent = getIntent();
	
    requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.main_followers);
	
	title_text = (TextView) this.findViewById(R.id.title_text);
	    
	if (intent.getData() != null){
        // Keeps the text after the last slash, so data ending in "/owner/mylist" gives "mylist";
        // with no slash lastIndexOf is -1 and the whole string is kept.
        listuri = intent.getData().toString().substring(intent.getData().toString().lastIndexOf("/")+1);	    	
   	} else {
   		listuri = getIpc_listuri(); 
   	}
	
	if (listuri == null) listuri = (String) getCachedApi().getTwitterApi().getName();

	title_text.setText(getText(R.string.activity_title_listmembers));
	
	assignDockLayouts(-1);
	
	accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
	accountSpinner.setVisibility(View.GONE);
	accountSpinner.setEnableMergedView(false);

	// When setAccountByUserName reports false, the API falls back to the hidden spinner's selected
	// account.
	if (!capi.setAccountByUserName(listuri)){
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());	
	}
	
	mAccountNameView = (TextView) findViewById(R.id.columntext);
	mAccountNameView.setText(listuri);
	
	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				current_username = ((TwitterApiWrapper.User) listadapter.getItem(position)).screenName;
				// current_username must be set before dialog 788 is shown, since it is stored for
				// that dialog; any failure in the cast or lookup is only printed.
				myShowDialog(788);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	
	trackPageView("/list/members");
}
    
public void showTweets() {
	showSpinner(true);
	Log.i(TAG, "::showFollowers: "+listuri);				
	capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
	// Falls back to the selected account's username only when no list identifier is set.
	if (listuri == null) listuri = accountSpinner.getSelectedAccount().getUsername();
	mAccountNameView.setText(listuri);
	// Unlike layoutAssignment, this builds the adapter on the calling thread.
	listadapter = new ListMembersAdapter(this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri, true), prefs.isInvertBackground());
	setListAdapter(listadapter);
}

public void layoutAssignment(){
	// Set on the UI thread before the worker starts, so the adapter built there uses the selected
	// account.
	capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

    new Thread(new Runnable() {
		public void run() {    	    			
			try {				
				final ListMembersAdapter adapter = new ListMembersAdapter(ListMembers.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri, true), prefs.isInvertBackground());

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
				// Both failure branches store the message, show dialog 1 and clear isUpdating;
				// only the caught type differs.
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
    // Returns true without calling super, so this screen adds no menu items.
    return true;
}

}
