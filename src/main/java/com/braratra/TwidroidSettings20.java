/*
 * Builds the settings screen from a preferences XML resource, then removes or disables entries
 * according to build flags and the device SDK level. It fills the startup-list choice from the
 * subscribed Twitter lists read through a lazily built TwitterApiPlus, and attaches change
 * listeners to the other entries. Display-related entries open a restart dialog. The link
 * shortener choice turns the bit.ly login and API key fields on or off. The bitlyUsername and
 * bitlyPassword fields carry values between those two listeners so that the API key check can see
 * a login entered earlier.
 */
package com.braratra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.velratra.android.twitter.TwitterApiWrapper.TwitterList;
import com.braratra.misc.ShortenLinks;
import com.braratra.misc.TwitterApiPlus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TwidroidSettings20 extends PreferenceActivity {

	public static final String PREFS_NAME = "TwidroidPrefs";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ACTIVE_TRACK_ID = "track_id";
	public static final String HOSTNAME = "192.168.253.102:3000";
	public static final String KEY_IS_TRACKING_ENABLED = "tracking_enabled";
	public static final String KEY_ENABLE_AUTOSYNC = "automatic_synchronisation";
	public static final String KEY_ENABLE_SYNCINTERVAL = "synchronisation_interval";
	public static final String KEY_GPS_EMABLED = "my_preference";

	public TwidroidPreferences prefs;

	public static String TAG = "PreferencesView";
	
	ListPreference applaunchlist_preference;
	ListPreference url_shortener_preference;
	ListPreference theme_preference;
	ListPreference fontsize_preference;
	EditTextPreference bitly_username_preference;
	EditTextPreference bitly_password_preference;
	
	String old_settings = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before any findPreference call below. Most lookups are cast and
		// dereferenced directly. Only default_list_for_startup and disable_swipe_gesture are
		// null-checked.
		addPreferencesFromResource(R.xml.preferences_pro);

		// Custom builds drop the media caption and 100-char limit options.
		if (TwidroidCustomization.IS_CUSTOM_BUILD) {
			PreferenceCategory pCategory = (PreferenceCategory) findPreference("pref_videophoto");
			Preference videoPhoto = (Preference) findPreference("enable_media_captions");
			pCategory.removePreference(videoPhoto);

			pCategory = (PreferenceCategory) findPreference("preference_category_notifications");
			videoPhoto = (Preference) findPreference("limit_to_100_chars");
			pCategory.removePreference(videoPhoto);
		}
		
		// At compat level 4 or lower, the link explorer screen stays visible but cannot be opened,
		// and its summary says why.
		if (TwidroidCustomization.SDK_COMPAT_VERSION <=4) {
			PreferenceScreen ps = (PreferenceScreen) findPreference("pref_link_explorer_settings");
			ps.setEnabled(false);
			ps.setSummary(R.string.feature_not_available_on_this_device);
		}

		Preference external_storage = findPreference("other_externalStorage");
		external_storage
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					// Returning false rejects the change, so the checkbox stays unchecked. Turning
					// the option on is refused with a toast when /sdcard/data exists as a regular
					// file. Turning it off is always accepted.
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean ischecked = (Boolean) newValue;
						if (ischecked) {
							if (new File("/sdcard/data").isFile()) {
								Toast.makeText(TwidroidSettings20.this, R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
								return false;
							}
						}
						return true;
					}
				});
		
		// Disabled on Samsung custom builds.
		if (TwidroidCustomization.IS_SAMSUNG_CUSTOM) {
			
			((Preference) findPreference("notifications_preference"))
					.setEnabled(false);
			((Preference) findPreference("is_always_refresh")).setEnabled(false);
		}

		applaunchlist_preference = (ListPreference) findPreference("default_list_for_startup");
		
		// The startup list entry may be absent from the loaded XML, so it is only set up when
		// found.
		if (applaunchlist_preference != null) {

			// This is the first use of getCachedApi here, so on entry this call creates prefs and
			// the API object.
			List<TwitterList> tmplist = getCachedApi().DBgetSubscribedTwitterLists();

			ArrayList<CharSequence> list_names = new ArrayList<CharSequence>();
			ArrayList<CharSequence> list_ids = new ArrayList<CharSequence>();

			for (Iterator<TwitterList> iterator = tmplist.iterator(); iterator.hasNext();) {
				TwitterList type = iterator.next();
				// Shown labels and stored values are parallel lists. A list named y owned by x
				// appears as "x@y", and its URI is what gets saved.
				list_names.add(type.getListowner() + "@" + type.getListname());
				list_ids.add(type.getUri());
			}
			
			// With no subscribed lists, this entry and enable_list_on_startup are both disabled.
			// The empty entry arrays are still set below.
			if (list_names.size() == 0) {
				applaunchlist_preference.setSummary(R.string.dialogtitle_selectlist_no_lists);
				applaunchlist_preference.setEnabled(false);
				(findPreference("enable_list_on_startup")).setEnabled(false);
				findPreference("enable_list_on_startup").setSummary(R.string.dialogtitle_selectlist_no_lists);
			}

			CharSequence l1[] = TwitterApiPlus.arrayList2charsequence(list_names);
			CharSequence l2[] = TwitterApiPlus.arrayList2charsequence(list_ids);

			applaunchlist_preference.setEntries(l1);
			applaunchlist_preference.setEntryValues(l2);

			// The summary shows the stored value, which is the list URI and not the "owner@name"
			// label. The listener below keeps it that way on each change.
			applaunchlist_preference.setSummary(applaunchlist_preference.getValue());

			applaunchlist_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary((CharSequence) newValue);
					return true;
				}
			});
			
		}

		
		// handle link shortener providers
		
		url_shortener_preference = (ListPreference) findPreference("urlshortener_provider");
		bitly_username_preference = (EditTextPreference) findPreference("bitly.login");
		bitly_password_preference = (EditTextPreference) findPreference("bitly.apikey");
		
		theme_preference = (ListPreference) findPreference("ui_skin");
		fontsize_preference = (ListPreference) findPreference("ui_fontsize");
		
		
		// Returning true saves the new theme at once. The dialog only offers to close the screen
		// so that the change can take effect.
		theme_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TwidroidSettings20.this.showRestartDialog();
				return true;
			}
		});

		fontsize_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TwidroidSettings20.this.showRestartDialog();
				return true;
			}
		});
		
		(findPreference("pref_light_menu_mode")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TwidroidSettings20.this.showRestartDialog();
				return true;
			}
		});
		
		if ((findPreference("disable_swipe_gesture")) != null)  {
			findPreference("disable_swipe_gesture").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					TwidroidSettings20.this.showRestartDialog();
					return true;
				}
			});
		}
		
		findPreference("is_avatars_disabled").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TwidroidSettings20.this.showRestartDialog();
				return true;
			}
		});
		
		findPreference("invert_background").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TwidroidSettings20.this.showRestartDialog();
				return true;
			}
		});
		
		// These snapshot the saved bit.ly values, so the API key listener can check a login that
		// was not edited in this session.
		bitlyUsername = bitly_username_preference.getText();
		bitlyPassword = bitly_password_preference.getText();

		
		url_shortener_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				String val = (String) newValue;

				// Only the exact value "bit.ly" enables the login fields. Any other provider
				// disables both.
				if (val.equals("bit.ly")) {
					bitly_username_preference.setEnabled(true);
					bitly_password_preference.setEnabled(true);
				} else {
					bitly_username_preference.setEnabled(false);
					bitly_password_preference.setEnabled(false);
				}
				return true;
			}
		});

		bitly_username_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary((String) newValue);
				// This stores the new login before it is saved, so a key entered next is checked
				// against it.
				bitlyUsername = (String) newValue;
				return true;
			}
		});

		bitly_password_preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The key is rejected only when the login or key is empty. A failed verification
				// or an exception still returns true, so the key is saved. In that case only the
				// summary or the log shows the failure.
				boolean returnval = true;
				if (newValue != null) preference.setSummary((String) newValue);
				bitlyPassword = (String) newValue;

				if (bitlyUsername == null || bitlyUsername.length() < 1 || bitlyPassword == null || bitlyPassword.length() < 1) {
					returnval = false;
					Toast.makeText(TwidroidSettings20.this, getText(R.string.please_enter_bitly_username), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(TwidroidSettings20.this, getText(R.string.acccount_verifiying), Toast.LENGTH_LONG).show();
					returnval = true;
					try {
						if (ShortenLinks.verfiyBitlyLogin(bitlyUsername, (String) bitlyPassword)) {
							Toast.makeText(TwidroidSettings20.this, getText(R.string.acccount_verified), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(TwidroidSettings20.this, getText(R.string.cant_verify_bitly_acccount), Toast.LENGTH_LONG).show();
							bitly_password_preference.setSummary(getText(R.string.acccount_not_verified));
						}

					} catch (Exception e) {
						Log.i("Bitly","Verification failed: "+e.toString());
						e.printStackTrace();
					}
				}
				return returnval;
			}
		});

		// This mirrors the provider listener for the stored value. When bit.ly is active,
		// non-empty saved texts become the summaries of their fields.
		if (url_shortener_preference.getValue().toString().equals("bit.ly")) {
			bitly_username_preference.setEnabled(true);
			bitly_password_preference.setEnabled(true);

			if (bitly_username_preference.getText()!= null &&
				bitly_username_preference.getText().length() > 0)
				bitly_username_preference.setSummary(bitly_username_preference.getText());
			
			if (bitly_password_preference.getText()!= null &&
				bitly_password_preference.getText().length() > 0)
					bitly_password_preference.setSummary(bitly_password_preference.getText());
			
		} else {
			bitly_username_preference.setEnabled(false);
			bitly_password_preference.setEnabled(false);
		}
		
	}

	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		Log.i(TAG, "onContentChanged");
	}

	/**
	 * Reads the default preferences, where every setting lives. A missing key yields "".
	 */
	public String getStringValue(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String val = prefs.getString(key, "");
		return val;
	}

	/**
	 * Reuses capi while the database returned by TwitterApiPlus.getDB is open, and rebuilds it
	 * otherwise. On the first call prefs is created first, because setTwitterApi reads
	 * getMaxTweets from it.
	 */
	public TwitterApiPlus getCachedApi() {
		TwitterApiPlus capi;
		if (this.capi != null) {
			if (TwitterApiPlus.getDB(getBaseContext()).isOpen()) {
				capi = this.capi;
			} else {
				setTwitterApi();
				capi = this.capi;
			}
		} else {
			if (prefs == null) {
				prefs = new TwidroidPreferences(this);
			}
			if (this.capi == null)
				setTwitterApi();
			capi = this.capi;
		}
		return capi;
	}

	/**
	 * prefs must be set before this call, since its max-tweets value sizes the new API object.
	 */
	public void setTwitterApi() {
		capi = new TwitterApiPlus(this, prefs.getMaxTweets());
	}

	/**
	 * These hold the bit.ly login and key seen so far. They are written in onCreate and by the two
	 * bit.ly listeners.
	 */
	String bitlyUsername;
	String bitlyPassword;
	TwitterApiPlus capi = null;
	
	
	/**
	 * Confirming sets the static TwidroidActivity.isExiting flag and closes this screen.
	 * Cancelling does nothing, and the already saved change stays in place.
	 */
	public void showRestartDialog() {
		AlertDialog alert = new AlertDialog.Builder(TwidroidSettings20.this)
		.setIcon(R.drawable.owlbot)
		.setTitle(R.string.info_change_restart_needed_title)
		.setMessage(R.string.info_change_restart_needed)
		.setPositiveButton(R.string.info_change_restart_restart_now,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
							TwidroidActivity.isExiting=true;
							TwidroidSettings20.this.finish();
					}
				})
		.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton) {
					}
				}).create();
		alert.show();

	}
	
}
