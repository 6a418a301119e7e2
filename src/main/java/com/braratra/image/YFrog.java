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
 * Uploads to yfrog. Basic auth goes to POST http://yfrog.com/api/upload, OAuth Echo (signed for
 * verify_credentials.xml) to POST http://yfrog.com/api/xauth_upload; https for SSL accounts. Form:
 * the file part "media", an optional "message" and, with GPS on, the photo's latitude, longitude and
 * "tags" geo:lat=.. geo:lon=.. .
 * The reply is &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;http://yfrog.com/{id}&lt;/mediaurl&gt;&lt;/rsp&gt;.
 */
public class YFrog extends PhotoProvider {

	static final String UPLOAD_URL = "http://yfrog.com/api/upload";
	static final String XAUTH_UPLOAD_URL = "http://yfrog.com/api/xauth_upload";

	public YFrog(TwitterAccount account, int imageQuality) {
		super(account, imageQuality);
	}

	@Override
	public boolean needXMLSignature() {
		return true;
	}

	@Override
	public String getServiceName() {
		return "yfrog";
	}

	@Override
	public String uploadPhoto(String filename, Activity twidroidActivity, TwidroidPreferences prefs,
			Handler m, String caption, Header[] header, onPhotoUploadCompleteListener listener) throws TwitterException, IOException {
		Map<String, String> vars = captionVars(caption);
		if (prefs != null && prefs.isEnableGPS() && filename.startsWith("content:")) {
			getGPSLocationFromUri(twidroidActivity, vars, filename);
		}

		String url = header == null ? UPLOAD_URL : XAUTH_UPLOAD_URL;
		return uploadMedia(filename, twidroidActivity, m, vars, url, url.replace("http://", "https://"), header);
	}
}
