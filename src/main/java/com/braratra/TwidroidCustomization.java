/*
 * Holds the switches that shape a build: feature toggles, a device-model check, service endpoints,
 * tracking keys and debug flags. Most are constants folded from a parenthesized true or false
 * literal, and those literals are the points to flip. Some derive from others: the model check
 * feeds IS_CUSTOM_BUILD, which turns off ENABLE_TWITLONGER, and the same check switches off
 * background updates. Fields without final, such as PREMIUM_ENABLE, the two logger toggles and the
 * account name, can be reassigned at run time.
 */
package com.braratra;

import android.os.Build;

/**
 * customize custom features here
 *
 */
public class TwidroidCustomization {

	/**
	 * Not final, so other code may switch premium features off at run time.
	 */
	public static boolean PREMIUM_ENABLE = true;

	/**
	 * True when the device model string contains this code, so it is fixed for the life of the
	 * process.
	 */
	public static final boolean IS_SAMSUNG_CUSTOM = Build.MODEL.contains("SCH-I400");
	
	public static final boolean ENABLE_INLINE_PREVIEW = true;
	public static final boolean ENABLE_OUTBOX = true;
	public static final boolean ENABLE_TWEETUP = true;
	/**
	 * Left non-final so the logger can be turned off while running.
	 */
	public static boolean ENABLE_TWEETUP_LOGGER = true;
	public static boolean ENABLE_FLURRY_LOGGER = true;
	public static final boolean IS_ACER_K1 = false;
	public static final boolean IS_TMOBILE_UK_CUSTOM = false;
	
	// Custom build features
	public static final boolean ENABLE_BACKGROUND_UPDATES =
		(false) 
		|| !IS_SAMSUNG_CUSTOM
		;
	public static final boolean ENABLE_BOOTSERVICE = true;
	/**
	 * A bare false literal, kept as a switch for builds that must not start at boot.
	 */
	public static final boolean DISABLE_START_ON_BOOTTIME =
		(false) 
		;
	public static final boolean USE_CUSTOM_FLURRY_KEY =
		(false) 
		;
	/**
	 * With the literal false, this equals the model check. For example, a matching device gives
	 * true, and ENABLE_TWITLONGER then becomes false.
	 */
	public static final boolean IS_CUSTOM_BUILD =
		(false) 
		|| IS_SAMSUNG_CUSTOM 
		;
	public static final boolean ENABLE_TWITLONGER = (!IS_CUSTOM_BUILD);
	
	//System limitation
	public static final int DEFAULT_SERVICE =  
		(false) 
		? 2 : 0;
	/**
	 * A bare true literal, so service-type selection is offered unless the literal is changed.
	 */
	public static final boolean ENABLE_SERVICE_TYPE_SELECTION =  (true) 
		;
	
	// SDK Compat Checks
	public static final int SDK_COMPAT_VERSION = Integer.parseInt(Build.VERSION.SDK);
	
	// Flurry Config
	public static String FLURRY_APP_KEY =
		(USE_CUSTOM_FLURRY_KEY)
		? "YOUR_CUSTOM_FLURRY_KEY"
		: "YOUR_FLURRY_APP_KEY"
		;
	/**
	 * A placeholder key, chosen over the regular one only when USE_CUSTOM_FLURRY_KEY is true.
	 */
	public static final String CUSTOM_FLURRY_KEY = "YOUR_CUSTOM_FLURRY_KEY";
	
	// Debug
	public static final boolean ENABLE_DEBUG = (false && !IS_CUSTOM_BUILD);
	public static final boolean ENABLE_GETJAR_TRACKING = (false
		);
		
	public static final boolean ENABLE_TWITTER_ACCOUNT_FALLBACK = true;
	
	public static final String TWIDROID_LICENSE_BUY_URL = "http://shop.vendor.example/buy/";
	public static final String TWIDROID_LICENSE_CHECK_URL = "https://api.vendor.example/l/";
	public static final boolean UPDATECHECK_ENABLE = true;
	public static final String UPDATE_CHECK_URL = "http://api.vendor.example/v/";
	public static final String UPDATE_DOWNLOAD_URL_FOR_ACER_K1 = "http://api.vendor.example/v-acer-k1-dl/ ";
	public static String TWIDROID_TWITTER_NAME = "vendoraccount";
	protected static final String VERSION_VALIDITY_DATE = "13/09/2040"; // DD/MM/YYYY
	/**
	 * Used as Message.what when a progress update is sent to the handler, so it must not clash
	 * with other message codes on that handler.
	 */
	public static final int PROGRESS_UPDATE = 18888;

	public static final boolean FAKE_ERROR_IN_PHOTO_UPLOAD = (false);
	
	public static final boolean ENABLE_PRETEND_314_VERSION = (false);
	
	public static final boolean ENABLE_BUGGY_ONSCREEN_KEYBOARD_WORKAROUND = (false);
}
