/*
 * Drives the account screens through Robolectric and reads the results back through
 * TwitterApiPlus.getDB and TwitterAccount.getAccounts. Each test signs in first, using names built
 * with Host.unique. gridCell and fillForm keep the order the screens need. gridCell opens the grid
 * menu from the launcher and clicks a cell by its label. fillForm picks the service, lets the
 * looper settle, types the fields and presses save. Further tests cover deleting an account with
 * its rows, and the licence screen with and without a device id. The last test covers the exit
 * path, whose backup file a later launch reads back.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.misc.TwitterApiPlus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Manage accounts, licence check, exit and restore from backup.dat. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * This is the backup file under the folder and name that TwitterAccount declares; the exit
	 * test reads it to see which accounts were saved.
	 */
	private static final File BACKUP = new File(TwitterAccount.BACKUP_FILE_PATH, TwitterAccount.BACKUP_FILENAME);

	/**
	 * The launcher intent is limited to this app's package, so starting it opens the app's own
	 * entry activity.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.braratra");
	}

	/**
	 * Every query asks TwitterApiPlus afresh for the application's database instead of holding one
	 * handle across steps.
	 */
	private static SQLiteDatabase db() {
		return TwitterApiPlus.getDB(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns usernames in getAccounts order; comparing the list with List.of checks both which
	 * accounts remain and how many.
	 */
	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (TwitterAccount a : TwitterAccount.getAccounts(db())) {
			names.add(a.getUsername());
		}
		return names;
	}

	/** Opens the home timeline's grid menu and clicks the cell with the given label. */
	private static Activity gridCell(int label) {
		Activity client = Host.start(launcher());
		client.findViewById(R.id.grid_menu_button).performClick();
		GridView grid = (GridView) client.findViewById(R.id.gridmenu);
		// Each cell is built through the adapter at position i and matched on its text1 label, so
		// the click does not depend on where the entry sits in the menu.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView cell = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text1);
			if (cell.getText().toString().equals(client.getString(label))) {
				// The found position is passed as both position and id, and idle lets the click's
				// follow-up run before the caller inspects the activity.
				grid.performItemClick(null, i, i);
				Host.idle();
				return client;
			}
		}
		// This is reached only when no label matches, so a missing menu entry fails with its label
		// in the message.
		throw new AssertionError("no grid cell " + client.getString(label));
	}

	/**
	 * The service is chosen by spinner index: tests use 0, and 3 with a custom base URL. The idle
	 * after the selection lets the form react to it before the fields are typed. A null url leaves
	 * that field as it is.
	 */
	private static Activity fillForm(Activity form, int service, String url, String user, String password) {
		((Spinner) form.findViewById(R.id.api_spinner)).setSelection(service);
		Host.idle();
		if (url != null) {
			((EditText) form.findViewById(R.id.amcustomApiBaseUrl)).setText(url);
		}
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		// Save is only pressed here; callers then wait either for the form to finish or for an
		// error dialog.
		form.findViewById(R.id.save).performClick();
		return form;
	}

	@Test
	public void theAccountListAddsAnAccountFromTheGridMenu() throws Exception {
		String first = "acc" + Host.unique();
		Host.signIn(first, "pw");
		Activity accounts = Host.follow(gridCell(R.string.menu_accounts));
		String shown = Host.shown(accounts.getWindow().getDecorView());
		// The single signed-in account is listed as "name / Twitter", with the default-account
		// label on the next line.
		assertTrue(shown, shown.contains(first + " / Twitter\n" + accounts.getString(R.string.menu_default_account)));

		// Menu.FIRST + 1 is the options item the inline note calls add account; follow then opens
		// the activity it started.
		shadowOf(accounts).clickMenuItem(android.view.Menu.FIRST + 1); // "Add account"
		final Activity form = Host.follow(accounts);
		String second = "acc" + Host.unique();
		fillForm(form, 0, null, second, "pw2");
		// A good save finishes the form with RESULT_OK, and following it must land on the account
		// list showing the second account.
		Host.waitFor(() -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Activity list = Host.follow(form);
		assertTrue(list instanceof TwidroidAccounts);
		assertTrue(Host.shown(list.getWindow().getDecorView()).contains(second + " / Twitter"));
		// Index 1 is the account just added, and it must be stored as OAuth even though the form
		// took a password.
		assertTrue(TwitterAccount.getAccounts(db()).get(1).isOAUTH());
	}

	@Test
	public void anAccountOfAnotherServiceEndsLikeTheXAuthOneAndCanBeMadeTheDefault() throws Exception {
		Host.signIn("acc" + Host.unique(), "pw");
		TwidroidAccount form = (TwidroidAccount) Host.start(new Intent(RuntimeEnvironment.getApplication(), TwidroidAccount.class));
		String other = "basic" + Host.unique();
		((android.widget.CheckBox) form.findViewById(R.id.defaultaccount)).setChecked(true);
		// Index 3 needs a custom API base URL. Because the default box was checked, the list must
		// show the new account with its service name and the default label.
		fillForm(form, 3, "http://identi.ca/api", other, "pw2");
		Host.waitFor(() -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		ListView list = ((TwidroidAccounts) Host.follow(form)).getListView();
		String shown = Host.shown(list);
		assertTrue(shown, shown.contains(other + " / Identi.ca\n" + form.getString(R.string.menu_default_account)));
		// getDefaultAccount reads the flag from the database, so this checks that the change was
		// stored and not only displayed.
		assertEquals(other, TwitterAccount.getDefaultAccount(db()).getUsername());
	}

	@Test
	public void anEmptyNameIsRefusedAndNothingIsStored() throws Exception {
		Host.signIn("acc" + Host.unique(), "pw");
		final Activity form = Host.start(new Intent(RuntimeEnvironment.getApplication(), TwidroidAccount.class));
		fillForm(form, 0, null, "", "pw");
		// The latest dialog's message must equal the invalid_login text plus a trailing newline;
		// the null check covers the time before any dialog appears.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& (form.getText(R.string.invalid_login) + "\n").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(form.isFinishing());
		// Only the account signed in at the start remains, so the refused form stored nothing.
		assertEquals(1, TwitterAccount.getAccounts(db()).size());
	}

	@Test
	public void deletingAnAccountDropsItsMessagesFollowersAndOutbox() throws Exception {
		TwitterAccount keep = Host.signIn("keep" + Host.unique(), "pw");
		TwitterAccount gone = Host.signIn("gone" + Host.unique(), "pw");
		// Each account gets one row in each of four tables, with id 100 plus its account id; for
		// example, accounts 1 and 2 give ids 101 and 102. Outbox rows take no explicit id.
		for (int id : new int[] { keep.getAccount_id(), gone.getAccount_id() }) {
			db().execSQL("insert into messages (id, message, account) values (?, 'm', ?)", new Object[] { 100 + id, id });
			db().execSQL("insert into dmmessages (id, message, account) values (?, 'd', ?)", new Object[] { 100 + id, id });
			db().execSQL("insert into followers (_id, screenname, account) values (?, 'f', ?)", new Object[] { 100 + id, id });
			db().execSQL("insert into outbox (message, account) values ('o', ?)", new Object[] { id });
		}
		TwidroidAccounts accounts = (TwidroidAccounts) Host.start(new Intent(RuntimeEnvironment.getApplication(), TwidroidAccounts.class));
		// Position 1 is the second account listed; the username check below confirms it is the one
		// signed in last.
		accounts.getListView().performItemClick(null, 1, 1);
		Activity form = Host.follow(accounts);
		assertEquals(gone.getUsername(), ((EditText) form.findViewById(R.id.username)).getText().toString());
		// Delete must show the account_deleted toast, leave only the kept account, and drop the
		// deleted account's rows.
		form.findViewById(R.id.delete).performClick();
		Host.idle();
		assertEquals(form.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(keep.getUsername()), names());
		// Each of the four tables must keep exactly one row, and that row must belong to the kept
		// account.
		for (String table : new String[] { "messages", "dmmessages", "followers", "outbox" }) {
			android.database.Cursor c = db().rawQuery("select account from " + table, null);
			assertEquals(table, 1, c.getCount());
			c.moveToFirst();
			assertEquals(table, keep.getAccount_id(), c.getInt(0));
			c.close();
		}
	}

	/**
	 * Sets the id that the shadowed TelephonyManager reports; a null makes it report none.
	 */
	private static void setDeviceId(String id) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(id);
	}

	@Test
	public void theLicenceServerRefusesAnEnteredKey() throws Exception {
		Host.signIn("lic" + Host.unique(), "pw");
		// With an id set, the licence screen stays open and first shows that no key was found.
		setDeviceId("356938035643809");
		// TwidroidClient's menu offers the check only when PREMIUM_ENABLE is off; it sends this intent
		final Activity licence = Host.start(new Intent(RuntimeEnvironment.getApplication(), LicenseManager.class));
		assertEquals(licence.getString(R.string.app_license_key_not_found), ((TextView) licence.findViewById(R.id.text1)).getText().toString());

		licence.findViewById(R.id.check_license).performClick();
		Host.idle();
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) entry.findViewById(R.id.text_edit)).setText("ABCD-1234");
		// The check button opens a dialog with a text field; the key typed there is sent when the
		// positive button is pressed.
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView result = (TextView) licence.findViewById(R.id.text2);
		// text2 is empty until the check replies, so the wait ends as soon as it holds any text.
		Host.waitFor(() -> result.getText().length() > 0);
		assertEquals(licence.getString(R.string.app_license_invalid), result.getText().toString());
		assertTrue(licence.findViewById(R.id.buy_pro).isShown());
	}

	@Test
	public void aDeviceWithoutAnIdIsToldSoAndTheCheckCloses() {
		Host.signIn("lic" + Host.unique(), "pw");
		// With no device id, the screen shows a toast and finishes right away.
		setDeviceId(null);
		Activity licence = Host.start(new Intent(RuntimeEnvironment.getApplication(), LicenseManager.class));
		assertEquals("This application will not run on the Emulator", ShadowToast.getTextOfLatestToast());
		assertTrue(licence.isFinishing());
	}

	@Test
	public void exitDropsAccountsNotRememberedAndALaterStartRestoresTheBackup() throws Exception {
		TwitterAccount kept = Host.signIn("kept" + Host.unique(), "pw");
		TwitterAccount once = Host.signIn("once" + Host.unique(), "pw");
		// rememberme=0 marks the second account as not to keep, and a message row is tied to it so
		// the test can check that exit removes its data too.
		db().execSQL("update accounts set rememberme=0 where id=?", new Object[] { once.getAccount_id() });
		db().execSQL("insert into messages (id, message, account) values (1, 'private', ?)", new Object[] { once.getAccount_id() });

		Activity client = gridCell(R.string.menu_exit);
		assertTrue(client.isFinishing());
		assertEquals(List.of(kept.getUsername()), names());
		assertEquals(0, db().rawQuery("select id from messages where account=" + once.getAccount_id(), null).getCount());
		// The backup is read as UTF-8 text and must name the kept account but not the dropped one.
		String backup = new String(Files.readAllBytes(BACKUP.toPath()), "UTF-8");
		assertTrue(backup, backup.contains(kept.getUsername()) && !backup.contains(once.getUsername()));

		// The accounts table is emptied and the static capi cleared, so the next launch cannot
		// reuse the earlier API object. The kept account can then only come back from the backup.
		db().delete("accounts", null, null);
		TwidroidActivity.capi = null;
		Activity again = Host.start(launcher());
		// The launch must stay open, and the stored accounts must again be exactly the kept one.
		assertFalse(again.isFinishing());
		assertEquals(List.of(kept.getUsername()), names());
	}
}
