/*
 * Handles a broadcast carrying a referrer extra: it decodes the extra into key/value pairs and
 * reports them as an analytics event, and when a theme key is present it downloads that remote
 * theme configuration and applies it on success. Location reporting is turned off before the
 * session starts.
 */
package com.braratra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.braratra.misc.ThemeProvider;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {	
		FlurryAgent.setReportLocation(false);
		final Criteria c = new Criteria();
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		FlurryAgent.setLocationCriteria(c);
		
		FlurryAgent.onStartSession(context, TwidroidCustomization.FLURRY_APP_KEY);
			
		try {
			final String referrer = intent.getStringExtra("referrer");
			final Map<String, String> params = new HashMap<String, String>();
			String themeUrl = null;
			
			if (referrer != null) {
				// The prefix is stripped, the rest URL-decoded and split on '&', so
				// theme%3Dabc%26src%3Dx becomes theme=abc and src=x, giving params {theme: abc,
				// src: x}.
				final String[] parts = URLDecoder.decode(referrer.replace("referrer=", "")).split("&");
				
				for (String s : parts) {
					final String[] vals = s.split("=");
					// Pieces without a value, such as "a" or "a=", are skipped; a repeated key
					// keeps its last value, and for "a=b=c" only b is stored.
					if (vals.length < 2) {
						continue;
					}
					params.put(vals[0], vals[1]);
					
					if (vals[0].equals("theme")) {
						themeUrl = vals[1];
					}
				}
			}

			if (themeUrl != null) {
				new ThemeProvider.RemoteConfiguration(themeUrl) {
						@Override
						public void onError(final ThemeProvider.RemoteConfiguration remoteConfig, final Exception e) {
							Log.i("InstallReceiver", "Theme download failed");
							e.printStackTrace();
						}
						
						@Override
						public void onSuccess(final ThemeProvider.RemoteConfiguration remoteConfig, final String themeName, final String themeDescription, final String remoteIcon) {
							remoteConfig.apply(context);
						}
					}.download();
			}
			
			FlurryAgent.onEvent("marketinstall", params);
			FlurryAgent.onEndSession(context);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
