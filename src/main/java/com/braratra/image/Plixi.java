/*
 * Builds the Plixi upload form from the caption and either the account's credentials or an OAuth
 * Echo flag, adds GPS fields when the preference allows, and picks the image source before handing
 * everything to doUpload. A bitmap from getBitmapToPost is preferred and re-encoded; otherwise the
 * file is streamed from a content or file URI, or opened as a plain path.
 */
package com.braratra.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterException;
import com.braratra.TwidroidPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Uploads to Plixi (formerly TweetPhoto) through POST http://api.plixi.com/api/upload.aspx: the
 * file part "media", "message", "response_format"=XML and either "username"/"password" or
 * "isoauth"=true with the OAuth Echo headers. The reply is
 * &lt;rsp stat="ok"&gt;&lt;mediaurl&gt;http://plixi.com/p/{id}&lt;/mediaurl&gt;&lt;/rsp&gt;.
 * The upload runs in PhotoProvider's background task: uploadPhoto returns null at once and the
 * media URL reaches the listener.
 */
public class Plixi extends PhotoProvider {

	static final String UPLOAD_URL = "http://api.plixi.com/api/upload.aspx";

	public Plixi(TwitterAccount account, int imageQuality) {
		super(account, imageQuality);
	}

	@Override
	public boolean requireFrontendTask() {
		return true;
	}

	@Override
	public String getServiceName() {
		return "Plixi";
	}

	@Override
	public String uploadPhoto(String filename, Activity twidroidActivity, TwidroidPreferences prefs,
			Handler m, String caption, Header[] header, onPhotoUploadCompleteListener listener) throws TwitterException, IOException {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("message", caption == null ? "" : caption);
		vars.put("response_format", "XML");
		// Without OAuth Echo headers the account's own name and password authenticate the upload;
		// with them only the isoauth flag is added.
		if (header == null) {
			vars.put("username", name);
			vars.put("password", password);
		} else {
			vars.put("isoauth", "true");
		}
		// Location is read only for content: URIs and only when preferences were passed in, so a
		// null prefs skips it.
		if (prefs != null && prefs.isEnableGPS() && filename.startsWith("content:"))
			getGPSLocationFromUri(twidroidActivity, vars, filename);

		InputStream in;
		if (getBitmapToPost(twidroidActivity, filename) != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Re-encoded as JPEG at quality 60 in memory; the bitmap is then recycled and the
			// field cleared, so no later call touches the freed pixels.
			bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, bos);
			bitmap_to_post.recycle();
			bitmap_to_post = null;
			in = new ByteArrayInputStream(bos.toByteArray());
		} else if (filename.startsWith("content:") || filename.startsWith("file:")) {
			in = twidroidActivity.getContentResolver().openInputStream(Uri.parse(filename));
		} else {
			in = new FileInputStream(filename);
		}

		doUpload(UPLOAD_URL, vars, "media", in, "image/jpeg", "image.jpg", header, listener);
		return null;
	}
}
