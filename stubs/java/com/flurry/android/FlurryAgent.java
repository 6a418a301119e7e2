/*
 * Stand-in for the analytics SDK's FlurryAgent (no registry serves it): only the members the app
 * calls. It sends nothing anywhere; sessions, page views and events go to the device log.
 */
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end " + context.getClass().getSimpleName());
	}

	public static void onEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.d(TAG, "event " + event + " " + parameters);
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}

	public static void setReportLocation(boolean reportLocation) {
		Log.d(TAG, "report location " + reportLocation);
	}

	public static void setLocationCriteria(Criteria criteria) {
		Log.d(TAG, "location criteria " + criteria);
	}
}
