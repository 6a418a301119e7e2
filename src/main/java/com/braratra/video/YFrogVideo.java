package com.braratra.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterException;
import com.braratra.TwidroidPreferences;
import com.braratra.image.PhotoProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;

/**
 * Uploads videos to yfrog, which takes them on its photo endpoints: POST http://yfrog.com/api/upload
 * with "username"/"password" form fields, or POST http://yfrog.com/api/xauth_upload with OAuth Echo
 * signed for verify_credentials.xml. The file part "media" keeps the video's own type and name.
 * The reply is &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;http://yfrog.com/{id}&lt;/mediaurl&gt;&lt;/rsp&gt;.
 * Videos are never scaled, and the upload runs in PhotoProvider's background task, reporting to
 * the listener.
 */
public class YFrogVideo extends PhotoProvider {

	static final String UPLOAD_URL = "http://yfrog.com/api/upload";
	static final String XAUTH_UPLOAD_URL = "http://yfrog.com/api/xauth_upload";

	static final String[] VIDEO_EXTENSIONS = { ".3gp", ".3g2", ".mp4", ".m4v", ".mpg", ".mpeg", ".mov", ".avi", ".wmv", ".flv" };

	public YFrogVideo(TwitterAccount account) {
		// quality 1 keeps getBitmapToPost from decoding the file
		super(account, 1);
	}

	/**
	 * True for media store video entries (content://media/.../video/...) and for file names with a
	 * video extension.
	 */
	public static boolean isVideo(String filename) {
		if (filename == null)
			return false;
		String f = filename.toLowerCase();
		if (f.startsWith("content:") && f.contains("/video/"))
			return true;
		for (String ext : VIDEO_EXTENSIONS) {
			if (f.endsWith(ext))
				return true;
		}
		return false;
	}

	/**
	 * yfrog is the only video host, so every value of the "video_provider" preference
	 * ("yfrogvideo" by default) gets it, as PhotoProvider.getInstance falls back to Plixi.
	 */
	public static PhotoProvider getInstance(TwitterAccount account, String servicename) {
		return new YFrogVideo(account);
	}

	@Override
	public boolean needXMLSignature() {
		return true;
	}

	@Override
	public boolean requireFrontendTask() {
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
		// the background task sends no Authorization header, so Basic credentials go in the form
		if (header == null) {
			vars.put("username", name);
			vars.put("password", password);
		}

		InputStream in;
		String mimeType = null;
		String videoName;
		if (filename.startsWith("content:") || filename.startsWith("file:")) {
			Uri uri = Uri.parse(filename);
			in = twidroidActivity.getContentResolver().openInputStream(uri);
			mimeType = twidroidActivity.getContentResolver().getType(uri);
			videoName = uri.getLastPathSegment();
		} else {
			in = new FileInputStream(filename);
			videoName = filename.substring(filename.lastIndexOf('/') + 1);
		}
		if (mimeType == null) {
			String f = filename.toLowerCase();
			if (f.endsWith(".mp4") || f.endsWith(".m4v"))
				mimeType = "video/mp4";
			else if (f.endsWith(".mov"))
				mimeType = "video/quicktime";
			else if (f.endsWith(".avi"))
				mimeType = "video/x-msvideo";
			else if (f.endsWith(".wmv"))
				mimeType = "video/x-ms-wmv";
			else if (f.endsWith(".flv"))
				mimeType = "video/x-flv";
			else if (f.endsWith(".mpg") || f.endsWith(".mpeg"))
				mimeType = "video/mpeg";
			else if (f.endsWith(".3g2"))
				mimeType = "video/3gpp2";
			else
				mimeType = "video/3gpp";
		}
		// media store ids carry no extension; the host tells the format by the name
		if (videoName == null || videoName.indexOf('.') < 0)
			videoName = "video." + (mimeType.endsWith("mp4") ? "mp4" : mimeType.endsWith("quicktime") ? "mov" : "3gp");

		doUpload(header == null ? UPLOAD_URL : XAUTH_UPLOAD_URL, vars, "media", in, mimeType, videoName, header, listener);
		return null;
	}
}
