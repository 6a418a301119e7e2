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
 * Uploads to Twitgoo through its form upload API (POST http://twitgoo.com/api/upload, http only):
 * the file part "media" plus an optional "message". The reply is
 * &lt;rsp status="ok"&gt;&lt;mediaurl&gt;http://twitgoo.com/{id}&lt;/mediaurl&gt;&lt;/rsp&gt;.
 * Runs on the caller's thread and returns the media URL.
 */
public class Twitgoo extends PhotoProvider {

	static final String UPLOAD_URL = "http://twitgoo.com/api/upload";

	public Twitgoo(TwitterAccount account, int imageQuality) {
		super(account, imageQuality);
	}

	@Override
	public String getServiceName() {
		return "Twitgoo";
	}

	@Override
	public String uploadPhoto(String filename, Activity twidroidActivity, TwidroidPreferences prefs,
			Handler m, String caption, Header[] header, onPhotoUploadCompleteListener listener) throws TwitterException, IOException {
		Map<String, String> vars = captionVars(caption);

		// no secure url: SSL accounts upload over http as well
		return uploadMedia(filename, twidroidActivity, m, vars, UPLOAD_URL, null, header);
	}
}
