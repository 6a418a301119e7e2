package com.braratra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;

import com.braratra.misc.TwitterApiPlus;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

public class TwidroidPreferences {

	public static final String TAG = "TwidroydPreferences";
	
	/**
	 * Delay in milliseconds, 180 * 1000 = 180,000, that must pass after the FIRST_STARTUP time
	 * before canShowRecommenTwidroydDialog returns true.
	 */
	final long RECOMMEND_TWIDROYD_WINDOWS_TIME_DELAY_MS = 180*1000L;  // 3 min
	/**
	 * 144 * 86400 = 12,441,600 still fits in an int, and the 1000L operand makes the last
	 * multiplication long, giving 12,441,600,000 ms, which is beyond the int range.
	 */
	final long RATE_TWIDROYD_WINDOWS_TIME_DELAY_MS      = 144*86400*1000L; // 144 days
	static final String RATE_TWIDROYD_POPUP = "rate_twidroyd2.shown";
	static final String RECOMMEND_TWIDROYD_POPUP = "recommend_twidroyd.shown";
	/**
	 * Key for the millisecond time of the first dialog check; a stored 0, or no entry at all,
	 * means it has not been recorded yet.
	 */
	static final String FIRST_STARTUP = "firsttime_startup";
	
	/**
	 * Static and shared by all instances; the static block sets it, and readprefs and
	 * createNoMediaFile overwrite it, so its value depends on the last of these to run.
	 */
	public static String imageCachePath; // path to storage
	public static String themeCachePath; // path to theme cache
	
	public static final String DEFAULT_PHOTO_PROVIDER = "tweetphoto";
	public static final String DEFAULT_VIDEO_PROVIDER = "yfrogvideo";
	
	/**
	 * Default SharedPreferences of the context given to the constructor; all non-static getters
	 * and setters below read or write it.
	 */
	SharedPreferences settings;

    public static final String PREFS_NAME = "TwidroidPrefs";
	public static final String PREFS_FILENAME = "/data/data/com.braratra/shared_prefs/com.braratra_preferences.xml";
	public static final String BACKUP_FILENAME = "/data/data/com.braratra/backup_prefs.xml";
	
	static {
		// External storage is the starting choice for both caches; readprefs can move
		// imageCachePath to internal storage, but themeCachePath stays here.
		imageCachePath = Environment.getExternalStorageDirectory() + "/data/twidroyd/";
		themeCachePath = Environment.getExternalStorageDirectory() + "/data/twidroyd/themes/";
	}

	/**
	 * Every constructor ends in readprefs, so creating an instance can create directories and a
	 * .nomedia file on disk and change the static imageCachePath.
	 */
	public TwidroidPreferences(Activity activity) {
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		readprefs();
	}
	public TwidroidPreferences(Context activity) {
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		readprefs();
	}
	public TwidroidPreferences(BackgroundService backgroundService) {
		settings = PreferenceManager.getDefaultSharedPreferences(backgroundService);
		readprefs();
	}
	
	/**
	 * Returns false only when the image directory could not be made at imageCachePath and the
	 * internal fallback directory had to be newly created; every other path ends in a .nomedia
	 * check and returns true.
	 */
	public static boolean createNoMediaFile() {
		// The theme directory is created first, whatever happens with the image directory, and the
		// result of mkdirs is not checked.
		File dirCache = new File(themeCachePath);
		
		if (!dirCache.exists()) {
		    	dirCache.mkdirs();
		}
		
		File dir = new File(imageCachePath);
			
		if (!dir.exists()) {
			dir.mkdirs();
			// Checking exists() a second time shows whether mkdirs actually worked, for instance
			// when external storage is not mounted.
			if (!dir.exists()) {
				// Environment.getDataDirectory() is normally "/data", which gives
				// "/data/data/com.braratra/files/".
				imageCachePath = "/data" + Environment.getDataDirectory() + "/com.braratra/files/";
				File dir2 = new File(imageCachePath);	
				if (!dir2.exists()) {
					dir2.mkdirs();
					Log.i(TAG, "Fallback to internal storage directory: " + imageCachePath);
					checkNoMediaFile(imageCachePath);
					return false;
				}
			}
		}
		
		checkNoMediaFile(imageCachePath);
		return true;
	}
	
	/**
	 * path must end with a separator, because ".nomedia" is appended directly; an IOException
	 * while creating the file is ignored, so the call never fails.
	 */
	public static void checkNoMediaFile(String path) {
		File noMedia = new File(path + ".nomedia");
		if (!noMedia.exists()) {
			try { noMedia.createNewFile();} catch (IOException e) {}
		}
	}
	
	/**
	 * The "other_externalStorage" flag picks the base path, and a false result from
	 * createNoMediaFile stores false in that flag, so later instances go straight to internal
	 * storage.
	 */
	public void readprefs() {
        if (isExternalStorage()) {
                imageCachePath = Environment.getExternalStorageDirectory() + "/data/twidroyd/";
        } else {
                imageCachePath = "/data" + Environment.getDataDirectory() + "/com.braratra/files/";
        }
        if (!createNoMediaFile()) {
                setExternalStorage(false);
        }
	}
	
    public boolean isInvertBackground() {
    	return settings.getBoolean("invert_background", false);
    }
    
    public boolean isDisableHoverButtons() {
    	return settings.getBoolean("disable_hover_buttons", false);
    }
    
    /**
     * Maps a ui_skin name to a hex colour string; names with no match here, including
     * "bistrobrown", which getTheme does accept, give "#000000".
     */
    public String getThemeBaseColor() {
    	String theme = settings.getString("ui_skin", "mayablue");
    	return theme.equals("mayablue") ? "#179cc7" : 
    		theme.equals("coralred") ? "#da174a" : 
    			theme.equals("springlime") ? "#749815" :
    				theme.equals("aviatorblack") ? "#7a7a7a" :
    					theme.equals("papayaorange") ? "#d8800c" : "#000000";
    }
    
    public boolean isEnableBackgroundNotifications() {
    	return settings.getBoolean("enable_background_notifications", true);
    }
    
    /**
     * With background notifications off this returns 120000, and with them on it returns the
     * parsed "notif_update_interval" value, which defaults to 5.
     */
    public int getUpdateInterval() {
    	int interval = 0;
    	if (!settings.getBoolean("enable_background_notifications", true)) 
    		interval = 120000;
    	else {
    		try {
    			interval = parseIntegerMigration("notif_update_interval", "5");
    		} catch (Exception  e) {
            		SharedPreferences.Editor edit_settings = settings.edit();
            		edit_settings.putString("notif_update_interval", "5");
            		edit_settings.commit();
            		interval = 5;
            	}
    	}
    	return interval;
    }
         
    /**
     * Reads the same key as getLastUpdateCheck but defaults to the current time instead of 0, so
     * an unset value looks like "just checked" here and "never checked" there.
     */
    public long getLastupdate(SQLiteDatabase db) {
    	return TwitterApiPlus.getLong(db, "last_update_check", new GregorianCalendar().getTimeInMillis());
    }
    
    public long getLastDirectMessageCheck(SQLiteDatabase db) {
    	return TwitterApiPlus.getLong( db, "last_direct_message_check",new GregorianCalendar().getTimeInMillis());
    }
    
    public void setLastDirectMessageCheck(SQLiteDatabase db, long timestamp) {
          TwitterApiPlus.putLong(db, "last_direct_message_check",timestamp);
    }
    
    public boolean isInvertNotificationTextColor() {
    	return settings.getBoolean("invert_notification_background", false);
    }
    
    public boolean isUpdateFollowers(SQLiteDatabase db) {
    	return TwitterApiPlus.getBoolean(db, "other_isUpdateFollowers",true);
    }
    
    public boolean setUpdateFollowers(SQLiteDatabase db, boolean value) {
    	return TwitterApiPlus.putBoolean(db, "other_isUpdateFollowers",value);
    }
    
    public boolean isAvatarsEnabled() {
    	// The stored key holds the opposite sense, so the result is negated: an unset key means
    	// avatars are enabled.
    	return !settings.getBoolean("is_avatars_disabled", false);
    }
    
    public boolean isEnableInlineBrowser() {
    	return settings.getBoolean("enable_inlinewebview2", false);
    }
    
    public boolean isEnableLinkExplorer() {
    	return settings.getBoolean("pref_enable_link_explorer", true);
    }
    
    public boolean isEnableSendBugtraces() {
    	return settings.getBoolean("send_bugtraces", true);
    }
    
    public boolean isEnableTweetNotification(){
    	return settings.getBoolean("enable_tweetnotification", true);
    }
    
    public boolean isEnableDMNotification(){
    	return settings.getBoolean("enable_dmnotification", true);
    }
    
    public boolean isEnableTwitlongerAutoExpand() {
    	return settings.getBoolean("pref_twitlonger_auto_expand", true);
    }
    
    public boolean isEnableReplyNotification(){
    	return settings.getBoolean("enable_replynotification", true);
    }
    
    public boolean isDisableSendOnEnter() {
    	return (settings.getBoolean("disable_send_on_enter", false));
    }
    
    public boolean isAskFollowTwidroid() {
    	return settings.getBoolean("is_ask_follow_twidroid", true);
    }
    
    /**
     * commit writes synchronously, so the flag is on disk before the method returns.
     */
    public void setAskFollowTwidroidNO() {
    	SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("is_ask_follow_twidroid", false);	        
		edit_settings.commit();
    }
    
    public boolean isEnableVibrate() {
    	return settings.getBoolean("enable_vibrator", true);
    }
    
    public boolean isEnableAutocomplete() {
        return settings.getBoolean("enable_autocomplete", true);
    }
    public boolean isEnableAutocompleteHashtags() {
        return settings.getBoolean("enable_autocomplete_hashtags", true);
    }

    /**
     * Draft text is kept in the database instead of SharedPreferences; the default is null when
     * nothing has been saved.
     */
    public String getEditText(SQLiteDatabase db) {
	return TwitterApiPlus.getString(db, "editText",null);
    }
    
    public void setEditText(SQLiteDatabase db, String editText) {
	TwitterApiPlus.putString(db, "editText", editText);
    }

    public String getSearchText(SQLiteDatabase db) {
    	return TwitterApiPlus.getString(db,"searchText",null);
    }

    public void setSearchText(SQLiteDatabase db, String searchText) {
    	TwitterApiPlus.putString(db, "searchText", searchText);
    }
    
    public void setLastUpdateCheck(SQLiteDatabase db, long lastUpdateCheck) {
	TwitterApiPlus.putLong(db,"last_update_check", lastUpdateCheck);
    }
    
    public long getLastUpdateCheck(SQLiteDatabase db) {
	return TwitterApiPlus.getLong(db, "last_update_check",0L);
    }
    
    public boolean isShow_notification_icon() {
    	return settings.getBoolean("show_notification_icon", false);
    }
        
    public boolean isEnableRingtone() {
    	return settings.getBoolean("enable_ringtone", true);
    }

    public boolean isEnableRememberTimeline () {
        return settings.getBoolean("enable_remembertimeline", true);
    }
    
    public void setTweetUpIntroShown() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("tweetupintro.shown", true);	        
		edit_settings.commit();
    }
    public boolean isTweetUpIntroShown() {
        return settings.getBoolean("tweetupintro.shown", false);
    }

    public void setLinkExplorerIntroShown() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("linkexplorerintro.shown", true);	        
		edit_settings.commit();
    }
    public boolean isLinkExplorerIntroShown() {
    	return settings.getBoolean("linkexplorerintro.shown", false);
    }

    public void setLinkExplorerAdsShown() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("linkexplorerintro_ad.shown", true);	        
		edit_settings.commit();
    }
    public boolean isLinkExplorerAdsShown() {
    	return settings.getBoolean("linkexplorerintro_ad.shown", false);
    }

    public void setMuteIntroShown() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("muteuser_intro.shown", true);	        
		edit_settings.commit();
    }
    public boolean isMuteIntroShown() {
    	return settings.getBoolean("muteuser_intro.shown", false);
    }
    
    public void setEULAAcccept() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("eula2.accepted", true);	        
		edit_settings.commit();
    }
    public boolean isEulaAccepted() {
    	return settings.getBoolean("eula2.accepted", false);
    }
    
    public void setSetupComplete() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("setup.ok", true);	        
		edit_settings.commit();
    }
    public boolean isSetupComplete() {
    	return settings.getBoolean("setup.ok", false);
    }
    
    public String getRingtone() {
    	return settings.getString("ringtone", null);
    }
    
    public boolean isEnableIntersection() {
    	return settings.getBoolean("enable_intersection", false);
    }
    
    public boolean isEnableFullNotification() {
    	return settings.getBoolean("enable_fullnotification", false);
    }
    
    public long getLastCleanupCheck(SQLiteDatabase db) {
	return TwitterApiPlus.getLong(db, "lastCleanupCheck", 0L);
    }
    
    /**
     * Returns true at most once per 86,400,000 ms (a day), because the true branch stores the
     * current time; for example, after a true at 10:00, any call before 10:00 the next day returns
     * false.
     */
    public boolean timeToUpdateAdsConfiguration() {
    	if (System.currentTimeMillis() > settings.getLong("adconfiguration_update_check", 0) + 86400*1000) {
    		SharedPreferences.Editor edit_settings = settings.edit();
	    	edit_settings.putLong("adconfiguration_update_check", System.currentTimeMillis());
	    	edit_settings.commit();
	    	return true;
    	} else
    		return false;
    }
    
    public void setLastCleanupCheck(SQLiteDatabase db, long lastCleanupCheck) {
    	TwitterApiPlus.putLong(db, "lastCleanupCheck", lastCleanupCheck);
    }
    
    /**
     * The first call only records FIRST_STARTUP and returns false; later calls return true once
     * the popup has not been marked shown and more than 12,441,600,000 ms have passed since that
     * time.
     */
    public boolean canShowRateTwidroydDialog() {
    	boolean result = false;
    	if (settings.getLong(FIRST_STARTUP, 0) == 0) {
    		SharedPreferences.Editor edit_settings = settings.edit();
    		edit_settings.putLong(FIRST_STARTUP, System.currentTimeMillis());
    		edit_settings.commit();
    		
    	} else if (!settings.getBoolean(RATE_TWIDROYD_POPUP, false) && 
    			System.currentTimeMillis()-settings.getLong(FIRST_STARTUP, System.currentTimeMillis()) > RATE_TWIDROYD_WINDOWS_TIME_DELAY_MS) {
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Shares the FIRST_STARTUP stamp with canShowRateTwidroydDialog, so whichever method runs
     * first records it; after that, this returns true more than 180,000 ms later unless the popup
     * is marked shown.
     */
    public boolean canShowRecommenTwidroydDialog() {
    	boolean result = false;
    	if (settings.getLong(FIRST_STARTUP, 0) == 0) {
    		SharedPreferences.Editor edit_settings = settings.edit();
    		edit_settings.putLong(FIRST_STARTUP, System.currentTimeMillis());
    		edit_settings.commit();
    		
    	} else if (!settings.getBoolean(RECOMMEND_TWIDROYD_POPUP, false) && 
    			System.currentTimeMillis()-settings.getLong(FIRST_STARTUP, System.currentTimeMillis()) > RECOMMEND_TWIDROYD_WINDOWS_TIME_DELAY_MS) {
    		result = true;
    	}
    	return result;
    }
    
    public void setRateTwidroydWindowShow() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean(RATE_TWIDROYD_POPUP, true);
		edit_settings.commit();
    }

    public void setRecommendTwidroydWindowShow() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean(RECOMMEND_TWIDROYD_POPUP, true);
		edit_settings.commit();
    }
    
    /**
     * Sets FIRST_STARTUP 7,200,000 ms (two hours) into the future and clears the shown flag, so
     * the recommend dialog is allowed again after 7,200,000 + 180,000 ms; because FIRST_STARTUP is
     * shared, this also restarts the rate dialog's 144-day wait.
     */
    public void resetRecommendTwidroydWindowShow() {
		SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putLong(FIRST_STARTUP, System.currentTimeMillis() + 7200000);
		edit_settings.putBoolean(RECOMMEND_TWIDROYD_POPUP, false);
		edit_settings.commit();    	
    }

    public boolean isEnableRealNames(){
    	return settings.getBoolean("enableRealNames", false);
    }
    
    public boolean isEnableGWT(){
    	return settings.getBoolean("use_google_gwt", true);
    }
    
    public boolean isLinkPreviewOnScreenEnabled() {
    	return settings.getBoolean("pref_enable_hover_arrows", true);
    }
    
    public boolean isListOnStartup(){
    	return settings.getBoolean("enable_list_on_startup", false);
    }
    
    public String getStartupList(){
    	return settings.getString("default_list_for_startup", null);
    }
    
    public boolean isEnableStartAtBootTime(){
    	return settings.getBoolean("enableStartAtBootTime", true);
    }
    
    public boolean isEnableGPS(){
    	return settings.getBoolean("enableGPS", false);
    }

    /**
     * Number preferences are stored as strings, so the value is parsed; a non-numeric string, or a
     * non-string value (getString then throws ClassCastException), is replaced by default_value,
     * which is committed and returned parsed, for example "abc" with default "12" returns 12.
     */
    public int parseIntegerMigration(String key, String default_value) {
    	int value = 0;
    	try { value = Integer.parseInt(settings.getString(key, default_value)); } catch (Exception  e) {
    		SharedPreferences.Editor edit_settings = settings.edit();
    		edit_settings.putString(key, default_value);	        
    		edit_settings.commit();
    		// If default_value itself is not an integer, this parse throws out of the method.
    		value = Integer.parseInt(default_value); 
    	}
    	return value;
    }
    
    public int getImageQuality(){
    	return parseIntegerMigration("ui_imageQuality", "3");
    }

    /**
     * readprefs writes false here when the image cache had to fall back to internal storage.
     */
    public void setExternalStorage(boolean ext){
    	SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putBoolean("other_externalStorage", ext);
		edit_settings.commit();
    }
    
    public boolean isExternalStorage(){
    	return settings.getBoolean("other_externalStorage", true);
    }

    /**
     * Defaults to the current time, so with no stored value every earlier tweet counts as already
     * seen.
     */
    public long getLastSeenTweetTimeStamp(SQLiteDatabase db) {
	return TwitterApiPlus.getLong(db, "last.tweet.timestamp", System.currentTimeMillis());
    }

    public void setLastSeenTweetTimeStamp(SQLiteDatabase db, long tweet_id) {
	    TwitterApiPlus.putLong(db, "last.tweet.timestamp", tweet_id);
    }

    /**
     * Each list gets its own key by appending listuri to the base key; an empty listuri shares the
     * key used by getLastSeenTweetTimeStamp.
     */
    public long getLastSeenListTimeStamp(SQLiteDatabase db, String listuri) {
    	return TwitterApiPlus.getLong(db, "last.tweet.timestamp"+listuri, System.currentTimeMillis());
    }

    public void setLastSeenListTimeStamp(SQLiteDatabase db, String listuri, long timestamp) {
    	Log.i("Prefs", "SET last seen at(" + listuri + "): " + timestamp);
    	TwitterApiPlus.putLong(db, "last.tweet.timestamp"+listuri, timestamp);
    }

    public boolean isEnableCaptionsForUploads(){
    	return settings.getBoolean("enable_media_captions", true);
    }

    public int getFontSize() {
    	return parseIntegerMigration("ui_fontsize", "12");
    }

    /**
     * Only 18 and 14 have their own sizes; any other value, including the default 12, gives
     * NORMAL.
     */
    public WebSettings.TextSize getLivepreviewFontSize() {
    	int live_font_size = parseIntegerMigration("livepreview_fontsize", "12");
    	return
    	   (live_font_size == 18)
    	   ?
    	   WebSettings.TextSize.LARGEST
    	   :
    	   (live_font_size == 14) ? WebSettings.TextSize.LARGER :
    		   WebSettings.TextSize.NORMAL;
    }

    public String getStringPref(String key, String default_value) {
    	return settings.getString(key, default_value);
    }

    
    public String getUrlService() {
    	return settings.getString("urlshortener_provider", "tinyurl.com"); 
    }

    public int getMaxTweets() {
    	return parseIntegerMigration("tweet_length", "50");
    }

    public boolean isEnableLight() {
    	return settings.getBoolean("use_flash_light", true);
    }

    public boolean isUpdateAfterTweet() {
    	return settings.getBoolean("use_update_after_tweet", true);
    }

    public boolean isTweetHideLinks() {
    	return settings.getBoolean("tweet.hide.links", false);
    }

    public boolean isShowMergedView()  {
    	return settings.getBoolean("always_show_merged_view", true);
    }

    public boolean isTweetHideRT() {
    	return settings.getBoolean("tweet.hide.rt", false);
    }
    
    public boolean isAlwaysRefresh() {
    	// The default depends on a flag in TwidroidCustomization, so an unset key can give
    	// different results in different builds.
    	return (settings.getBoolean("is_always_refresh", !TwidroidCustomization.IS_SAMSUNG_CUSTOM));
    }
    
    public String getBitLyUsername() {
    	return settings.getString("bitly.login", "");
    }

    public String getBitLyPassword() {
    	return settings.getString("bitly.apikey", "");
    }    
    
    public void setLastNagScreenCheck(SQLiteDatabase db, long lastNagScreenCheck) {
    	TwitterApiPlus.putLong(db, "lastNagScreenCheck", lastNagScreenCheck);
    }
    
    public long getLastNagScreenCheck(SQLiteDatabase db) {
		return TwitterApiPlus.getLong(db, "lastNagScreenCheck", System.currentTimeMillis());
    }    
    
    /**
     * Reads the tweet counter first and sends a reset only when it is above 0, so it returns true
     * only when a reset insert was actually sent.
     */
    public boolean resetMessageCounters(Context ctx) {
    	
    	if (getTweetsCount(ctx) > 0) {
    		ContentValues values = new ContentValues();
    		// The key column set to 1 tells the provider which counter to change, and "value"
    		// carries the new number; the same pattern is used by every insert below.
    		values.put("new.tweets", 1);    	
    		values.put("value", new Integer(0));
    		ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
    		return true;
    	}
    	return false;
    }
      
      
    /**
     * Same check-then-reset pattern as resetMessageCounters, applied to the "new.direct" counter.
     */
    public boolean resetDirectMessageCount(Context ctx) {
    	if(getDirectCount(ctx)>0) {
          ContentValues values = new ContentValues();
          values.put("new.direct", 1);
          values.put("value", new Integer(0));
          ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
      	    return true;
    	}
    	return false;
      }
      
      public boolean resetMentionCounters(Context ctx) {
    	if (getMentionsCount(ctx) > 0) {
    		ContentValues values = new ContentValues();
    		values.put("new.mentions", 1);    	
    		values.put("value", new Integer(0));
    		ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
    		return true;
    	}
    	return false;
      }

      /**
       * Unlike the reset methods, this insert also carries "addvalue" = 1 along with count.
       */
      public void addDirectCount(Context ctx, int count) {
	  ContentValues values = new ContentValues();
	  values.put("new.direct", 1);    	
	  values.put("value", new Integer(count));
	  values.put("addvalue", 1);    	
	  ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
      }

      /**
       * Static, so it can be called without an instance; the target is sent as a Long in "value"
       * under the "jump_to_tweet" key.
       */
      public static void setJumpToTweetId(Context ctx, long jump_to_tweet) {
    	  ContentValues values = new ContentValues();
    	  values.put("jump_to_tweet", 1);    	
    	  values.put("value", new Long(jump_to_tweet));
    	  ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
      }

      public void addMentionsCount(Context ctx, int count) {
    	ContentValues values = new ContentValues();
    	values.put("new.mentions", 1);    	
   		values.put("value", new Integer(count));
   		values.put("addvalue", 1);    	
  	    ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
      }

      public void addTweetsCount(Context ctx, int count) {
    	ContentValues values = new ContentValues();
    	values.put("new.tweets", 1);    	
   		values.put("value", new Integer(count));
   		values.put("addvalue", 1);    	
  	    ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);
      }
      
      /**
       * The counter's key is passed as the selection string, and the result is read from column 0
       * of the first row; the cursor is closed before the value is returned.
       */
      public static int getDirectCount(Context context) {
    	  ContentResolver cr = context.getContentResolver();
    	  Cursor csr = cr.query(Uri.parse("content://twidroid.provider.Settings"), null, "new.direct", null, null);
    	  csr.moveToFirst();
    	  int result = csr.getInt(0);
    	  csr.close();
    	  return result;
      }

      /**
       * Same query pattern as getDirectCount, but column 0 is read as a long to hold a tweet id.
       */
      public static long getJumpToTweetId(Context context) {
    	  ContentResolver cr = context.getContentResolver();
    	  Cursor csr = cr.query(Uri.parse("content://twidroid.provider.Settings"), null, "jump_to_tweet", null, null);
    	  csr.moveToFirst();
    	  long result = csr.getLong(0);
    	  csr.close();
    	  return result;
      }

      public static int getMentionsCount(Context context) {
    	  ContentResolver cr = context.getContentResolver();
    	  Cursor csr = cr.query(Uri.parse("content://twidroid.provider.Settings"), null, "new.mentions", null, null);
    	  csr.moveToFirst();
    	  int result = csr.getInt(0);
    	  csr.close();
    	  return result;
      }

      public static int getTweetsCount(Context context) {
    	  ContentResolver cr = context.getContentResolver();
    	  Cursor csr = cr.query(Uri.parse("content://twidroid.provider.Settings"), null, "new.tweets", null, null);
    	  csr.moveToFirst();
    	  int result = csr.getInt(0);
    	  csr.close();
    	  return result;
      }      
          
    public String getThemeString() {
    	return settings.getString("ui_skin", "mayablue");
    }

    /**
     * Maps ui_skin to a style resource; any unknown name falls back to the same Theme_MayaBlue
     * style as the default "mayablue".
     */
    public int getTheme() {
    	String theme = settings.getString("ui_skin", "mayablue");
    	return (theme.equals("mayablue")) ? 
    			R.style.Theme_MayaBlue :
    			(theme.equals("coralred")) ? R.style.Theme_CoralRed :
    				(theme.equals("springlime")) ? R.style.Theme_SpringLime :
        				(theme.equals("aviatorblack")) ? R.style.Theme_AviatorBlack :
    	    				(theme.equals("papayaorange")) ? R.style.Theme_PapayaOrange:
    						(theme.equals("bistrobrown")) ? R.style.Theme_BistroBrown : R.style.Theme_MayaBlue;
    }
    
    /**
     * Sends only "new.text" to the provider, with no "value" column, unlike the counter inserts.
     */
    public void setLastTweet(Context ctx, String text) {
    	ContentValues values = new ContentValues();
    	values.put("new.text", text);    	
  	    ctx.getContentResolver().insert(Uri.parse("content://twidroid.provider.Settings"), values);    	
    }
    
    public boolean enableRefreshOnShake() {
    	return settings.getBoolean("refresh_on_shake", false);
    }
    
    public boolean limitNotificationLength() {
    	return settings.getBoolean("limit_to_100_chars", false);
    }

    public boolean disableSwipeGesture() {
    	// The default is the opposite of TwidroidCustomization.PREMIUM_ENABLE, so builds with that
    	// flag on leave swipe gestures enabled unless the user changes it.
    	return settings.getBoolean("disable_swipe_gesture", !TwidroidCustomization.PREMIUM_ENABLE);
    }
    
    public boolean isEnablePremium() {
    	return settings.getBoolean("is_premium", TwidroidCustomization.PREMIUM_ENABLE);
    }
    
    public void setEnablePremium(boolean enable) {
    	SharedPreferences.Editor edit_settings = settings.edit();
				edit_settings.putBoolean("is_premium", enable);
		edit_settings.commit();    	
    }
	
    public void setLicenseKey(String license) {
    	SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putString("license_key", license);
	edit_settings.commit();
    }
	
    public String getLicenseKey() {
    	return settings.getString("license_key", null);
    }
    
    public boolean isLightMenuBarEnabled() {
    	return settings.getBoolean("pref_light_menu_mode", false);
    }

    public void setCustomFlurryKey(String customFlurryKey) {
    	SharedPreferences.Editor edit_settings = settings.edit();
		edit_settings.putString("custom_flurry_key", customFlurryKey);
	edit_settings.commit();
    }
	
    public String getCustomFlurryKey() {
    	return settings.getString("custom_flurry_key", null);
    }
    
    /**
     * Returns false when no path is stored, and otherwise whether a file exists at the stored
     * path.
     */
    public boolean hasRemoteIcon() {
    	Log.i(TAG, "REMOTE Icon: " + settings.getString("remote_icon", null));
    	if (settings.getString("remote_icon", null) == null) return false;
    	else {
    		File f = new File(settings.getString("remote_icon", null));
    		return f.exists();
    	}
    }
    
    public String getRemoteIcon() {
    	return settings.getString("remote_icon", null);
    }

    /**
     * Same rule as hasRemoteIcon, applied to the "menu_bar_background" path.
     */
    public boolean hasRemoteBackground() {
    	Log.i(TAG, "REMOTE Background: " + settings.getString("menu_bar_background", null));
    	if (settings.getString("menu_bar_background", null) == null) return false;
    	else {
    		File f = new File(settings.getString("menu_bar_background", null));
    		return f.exists();
    	}    	
    }
    
    public String getRemoteBackground() {
    	return settings.getString("menu_bar_background", null);
    }
    
    
    /**
     * The versions are compared as strings, character by character, not as numbers; with both keys
     * unset, "0" compared to "1" is negative, so an update is due.
     */
    public boolean timeToUpdateSocialGraph() {
    	Log.i(TAG, "Update Social Graph-------------------------" + "L:" + settings.getString("local_ping_version", "0") + " R:" + settings.getString("remote_ping_version", "1") + ": Q: " + settings.getString("local_ping_version", "0").compareTo(settings.getString("remote_ping_version", "1")));
    	return settings.getString("local_ping_version", "0").compareTo(settings.getString("remote_ping_version", "1")) < 0;
   }  
  
  /**
   * Copies the remote version into the local one, so timeToUpdateSocialGraph returns false until
   * "remote_ping_version" changes again.
   */
  public void completeUpdateSocialGraph() {
	SharedPreferences.Editor edit_settings = settings.edit();	    	
	edit_settings.putString("local_ping_version", settings.getString("remote_ping_version", "1"));
	edit_settings.commit();
  }

    /**
     * A custom colour exists whenever any string is stored under "menu_title_color"; its format is
     * not checked.
     */
    public boolean isCustomMenuBarTextColor() { return (settings.getString("menu_title_color", null) != null); }

    public String getCustomMenuBarTextColor() {
		return settings.getString("menu_title_color", null);
    }
 
 
    
    public String getCustomMenuBarShadowColor() {
		return settings.getString("menu_shadow_color", null);
    }
    
    public boolean isCustomMenuBarShadowColor() { return (settings.getString("menu_shadow_color", null) != null); }
 
  
}
