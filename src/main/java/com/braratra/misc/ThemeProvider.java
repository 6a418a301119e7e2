/*
 * Applies theme choices to the title bar, menu text and icon, and downloads remote theme
 * configurations. The static helpers read TwidroidPreferences and style views, logging and
 * ignoring failures. RemoteConfiguration fetches a JSON array of key/value pairs into a local
 * file. It then fetches the icon, menu background and ringtone the array names into the theme
 * cache and reports through onSuccess or onError. apply later copies the values into default
 * shared preferences.
 */
package com.braratra.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velratra.android.api.PostUpService;
import com.velratra.android.misc.HttpTransport;
import com.braratra.TwidroidPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ThemeProvider {


	/**
	 * Both colours go through Color.parseColor; a bad colour string throws and is only logged, and
	 * if the text colour fails the shadow step is skipped too.
	 */
	public static void assignCustomMenuBarTextColor(TwidroidPreferences prefs, TextView t1, TextView t2) {
	    try {
	    if(prefs.isCustomMenuBarTextColor()) {
			// set text color
			int c = Color.parseColor(prefs.getCustomMenuBarTextColor());
			if (t1 != null)
				t1.setTextColor(c);
			if (t2 != null)
				t2.setTextColor(c);
		}
	    if(prefs.isCustomMenuBarShadowColor()) {
			// set text shadow
			int c = Color.parseColor(prefs.getCustomMenuBarShadowColor());
			if (t1 != null)
				t1.setShadowLayer(0.1F, -1F, 2F, c);
			if (t2 != null)
				t2.setShadowLayer(0.1F, -1F, 2F, c);
		}
	    } catch (Exception e) {
	    	e.printStackTrace();		// not critical
	    }
	}

	/**
	 * Title bar height in density-independent pixels, scaled to real pixels below.
	 */
	static final float MENU_BAR_HEIGHT = 38F;
	public static void assignRemoteIcon(Context ctx, TwidroidPreferences prefs, ImageView imageView) {
		if (imageView == null)
			return;
		try {
			imageView.setImageURI(Uri.parse(prefs.getRemoteIcon()));
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
		    final float scale = ctx.getResources().getDisplayMetrics().density;
			// Converts 60 dp to pixels with rounding: at density 1.5, 60 * 1.5 + 0.5 = 90.5 gives
			// 90.
			int imageSize = (int) (60F * scale + 0.5f);
			imageView.setMaxHeight(imageSize);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.gravity = Gravity.BOTTOM| Gravity.LEFT;
			imageView.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();		// not critical
		}
	}

	/**
	 * Crops the downloaded background to the display width and the menu bar height, or falls back
	 * to the first drawable of the typed array when no remote background is set. Returns early if
	 * any of the three arguments is null.
	 */
	public static void handleTitleBarBackgroundThemeAssignment(Context ctx, TwidroidPreferences prefs, View title_layout, TypedArray a) {
		
		if(prefs == null
				|| a == null 
				|| title_layout == null)
			return;

    	Bitmap cropedBitmap = null;
		if (prefs.hasRemoteBackground()) {
	    	try {
	        WindowManager w = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE));
	    	Display d = w.getDefaultDisplay();
			final float scale = ctx.getResources().getDisplayMetrics().density;
			// At density 2.0, 38 * 2 + 0.5 = 76.5, truncated to 76 pixels tall.
			int imageSize = (int) (MENU_BAR_HEIGHT * scale + 0.5f);
	    	Bitmap source = BitmapFactory.decodeFile(prefs.getRemoteBackground());
	    	// Takes the top-left strip; an image narrower or shorter than this region makes
	    	// createBitmap throw IllegalArgumentException, which is caught below and leaves the
	    	// background unchanged.
	    	cropedBitmap = Bitmap.createBitmap(source, 0, 0, d.getWidth(), imageSize);
	    	// Dear garbage collector: 
	    	// We have been very kind to you, lately. 
	    	// So when you see your opportunity to pick up the trash, 
	    	// take it! Thank you for your cooperation :)
	    	source.recycle();
	    	title_layout.setBackgroundDrawable(new BitmapDrawable(cropedBitmap));
	    		
	    	} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
	    		e.printStackTrace();		// not critical
	    	}
	    	
	    } else {
	    	title_layout.setBackgroundDrawable(a.getDrawable(0));
	    }
	}

	private static String cacheFileName(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		return segment == null ? null : new File(segment).getName();
	}

	/**
	 * Subclasses supply onSuccess and onError; one instance holds the parsed values between
	 * download and apply.
	 */
	public static abstract class RemoteConfiguration {

		private final String TAG = "ThemeProvider";

		private static final String DEFAULT_CONFIGURATION_PATH = "http://themes.example/config/";

		Uri remoteConfigurationUrl;

		HashMap<String, String> configurationValues = new HashMap<String, String>();

		String remoteThemeName;
		String remoteThemeDescription;

		
		public abstract void onSuccess(RemoteConfiguration configuration, String remoteThemeName, String remoteThemeDescription, String remoteIcon);
		public abstract void onError(RemoteConfiguration configuration, Exception e);
		
		/**
		 * A value that does not begin with "http" is treated as a name under the default path, so
		 * "dark.json" becomes that path plus "dark.json".
		 */
		public RemoteConfiguration(String downloadUrl) {
			if(downloadUrl.startsWith("http"))
				remoteConfigurationUrl = Uri.parse(downloadUrl);
			else 
				remoteConfigurationUrl = Uri.parse(DEFAULT_CONFIGURATION_PATH + downloadUrl);
		}
		
		public void download() {
			
			// The configuration is stored under the shared storage location, whose directories are
			// created first so the save can write there.
			final String localConfigurationFile = PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION + cacheFileName(remoteConfigurationUrl.toString());
			new File(PostUpService.POSTUP_CONFIGURATION_STORAGE_LOCATION).mkdirs();
			
			new HttpTransport.SaveResourceToLocalStorageTask(remoteConfigurationUrl.toString(), localConfigurationFile, HttpTransport.asMap("User-Agent", "twidroyd", "Accept", "application/json")) {

					@Override
					public void onDownloadComplete(String fileName) {
						Log.i(TAG,"Configuration Download complete");							
						try {
							
							// parse configuration
							FileInputStream fstream = new FileInputStream(localConfigurationFile);
							String json = HttpTransport.toString(fstream);
							try {
								JSONArray config = new JSONArray(json);
								// Entries lacking a string key or value are skipped rather than
								// failing the whole file.
								for(int i=0;i<config.length();i++) {
									try {
										configurationValues.put(config.getJSONObject(i).getString("key"), config.getJSONObject(i).getString("value"));
									} catch (Exception e) {
										continue;
									}
								}
								// download referenced theme resources
								downloadExternalResource("remote_icon");
								downloadExternalResource("menu_bar_background");
								downloadExternalResource("ringtone");

							} catch (JSONException e) {
								e.printStackTrace();
								RemoteConfiguration.this.onError(RemoteConfiguration.this, e);
								return;
							}
						} catch (FileNotFoundException e) {
							RemoteConfiguration.this.onError(RemoteConfiguration.this, e);
							return;
						}
						

						if (configurationValues.containsKey("theme_name"))
							remoteThemeName  = configurationValues.get("theme_name");
						else
							remoteThemeName = "Unknown Theme";
						if (configurationValues.containsKey("theme_description"))
							remoteThemeDescription  = configurationValues.get("theme_description");
						else
							remoteThemeDescription = "";
						String remoteIcon = null;
						if (configurationValues.containsKey("remote_icon"))
							remoteIcon  = configurationValues.get("remote_icon");
						
						// remoteIcon is by now the local cache path, because
						// downloadExternalResource rewrote the entry.
						RemoteConfiguration.this.onSuccess(RemoteConfiguration.this, remoteThemeName, remoteThemeDescription, remoteIcon);

					}

					// Rewrites the entry to its local cache path before the fetch, so apply stores
					// where the file lives rather than the remote URL. The caller blocks on join
					// until the save finishes.
					public void downloadExternalResource(String key) {
						if (configurationValues.containsKey(key)) {
							HttpTransport.SaveResourceToLocalStorageTask t = new HttpTransport.SaveResourceToLocalStorageTask(configurationValues.get(key), TwidroidPreferences.themeCachePath + cacheFileName(configurationValues.get(key)), HttpTransport.asMap("Accept", "application/json")) {

								@Override
								public void onDownloadComplete(String fileName) {
									
								} 

								
							};
							configurationValues.put(key, TwidroidPreferences.themeCachePath + cacheFileName(configurationValues.get(key)));
								t.start();
								try {
									t.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
					}
					
				}.start();
		}

		/**
		 * Copies every value except is_premium into default shared preferences. "true" and "false"
		 * become booleans, "null" drops the key, and anything else is stored as a string.
		 */
		public void apply(Context ctx) {
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor edit_settings = settings.edit();
		    for (String key : configurationValues.keySet()) {
		    	if(key.equals("is_premium"))
		    		continue;
		    	String value = configurationValues.get(key).toString();
		    	if(value.equals("true") || value.equals("false")){
		    		edit_settings.putBoolean(key, value.equals("true"));
		    	} else {
		    		edit_settings.putString(key, value);
		    	}
		    	if(value.equals("null"))
		    		edit_settings.remove(key);
		    }
		    // check if we need to re-set the menu background image
		    if(!configurationValues.containsKey("menu_bar_background"))
		    	edit_settings.remove("menu_bar_background");
		    
		    // check if we need to re-set the menu icon image
		    if(!configurationValues.containsKey("remote_icon"))
		    	edit_settings.remove("remote_icon");
		    
		    // commit writes synchronously on the calling thread.
		    edit_settings.commit();

		}
	}
}
