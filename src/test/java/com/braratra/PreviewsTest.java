/*
 * Tests for the two photo previews, each reached by posting a tweet that links to an uploaded
 * photo and clicking that link's button in the tweet dialog. upload posts a multipart form with
 * Basic auth and takes the media URL from the XML reply. openLink enables the inline web view
 * preference, opens the tweet and returns the activity that the click started. The Media provider
 * records what the save action writes, and menu fires options items through a RoboMenu; the
 * assertions read the WebView state through web, the toasts and the server's comment list.
 */
package com.braratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** ImagePreview and PlixiPreview, reached through the link buttons of the tweet dialog. */
@RunWith(RobolectricTestRunner.class)
public class PreviewsTest {
	/**
	 * These bytes are uploaded as the photo and later compared with what the server serves and
	 * what the save action writes, so they need no real image format.
	 */
	static final byte[] PHOTO = "not really a jpeg, but bytes the host keeps".getBytes(StandardCharsets.UTF_8);

	/** Uploads a photo to a photo host stand-in as user (Basic auth) and returns its media URL. */
	static String upload(String url, String user, String message) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The Basic credentials are user:pw, the password that the tests give every account.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes("UTF-8")));
		// The boundary XyZ must match the delimiters written into the body: first a message field,
		// then a media field with the file name image.jpg, then the closing --XyZ--.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n" + message
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"media\"; filename=\"image.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		body.write(PHOTO);
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		// The body is built in memory and written in one piece. Reading the input stream
		// afterwards completes the request, and on an HTTP error status it throws, which fails the
		// test.
		c.getOutputStream().write(body.toByteArray());
		// The link is whatever lies between mediaurl tags; the greedy group runs to the last
		// closing tag on the same line.
		Matcher m = Pattern.compile("<mediaurl>(.*)</mediaurl>").matcher(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Opens the tweet showing link from the home timeline and clicks its link button. */
	static Activity openLink(String me, String author, String link) throws Exception {
		// The tweet's text begins with "look", and TweetActionsTest.open uses that word to find it
		// on the home timeline.
		TweetActionsTest.post(author, "status", "look " + link);
		TwidroidActivity client = TweetActionsTest.home(me, author);
		// The inline web view preference is committed before the click, and the tests then expect
		// the link button to start a preview activity.
		PreferenceManager.getDefaultSharedPreferences(client).edit().putBoolean("enable_inlinewebview2", true).commit();
		LinearLayout links = (LinearLayout) TweetActionsTest.open(client, "look").findViewById(R.id.links);
		for (int i = 0; i < links.getChildCount(); i++) {
			// Only a Button whose whole text equals the link counts; the other children of the
			// links layout are skipped.
			if (links.getChildAt(i) instanceof Button && ((Button) links.getChildAt(i)).getText().toString().equals(link)) {
				links.getChildAt(i).performClick();
				return Host.follow(client);
			}
		}
		throw new AssertionError("no button " + link);
	}

	static ShadowWebView web(Activity preview) {
		return shadowOf((WebView) preview.findViewById(R.id.webView));
	}

	/** The host's media store, which Robolectric lacks: keeps the last image's values and file. */
	public static class Media extends ContentProvider {
		/**
		 * These fields are static so the test can read them after the system creates the provider.
		 * Each insert or openFile overwrites them, so only the last image is kept.
		 */
		static ContentValues values;
		static File file;

		public Uri insert(Uri uri, ContentValues v) {
			values = v;
			// The insert URI gets the segment 1 appended; openFile ignores the URI it is given and
			// always opens media.jpg in the cache directory.
			return Uri.withAppendedPath(uri, "1");
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode turns the caller's mode string into the descriptor flags, so a write mode
			// lets the app fill this file.
			file = new File(getContext().getCacheDir(), "media.jpg");
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Picks the options menu item titled title. */
	static void menu(Activity activity, int title) {
		// The activity fills a RoboMenu through its own onCreateOptionsMenu. The item whose title
		// equals the given string resource is then passed to onOptionsItemSelected, as a tap would
		// be, and Host.idle runs the work it posts.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getText(title))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getText(title));
	}

	@Test
	public void imagePreviewShowsThePhotoHostsDirectImage() throws Exception {
		String author = "ph" + Host.unique();
		String media = upload("http://twitpic.com/api/upload", author, "sunset");
		Activity preview = openLink("me" + Host.unique(), author, media);
		assertTrue(preview instanceof ImagePreview);

		Host.waitFor(() -> web(preview).getLastLoadDataWithBaseURL() != null);
		String image = "http://twitpic.com/show/large" + Uri.parse(media).getPath();
		// The preview loads HTML holding an img tag for that address instead of loading the photo
		// page, and the server must return the uploaded bytes there.
		assertTrue(web(preview).getLastLoadDataWithBaseURL().data.contains("<img src=\"" + image + "\""));
		assertEquals(new String(PHOTO, StandardCharsets.UTF_8), Host.call("GET", image, author, "pw"));
	}

	@Test
	public void imagePreviewLoadsOtherLinksAsPages() throws Exception {
		// A link that doesn't point to a photo host is loaded as a plain URL, and no HTML data is
		// loaded.
		Activity preview = Host.start(new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class).setData(Uri.parse("http://example.com/page")));
		Host.waitFor(() -> "http://example.com/page".equals(web(preview).getLastLoadedUrl()));
		assertEquals(null, web(preview).getLastLoadDataWithBaseURL());
	}

	@Test
	public void plixiPreviewShowsThePhotoAndItsCommentsAndTakesOwnComments() throws Exception {
		String author = "pl" + Host.unique(), me = "me" + Host.unique();
		String media = upload("http://api.plixi.com/api/upload.aspx", author, "harbour");
		PlixiPreview preview = (PlixiPreview) openLink(me, author, media);
		Host.waitFor(() -> web(preview).getLastLoadDataWithBaseURL() != null);
		// The HTML embeds the photo through an imagefromurl address; the ampersand is escaped as
		// &amp;, and the media URL is appended as it is.
		assertTrue(web(preview).getLastLoadDataWithBaseURL().data.contains("imagefromurl?size=big&amp;url=" + media));
		// details.message must match the message sent with the upload.
		assertEquals("harbour", preview.details.message);

		preview.findViewById(R.id.option_comments).performClick();
		final ListView comments = preview.getListView();
		// The viewer's profile and the comments adapter must both be set before a comment is
		// posted.
		Host.waitFor(() -> preview.profile != null && comments.getAdapter() != null);
		((TextView) preview.findViewById(R.id.updateText)).setText("lovely light");
		preview.findViewById(R.id.update).performClick();
		Host.waitFor(() -> comments.getAdapter().getCount() == 2); // the add-comment box and the new comment
		assertTrue(Host.call("GET", "https://api.plixi.com/api//tpapi.svc/json/photos/" + preview.details.photo_id + "/comments",
				me, "pw").contains("lovely light"));

		// Row 1 is the new comment, behind the add-comment box at row 0; its dialog offers Delete
		// because the comment is the viewer's own.
		comments.performItemClick(null, 1, comments.getAdapter().getItemId(1));
		Dialog own = ShadowDialog.getLatestDialog();
		own.findViewById(R.id.buttonDelete).performClick();
		Host.waitFor(() -> comments.getAdapter().getCount() == 1);
		// After the delete, only the add-comment box is left, and the comment list on the server
		// no longer holds the text.
		assertFalse(Host.call("GET", "https://api.plixi.com/api//tpapi.svc/json/photos/" + preview.details.photo_id + "/comments",
				me, "pw").contains("lovely light"));
	}

	@Test
	public void plixiPreviewVotesOnceFlagsSavesAndOpensTheBrowser() throws Exception {
		String author = "pl" + Host.unique(), me = "me" + Host.unique();
		String media = upload("http://api.plixi.com/api/upload.aspx", author, "bridge");
		PlixiPreview preview = (PlixiPreview) openLink(me, author, media);
		Host.waitFor(() -> preview.details != null);

		// Clicking the image tab opens the statistics dialog, where a new photo shows 0 up votes.
		preview.findViewById(R.id.tabs_image).performClick();
		Dialog votes = ShadowDialog.getLatestDialog();
		assertEquals("0", ((TextView) votes.findViewById(R.id.plixi_photo_statistics_votes_up)).getText().toString());
		votes.findViewById(R.id.vote_up).performClick();
		Host.waitFor(() -> preview.getText(R.string.plixi_vote_counted).equals(ShadowToast.getTextOfLatestToast()));
		// The vote count comes back from the server, so the test polls until the reloaded details
		// show one like.
		Host.waitFor(() -> preview.details != null && preview.details.like_votes == 1);
		preview.findViewById(R.id.tabs_image).performClick();
		// A second vote by the same user, even a down vote, must be refused with the already-voted
		// toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.vote_down).performClick();
		Host.waitFor(() -> preview.getText(R.string.plixi_already_voted).equals(ShadowToast.getTextOfLatestToast()));

		menu(preview, R.string.plixi_save_report);
		Host.waitFor(() -> preview.getText(R.string.plixi_save_report_done).equals(ShadowToast.getTextOfLatestToast()));

		// The provider is registered under the authority media, which is MediaStore's authority,
		// so that the save action's insert and openFile calls reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		menu(preview, R.string.plixi_save_to_sdcard);
		Host.waitFor(() -> preview.getText(R.string.plixi_save_to_disk_ok).equals(ShadowToast.getTextOfLatestToast()));
		// The saved image gets the upload's message as its description, and its file holds exactly
		// the uploaded bytes.
		assertEquals("bridge", Media.values.getAsString(MediaStore.Images.Media.DESCRIPTION));
		assertArrayEquals(PHOTO, Files.readAllBytes(Media.file.toPath()));

		// Open in browser must start exactly one view intent with the media URL and then finish
		// the preview.
		menu(preview, R.string.menu_open_in_browser);
		Intent browser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(media, browser.getDataString());
		assertEquals(null, shadowOf(preview).getNextStartedActivity());
		assertTrue(preview.isFinishing());
	}
}
