/*
 * Follows a photo or video from the tweet box to a photo host. The photo button starts a chooser,
 * and a plugin activity picks media from the Gallery provider defined here. The result returns to
 * TwidroidActivity by the chooser's request code, and OK in the caption dialog starts the upload.
 * media writes bytes into the cache folder under the URI's last path segment, which is where
 * Gallery.openFile reads them, so two URIs with the same last segment would share one file. The
 * tests then check the link left in the text and fetch its direct URL to compare bytes.
 */
package com.braratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.braratra.image.PhotoProvider;
import com.braratra.misc.TwitterApiPlus;
import com.velratra.android.twitter.TwitterAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The plugin chooser of the tweet box, the caption dialog and the upload to the chosen photo host. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stand-in for the device's gallery: serves the files in the app's cache folder as content URIs. */
	public static class Gallery extends ContentProvider {
		/**
		 * This is the default authority; the video test registers Gallery under "media" instead.
		 */
		static final String AUTHORITY = "gallery.standin";

		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns a read-only descriptor for the cache file named by the last path segment. A
		 * missing file is rethrown unchecked as IllegalArgumentException.
		 */
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
						ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (java.io.FileNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * The cursor has only an _id column and no rows, so any lookup made through it finds
		 * nothing.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(new String[] { "_id" });
		}

		/**
		 * The MIME type comes from the path: one containing "/video/" gives video/3gpp, and any
		 * other gives image/jpeg. For example, external/video/media/7 counts as a video and
		 * beach.jpg as a JPEG.
		 */
		public String getType(Uri uri) {
			return uri.getPath().contains("/video/") ? "video/3gpp" : "image/jpeg";
		}

		/**
		 * The write operations do nothing: insert returns null, and delete and update report zero
		 * rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A picture or video in the gallery stand-in. */
	private Uri media(String authority, String path, byte[] bytes) throws Exception {
		// The provider is registered under the given authority before the URI is built on it.
		Robolectric.setupContentProvider(Gallery.class, authority);
		Uri uri = Uri.parse("content://" + authority + "/" + path);
		// The file name is the URI's last segment, matching the name openFile looks up.
		FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), uri.getLastPathSegment()));
		out.write(bytes);
		out.close();
		return uri;
	}

	/** Presses the photo button of the tweet box: the chooser it starts, and the request it carries. */
	private static ShadowActivity.IntentForResult chooser(TwidroidActivity client) {
		client.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(client).getNextStartedActivityForResult();
		// The click must start an activity for result that is a chooser; its record keeps the
		// request code that attach needs.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		return chooser;
	}

	/** The plugin picked in the chooser gets the media from the device and hands it back: the caption dialog comes up. */
	private static Dialog attach(TwidroidActivity client, ShadowActivity.IntentForResult chooser,
			Class<? extends Activity> plugin, Uri picked) {
		// The chooser's wrapped intent is aimed straight at the given plugin class, as if that
		// entry had been chosen.
		Activity picker = Host.start(new Intent((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT))
				.setClassName(client, plugin.getName()));
		// The plugin starts its own activity for result to reach the media. That request is
		// answered with RESULT_OK and the picked URI, after which the plugin must finish.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		assertTrue(picker.isFinishing());
		// by request code: the two chooser intents look alike to receiveResult
		shadowOf(client).callOnActivityResult(chooser.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Host.idle();
		// If several caption dialogs were shown, the last one wins; if none was, null comes back
		// and the caller's next call fails.
		Dialog caption = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			caption = shown instanceof TwidroidActivity.AccountCaptionDialog ? shown : caption;
		}
		return caption;
	}

	@Test
	public void aPhotoPickedThroughThePluginChooserGoesToTheChosenHostAndItsLinkIntoTheTweet() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_provider2", "twitpic")
				.putString("ui_imageQuality", "1").commit();
		// The 30000 bytes come from a fixed seed, and the upload is checked byte for byte after
		// fetching it back.
		byte[] bytes = new byte[30000];
		new Random(18).nextBytes(bytes);
		Uri picked = media(Gallery.AUTHORITY, "beach.jpg", bytes);
		TwidroidActivity client = ComposeTest.openTweetBox("at" + Host.unique());
		ComposeTest.box(client).setText("at the beach");

		// the chooser offers every plugin that answers its request
		ShadowActivity.IntentForResult chooser = chooser(client);
		// The chooser wraps the real request, which carries the text typed so far.
		Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("at the beach", request.getStringExtra(Intent.EXTRA_TEXT));
		Set<String> plugins = new TreeSet<>();
		// Every activity answering the request is collected by class name, and the set must be
		// exactly this app's four plugins.
		for (ResolveInfo plugin : app.getPackageManager().queryIntentActivities(request, 0)) {
			plugins.add(plugin.activityInfo.name);
		}
		assertEquals(new TreeSet<>(Arrays.asList(GalleryPicker.class.getName(), GalleryVideoPicker.class.getName(),
				PluginTakePhoto.class.getName(), PluginVideoRecorder.class.getName())), plugins);

		Dialog caption = attach(client, chooser, GalleryPicker.class, picked);
		// The caption dialog starts out with the tweet box text.
		assertEquals("at the beach", ((EditText) caption.findViewById(R.id.caption)).getText().toString());
		caption.findViewById(R.id.buttonOk).performClick();
		// The box must end as the typed text, a space and one link on the chosen photo host.
		Host.waitFor(() -> ComposeTest.box(client).getText().toString().matches("at the beach http://twitpic\\.com/\\w+"));
		String link = ComposeTest.box(client).getText().toString().substring("at the beach ".length());
		// getDirectImageUrlForPhotoLink turns the page link into the file URL, and fetching that
		// URL must return exactly the bytes written.
		assertArrayEquals(bytes, fetch(PhotoProvider.getDirectImageUrlForPhotoLink(Uri.parse(link))));
	}

	@Test
	public void aVideoGoesToTheVideoHostWhateverPhotoHostIsChosen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("image_provider2", "twitpic").commit();
		byte[] bytes = new byte[50000];
		new Random(19).nextBytes(bytes);
		Uri picked = media("media", "external/video/media/7", bytes);
		TwidroidActivity client = ComposeTest.openTweetBox("av" + Host.unique());
		attach(client, chooser(client), GalleryVideoPicker.class, picked).findViewById(R.id.buttonOk).performClick();
		// The photo host preference is set, yet the video must go to the host named in this
		// pattern. The box was empty, so it holds only a space and the link.
		Host.waitFor(() -> ComposeTest.box(client).getText().toString().matches(" http://yfrog\\.com/\\w+"));
		String link = ComposeTest.box(client).getText().toString().trim();
		assertArrayEquals(bytes, fetch(PhotoProvider.getDirectImageUrlForPhotoLink(Uri.parse(link))));
		// The server must report the same video type that Gallery.getType gave for this path.
		assertEquals("video/3gpp", new URL(PhotoProvider.getDirectImageUrlForPhotoLink(Uri.parse(link))).openConnection().getContentType());
	}

	/**
	 * Reads a URL's whole body into memory; any I/O error, including an HTTP error from
	 * openStream, propagates to the test.
	 */
	static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void aPhotoSharedWithAnotherServicesAccountGoesUpWithTheTwitterAccount() throws Exception {
		String me = "ao" + Host.unique();
		Host.signIn(me, "pw");
		TwitterAccount identica = new TwitterAccount();
		identica.setUsername("id" + me);
		identica.setPassword("pw");
		identica.setRememberMe(true);
		identica.setApiUrl("http://identi.ca/api");
		// A second account on another base URL is saved as the default, yet the upload must still
		// be made as the first signed-in account.
		identica.setDefaultAccount(true);
		identica.save(TwitterApiPlus.getDB(app));
		Uri picked = media(Gallery.AUTHORITY, "dog.jpg", new byte[20000]);
		// An ACTION_SEND with an image stream opens SendTweet, whose dialog OK starts the upload.
		SendTweet screen = (SendTweet) Host.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, picked).setClassName(app, SendTweet.class.getName()));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		EditText box = (EditText) screen.findViewById(R.id.updateText);
		Host.waitFor(() -> box.getText().toString().contains("http://plixi.com/p/"));
		// The host's metadata for the posted link must carry the first account's screen name.
		String details = Host.call("GET", "http://api.plixi.com/api/tpapi.svc/json/metadatafromurl?url="
				+ box.getText().toString().trim(), me, "pw");
		assertTrue(details, details.contains("\"ScreenName\":\"" + me + "\""));
	}
}
