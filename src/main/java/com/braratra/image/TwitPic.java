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
 * Uploads to TwitPic through its form upload API (POST http://twitpic.com/api/upload, or
 * https://twitpic.com/api/upload for SSL accounts): the file part "media" plus an optional
 * "message". The reply is &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;http://twitpic.com/{id}&lt;/mediaurl&gt;&lt;/rsp&gt;.
 * Runs on the caller's thread and returns the media URL.
 */
public class TwitPic extends PhotoProvider {

	static final String UPLOAD_URL = "http://twitpic.com/api/upload";
	static final String SECURE_UPLOAD_URL = "https://twitpic.com/api/upload";

	public TwitPic(TwitterAccount account, int imageQuality) {
		super(account, imageQuality);
	}

	@Override
	public String getServiceName() {
		return "TwitPic";
	}

	@Override
	public String uploadPhoto(String filename, Activity twidroidActivity, TwidroidPreferences prefs,
			Handler m, String caption, Header[] header, onPhotoUploadCompleteListener listener) throws TwitterException, IOException {
		Map<String, String> vars = captionVars(caption);

		return uploadMedia(filename, twidroidActivity, m, vars, UPLOAD_URL, SECURE_UPLOAD_URL, header);
	}
}
