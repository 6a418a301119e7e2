/*
 * Stand-in for the crash-report library's ExceptionHandler (no registry serves it): register()
 * installs an uncaught-exception handler that posts the stack trace, with the app's package name
 * and version, as a form to the given collector URL, then hands on to the previous handler.
 */
package com.nullwire.trace;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class ExceptionHandler {
	private ExceptionHandler() {
	}

	public static boolean register(Context context, final String url) {
		final String packageName = context.getPackageName();
		String version = "unknown";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			version = info.versionName == null ? String.valueOf(info.versionCode) : info.versionName;
		} catch (Exception e) {
		}
		final String packageVersion = version;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof Reporter) {
			return false;
		}
		Thread.setDefaultUncaughtExceptionHandler(new Reporter() {
			public void uncaughtException(Thread thread, Throwable error) {
				try {
					post(url, packageName, packageVersion, error);
				} catch (Exception e) {
				}
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
		return true;
	}

	/** Sends one trace; the collector gets package_name, package_version and stacktrace. */
	static void post(String url, String packageName, String packageVersion, Throwable error) throws Exception {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		String form = "package_name=" + URLEncoder.encode(packageName, "UTF-8") + "&package_version="
				+ URLEncoder.encode(packageVersion, "UTF-8") + "&stacktrace=" + URLEncoder.encode(trace.toString(), "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		connection.getResponseCode();
		connection.disconnect();
	}

	private abstract static class Reporter implements Thread.UncaughtExceptionHandler {
	}
}
