/*
 * Shows a drop-down of the stored accounts and tracks which one is chosen, including a merged "all
 * accounts" state marked by a selectedColumn of -1. setAdapter binds the account list from the
 * database. That list is static and shared by every instance. setAdapter also picks the default
 * row and installs the selection listener again. setSelection, nextColumn and prevColumn move
 * between rows and the merged state, keeping currentAccount, selectedColumn, the linked name label
 * and the activity's load-more flag in step. setTextView links the label and the activity, and
 * must be called before the column-stepping methods.
 */
package com.braratra.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.R;
import com.braratra.TwidroidActivity;
import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;

public class AccountSpinner extends Spinner {
	
	static String TAG = "AccountSpinner";
	/**
	 * Index of the shown account, or -1 for the merged view across all accounts.
	 */
	int selectedColumn = -1;
	/**
	 * Static, so a reload through updateAccounts is seen by every spinner instance.
	 */
	static ArrayList<TwitterAccount> accounts; 
	/**
	 * Index of the last account flagged as default; it keeps its old value when no account is
	 * flagged.
	 */
	int defaultaccount = 0;
	TwitterAccount currentAccount;
	TextView mAccountNameView;
	TwidroidActivity activity;
	private boolean enableMergedView = true;
	private boolean showMergedView  = true;
	Context ctx; 
	
	public AccountSpinner(Context context) {
		super(context);
		ctx= context;
		setAdapter();
	}

	public AccountSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx= context;
		setAdapter();
	}

	public AccountSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
		setAdapter();
	}
	
	/**
	 * setAdapter calls this when the list is still null, so on first use the binding happens
	 * inside this nested call and then again in the outer setAdapter.
	 */
	public void updateAccounts(){
		SQLiteDatabase mDatabase = TwitterApiPlus.getDB(ctx);
		accounts = TwitterAccount.getAccounts(mDatabase);
		setAdapter();
	}
	
	public void setAdapter(){
		if(accounts == null){
			updateAccounts();
		}
		//save current selection if we are not on initialization
		int saveselection = getSelectedItemPosition();
		
		//prepare names array for databinding
		ArrayList<String> values = new ArrayList<String>();
        for(int i = 0; i < accounts.size(); i++){
        	values.add(i, accounts.get(i).getUsername()+" / "+accounts.get(i).serviceName());
        	if(accounts.get(i).isDefaultAccount()){
        		defaultaccount = i;
        	}
        }
        //get default account
        if(accounts.size() > 0){
        	try{
        		currentAccount = accounts.get(defaultaccount);
        	} catch(IndexOutOfBoundsException e){
        		SQLiteDatabase mDatabase = TwitterApiPlus.getDB(ctx);
        		accounts = TwitterAccount.getAccounts(mDatabase);
        		currentAccount = TwitterAccount.getDefaultAccount(mDatabase);
        	}
        	
        } else {
        	// With no stored accounts a new empty account is used, so later calls on
        	// currentAccount still have an object.
        	currentAccount = new TwitterAccount();
        }
        
        // bind the account names to this spinner
		ArrayAdapter<String> adapter =
		    new ArrayAdapter<String>(ctx, R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// the previous listener must not hear the restored row: it is registered again below
		setOnItemSelectedListener(null);
		setAdapter(adapter); 
		
		try {	
			//restore selection
			if(saveselection!=-1){
				setSelection(saveselection, false);
			} else {
				setSelection(defaultaccount, false);
			}
		} catch(IndexOutOfBoundsException e){
			setSelection(0, false);
		}
		
		if(showMergedView && enableMergedView){
			selectedColumn = -1;
		} else {
			selectedColumn = defaultaccount;
		}

		if(mAccountNameView != null){
			mAccountNameView.setText(toString());
		}

		/**
		 * switches to the selected account and reloads the tweets.  
		 */
		this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
		        selectedColumn = position; 
		        currentAccount = accounts.get(position);
				if(mAccountNameView != null){
					mAccountNameView.setText(AccountSpinner.this.toString());
				} 
				if(activity != null){
					activity.mHandler.post( new Runnable() { 
						public void run() { 
							activity.showTweets(true);
						} 
					} );
				}
		    }

			public void onNothingSelected(AdapterView<?> arg0) {
				
			} 
		});
        
		// With fewer than two accounts there is nothing to pick, so the spinner is hidden.
		if(accounts.size() < 2){
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves to the default row. The merged view is then chosen only when both merged flags are set
	 * and there is more than one account. Load more is off in the merged view and on otherwise.
	 */
	public void setSelectedAll(){
		if(accounts.size() > 0){
			setSelection(defaultaccount);
		}
		if(showMergedView && enableMergedView && accounts.size() >1){
			selectedColumn = -1;
			if(activity != null && enableMergedView){
				activity.setLoadMore(false);
			}
		} else {
			selectedColumn = defaultaccount;
			if(activity != null){
				activity.setLoadMore(true);
			}
		}
		if(mAccountNameView != null){
			mAccountNameView.setText(toString());
		}
	}
	
	/**
	 * With two or more accounts and column -1 this gives the "all accounts" title; in every other
	 * case it gives the current account's text, even at -1 with one account.
	 */
	public String toString(){
		return (selectedColumn == -1  && accounts.size() >1)?ctx.getText(R.string.title_all_accounts).toString() : currentAccount.toString(); 
	}
	
	public TwitterAccount getSelectedAccount(){
		return currentAccount;
	}
	
	public boolean isMultiAccount(){
		return (accounts.size() >1) ? true : false;
	}
	
	/**
	 * With three accounts and the merged view enabled, repeated calls step -1, 0, 1, 2, -1; with
	 * it disabled they step 0, 1, 2, 0.
	 */
	public void nextColumn() {
		if(accounts.size() >1){
			if(selectedColumn == -1){
				setSelection(0);
				mAccountNameView.setText(toString());
			} else if(selectedColumn == getAdapter().getCount()-1){
				if(enableMergedView){
					setSelection(-1);
				} else {
					setSelection(0);
				}
				mAccountNameView.setText(toString());
			} else {
				
				setSelection(selectedColumn + 1);
				mAccountNameView.setText(toString());
			}
		}
	}
	/**
	 * Only this one-argument form is overridden; Spinner's two-argument setSelection changes
	 * neither selectedColumn nor currentAccount itself. Position -1 leaves the spinner row
	 * unchanged, uses the first account and marks the merged view.
	 */
	@Override
	public void setSelection(int position) {
		try{
			if(accounts.size() > 0){
				if(position > -1){
					super.setSelection(position);
					currentAccount = accounts.get(position);
				} else {
					currentAccount = accounts.get(0);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			super.setSelection(0);
			// After any failure the column is reset to row 0, so selectedColumn never keeps a
			// position that failed.
			position = 0;
		}
		selectedColumn = position;
		if(isMergedView() && accounts.size() >1){
			if(activity != null){
				activity.setLoadMore(false);
			}
		} else {
			if(activity != null){
				activity.setLoadMore(true);
			}
		}
		if(mAccountNameView != null){
			mAccountNameView.setText(toString());
		}
	}

	/**
	 * Mirror of nextColumn: with three accounts and the merged view enabled, calls step -1, 2, 1,
	 * 0, -1.
	 */
	public void prevColumn() {
		if(accounts.size() >1){
			if(selectedColumn == -1){
				setSelection(getAdapter().getCount()-1);
				mAccountNameView.setText(toString());
			} else if(selectedColumn == 0){
				if(enableMergedView){
					setSelection(-1);
				} else {
					setSelection(getAdapter().getCount()-1);
				}
				mAccountNameView.setText(toString());
			} else {
				setSelection(selectedColumn - 1);
				mAccountNameView.setText(toString());
			}
		}
	}
	
	public void setAccountByUserId(long user_id){
		// A local that hides the field, so the stored default index is not changed; the last
		// matching account wins, and with no match -1 is passed on.
		int defaultaccount = -1;
		for(int i = 0; i < accounts.size(); i++){
        	if(accounts.get(i).getUser_id() == user_id){
        		defaultaccount = i;
        	}
        }
		setSelection(defaultaccount,false);
	}

	public void setAccountByAccountId(long account_id){
		int defaultaccount = -1;
		for(int i = 0; i < accounts.size(); i++){
        	if(accounts.get(i).getAccount_id() == account_id){
        		defaultaccount = i;
        	}
        }
		setSelection(defaultaccount,false);
	}
	
	
	/**
	 * Must be called before nextColumn or prevColumn, which write to the label without a null
	 * check.
	 */
	public void setTextView(TextView mAccountName, TwidroidActivity activity){
		this.mAccountNameView = mAccountName;
		this.activity = activity;
		mAccountName.setText(toString());
	}

	public int getSelectedColumn() {
		return selectedColumn;
	}

	public int getCurrentAccountId(){
		return currentAccount.getAccount_id();
	}


	public void setEnableMergedView(boolean enableMergedView) {
		// Runs before the new flag is stored, so it always leaves the merged view and turns load
		// more on, whatever value is passed.
		setSelection(0);
		if(mAccountNameView != null){
			mAccountNameView.setText(toString());
		} 
		this.enableMergedView = enableMergedView;
	}

	public boolean isEnableMergedView() {
		return enableMergedView;
	}

	public boolean isMergedView() {  
		return selectedColumn == -1 ? true : false;
		
	}
	
	public void setMergedViewByDefault(boolean showMergedView) {
		this.showMergedView = showMergedView;
		if(showMergedView && enableMergedView){
			selectedColumn = -1;
		} else {
			selectedColumn = defaultaccount;
		}
		// Moves the visible row through Spinner's two-argument form, so the selectedColumn set
		// just above is kept.
		setSelection(defaultaccount, false);
		if(mAccountNameView != null){
			mAccountNameView.setText(toString());
		}
		
	}


}
