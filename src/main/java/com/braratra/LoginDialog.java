/*
 * Presents a login form for a single account and checks the entered credentials before saving the
 * account and starting TwidroidClient. The API spinner decides which check runs: when
 * account.isTwitter() is true, TransparentGetCredentialsTask fetches OAuth credentials in an
 * AsyncTask; for any other endpoint, a plain Thread checks the login and posts each UI change back
 * through mHandler. Both paths share the account field, the popupMessage text that DIALOG_ERROR
 * shows, and the one dialogLoading progress dialog. onStart and onStop open and close an analytics
 * session around the activity's visible life.
 */
package com.braratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.misc.TwitterApiPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginDialog extends Activity {
  /**
   * Created on the UI thread in onCreate; the verification thread posts every dialog change
   * through it, because views may only be touched from that thread.
   */
  Handler mHandler;

  /*!
   * dialog IDs for Dialog.onCreateDialog()
   */
  static final int DIALOG_ERROR = 1;
  //dialog popups
  static final int DIALOG_LOADING_PROGRESS = 60;
  static final String TAG = "LoginDialog";

  private EditText amUsername;
  private EditText amPassword;
  private CheckBox mEnableSSL;
  private CheckBox mDefaultAccount;
  private CheckBox mRememberme;
  private Spinner mApiSpinner;
  private EditText amcustomApiBaseUrl;
  private ProgressDialog dialogLoading;
  TwidroidPreferences prefs;
  /**
   * Text for DIALOG_ERROR. It is set just before each myShowDialog call and copied into the dialog
   * in onPrepareDialog, because onCreateDialog runs only once per id.
   */
  String popupMessage;

  /**
   * The account being set up. Each tap on the save button overwrites its fields from the form, so
   * a retry after an error uses the current input.
   */
  TwitterAccount account;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    ExceptionHandler.register(this, "http://logs.example/suggest/logcollector.php");

    //assign the last string on the list to the android localisation
    TwidroidAccount.SmAPINames[3] = getText(R.string.other_account).toString();
    // Rebuilt after slot 3 of the array gets the localised label, so the spinner adapter below
    // shows the translated text.
    TwidroidAccount.mAPINames = new ArrayList<String>(Arrays.asList(TwidroidAccount.SmAPINames));

    // requestWindowFeature must come before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_login);

    prefs = new TwidroidPreferences(this);
    mHandler = new Handler();

    amUsername = (EditText) findViewById(R.id.username);
    amPassword = (EditText) findViewById(R.id.password);
    mEnableSSL = (CheckBox) findViewById(R.id.enablessl);
    mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);
    mRememberme = (CheckBox) findViewById(R.id.rememberme);
    amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);
    mApiSpinner = (Spinner) findViewById(R.id.api_spinner);

    account = new TwitterAccount();

    amUsername.setText(account.getUsername());
    amPassword.setText(account.getPassword());
    mEnableSSL.setChecked(account.isEnableSSL());
    mDefaultAccount.setVisibility(View.GONE);
    mRememberme.setChecked(account.isRememberMe());

    if (Locale.getDefault().getISO3Language().equals("ara")) {
      // For Arabic locales (ISO 639-2 code "ara") the window width is forced to 300 dp in pixels
      // and the current height is kept. For example, density 1.5 gives 300*1.5+0.5 = 450.5, which
      // the cast truncates to 450 px; the +0.5 rounds to the nearest pixel.
      final float SCALE = this.getResources().getDisplayMetrics().density;
      // 300 is the width in dp to set
      this.getWindow().setLayout((int) (300 * SCALE + 0.5f), this.getWindow().getAttributes().height);
    }

    Button save_login_button = (Button) findViewById(R.id.save);
    save_login_button.setText(R.string.button_login);

    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, TwidroidAccount.mAPINames);
    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mApiSpinner.setAdapter(adapter2);

    // Position 0 is selected without animation, and the account takes the entry at the same index
    // of SmAPIPoints. mAPINames and SmAPIPoints must therefore list the endpoints in the same
    // order.
    mApiSpinner.setSelection(0, false);
    account.setApiUrl(TwidroidAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);

    // 3rd place is where 'Other' is located
    if (TwidroidAccount.getStringPos(account.getApiUrl(), TwidroidAccount.SmAPIPoints) == 3) {
      showCustomUrl(true);
    } else {
      showCustomUrl(false);
    }

    mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        // Position 0 is the only choice that keeps the SSL checkbox. Every other choice unchecks
        // and hides it, and position 3 also shows the custom URL box.
        if (mApiSpinner.getSelectedItemPosition() == 0) {
          mEnableSSL.setVisibility(View.VISIBLE);
          showCustomUrl(false);
        } else {
          if (mApiSpinner.getSelectedItemPosition() == 3) {
            showCustomUrl(true);
          } else {
            showCustomUrl(false);
          }
          mEnableSSL.setChecked(false);
          mEnableSSL.setVisibility(View.GONE);
        }
      }

      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    save_login_button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        account.setPassword(amPassword.getText().toString().trim());
        account.setUsername(amUsername.getText().toString().trim());
        account.setEnableSSL(mEnableSSL.isChecked());
        account.setRememberMe(mRememberme.isChecked());
        account.setDefaultAccount(true);
        // The API URL is set before isTwitter() is tested, so the spinner choice decides which of
        // the two verification paths runs.
        account.setApiUrl(TwidroidAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);

        if (account.isTwitter()) {
          new TransparentGetCredentialsTask().execute(account);
        } else {

          showLoadingDialog(getText(R.string.info_verifiying_account));
          // Clears any OAuth tokens held by the account before the non-OAuth check begins.
          account.setOAUTHCredentials(null, null);

          Thread t = new Thread(new Runnable() {

            public void run() {

              // When the selected endpoint is "other", the URL typed into the custom box is used
              // instead. This read happens on the worker thread.
              if (TwidroidAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()].equals("other")) {
                account.setApiUrl(amcustomApiBaseUrl.getText().toString());
              } else {
                account.setApiUrl(TwidroidAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);
              }

              try {
                // Reset to -1 so that the > 0 test below passes only when getUserId returns a
                // positive id during this attempt.
                account.setUser_id(-1);
                TwitterApiWrapper capi = new TwitterApiWrapper(account);

                try {
                  if (account.isTwitter()) {
                    // A username containing "@" is rejected before any network call. The return
                    // also skips the hide-only post further down, so the error dialog is the last
                    // UI action.
                    if (account.getUsername().contains("@")) {
                      popupMessage = getText(R.string.invalid_username_with_at).toString();
                      mHandler.post(new Runnable() {
                        public void run() {
                          try {
                            hideLoadingDialog();
                            myShowDialog(DIALOG_ERROR);
                          } catch (Exception e) {
                          }
                        }
                      });
                      return;
                    }
                  }

                  // Because && short-circuits, getUserId is only called after isLoginCorrect
                  // succeeds, and the value returned by setUser_id must be positive before the
                  // account is saved.
                  if (capi.isLoginCorrect() && account.setUser_id(capi.getUserId()) > 0) {
                    // On success the account is saved to the database returned by
                    // TwitterApiPlus.init, setup is marked complete, RESULT_OK is set, the client
                    // starts and this activity finishes.
                    SQLiteDatabase db = TwitterApiPlus.init(LoginDialog.this);
                    account.save(db);
                    if (prefs != null) {
                      prefs.setSetupComplete();
                    }
                    setResult(RESULT_OK);

                    Intent intent = new Intent(LoginDialog.this, TwidroidClient.class);
                    startActivity(intent);

                    // The analytics event is "activate/" plus the service name for isTwitter() or
                    // isWozai() accounts, and "activate/other" for everything else.
                    if (account.isTwitter() || (account.isWozai())) {                     
                      FlurryAgent.onEvent("activate/" + account.serviceName());
                    } else {
                      FlurryAgent.onEvent("activate/other");
                    }
                    LoginDialog.this.finish();
                  } else {
                    // On a failed login, a rate-limit status below 1 (for example 0) selects the
                    // rate-limit message; any higher value selects the invalid-login message.
                    int ratelimit = capi.getRateLimitStatus();
                    Log.d(TAG, "Login Failed: Rate Limit: " + ratelimit);
                    if (ratelimit < 1) {
                      popupMessage = getText(R.string.alert_rate_limit).toString();
                    } else {
                      popupMessage = getText(R.string.invalid_login).toString();
                    }
                    mHandler.post(new Runnable() {
                      public void run() {
                        try {
                          hideLoadingDialog();
                          myShowDialog(DIALOG_ERROR);
                        } catch (Exception e) {
                        }
                      }
                    });
                  }
                } catch (Exception e) {
                  // Any exception thrown inside the check, including network failures, is rethrown
                  // as a TwitterException with invalid-login text, so the outer catch shows it in
                  // the error dialog.
                  Log.i(TAG, "Cant get User ID");
                  throw new TwitterException(getText(R.string.invalid_login).toString());
                }

                // Runs after both the success and the failure branch. On failure, the posted error
                // runnable has already hidden the dialog, so this second dismiss relies on
                // hideLoadingDialog tolerating repeated calls.
                mHandler.post(new Runnable() {
                  public void run() {
                    try {
                      hideLoadingDialog();
                    } catch (Exception e) {
                    }
                  }
                });
              } catch (TwitterException e) {
                popupMessage = e.toString();
                // Reason code 3 is shown as the invalid-login text; any other reason is shown
                // through the exception's toString.
                if (e.getReason() == 3) {
                  popupMessage = getText(R.string.invalid_login).toString();
                }

                mHandler.post(new Runnable() {
                  public void run() {
                    try {
                      hideLoadingDialog();
                      myShowDialog(DIALOG_ERROR);
                    } catch (Exception e) {
                    }
                  }
                });
              }
            }
          });
          t.start();
        }
      }
    });

    Button button3 = (Button) findViewById(R.id.cancel);
    // With the cancel button hidden, the back key handled in onKeyDown is the way out of the form.
    button3.setVisibility(View.GONE);
  }

  /**
   * Switches the custom URL box between VISIBLE and GONE; GONE also removes the box from the
   * layout.
   */
  private void showCustomUrl(boolean show) {
    LinearLayout l = (LinearLayout) findViewById(R.id.customurlbox);
    if (show) {
      l.setVisibility(View.VISIBLE);
    } else {
      l.setVisibility(View.GONE);
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back finishes the activity with result code 99, which is distinct from RESULT_OK. Every
      // other key is reported as unhandled.
      setResult(99);
      finish();
      handled = true;
    }
    return handled;
  }

  /**
   * The null check and the swallowed exception keep a late dismiss from crashing, for example when
   * a posted runnable runs after the window is gone.
   */
  protected void hideLoadingDialog() {
    if (dialogLoading != null) {
      try {
        dialogLoading.dismiss();
      } catch (Exception e) {
      }
    }
  }

  protected void showLoadingDialog(CharSequence message) {
    // Each call creates a new dialog and replaces the reference, so hideLoadingDialog only
    // dismisses the newest one. The dialog is cancelable, so the user can close it while the check
    // goes on.
    dialogLoading = new ProgressDialog(this);
    dialogLoading.setMessage(message);
    dialogLoading.setIndeterminate(true);
    dialogLoading.setCancelable(true);
    dialogLoading.show();
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    // The parent class is asked first; only when it returns null does the switch below build the
    // dialog.
    Dialog d = super.onCreateDialog(id);

    //If the dialog was created in the parent
    //return it immediately if not create it here
    if (d != null) {
      return d;
    }

    switch (id) {
      // Built once, with the popupMessage current at that time; the OK button only closes it. Ids
      // other than DIALOG_ERROR return null.
      case DIALOG_ERROR:
        d =
                new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setMessage(popupMessage).
                        setTitle(getText(R.string.dialogtitle_error)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
                }
                      ).create();
        break;
    }

    return d;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The Activity reuses the dialog created earlier, so its message has to be refreshed before
    // every showing.
    if (id == DIALOG_ERROR) {
      ((AlertDialog) dialog).setMessage(popupMessage);
    }
  }

  // Obtain Twitter credentials task
  private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

    ProgressDialog authDialog;
    /**
     * Holds the exception caught in doInBackground; onPostExecute reads it on the UI thread to
     * choose the error text.
     */
    Exception error;

    protected void onPreExecute() {
      showLoadingDialog(getText(R.string.account_verifying).toString());
    }

    /**
     * Only accounts[0] is used. Any exception is stored in error and leaves the result null.
     */
    protected TwitterAccount doInBackground(TwitterAccount... accounts) {
      TwitterAccount account = null;
      try {
        TwitterApiWrapper capi = new TwitterApiWrapper(accounts[0]);
        account = capi.getTransparentOAUTHCredentials(accounts[0]);
      } catch (Exception e) {
        Log.e(TAG, "Getting credentials failed", e);
        error = e;
      }

      return (account);
    }

    protected void onPostExecute(TwitterAccount account) {
      hideLoadingDialog();

      // check if new account has OAUTH credentials
      if ((account != null) && (account.isOAUTH())) {
        SQLiteDatabase db = TwitterApiPlus.init(getBaseContext());
        // The server timestamp is a static value on TwitterApiWrapper, and it is stored as the
        // last direct-message check only when it is positive.
        if ((TwitterApiWrapper.server_time_stamp > 0) && (prefs != null)) {
          prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
        }
        account.save(db);
        FlurryAgent.onEvent("activate/" + account.serviceName());

        if (prefs != null) {
          prefs.setSetupComplete();
        }
        setResult(RESULT_OK);
        startActivity(new Intent(LoginDialog.this, TwidroidClient.class));
        LoginDialog.this.finish();
      } else {
        hideLoadingDialog();
        // The invalid-login text is the default. It is replaced by the exception's text only for a
        // TwitterException whose reason is not AUTHENTICATION_FAILED, so a null error or any other
        // exception type keeps the default.
        popupMessage = getText(R.string.invalid_login).toString();
        if (error instanceof TwitterException && ((TwitterException) error).getReason() != TwitterException.AUTHENTICATION_FAILED)
          popupMessage = error.toString();
        myShowDialog(DIALOG_ERROR);
      }
    }
  }

  /**
   * Wraps showDialog so that a failure, such as a call after the activity has finished, is logged
   * instead of thrown.
   */
  public void myShowDialog(int id) {
    try {
      showDialog(id);
    } catch (Exception e) {
      Log.i(TAG, "Show dialog failed " + id);
    }
  }

  /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onStart()
    */
  @Override
  public void onStart() {
    super.onStart();
    // Location reporting is switched off, and the criteria ask only for coarse accuracy at low
    // power.
    FlurryAgent.setReportLocation(false);
    Criteria c = new Criteria();
    c.setPowerRequirement(Criteria.POWER_LOW);
    c.setAccuracy(Criteria.ACCURACY_COARSE);
    FlurryAgent.setLocationCriteria(c);
    FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);

  }

  /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onStop()
    */
  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

}
