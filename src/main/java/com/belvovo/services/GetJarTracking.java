/*
 * Reports app events to a remote conversion-logging endpoint by sending a GET request built from a
 * fixed build key, the caller's user id and the telephony device id. The two methods build the
 * same query and differ only in the event value. Each sends it through the shared HttpTransport
 * client, logs the reply, and prints and swallows any exception, so callers never see a failure.
 */
package com.belvovo.services;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velratra.android.misc.HttpTransport;

public class GetJarTracking  {
	public static final String TAG = "GetJarTracking";
	/**
	 * Sent as the build_key query value on every request from both methods.
	 */
	public static final String GET_JAR_BUILD_ID = "YOUR_GETJAR_BUILD_KEY";

	public static void trackConversion(Context context, String uid) {
		try {
			TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			String response = HttpTransport.apiGet(HttpTransport.httpClient, "http://conversion.api.getjar.com/log?event=conversion&build_key=" + GET_JAR_BUILD_ID + "&launch_number=1&user_id=" + uid+"&device="+tm.getDeviceId(), null);
			Log.i(TAG, "GetJar Tracking(conversion) OK: "+response);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void trackOpen(Context context, String uid) {
		try {
			TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			String response = HttpTransport.apiGet(HttpTransport.httpClient, "http://conversion.api.getjar.com/log?event=open&build_key=" + GET_JAR_BUILD_ID + "&launch_number=1&user_id=" + uid+"&device="+tm.getDeviceId(), null);
			Log.i(TAG, "GetJar Tracking(open) OK: "+response);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
