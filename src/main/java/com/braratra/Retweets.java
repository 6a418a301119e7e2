/*
 * Shows retweets for the account held by accountSpinner, under one of three filters picked in a
 * selection spinner: positions 0, 1 and 2 map to RETWEETS_OF_ME, RETWEETS_TO_ME and
 * RETWEETS_BY_ME. onCreate builds the views and a first adapter on RETWEETS_OF_ME. Each onStart
 * then builds a fresh adapter on a worker thread for the spinner's current filter and swaps it in
 * through mHandler. The listeners read the listadapter field on each event, so they always act on
 * the adapter in place. Every load first sets the API account from accountSpinner.
 */
package com.braratra;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.adapter.RetweetAdapter;
import com.braratra.ui.AccountSpinner;

public class Retweets extends TwidroidActivity {
    /**
     * Menu item id for the account chooser; Menu.FIRST is 1, so this is 13. The item is added only
     * when more than one account exists.
     */
    private static final int MY_PROFILES = Menu.FIRST + 12;
	
	static final int DIALOG_MY_PROFILES = 704;

	/**
	 * Adapter currently on the list; onStart replaces it from an mHandler post.
	 */
	RetweetAdapter listadapter;
	
	protected LayoutInflater mInflater;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        assignLayout();

    }

    @Override
	protected void toggleTweetbox() {
		finish();
	}

	public void assignLayout(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_retweets);
		
		assignDockLayouts(-1);

		// The account spinner stays hidden and unmerged, but it still holds the selected account
		// that every load reads through getSelectedAccount.
		accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);

		mAccountNameView = (TextView) findViewById(R.id.columntext);
		
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());


        // Order matters: these positions are the ones onItemSelected and layoutAssignment turn
        // into filters.
        String[] sRetweetFilter = new String[]{
        		getText(R.string.retweets_title_of_me).toString(),
        		getText(R.string.retweets_title_to_me).toString(),
        		getText(R.string.retweets_title_by_me).toString(),
				};
  
        ArrayAdapter<String> myAdaptor = new ArrayAdapter<String>(this,
                                 R.layout.simple_spinner_item, sRetweetFilter);
        myAdaptor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        Spinner mySpinner = (Spinner) findViewById(R.id.selection_spinner);      
        mySpinner.setAdapter(myAdaptor);
        
		// init adapter
        listadapter = new
				RetweetAdapter(this, mHandler,
            		prefs.getFontSize(),
            		this.getCachedApi().getTwitterApi(),
            		current_username,
            		prefs.isInvertBackground(),
            		prefs.isAvatarsEnabled(),
            		prefs.isEnableRealNames(),
            		RetweetAdapter.RETWEET_FILTER.RETWEETS_OF_ME
            		);

        this.setListAdapter(listadapter);

        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
				// Only the adapter's filter changes here; this listener makes no reload or spinner
				// call. Positions outside 0 to 2 leave the filter as it is.
				switch (position) {
				case 0:
					listadapter.setFilter(RetweetAdapter.RETWEET_FILTER.RETWEETS_OF_ME);
					break;
				case 1:
					listadapter.setFilter(RetweetAdapter.RETWEET_FILTER.RETWEETS_TO_ME);
					break;
				case 2:
					listadapter.setFilter(RetweetAdapter.RETWEET_FILTER.RETWEETS_BY_ME);
					break;

				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
        	
        });
        
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// Any exception, such as a failed cast, is only printed; no dialog opens, and
				// current_username keeps its old value if the assignment itself threw.
				try {
					// The rows are tweets; the dialog offers their author.
					current_username = ((TwitterApiWrapper.Tweet) Retweets.this.listadapter.getItem(position)).user_screenname;
					myShowDialog(788);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
        
        this.trackPageView("/retweets");
    }
    
    @Override
    public void showTweets(boolean jump_to_timeline) {
		
    	// jump_to_timeline is not used; the progress spinner is shown before the reload starts.
    	showSpinner(true);
		
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		
		listadapter.reload();
	}
    
	@Override
    public void onStart() {
    	super.onStart();
    	
		layoutAssignment();
    }

	@Override
	public void setReply(){
		Intent intent = new Intent(this, TwidroidClient.class);
		setIPCUsername(current_username);
		startActivity(intent);
		finish();
	}


	@Override
	void updateTweets() {
		// Reloads without showing the progress spinner, unlike showTweets.
		listadapter.reload();
	}


	/**
	 * Runs on every onStart and replaces the adapter from assignLayout with a new one that starts
	 * on the filter currently shown in the selection spinner.
	 */
	public void layoutAssignment() {
		// Example: position 1 gives RETWEETS_TO_ME, 2 gives RETWEETS_BY_ME, and 0 or any other
		// value, including -1 when nothing is selected, gives RETWEETS_OF_ME. The filter is read
		// here, before the worker starts.
		int filterPosition = ((Spinner) findViewById(R.id.selection_spinner)).getSelectedItemPosition();
		final RetweetAdapter.RETWEET_FILTER filter = filterPosition == 1 ? RetweetAdapter.RETWEET_FILTER.RETWEETS_TO_ME
				: filterPosition == 2 ? RetweetAdapter.RETWEET_FILTER.RETWEETS_BY_ME
				: RetweetAdapter.RETWEET_FILTER.RETWEETS_OF_ME;
		
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		
        new Thread(new Runnable() {
			public void run() {
				try {
					// The new adapter is built off the UI thread. The field and the list change
					// together, in one step posted to mHandler.
					final RetweetAdapter adapter = new RetweetAdapter(Retweets.this, mHandler,
		            		prefs.getFontSize(),
		            		getCachedApi().getTwitterApi(),
		            		current_username, prefs.isInvertBackground(),
		            		prefs.isAvatarsEnabled(),
		            		prefs.isEnableRealNames(),
		            		filter
		            		);

					mHandler.post(new Runnable() {
						public void run() {
							listadapter = adapter;
							setListAdapter(listadapter);
						}

					});
				} catch (TwitterException te) {
					// On failure the message goes to popupMessage, and dialog 1 opens from
					// mHandler once the progress spinner is hidden. isUpdating is cleared on the
					// worker thread.
					popupMessage = te.toString();
					mHandler.post(new Runnable() {

						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}

					});
	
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
			}}).start();
	}

	// **************************************
	// ***** DIALOGS
	// **************************************
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	Log.i(TwidroidActivity.TAG, "TwitterSearch.onCreateDialog: " + id);
    	// The superclass is asked first, so a local id such as DIALOG_MY_PROFILES is only reached
    	// when it returns null. Unknown ids return null.
    	Dialog dialog = super.onCreateDialog(id);
		if(dialog != null) // super succesfully creates the dialog
			return dialog;
		
    	switch(id) {
    	case DIALOG_MY_PROFILES:
        	dialog = new AccountDialog(this) {
                @Override
                public void onSelectListener(int account_id) {
                	// account_id is turned into a position in the account list. That position
                	// picks the account and moves accountSpinner, so both name the same account
                	// before showTweets reloads from the spinner.
                	TwitterAccount acc = getCachedApi().getAccounts().get(
                			getCachedApi().getAccountOrderIdFromAccountId(account_id));
                	
    				accountSpinner.setSelection(getCachedApi().getAccountOrderIdFromAccountId(account_id));
                	getCachedApi().getTwitterApi().setAccount(acc);
                	showTweets(true);
                	
            		dismiss();
                }
        	};
        	break;
    	
		default:
			dialog = null;
    	}
    	

    	return dialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch(id) {
    	case DIALOG_MY_PROFILES:
    		dialog.setTitle((CharSequence)getText(R.string.dialog_complete_action_using));
    		break;
    	}
    }
    
    // **************************************
	// ***** Menu stuff
	// **************************************
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	case MY_PROFILES:
	    		myShowDialog(DIALOG_MY_PROFILES);
		        return true;
			default:
				return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (getCachedApi().getAccounts().size() > 1) { // show this option only, if more than 1 account available
			menu.add(0, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles))
			.setIcon(R.drawable.icon_account_list);
        }
		
        return true;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 84 starts a search, and back (4) finishes the activity. The method always
		// returns false and never calls the superclass handler.
		if (keyCode == 84) {
    		this.startSearch();
    	}
		if (keyCode == 4) { // KEYCODE_BACK
			this.finish();
		}

		return false;
	}
	
}
