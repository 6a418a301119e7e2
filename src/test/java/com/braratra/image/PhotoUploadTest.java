/*
 * Writes a pseudo-random 20000-byte file to the activity's cache directory and uploads it through
 * two PhotoProvider instances. Each test then checks that the media link the upload returns leads,
 * through getDirectImageUrlForPhotoLink, to exactly the bytes written. The first test takes the
 * synchronous path, where uploadPhoto returns the link. The second takes the listener path, where
 * the result arrives on the main looper and must be pumped. photo() must run before each upload,
 * since both read photo.jpg from the cache directory, and fetch() reads the served image back over
 * a plain URL stream.
 */
package com.braratra.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.TwidroidPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Uploads a photo at full quality (sent as it is) to the photo host stand-in and reads it back
 * through the direct image link of the media URL the host returned. Needs stubs/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

	@Test
	public void basicAuthUploadReturnsAMediaUrlServingThePhoto() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] photo = photo(activity);
		// Password set and both token strings empty, unlike the second test, which leaves the
		// password empty and fills the token and secret.
		TwitterAccount account = new TwitterAccount("photographer", "secret", TwitterAccount.TWITTER_API_ENDPOINT, false, true, 7, "", "", false);

		PhotoProvider twitpic = PhotoProvider.getInstance(account, "twitpic", 1);
		String url = twitpic.uploadPhoto(Uri.fromFile(new File(activity.getCacheDir(), "photo.jpg")).toString(), activity,
				new TwidroidPreferences(activity), new Handler(Looper.getMainLooper()), "a caption", null, null);

		// The URL doubles as the assertion message, so a failure shows which address came back.
		assertTrue(url, url.startsWith("http://twitpic.com/"));
		// Random bytes are no valid image, so any re-encoding or trimming on the way would break
		// this byte-for-byte equality.
		assertArrayEquals(photo, fetch(PhotoProvider.getDirectImageUrlForPhotoLink(Uri.parse(url))));
	}

	@Test
	public void defaultHostUploadsInTheBackgroundWithOAuthEcho() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] photo = photo(activity);
		TwitterAccount account = new TwitterAccount("photographer", "", TwitterAccount.TWITTER_API_ENDPOINT, false, true, 7, "7-token", "token-secret", false);
		// A one-slot array lets the anonymous listener, which may only capture final locals, hand
		// its result back to the test thread.
		final String[] result = new String[1];
		PhotoProvider.onPhotoUploadCompleteListener listener = new PhotoProvider.onPhotoUploadCompleteListener(activity) {
			public void onPhotoUploadComplete(String resultString) {
				result[0] = resultString;
			}
			public void onProgress(int progress) {
			}
			public void onError(String resultString, Exception e) {
				// Errors become a non-null marker, so the wait loop stops early and the prefix
				// assertion fails with "error" as its message.
				result[0] = "error";
			}
		};

		// what the tweet box does for an OAuth account with the default "tweetphoto" preference
		PhotoProvider plixi = PhotoProvider.getInstance(account, "tweetphoto", 1);
		// Asserted first so the test fails early if the provider stops asking for a frontend task;
		// the return value of uploadPhoto is ignored below and only the listener's result is
		// checked.
		assertTrue(plixi.requireFrontendTask());
		// The signature headers come from the account's token and secret and are shaped by whether
		// the provider needs an XML signature.
		plixi.uploadPhoto(Uri.fromFile(new File(activity.getCacheDir(), "photo.jpg")).toString(), activity, new TwidroidPreferences(activity),
				new Handler(Looper.getMainLooper()), "a caption", new TwitterApiWrapper(account).getSignatureHeaders(account, plixi.needXMLSignature()), listener);
		// Up to 200 rounds of 50 ms, about 10 seconds, each draining the main looper so that posts
		// to the Handler reach the listener.
		for (int i = 0; i < 200 && result[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertNotNull(result[0]);
		assertTrue(result[0], result[0].startsWith("http://plixi.com/p/"));
		assertArrayEquals(photo, fetch(PhotoProvider.getDirectImageUrlForPhotoLink(Uri.parse(result[0]))));
	}

	static byte[] photo(Activity activity) throws Exception {
		byte[] photo = new byte[20000];
		// Seed 6 yields the same 20000 bytes on every run, so the expected content is fixed.
		new Random(6).nextBytes(photo);
		FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "photo.jpg"));
		out.write(photo);
		out.close();
		return photo;
	}

	static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Stops when read returns 0 or -1; the whole body is held in memory.
		while ((len = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, len);
		}
		in.close();
		return bytes.toByteArray();
	}
}
