package com.braratra.image;

import android.app.Activity;
import android.os.Handler;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterException;
import com.braratra.TwidroidPreferences;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;

/**
 * Uploads to Posterous through its Twitter upload API (POST http://posterous.com/api2/upload.xml,
 * https for SSL accounts): the file part "media" plus an optional "message", Basic auth or OAuth
 * Echo. The reply is &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;...&lt;/mediaurl&gt;&lt;/rsp&gt;.
 */
public class Posterous extends PhotoProvider {

	static final String UPLOAD_URL = "http://posterous.com/api2/upload.xml";
	static final String SECURE_UPLOAD_URL = "https://posterous.com/api2/upload.xml";

	public Posterous(TwitterAccount account, int imageQuality) {
		super(account, imageQuality);
	}

	@Override
	public String getServiceName() {
		return "Posterous";
	}

	@Override
	public String uploadPhoto(String filename, Activity twidroidActivity, TwidroidPreferences prefs,
			Handler m, String caption, Header[] header, onPhotoUploadCompleteListener listener) throws TwitterException, IOException {
		Map<String, String> vars = captionVars(caption);

		return uploadMedia(filename, twidroidActivity, m, vars, UPLOAD_URL, SECURE_UPLOAD_URL, header);
	}
}
