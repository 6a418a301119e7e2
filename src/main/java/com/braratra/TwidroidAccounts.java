/*
 * Lists every account stored in the database and routes into the single-account editor. The list
 * is reread in onCreate, onStart and onResume, so on returning from the editor, saved or deleted
 * accounts show without a result being passed back. Tapping a row or the add menu item sets the
 * IPC account id, the row's id or -1 for a new account, and then starts TwidroidAccount, which
 * reads and resets that id. The adapter reads the outer accounts field on every call, so replacing
 * that list and notifying is enough to refresh the rows.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;

import java.util.ArrayList;

public class TwidroidAccounts extends TwidroidActivity {
	
	static final String TAG = "TwidroydAccounts";
	private static final int ADD_ACCOUNT_MENU_ID = Menu.FIRST + 1;
	AccountListAdapter listAdapter;
	ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
	 static final int DIALOG_FREE_LIMITED = 769;
	 protected LayoutInflater mInflater;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {		
		 
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.main_followers);
     	TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(this.getText(R.string.menu_accounts));
	    assignDockLayouts(-1);
	    
	    disableShake = true; // There is no shake support for this activity
	    	   
	    // The adapter must exist before updateAccountListing, which calls notifyDataSetChanged on
	    // it.
	    listAdapter = new AccountListAdapter(this);    
	    
	    updateAccountListing();

	    accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
	    // The account spinner from the shared layout is hidden on this screen.
	    accountSpinner.setVisibility(View.GONE);
	    setListAdapter(listAdapter);
	    
	    mInflater = LayoutInflater.from(this);
	}

	/**
	 * Replaces the list with a fresh read from the database; the adapter sees the new list because
	 * getCount and getView read the field each time.
	 */
	public void updateAccountListing() {
		SQLiteDatabase db = TwitterApiPlus.getDB(getBaseContext());
		accounts = TwitterAccount.getAccounts(db);
		listAdapter.notifyDataSetChanged();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume(){
		
		super.onResume(); 
	    updateAccountListing();
	}

	@Override
	public void onStart() {
		super.onStart();
	    updateAccountListing();
	
	}

	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		Intent intent = new Intent(this, TwidroidAccount.class);
		// The id must be set before the editor starts, because the editor reads it in onStart.
		setIPCAccountId(accounts.get(position).getAccount_id());
		// A negative request code means no result is delivered, so the list is refreshed by
		// onStart and onResume instead.
		startActivityForResult(intent, -1);	
	}
	
	/**
	 * Row view inflated from the two-line item layout: the first line shows user and service, and
	 * the second line shows the default-account label or stays empty.
	 */
	private class SpeechView extends LinearLayout {

	    private TextView mTitle;
	    private TextView mTitle2;
	    private long account_id;

	    public SpeechView(Context context, String text, String text2, long account_id2) {
	        super(context);
	        
	        // This call sets LinearLayout to be vertical
	        setOrientation(VERTICAL);

	        View v = mInflater.inflate(R.layout.list_item_2line, null);

	        mTitle = (TextView) v.findViewById(R.id.text1);
	        mTitle.setText(text);
	        
	        addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        
	        this.account_id = account_id2;
	        
	        mTitle2 = (TextView) v.findViewById(R.id.text2);
	        mTitle2.setText(text2);

	    }

	    public void setTitle(String text, String text2) {
	        mTitle.setText(text);
	        mTitle2.setText(text2);
	    }

	    public void setDialogue(long account_id2) {
	        account_id = account_id2;
	    }

	}

	private class AccountListAdapter extends BaseAdapter {
	    private Context mContext;
	    public AccountListAdapter(Context context) {
	        mContext = context;
	    }
	    public int getCount() {
	    	return accounts.size();
	    }
	    /**
	     * getItem and getItemId both return the position itself, not the account.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // We'll define a custom SpeechView class that extends LinearLayout
	        // This allows us to provide a variety of view types and just return the right one
	    	TwitterAccount account =accounts.get(position);
	        SpeechView sv;
	        // A recycled row is reused, and only its texts and id are updated; the cast holds
	        // because this adapter only ever creates SpeechView rows.
	        if (convertView == null) {
	             sv = new SpeechView(mContext, account.getUsername() + " / " +account.serviceName() , 
	            		 account.isDefaultAccount() ? TwidroidAccounts.this.getText(R.string.menu_default_account).toString() : "", account.getAccount_id());
	        } else  {
	            sv = (SpeechView) convertView;
	            sv.setTitle(account.getUsername() + " / " +account.serviceName(),  
	            		account.isDefaultAccount() ? TwidroidAccounts.this.getText(R.string.menu_default_account).toString() : "");
	            sv.setDialogue(account.getAccount_id());
	        }
	        return sv;
	    }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		 super.onCreateOptionsMenu(menu); // All the default items go first 
		 menu.add(Menu.NONE, ADD_ACCOUNT_MENU_ID, 1, getText(R.string.menu_add_account)).setIcon(android.R.drawable.ic_menu_add);
		 return true;
	 }
	 
	 public boolean onOptionsItemSelected(MenuItem item) {

	        switch (item.getItemId()) {
	    	 case ADD_ACCOUNT_MENU_ID: {
	    		 // -1 makes the editor start with a blank account.
	    		 setIPCAccountId(-1);
	    		Intent intent = new Intent(this, TwidroidAccount.class);
	    		 startActivityForResult(intent, -1);	
	    		  return true;
	    	 }
	        default:
	        return super.onOptionsItemSelected(item);
	        }
	    }
	 @Override
	 void updateTweets() {}
	 
	 @Override
	    protected Dialog onCreateDialog(int id) {
		    Dialog dialog = null;
		    switch (id) {
		    case DIALOG_FREE_LIMITED:
		         dialog = new AlertDialog.Builder(this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setMessage(getText(R.string.dialog_limit_multiaccount))
		            .setTitle(getText(R.string.dialogtitle_limited))
		            .setPositiveButton(R.string.general_dismiss, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {						                
		                }
		            })
		            .create();
		        break;
		    // Dialog 1 closes this screen when dismissed with OK.
		    case 1:
		         dialog = new AlertDialog.Builder(this)
		            .setIcon(R.drawable.alert_dialog_icon)
		            .setMessage("Connection failed")
		            .setTitle("Twidroyd")
		            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
							 TwidroidAccounts.this.finish();
		                }
		            })
		            .create();
		        break;
		    }
		    return dialog;
		}


	 /**
	  * Toggling the tweet box leaves this screen for the main client through setReply.
	  */
	 @Override
		protected void toggleTweetbox() {
			setReply();
			finish();
		}
		@Override
		public void setReply() {
			Intent intent = new Intent(this, TwidroidClient.class);
			startActivity(intent);		
			finish();
		}
}
