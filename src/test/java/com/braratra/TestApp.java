package com.braratra;

import android.app.Application;

import com.velratra.android.twitter.TwitterAccount;
import com.braratra.misc.TwitterApiPlus;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The application under test (robolectric.properties): each test starts as a fresh install. The
 * app keeps its database handle and the account spinner's accounts in statics and backs accounts
 * up to a fixed path outside Robolectric's per-test folders, so these are cleared here.
 */
public class TestApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		new File(TwitterAccount.BACKUP_FILE_PATH, TwitterAccount.BACKUP_FILENAME).delete();
		try {
			Field db = TwitterApiPlus.class.getDeclaredField("db");
			db.setAccessible(true);
			db.set(null, null);
			Field accounts = com.braratra.ui.AccountSpinner.class.getDeclaredField("accounts");
			accounts.setAccessible(true);
			accounts.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		TwidroidActivity.capi = null;
		TwidroidActivity.isUpdating = false;
	}
}
