/*
 * Edits one stored account. onStart loads the account whose id was handed over through the IPC
 * account id, or starts a blank one, fills the form and keeps the endpoint spinner, SSL checkbox
 * and custom URL box in step. Save copies the form into the account and checks it off the UI
 * thread: accounts reporting isTwitter go through TransparentGetCredentialsTask, and others
 * through a worker thread that checks the login directly. On success either path saves the
 * account, reloads the cached accounts, finishes and opens TwidroidAccounts; on failure it shows
 * dialog 1 with popupMessage.
 */
package com.braratra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;
import java.util.Arrays;

public class TwidroidAccount extends TwidroidActivity {
	
	/**
	 * Names and endpoints are parallel arrays: index i of one matches index i of the other, and
	 * index 3 in both is the custom entry whose URL comes from the text box.
	 */
	static final String[] SmAPINames = new String[] {"Twitter","Identi.ca","Wozai.cc","Other"};
	static final String[] SmAPIPoints = new String[] {"api.twitter.com/1", "identi.ca/api", "api.wozai.cc", "other"};
	static ArrayList<String> mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));
	static final int CUSTOM_ACCOUNT_LIST_POS = 3;
	static final ArrayList<String> mAPIPoints = new ArrayList<String>(Arrays.asList(SmAPIPoints));
	private Spinner mApiSpinner;
	private EditText amUsername;
	private EditText amPassword;
	private EditText amcustomApiBaseUrl;
	private CheckBox mDefaultAccount;
	private CheckBox mEnableSSL;
	private CheckBox mRememberme;
	TwitterAccount account;
	Button save_login_button;
	private final String TAG = "TwidroydAccount";
	private static final int DELETE_ACCOUNT_MENU_ID = Menu.FIRST + 1;

	 /**
	  * Returns the typed base URL when the spinner sits on the custom entry, otherwise the fixed
	  * endpoint at the spinner's index; for example position 1 gives "identi.ca/api".
	  */
	 private String getCurrentApiUrl() {
		 if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS)
			 return amcustomApiBaseUrl.getText().toString();
		 else 
			 return mAPIPoints.get(mApiSpinner.getSelectedItemPosition());
	 }
	 
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The static array is overwritten with the localized label before the list copy is
		// rebuilt, so the spinner shows that label; because the array is static, the change also
		// stays for later instances.
		SmAPINames[CUSTOM_ACCOUNT_LIST_POS] = getText(R.string.other_account).toString();
		mAPINames= new ArrayList<String>(Arrays.asList(SmAPINames));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        setTheme(R.style.SpecialDialog_Notitlebar);
		// The handler is created on the UI thread so the worker thread below can post dialog
		// changes back to it.
		mHandler = new Handler();
		prefs = new TwidroidPreferences(this);
		amUsername = (EditText) findViewById(R.id.username);
		amPassword = (EditText) findViewById(R.id.password);
		mEnableSSL = (CheckBox) findViewById(R.id.enablessl);
		amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);
		mApiSpinner = (Spinner) findViewById(R.id.api_spinner);
		mDefaultAccount = (CheckBox) this.findViewById(R.id.defaultaccount);
		mRememberme = (CheckBox) this.findViewById(R.id.rememberme);
        save_login_button =(Button) findViewById(R.id.save);
        save_login_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean account_changed = true;
				// Must run before the setters below, which overwrite username and URL; a change to
				// either one marks the account as changed.
				if (account.getUsername().equals(amUsername.getText().toString()) && account.getApiUrl().equals(getCurrentApiUrl())) account_changed = false;
				account.setPassword(amPassword.getText().toString());
				account.setUsername(amUsername.getText().toString());
				account.setEnableSSL(mEnableSSL.isChecked());
				account.setRememberMe(mRememberme.isChecked());
				account.setDefaultAccount(mDefaultAccount.isChecked());
				account.setApiUrl(getCurrentApiUrl());
				if (account.isTwitter()) {
					// An account with a positive id already exists in the database and is saved
					// before verification; a new account is only saved once the task succeeds.
					if (account.getAccount_id() > 0) account.save(TwitterApiPlus.init(TwidroidAccount.this));
					new TransparentGetCredentialsTask().execute(account);
					
				} else {
					final boolean changed = account_changed;
					Thread t = new Thread(new Runnable() {
						
						public void run() {
							// A changed username or endpoint clears the data stored for the old
							// identity before the new login is tried.
							if (changed) {
								Log.i(TAG,"Cleanup account data after account has been changed");
								account.cleanupAllData(TwitterApiPlus.getDB(getBaseContext()));
							}
							account.setOAUTHCredentials(null, null);
							try {
								setTwitterApi();
								Log.i(TAG,">>>>Changed Twidroid Account");
								// The user id is reset to -1 and only set again from the server's
								// answer when the login check passes.
								account.setUser_id(-1);
								firstRefresh = true;
								try {
									// A username containing '@' is rejected before any network
									// call; the return ends the thread after posting the error
									// dialog.
									if (account.getUsername().contains("@"))
									{
										popupMessage = getText(R.string.invalid_username_with_at).toString();
										// Dialogs may only be touched on the UI thread, so each
										// update from this worker goes through mHandler.
										mHandler.post(new Runnable() {//pass the update back to the ui thread
											public void run() {
												try { showSpinner(false);
												myShowDialog(1);} catch (Exception ex) {}
											}
										});										
										return;
									}
						    		mHandler.post(new Runnable() {//pass the update back to the ui thread
										public void run() {
											try { showLoadingDialog(getText(R.string.account_verifying).toString());
											} catch (Exception ex) {}
										}
									});
						    		getCachedApi().getTwitterApi().setAccount(account);
									Log.i(TAG,">>>>Changed Twidroid Account");
						    		capi.getTwitterApi().setAccount(account);
					    			// The && short-circuits, so the user id is only stored after
					    			// the login check passes, and the value setUser_id returns
					    			// must be positive for the save to happen.
					    			if (capi.getTwitterApi().isLoginCorrect() && account.setUser_id(capi.getTwitterApi().getUserId()) > 0){
										account.save(TwitterApiPlus.getDB(getBaseContext()));
										setResult(RESULT_OK);
										  mHandler.post(new Runnable() {
												public void run() {
													try {
														hideLoadingDialog();
													} catch (Exception ex) {}
												}
											});
										if(prefs != null) prefs.setSetupComplete(); // Mark Twidroyd as having completed setup
										if (account.isTwitter() || account.isWozai())
											trackEvent("activate", account.serviceName());
										else
											trackEvent("activate", "other");
									// Finishing does not stop this thread, so the account list is
									// still reloaded and the list screen started afterwards.
									TwidroidAccount.this.finish();
									capi.reloadAccounts();
									Intent intent = new Intent(TwidroidAccount.this, TwidroidAccounts.class);
									startActivity(intent);
									} else
									{
										Log.i(TAG,">>>>>>>>>>>>> Login INCORRECT <<<<<<<<<");
										popupMessage = getText(R.string.invalid_login).toString();
										mHandler.post(new Runnable() {//pass the update back to the ui thread
											public void run() {
												try {hideLoadingDialog();
												myShowDialog(1); } catch (Exception ex){}
											}
										});										
									}
								} catch (TwitterException ex) {
									// Rethrown so the outer handler builds the popup message in
									// one place.
									throw ex;
								}
							} catch (TwitterException ex) {
								// The default message is the exception text, replaced by a
								// localized one for the two known reasons.
								popupMessage =ex.toString();
								// reason 3: invalid login, reason 9: service over capacity
								if (ex.getReason() == 3) popupMessage = getText(R.string.invalid_login).toString();
								if (ex.getReason() == 9) popupMessage = getText(R.string.alert_over_capacity).toString();
								mHandler.post(new Runnable() {//pass the update back to the ui thread
									public void run() {
										try { 
											showSpinner(false);
											myShowDialog(1); } catch (Exception ex) {}
									}
								});
							}
						}
					});
					t.start(); 
				}
			}});
        
		 Button button3 = (Button) findViewById(R.id.cancel);
		 button3.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// Cancelling leaves the stored account untouched.
					setResult(RESULT_CANCELED);
					finish();
		}});

	}
	/**
	 * Only the custom endpoint needs the URL box; GONE also frees its layout space.
	 */
	private void showCustomUrl(boolean show) {
		LinearLayout customurlbox = (LinearLayout) findViewById(R.id.customurlbox);
		if (show)
			customurlbox.setVisibility(LinearLayout.VISIBLE);
		else
			customurlbox.setVisibility(LinearLayout.GONE);
	}

	 @Override
	public void showTweetBox(boolean show) {
		
	}
	 
	@Override
	public void onStart() {
		super.onStart();
		// A blank account is the default, kept when no id was handed over or the database read
		// fails.
		account = new TwitterAccount();
		int account_id = getIPCAccountId(); 
		// The handed-over id is reset at once, so the next open without an id starts a new
		// account.
		setIPCAccountId(-1);		
		if (account_id > -1) {
			try {
				account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()),account_id);
				// The delete button is wired only for accounts loaded from the database.
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						deleteAccount();
						
					}});
			} catch ( Exception ex) {
				Log.i(TAG,"Exception read account from db"+ ex);
			}
		}
		amUsername.setText(account.getUsername());
		amPassword.setText(account.getPassword());
		mEnableSSL.setChecked(account.isEnableSSL());
		mDefaultAccount.setChecked(account.isDefaultAccount());
		mRememberme.setChecked(account.isRememberMe());
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, mAPINames);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApiSpinner.setAdapter(adapter2);
		// getStringPos maps the stored URL to its spinner index; any URL not in the list lands on
		// the custom entry, whose text box is then filled with it.
		mApiSpinner.setSelection(getStringPos(account.getApiUrl(),SmAPIPoints),false);
		if (getStringPos(account.getApiUrl(),SmAPIPoints) == CUSTOM_ACCOUNT_LIST_POS) {
			amcustomApiBaseUrl.setText(account.getApiUrl());
			showCustomUrl(true);
		} else {
			showCustomUrl(false);
		}
		mApiSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Only the first endpoint offers SSL; choosing any other unchecks and
						// hides the checkbox, so the hidden option is saved as unchecked.
						if (mApiSpinner.getSelectedItemPosition() == 0) {
							mEnableSSL.setVisibility(CheckBox.VISIBLE);
							showCustomUrl(false);
						}
						else {
							if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS) showCustomUrl(true);
							else showCustomUrl(false);
							mEnableSSL.setChecked(false);
							mEnableSSL.setVisibility(CheckBox.GONE);
						}
					
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				
				});
		Log.i(TAG,"API Spinner:   "+ getStringPos(account.getApiUrl(),SmAPIPoints) + " >>"+account.getApiUrl());
	}
	/**
	 * Walks the array until an entry equals the value; running past the end throws, and the catch
	 * maps that to the custom index. For example "api.wozai.cc" gives 2, while an unlisted URL or
	 * null gives 3.
	 */
	public static int getStringPos(String value, String[] textlist) {
		int i = 0;
		try {
			while ( !textlist[i].equals(value)) i++;
		} catch (Exception ex) { i = CUSTOM_ACCOUNT_LIST_POS; }
		return i;
		
	}
	@Override
    void updateTweets() {}
	/**
	 * Verifies accounts flagged by isTwitter in the background: the loading dialog opens before
	 * the work, and the result is handled back on the UI thread.
	 */
	private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {
		 ProgressDialog authDialog;
		 @Override
         protected void onPreExecute() {        	 
			showLoadingDialog(TwidroidAccount.this.getText(R.string.account_verifying).toString());
         }
         @Override
         protected TwitterAccount doInBackground(TwitterAccount... arg) {
				TwitterAccount acc = null;
				try {
					// Any failure yields null, which onPostExecute treats as a wrong login.
					acc = capi.getTwitterApi().getTransparentOAUTHCredentials(arg[0]);
				} catch (Exception ex) {
				}
				return acc;
         }
         @Override
         protected void onPostExecute(TwitterAccount result) {
        	 hideLoadingDialog();
        	 // Success needs both a returned account and OAuth credentials on it; anything else
        	 // shows the invalid-login dialog.
        	 if (result !=null && result.isOAUTH() ){						
					SQLiteDatabase db = TwitterApiPlus.init(getBaseContext());
					// A server timestamp greater than zero is stored as the last direct message
					// check.
					if (TwitterApiWrapper.server_time_stamp > 0) {
						if(prefs != null) prefs.setLastDirectMessageCheck(db,TwitterApiWrapper.server_time_stamp);
					}
					if(prefs != null) prefs.setSetupComplete(); // Mark Twidroyd as having completed setup
					// The returned account, not the form's copy, is what gets saved.
					result.save(db);
					FlurryAgent.onEvent("activate/"+result.serviceName());
					setResult(RESULT_OK);
					finish();
					capi.reloadAccounts();
					startActivity(new Intent(TwidroidAccount.this, TwidroidAccounts.class));
		        } else
				{
        			 popupMessage = TwidroidAccount.this.getText(R.string.invalid_login).toString();
        			 TwidroidAccount.this.myShowDialog(1);      				
				}
         }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu); // All the default items go first 
		 // Delete is offered only when at least one account is cached.
		 if (getCachedApi().getAccounts().size() > 0) menu.add(Menu.NONE, DELETE_ACCOUNT_MENU_ID, 1, getText(R.string.menu_delete_account)).setIcon(R.drawable.icon_trash);
		 return true;
	 }
	 /**
	  * Stored data for the account id is removed before the account record, then the cached list
	  * is reloaded so the list screen opened next no longer shows it.
	  */
	 public void deleteAccount() {
			capi.cleanupDbByAccountId(account.getAccount_id());
			account.delete(TwitterApiPlus.getDB(getBaseContext()));
			Toast mnotification = Toast.makeText(TwidroidAccount.this, getText(R.string.account_deleted), Toast.LENGTH_LONG);
			mnotification.show();
			capi.reloadAccounts();
			Intent intent = new Intent(this, TwidroidAccounts.class);
			startActivity(intent);
			finish();		 
	 }

	 
	 /**
	  * Handles only the delete item; other ids go to the parent.
	  */
	 public boolean onOptionsItemSelected(MenuItem item) {

	        switch (item.getItemId()) {
	        case DELETE_ACCOUNT_MENU_ID: {
	        	deleteAccount();
	    		  return true;
	    	 }
	        default:
	        return super.onOptionsItemSelected(item);
	        }
	 }
}
