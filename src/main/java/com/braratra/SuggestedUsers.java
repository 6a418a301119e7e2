/*
 * Lets the user browse suggested accounts on two levels: a list of suggestion categories, then the
 * users of one category. The list starts on a SuggestionCategoriesAdapter, which is also set on
 * the selection spinner, so list row i and spinner item i are the same category. Tapping a
 * category, or picking one in the spinner, calls showUserSuggestionsForCategory. That method swaps
 * in the SuggestedUsersAdapter and reloads it. onStart fetches the categories on a worker thread
 * and posts them to the UI through mHandler. A header of up to two featured users is filled from
 * the local database and from the adapter's onFeaturedFinished callback.
 */
package com.braratra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velratra.android.api.PostUpSuggestions;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.velratra.android.ui.PostUpFollowerView;
import com.braratra.adapter.SuggestedUsersAdapter;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsers extends TwidroidActivity {
    private static final int MY_PROFILES = Menu.FIRST + 12;
	
	static final int DIALOG_MY_PROFILES = 704;

	SuggestedUsersAdapter listadapter;
	
	protected LayoutInflater mInflater;
	
	 /**
	  * At first this is the same list object the category adapter holds. layoutAssignment later
	  * replaces it from the worker thread and passes the new list to the adapter through mHandler.
	  */
	 ArrayList<TwitterApiWrapper.TwitterSuggestionCategory> twitterLists = new ArrayList<TwitterApiWrapper.TwitterSuggestionCategory>();
	SuggestionCategoriesAdapter suggestionCategoriesAdapter;
	
	/**
	 * Hidden while categories are listed; shown while a category's users are listed, so the user
	 * can switch category without going back.
	 */
	Spinner mySpinner;
	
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

    PostUpFollowerView featuredView1 = null;
	PostUpFollowerView featuredView2 = null;
	
	/**
	 * Header holding both featured views. It is attached to the list only if the database already
	 * has featured users when assignLayout runs.
	 */
	LinearLayout featuredUsersList = null;

	public void assignLayout(){
        mInflater = (LayoutInflater) LayoutInflater.from(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_retweets);
		
		
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText(getText(R.string.suggested_users));
		
		assignDockLayouts(-1);

		accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);

		mAccountNameView = (TextView) findViewById(R.id.columntext);
		
		// A spinner position maps straight to the category at that position, because the spinner
		// and the list share one adapter.
		mySpinner = (Spinner) findViewById(R.id.selection_spinner);      
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            showUserSuggestionsForCategory((TwitterApiWrapper.TwitterSuggestionCategory) suggestionCategoriesAdapter.getItem(position));
				}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				mySpinner.setVisibility(View.GONE);
				setListAdapter(suggestionCategoriesAdapter);
			}
        });
        
        
        // init adapter
        listadapter = new
				SuggestedUsersAdapter(this, mHandler,
            		prefs.getFontSize(),
            		this.getCachedApi().getTwitterApi(),
            		getCachedApi().getDefaultAccount().getUsername(),
            		prefs.isInvertBackground()
            		);
        
        
        // onLoadFinished hides the progress spinner that showUserSuggestionsForCategory started.
        // onFeaturedFinished fills at most two slots: one user fills only the first slot, an empty
        // list only makes the header visible, and null changes nothing.
        listadapter.setAdapterListener(new SuggestedUsersAdapter.AdapterListener() {
			@Override
			public void onLoadFinished() {
				showSpinner(false);
			}
			@Override
			public void onFeaturedFinished(List<TwitterApiWrapper.User> featuredusers) {
				if (featuredUsersList != null && featuredusers != null) {
					featuredUsersList.setVisibility(View.VISIBLE);
					if (featuredusers.size() > 0) {
						featuredView1.assignUser(featuredusers.get(0));
					}
					if (featuredusers.size() > 1) {
						featuredView2.assignUser(featuredusers.get(1));
					}
				}
			}
        });
        
        mySpinner.setVisibility(View.GONE);

        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				showSpinner(true);
				Log.i(TwidroidActivity.TAG, "item clicked at position " + position);
				// the featured header, when shown, is not a row of the adapter
				position -= getListView().getHeaderViewsCount();
				// Example: with the header attached, a tap at list position 3 becomes adapter
				// position 2. While categories are listed the cast throws, so the progress spinner
				// stays on until onLoadFinished.
				try {
					current_username = ((TwitterApiWrapper.User)SuggestedUsers.this.getListAdapter().getItem(position)).screenName;
					myShowDialog(788);
					showSpinner(false);
				} catch (Exception e) {
					// not a user row, so a category was clicked
					mySpinner.setVisibility(View.VISIBLE);
		            // Selecting the same position keeps the spinner in step with the list, since
		            // both read suggestionCategoriesAdapter.
		            mySpinner.setSelection(position);
		            showUserSuggestionsForCategory((TwitterApiWrapper.TwitterSuggestionCategory) suggestionCategoriesAdapter.getItem(position));
				}
			}
        });
        
        
        
        
        // Built on twitterLists, which is still empty here; rows appear once layoutAssignment
        // posts the fetched categories.
        suggestionCategoriesAdapter = new SuggestionCategoriesAdapter(this, twitterLists);

        getCachedApi();
		
		// Shared by both featured views. A follow tap follows the user across accounts and records
		// an event, a newly shown user records a view event, and a failed request does nothing.
		PostUpFollowerView.PostUpAdViewListener featuredViewListener = new PostUpFollowerView.PostUpAdViewListener() {
			@Override
			public void onAdClicked(String screen_name) {
				followWithMultiAccount(screen_name, false);
                trackEvent("follow", "from_featured", screen_name);
			}
			@Override
			public void onRequestAdfailed(PostUpFollowerView followerView) {
			}
			@Override
			public void onNewAdLoaded(PostUpFollowerView followerView, TwitterApiWrapper.User user) {

                trackEvent("followme", "view_featured_user", user.getScreenName());
			}
		};
		
		getCachedApi();
		
		// Asks the local database for up to three featured users, but only the first two go into
		// the slots below. With fewer users, the remaining slots get no assignUser call.
		List<TwitterApiWrapper.User> featuredusers = PostUpSuggestions.getFeaturedUsers(TwitterApiPlus.getDB(this), 3);
		
		featuredUsersList = (LinearLayout) mInflater.inflate(R.layout.partial_featured_users, null);
		
		featuredView1 = (PostUpFollowerView) featuredUsersList.findViewById(R.id.featured_user_1);
		featuredView1.setBackgroundDrawable(null);
		featuredView1.setPostUpAdViewListener(featuredViewListener);
		if (featuredusers.size() > 0) featuredView1.assignUser(featuredusers.get(0));
		featuredView1.enableFeaturedDesign(prefs.isInvertBackground());


		featuredView2 = (PostUpFollowerView) featuredUsersList.findViewById(R.id.featured_user_2);
		featuredView2.setBackgroundDrawable(null);

		featuredView2.displayNewUser();

		if (featuredusers.size() > 1) featuredView2.assignUser(featuredusers.get(1));
		featuredView2.enableFeaturedDesign(prefs.isInvertBackground());
		
		featuredView2.setPostUpAdViewListener(featuredViewListener);

		// The header is added before setListAdapter below, an order older ListView versions
		// require. With no stored featured users it is hidden and never attached.
		if (!PostUpSuggestions.hasFeaturedUsers(TwitterApiPlus.getDB(this))) {
			featuredUsersList.setVisibility(View.GONE);
		} else {
			this.getListView().addHeaderView(featuredUsersList, null, false);
		}
		
		setListAdapter(suggestionCategoriesAdapter);

	    mySpinner.setAdapter(suggestionCategoriesAdapter);

        this.trackPageView("/suggestedusers");
    }
    
    public void showUserSuggestionsForCategory(TwitterApiWrapper.TwitterSuggestionCategory category) {
    	// The progress spinner comes on first, then the user adapter replaces the categories and
    	// gets the category before reloading.
    	showSpinner(true);
    	setListAdapter(listadapter);
    	listadapter.setSlug(category);
    	updateTweets();
    }
	
    @Override
    public void showTweets(boolean jump_to_timeline) {
		

		// Unlike Retweets, this only sets the account; nothing is reloaded, so no spinner shows.
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The worker starts before the loading dialog is shown; every worker path hides the dialog
    	// only through mHandler posts.
    	layoutAssignment();
    	
    	showLoadingDialog(getText(R.string.info_loading).toString());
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
		listadapter.reload();
	}


	public void layoutAssignment() {
		
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		
        new Thread(new Runnable() {
			public void run() {
				try {
					
					// Categories are fetched only while the category list is showing; on the user
					// list the worker just hides the loading dialog.
					if (getListAdapter() instanceof SuggestionCategoriesAdapter){
						twitterLists = PostUpSuggestions.getSuggestedCategories();
						
						mHandler.post(new Runnable() {
							public void run() {
								hideLoadingDialog();
								suggestionCategoriesAdapter.setTwitterLists(twitterLists);
								
							}
						});
						// Runs on the worker after the categories have been handed to the UI. An
						// exception here still reaches the catches below and opens the error
						// dialog.
						PostUpSuggestions.updateSuggestions(TwitterApiPlus.getDB(SuggestedUsers.this));
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								hideLoadingDialog();
								
							}
						});
					}
				} catch (TwitterException te) {
					// Both failure paths store the message in popupMessage, then hide the loading
					// dialog and the progress spinner and open dialog 1 from mHandler.
					popupMessage = te.toString();
					mHandler.post(new Runnable() {

						public void run() {
							hideLoadingDialog();
							showSpinner(false);
							myShowDialog(1);
						}

					});
	
					isUpdating = false;
				} catch (Exception e) {
					popupMessage = e.toString();
					mHandler.post(new Runnable() {

						public void run() {
							hideLoadingDialog();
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
    	Dialog dialog = super.onCreateDialog(id);
		if(dialog != null) // super succesfully creates the dialog
			return dialog;
		
    	switch(id) {
    	case DIALOG_MY_PROFILES:
        	dialog = new AccountDialog(this) {
                @Override
                public void onSelectListener(int account_id) {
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
		// Every key other than back (4) goes to the superclass. A back press handled here falls
		// through to return true.
		if (keyCode == 4) { // KEYCODE_BACK

			// Back moves from the user list back to categories; on the category list it goes to
			// the superclass.
			if (this.getListAdapter() == listadapter){
				this.setListAdapter(suggestionCategoriesAdapter);
				mySpinner.setVisibility(View.GONE);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}
	
	
	/**
	 * Row view for one category. It wraps the inflated list_item_twitterlist layout, shows the
	 * name in text1, hides text2 and the private icon, and keeps the category slug. The text is
	 * light gray when the inverted background preference is on.
	 */
	private class TwitterListView extends LinearLayout {

		private TextView mTitle;
		private TextView mTitle2;
		private String slug;

		public TwitterListView(Context context, String slug, String name) {
			super(context);

			this.setOrientation(VERTICAL);
			
			View convertView = mInflater.inflate(R.layout.list_item_twitterlist, null);

			this.setSlug(slug);
			
			convertView.setBackgroundDrawable(null);
			// Init the TextViews and set initial values
			mTitle = (TextView)convertView.findViewById(R.id.text1);
			mTitle.setText(name);
			
	        if (prefs.isInvertBackground()) {
	        	mTitle.setTextColor(Color.LTGRAY);
	        }

			convertView.findViewById(R.id.private_icon).setVisibility(GONE);
			// Add the item view and let it fill the width
			this.addView(convertView,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			mTitle2 = (TextView)convertView.findViewById(R.id.text2);
			mTitle2.setVisibility(GONE);
	        
		}
		
		/**
		 * Used when a row view is reused for another category; it replaces the name and slug but
		 * keeps the colour set in the constructor.
		 */
		public void setTitle (String slug, String name) {
			mTitle.setText(name);
			this.slug = slug;
		}

		public void setDialogue (String name) {
			this.setSlug(name);
		}
		
        public void setSlug(String name){
        	this.slug = name;
        }
        
        public String getSlug(){
        	return slug;
        }
	}
	
	/**
	 * Serves both the category list and the selection spinner. Item ids are just positions, and
	 * getItem returns the category at that position.
	 */
	private class SuggestionCategoriesAdapter extends BaseAdapter {
		private ArrayList<TwitterApiWrapper.TwitterSuggestionCategory> twitterLists;
		
        private Context mContext;

        public SuggestionCategoriesAdapter(Context context, ArrayList<TwitterApiWrapper.TwitterSuggestionCategory> twitterLists) {
            mContext = context;
            this.twitterLists = twitterLists;
        }
        
        /**
         * Replaces the list by reference and notifies observers, so the list and the spinner both
         * redraw. layoutAssignment calls it from an mHandler post, not from the worker.
         */
        public void setTwitterLists(ArrayList<TwitterApiWrapper.TwitterSuggestionCategory> twitterLists){
        	this.twitterLists = twitterLists;
        	
        	this.notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return twitterLists.size();
        }

        @Override
        public Object getItem(int position) {
            return twitterLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	TwitterApiWrapper.TwitterSuggestionCategory mList = twitterLists.get(position);
        	TwitterListView sv;
        	
            // A recycled convertView is cast back to TwitterListView, the only row type this
            // adapter creates. Either way setTitle rewrites the name and slug, and the category is
            // kept as the view's tag.
            if (convertView == null) {
            		sv = new TwitterListView(mContext, mList.getTwitterSlug(), mList.getName());
            } else {
        		sv = (TwitterListView)convertView;
            }

            sv.setTitle(mList.getTwitterSlug(), mList.getName()); // set views
            sv.setTag(mList);

        	return sv;
        }
	}
}
