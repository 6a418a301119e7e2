/*
 * Shows a linked photo or web page in a WebView and lets the user read, post and delete comments
 * on it, vote on it, report it and save it to the device's image store. onStart runs a background
 * thread that, for post.ly links, fetches the page HTML and collects its image sources, then
 * fetches photo details. On the UI thread it then loads either a direct image URL or the link
 * itself. The network actions run in AsyncTasks that share the details and profile fields, which
 * getPhotoDetails and ensurePlixiLogin fill once and then reuse. All tasks except the save and
 * background-login ones start a watchdog thread that cancels them after PLIXI_OPERATION_TIMEOUT
 * milliseconds, and a cancelled task shows dialog 391.
 */
package com.braratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.belvovo.services.PlixiService;
import com.belvovo.services.PlixiService.PlixiComment;
import com.belvovo.services.PlixiService.PlixiDetails;
import com.belvovo.services.PlixiService.PlixiException;
import com.belvovo.services.PlixiService.PlixiProfile;
import com.braratra.image.PhotoProvider;
import com.braratra.misc.TwitterApiPlus;
import com.braratra.ui.AccountSpinner;
import com.braratra.ui.ImageCache;
import com.braratra.ui.MyEditText;

import org.apache.http.HttpStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

public class PlixiPreview extends TwidroidActivity {

	/**
	 * Message code handled by mHandler: each such message raises the spinner's progress to arg1
	 * and, while isUpdating holds, posts arg1 + 1 again after 180 ms, so progress creeps up by one
	 * step about every 180 ms.
	 */
	public static final int PROGRESS_UPDATE = 18888;

	Uri myUri;

	/**
	 * Item ids given to menu.add in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_BACK = 2;
	private static final int MENU_OPEN_IN_BROWSER = 3;
	private final static int SAVE_IMAGE_TO_DISK = 4;
	private static final int REPORT_ABUSE = 5;

	static final String TAG = "PlixiPreview";

	/**
	 * Watchdog delay in milliseconds (10 s) after which a running task is cancelled and the
	 * timeout dialog 391 appears.
	 */
	static final int PLIXI_OPERATION_TIMEOUT = 10000;

	WebView webView;
	TextView statusView;

	/**
	 * Set true in onStart and cleared only by showSpinner(false); it decides whether mHandler
	 * keeps rescheduling PROGRESS_UPDATE messages.
	 */
	boolean isUpdating = false;

	/**
	 * Full-width, content-height layout pinned to the bottom, used to place the WebView zoom
	 * controls on old SDK levels.
	 */
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

	ProgressBar actvitySpinner;

	RadioButton photoRadioButton;
	RadioButton commentRadioButton;

	/**
	 * Image URL picked on the UI thread in onStart; it stays null when no direct image was found,
	 * and then onPageFinished paints the WebView white.
	 */
	String finalImage = null;

	/**
	 * Both are null until first fetched; getPhotoDetails and ensurePlixiLogin fill them from
	 * background threads, and the vote and reload tasks reset details to force a new fetch.
	 */
	PlixiDetails details = null;
	PlixiProfile profile = null;

	protected LayoutInflater mInflater;
	/**
	 * One holder shared by every getView call; it is overwritten on each call and only valid for
	 * the row being bound.
	 */
	protected ViewHolder holder;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A window feature must be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_plixipreview);

		activityText = (TextView) findViewById(R.id.title_text);
		activityText.setText("Plixi");
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		webView = (WebView) findViewById(R.id.webView);
		statusView = (TextView) findViewById(R.id.status_view);
		this.accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		
		mInflater = LayoutInflater.from(this);

		accountSpinner.setVisibility(View.GONE);

		FrameLayout mContentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

		// attach the zoom controls hidden on SDK versions before 5
		try {
			// Before API level 5 the zoom controls are attached to the content frame by hand and
			// start hidden; any NullPointerException while doing so is ignored and the preview
			// goes on without them.
			if (Build.VERSION.SDK_INT < 5) {
				Log.i(TAG, "Version detected: " + Build.VERSION.SDK);
				View zoom = webView.getZoomControls();
				mContentView.addView(zoom, ZOOM_PARAMS);
				zoom.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
		}

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setBuiltInZoomControls(true);

		// the "add comment" part is added here as list header, not in the xml-file.
		this.getListView().addHeaderView(mInflater.inflate(R.layout.partial_add_comment_box, null));

		myUri = getIntent().getData();

		// Progress only moves forward: if the spinner already shows a value of arg1 or more, the
		// message is dropped and the chain stops. Example: progress 5 and arg1 10 set the bar to
		// 10 and queue 11 for 180 ms later.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case PlixiPreview.PROGRESS_UPDATE:
					if (actvitySpinner.getProgress() < message.arg1) {
						actvitySpinner.setProgress(message.arg1);
						actvitySpinner.invalidate();

						Message msg = new Message();
						msg.what = PlixiPreview.PROGRESS_UPDATE;
						msg.arg1 = message.arg1 + 1;
						msg.obj = message.obj;
						if (isUpdating) {
							mHandler.sendMessageDelayed(msg, 180);
						}
					}
					break;
				}
			}
		};

		assignDockLayouts(-1); // no indicator this time...

		photoRadioButton = (RadioButton) findViewById(R.id.option_photo);
		commentRadioButton = (RadioButton) findViewById(R.id.option_comments);

		// Checked before the listener is attached, so startup does not trigger switchToImage.
		photoRadioButton.setChecked(true);
		photoRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					switchToImage();
				}
			}
		});

		commentRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					switchToCommentsview();
				}
			}
		});

		ImageButton updateButton = (ImageButton) findViewById(R.id.update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current text is posted as a comment; PostCommentsTask hides the keyboard and
				// clears the box only when the post succeeds.
				new PostCommentsTask().execute(textMessage.getText().toString());
			}
		});

		// Load the textbox
		textMessage = (MyEditText) findViewById(R.id.updateText);

		textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME "send" action posts; any other action returns false so the editor
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					new PostCommentsTask().execute(textMessage.getText().toString());
					handled = true;
				}
				return handled;
			}
		});

		/*
		 * Check if inverted colors are preferred and implement the update bar change
		 * from black background to white
		 */
		if (prefs.isInvertBackground() && textMessage != null) {
			textMessage.setTextColor(Color.WHITE);
			textMessage.setBackgroundResource(R.drawable.aviatorblack_boxborder_inv);
		}

		/*
		 * Set up click listeners for the list
		 */
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Because the list has a header view, the ListView's adapter is the header-aware
			// wrapper, so position and id map onto the comments adapter and id is the comment id
			// from getItemId.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks do nothing until both the photo details and the signed-in profile exist;
				// the profile is filled by BackgroundLoginTask after comments are shown.
				if (profile != null && details != null) {
					PlixiComment comment = (PlixiComment) getListView().getAdapter().getItem(position);
					// Only comments written by the signed-in profile open the options dialog;
					// other comments show a toast instead.
					if (comment.profile_id != profile.id) {
						Toast.makeText(PlixiPreview.this, R.string.plixi_comment_not_your_comment, Toast.LENGTH_LONG).show();
					} else {
						// Show comment context menu
						CommentDialog d = new CommentDialog(PlixiPreview.this, id);
						d.show();
					}
				}
			}
		});

		// voting...
		findViewById(R.id.tabs_image).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The voting dialog reads counts from details, so it opens only after the details
				// have loaded.
				if (details!=null){
					final VotingDialog d = new VotingDialog(PlixiPreview.this);
					d.show();
				}
			}
		});
	}

	@Override
	public void onStart() {
		// The spinner is shown and isUpdating set before super.onStart, so the progress handler
		// keeps rescheduling while the page loads.
		showSpinner(true);
		isUpdating = true;
		super.onStart();

		FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);
		FlurryAgent.onPageView();

		// web loader thread
		Thread thread = new Thread() {
			// Network work runs on this plain thread; every view change is posted to mHandler so
			// it happens on the UI thread.
			public void run() {

				final ArrayList<String> imageList = new ArrayList<String>();

				try {
					// For post.ly links the page HTML is parsed only to visit its img tags: the
					// ImageGetter records each src and returns null, and the Spanned result is
					// thrown away.
					if (myUri.getHost().equals("post.ly")) {
						String source = HttpTransport.apiGet(TwitterApiWrapper.httpClient, myUri.toString(), null);
						Html.fromHtml(source, new Html.ImageGetter() {
							@Override
							public Drawable getDrawable(String source) {
								imageList.add(source);
								return null;
							}
						}, null);
					}

					// calling this here because we need the result every time and
					// multiple calling should then work with the cache.
					getPhotoDetails();

					finalImage = null;

					// getPhotoDetails swallows its own PlixiException, so details may still be
					// null here; only other exceptions reach the catch below.
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							// post.ly links take the first collected image whose URL contains the
							// file-host fragment; other links ask PhotoProvider for a direct image
							// URL, and both may give null.
							if (myUri.getHost().equals("post.ly")) {
								finalImage = searchForImage(imageList, "posterous.com/getfile/files.posterous.com");
							} else {
								finalImage = PhotoProvider.getDirectImageUrlForPhotoLink(myUri);
							}

							// This first client shows each loaded resource URL and handles the
							// spinner; when the first page finishes it swaps in a second client,
							// so the initial load and its redirects stay in the WebView and later
							// link taps open externally.
							webView.setWebViewClient(new WebViewClient() {

								@Override
								public void onLoadResource(WebView view, String url) {
									statusView.setText(url);
								};

								@Override
								public void onPageStarted(WebView view, String url, Bitmap favicon) {
									Log.i(TAG, "Loading started..");
									showSpinner(true);
								};

								@Override
								public void onPageFinished(WebView view, String url) {
									Log.i(TAG, "Loading finished..");
									// Once content is loaded the window is stretched to fill the
									// screen and the status line is hidden.
									getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
									statusView.setVisibility(View.GONE);
									if (finalImage == null) {
										webView.setBackgroundColor(Color.WHITE);
									}
									showSpinner(false);

									webView.setWebViewClient(new WebViewClient() {
										public boolean shouldOverrideUrlLoading(WebView view, final String url) {
											final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											// The browser reuses one window per application id, so
											// links from this screen open in the same browser
											// window.
											intent.putExtra("com.android.browser.application_id", getPackageName());
											startActivity(intent);
											return true;
										}
									});

								}

							});

							if (finalImage != null) {
								// Images from these hosts are wrapped in generated HTML and loaded
								// with a null base URL and the image URL as history URL; images
								// from other hosts are loaded directly.
								if (myUri.getHost().contains("tweetphoto.com") || myUri.getHost().contains("plixi.com")) {
									webView.loadDataWithBaseURL(null, PhotoProvider.htmlImageWrapper("Plixi", finalImage), "text/html", "utf-8",
											finalImage);
								} else {
									webView.loadUrl(finalImage);
								}

								FlurryAgent.onEvent("/preview/image");
							} else {
								// No direct image was found, so the original link is shown as a
								// web page.
								webView.loadUrl(myUri.toString());
								FlurryAgent.onEvent("/preview/web");
							}

						}
					});
				} catch (Exception e) {
					// Any exception in the background part, such as a failed post.ly fetch or a
					// URI without a host, hands the link to an external viewer and closes this
					// screen. Errors inside the posted runnable happen later on the UI thread and
					// are not caught here.
					e.printStackTrace();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							final Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("com.android.browser.application_id", getPackageName());
							startActivity(intent);
							finish();
						}
					});
				}
			};
		};
		thread.start();

		trackPageView("/plixipreview");
	}

	/**
	 * Returns the first entry containing urlpart, or null if none matches. Example: entries
	 * "a.gif" and "x/files/y.jpg" with urlpart "files" give "x/files/y.jpg". A null entry throws
	 * inside the loop and the catch turns that into null.
	 */
	public String searchForImage(ArrayList<String> imageList, String urlpart) {
		String s = null;
		try {
			Iterator<String> it = imageList.iterator();

			while (it.hasNext()) {
				s = (String) it.next();
				if (s.contains(urlpart)) {
					return s;
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}

		return s;
	}

	public String searchForYFrogImage(ArrayList<String> imageList) {
		String s = null;

		Iterator<String> it = imageList.iterator();

		while (it.hasNext()) {
			s = (String) it.next();
			if (s.startsWith("/img") && s.endsWith(".jpg")) {
				return s;
			}
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_BACK, 0, getText(R.string.menu_back)).setIcon(R.drawable.icon_back);
		menu.add(0, SAVE_IMAGE_TO_DISK, 0, getText(R.string.plixi_save_to_sdcard)).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, REPORT_ABUSE, 0, getText(R.string.plixi_save_report)).setIcon(android.R.drawable.ic_menu_report_image);
		// Order 1 puts "open in browser" after the three items added with order 0.
		menu.add(0, MENU_OPEN_IN_BROWSER, 1, getText(R.string.menu_open_in_browser)).setIcon(R.drawable.icon_browser);

		return true;
	}

	protected Dialog onCreateDialog(int id) {

		Log.i(TAG, "TwidroydClient.onCreateDialog: " + id);

		// Dialog ids known to the superclass are built there first; only id 391, the timeout
		// alert, is built here, and any other unknown id gives null.
		Dialog d = super.onCreateDialog(id);

		if (d == null) {

			Log.i(TAG, "TwidroydActivity.onCreateDialog: (not found in superclass) " + id);

			switch (id) {
			
			// Timeout alert shown by every task's onCancelled.
			case 391:

				d = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.plixi_dialog_title_error)
						.setMessage(R.string.plixi_connection_timeout)
						.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create();
				break;

			default:
				d = null;
				break;
			}
		}

		return d;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		Context context;
		Intent intent;

		switch (item.getItemId()) {

		case MENU_BACK:
			// Back first walks the WebView history and closes the screen only when there is
			// nothing left to go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;

		case MENU_OPEN_IN_BROWSER:
			// The link is opened with this activity's package as browser application id; if that
			// throws, the same intent is sent again using the base context's package, and the
			// screen closes either way.
			try {
				intent = new Intent(Intent.ACTION_VIEW, myUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.android.browser.application_id", this.getPackageName());
				startActivity(intent);
				finish();
			} catch (Exception e) {
				context = this.getBaseContext();
				intent = new Intent(Intent.ACTION_VIEW, myUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.android.browser.application_id", context.getPackageName());
				startActivity(intent);
			}
			finish();
			break;

		case REPORT_ABUSE:

			new FlagAbuseTask().execute();

			break;

		// The download and media-store insert run in SavePhotoToLocalStorageTask with their own
		// progress dialog.
		case SAVE_IMAGE_TO_DISK:

			/* Save photo to external storage */
			new SavePhotoToLocalStorageTask().execute();

			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Switch to the image
	 */
	public void switchToImage() {
		webView.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
	}

	/**
	 * Switch to the dynamic comments list
	 */
	public void switchToCommentsview() {
		webView.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
		// Each switch to the comments view fetches the comment list again rather than reusing the
		// last one.
		new ShowCommentsTask().execute();
	}

	@Override
	public void showSpinner(boolean show) {
		try {
			if (show) {
				setProgressBarVisibility(true);
				actvitySpinner.setProgress(0);
				actvitySpinner.setVisibility(View.VISIBLE);
			} else {
				// Hiding also clears isUpdating, which ends the PROGRESS_UPDATE chain; showing
				// resets progress to 0 but leaves isUpdating unchanged.
				isUpdating = false;
				setProgressBarVisibility(false);
				actvitySpinner.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void toggleTweetbox() {
		// In this screen the tweetbox toggle just closes the preview.
		finish();
	}

	/**
	 * @return photo details
	 */
	public PlixiDetails getPhotoDetails() {
		// Fetched once and cached; when PlixiService throws, the error is only logged, details
		// stays null and the next call tries again.
		if (details == null) {
			try {
				details = PlixiService.getDetailsFromUrl(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), myUri.toString());
			} catch (PlixiException e) {
				e.printStackTrace();
			}
		}
		return details;
	}

	public PlixiProfile ensurePlixiLogin() throws PlixiException {
		// Signs in lazily with the selected account's signature headers; unlike getPhotoDetails it
		// passes the exception on, leaving profile null so a later call retries.
		if (profile == null) {
			profile = PlixiService.signIn(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(), true));
		}
		return profile;
	}

	@Override
	void updateTweets() {
		// A refresh discards the cached details and fetches them again in LoadPhotoDetailsTask.
		new LoadPhotoDetailsTask().execute();
	}

	/**
	 * Adapts a fetched comment list to tweet-style rows; getItemId returns the comment's own id,
	 * which the click listener passes on to CommentDialog and DeleteCommentTask.
	 */
	public class CommentsAdapter extends BaseAdapter {

		ArrayList<PlixiComment> comments;
		/**
		 * Scratch field reassigned on every getView call.
		 */
		PlixiComment comment;

		public CommentsAdapter(ArrayList<PlixiComment> comments) {
			this.comments = comments;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return comments.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view is reused only if it has the tweet text view; any other view is
			// replaced by a newly inflated row.
			if (convertView == null || convertView.findViewById(R.id.text) == null) {
				convertView = mInflater.inflate(R.layout.list_item_tweet, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.seperator = convertView.findViewById(R.id.sep);
				// Text size follows the user's font preference in density-independent pixels.
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());

				if (prefs.isInvertBackground()) {
					holder.text.setTextColor(Color.WHITE);
				}
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.sender = (TextView) convertView.findViewById(R.id.sender);
				holder.source = (TextView) convertView.findViewById(R.id.source);
				holder.dot = (ImageView) convertView.findViewById(R.id.dot);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			comment = (PlixiComment) getItem(position);
			holder.text.setText(comment.message);
			holder.sender.setText(comment.screen_name);
			// created_at is multiplied by 1000L so the product is a long: 1,300,000,000 s becomes
			// 1,300,000,000,000 ms, which would overflow an int.
			holder.source.setText("\u2022 " + TwitterApiPlus.getCreatedAsDistance(comment.created_at * 1000L));

			// Avatars are cached as files named by the comment's avatar hash under the shared
			// image cache path.
			File f = new File(TwidroidPreferences.imageCachePath + comment.getAvatarHash());
			if (!f.exists()) {
				if (!ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + comment.getAvatarHash(), comment.profile_image,
						mHandler)) {
					// When no image can be supplied, the icon is cleared so a recycled row does
					// not keep the previous commenter's avatar.
					holder.icon.setImageDrawable(null);
				}
			} else {
				try {
					holder.icon.setImageURI(Uri.parse(TwidroidPreferences.imageCachePath + f.getName()));
					// reload cached avatars older than 170 minutes
					if (f.lastModified() < (System.currentTimeMillis() - 10200000L)) {
						// The cached file is shown first and a reload is then requested over it.
						ImageCache.getImage(this, holder.icon, TwidroidPreferences.imageCachePath + comment.getAvatarHash(), comment.profile_image,
								mHandler);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return convertView;
		}
	}

	/** ViewHolder "pattern" to reduce findViewById() calls */
	static class ViewHolder {
		/**
		 * Row views looked up once at inflation and kept in the row's tag.
		 */
		TextView text;
		ImageView icon;
		View seperator;
		TextView sender;
		TextView source;
		ImageView retweet;
		ImageView dot;
	}

	/**
	 * Requires details, signs in if needed, posts the comment and then reloads the full comment
	 * list; a null result means no details or a PlixiException and leads to the connection-failed
	 * popup.
	 */
	private class PostCommentsTask extends AsyncTask<String, Void, ArrayList> {
		@Override
		protected ArrayList doInBackground(String... params) {
			ArrayList<PlixiComment> comments = null;
			try {
				// Without details there is no photo id to comment on.
				if (getPhotoDetails() == null) { return null; }
				ensurePlixiLogin();
				PlixiService.postComment(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details, profile, params[0]);
				comments = PlixiService.getComments(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details.photo_id);
			} catch (PlixiException e) {
				e.printStackTrace();
			}

			return comments;
		}

		protected void onPreExecute() {

			showSpinner(true);

			// The keyboard is hidden so the updated list is visible.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder, 0);

			// Watchdog: after the timeout cancel(true) interrupts a still-running doInBackground
			// and onCancelled runs instead of onPostExecute; if the task has already finished,
			// cancel has no effect.
			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onCancelled() {
			Log.i(TAG, "::PostCommentsTask Cancelled");

			showSpinner(false);
			// Shows the timeout alert built in onCreateDialog.
			myShowDialog(391);
		}

		protected void onPostExecute(ArrayList comments) {

			showSpinner(false);

			if (comments != null) {
				// The new list replaces the adapter; the text box is cleared only on success, so
				// failed text stays there for another try.
				getListView().setAdapter(new CommentsAdapter(comments));
				if (textMessage != null) {
					textMessage.setText("");
				}
			} else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				// Dialog 1 shows the message set by setPopUpMessage just before.
				myShowDialog(1);
			}
		}
	}

	/**
	 * Same flow as posting, but removes the comment whose id CommentDialog passes in, then shows
	 * the reloaded list.
	 */
	private class DeleteCommentTask extends AsyncTask<Long, Void, ArrayList> {
		@Override
		protected ArrayList doInBackground(Long... params) {
			ArrayList<PlixiComment> comments = null;
			try {
				if (getPhotoDetails() == null) { return null; }
				ensurePlixiLogin();
				PlixiService.deleteComment(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details, profile, params[0]);
				comments = PlixiService.getComments(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details.photo_id);
			} catch (PlixiException e) {
				e.printStackTrace();
			}

			return comments;
		}

		protected void onPreExecute() {

			showSpinner(true);

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder, 0);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onCancelled() {
			Log.i(TAG, "::DeleteComment Cancelled");

			showSpinner(false);
			myShowDialog(391);
		}

		protected void onPostExecute(ArrayList comments) {

			showSpinner(false);

			if (comments != null) {
				getListView().setAdapter(new CommentsAdapter(comments));
			} else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);
			}
		}
	}

	/**
	 * Downloads the photo's large image into a new media-store entry with a progress dialog; a
	 * null result means success, and any other result is the error text to show.
	 */
	private class SavePhotoToLocalStorageTask extends AsyncTask<Void, Integer, String> {
		ProgressDialog dialogLoading;

		@Override
		protected String doInBackground(Void... params) {
			getPhotoDetails();

			if (details == null) {
				return null;
			} else {

				InputStream is = null;
				FileOutputStream fout = null;
				try {
					URL url = new URL(details.large_image_url);
					URLConnection conn = url.openConnection();
					conn.connect();
					is = conn.getInputStream();

					// TODO: We should check if the SDcard is available,
					// file is created, file is opened etc...
					// -> then decrement a counter on every error
					// and report only if the counter reaches 0?!
					// does not make sense right now.

					ContentValues values = new ContentValues();
					// Title, type, position and caption come from the fetched details and are
					// stored with the new image entry.
					values.put(MediaStore.Images.Media.TITLE, "Image");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.LATITUDE, details.latitude);
					values.put(MediaStore.Images.Media.LONGITUDE, details.longitude);
					values.put(MediaStore.Images.Media.DESCRIPTION, details.message);

					// The row is inserted first to obtain a content URI, and that URI is then
					// opened for writing the image bytes.
					Uri mPhotoVideoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(mPhotoVideoUri, "w");

					fout = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
					byte[] buffer = new byte[4096];
					int len = -1;

					int totalsize = conn.getContentLength();
					// A zero length is replaced by 1 to avoid division by zero. Example: 40,960
					// bytes read of 200,000 publishes (40960 * 100) / 200000 = 20 percent.
					if (totalsize == 0) {
						totalsize = 1;
					}
					int totalread = 0;

					while ((len = is.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
						totalread = totalread + len;
						publishProgress((totalread * 100) / totalsize);
					}
					is.close();
					fout.flush();
					fout.close();

				} catch (MalformedURLException e) {
					e.printStackTrace();
					return getText(R.string.plixi_not_found).toString();
				} catch (FileNotFoundException e3) {
					// FileNotFoundException is a subclass of IOException, so it must be caught
					// first to get the storage message instead of the timeout one.
					return getText(R.string.alert_sdcard_access_failed).toString();
				} catch (IOException e1) {
					e1.printStackTrace();
					return getText(R.string.plixi_connection_timeout).toString();
				} finally {
					// Both streams are closed again here so they are released on the error paths
					// too; close errors are ignored.
					try {
						if (is != null) { is.close(); }
					} catch (IOException e2) {
					}
					try {
						if (fout != null) { fout.close(); }
					} catch (IOException e2) {
					}
				}
			}

			return null;
		}

		protected void onPreExecute() {
			dialogLoading = new ProgressDialog(PlixiPreview.this);

			dialogLoading.setMessage(getText(R.string.plixi_info_saving_photo));
			dialogLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogLoading.setMax(100);
			dialogLoading.setIndeterminate(false);
			// Not cancelable, so the back key does not dismiss the dialog while saving.
			dialogLoading.setCancelable(false);

			dialogLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
			});

			dialogLoading.show();
		}

		protected void onProgressUpdate(Integer... params) {
			dialogLoading.setProgress(params[0]);
		}

		protected void onPostExecute(String result) {

			dialogLoading.dismiss();

			if (result == null) {
				// The literal 1 is the value of Toast.LENGTH_LONG.
				Toast.makeText(PlixiPreview.this, getText(R.string.plixi_save_to_disk_ok), 1).show();
			} else {
				setPopUpMessage(result);
				myShowDialog(1);
			}
		}

		protected void onCancelled() {
			// The progress dialog is dismissed here because onPostExecute does not run after a
			// cancel.
			dialogLoading.dismiss();
			Log.i(TAG, "::DeleteComment Cancelled");
			showSpinner(false);
			myShowDialog(391);
		}
	}

	/**
	 * Forces a fresh fetch by clearing details before calling getPhotoDetails; the result is
	 * always null, and onPostExecute only hides the spinner.
	 */
	private class LoadPhotoDetailsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String resultMessage = null;
			details = null;
			getPhotoDetails();
			return resultMessage;
		}

		protected void onPreExecute() {
			showSpinner(true);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onPostExecute(String result) {

			showSpinner(false);
		}

		protected void onCancelled() {
			Log.i(TAG, "::LoadPhotoDetailsTask Cancelled");

			showSpinner(false);
			myShowDialog(391);
		}
	}

	/**
	 * Reports the photo and maps HTTP 200 to the confirmation text and any other status to the
	 * internal-error text; null, from missing details or a PlixiException, leads to the
	 * connection-failed popup.
	 */
	private class FlagAbuseTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String resultMessage = null;
			try {
				if (getPhotoDetails() == null) { return null; }
				ensurePlixiLogin();
				switch (PlixiService.flagAbuse(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details.photo_id)) {
				case HttpStatus.SC_OK:
					resultMessage = getText(R.string.plixi_save_report_done).toString();
					break;
				default:
					resultMessage = getText(R.string.plixi_internal_error).toString();
					break;
				}
			} catch (PlixiException e) {
				e.printStackTrace();
			}
			return resultMessage;
		}

		protected void onPreExecute() {

			showSpinner(true);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onCancelled() {
			Log.i(TAG, "::FlagAbuseTask Cancelled");

			showSpinner(false);
			myShowDialog(391);
		}

		protected void onPostExecute(String result) {

			showSpinner(false);

			if (result != null) {
				Toast.makeText(PlixiPreview.this, result, Toast.LENGTH_LONG).show();
			} else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);
			}
		}
	}

	/**
	 * Reading comments needs only the photo details, not a sign-in; a null result leaves the
	 * current list as it is.
	 */
	private class ShowCommentsTask extends AsyncTask<Void, Void, ArrayList> {
		@Override
		protected ArrayList doInBackground(Void... params) {
			ArrayList<PlixiComment> comments = null;
			try {
				if (getPhotoDetails() == null) { return null; }
				comments = PlixiService.getComments(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details.photo_id);
			} catch (PlixiException e) {
				e.printStackTrace();
			}
			return comments;
		}

		protected void onCancelled() {
			Log.i(TAG, "::ShowCommentsTask Cancelled");

			showSpinner(false);
			myShowDialog(391);
		}

		protected void onPreExecute() {

			showSpinner(true);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onPostExecute(ArrayList comments) {

			showSpinner(false);

			if (comments != null) {
				// After the list is shown, a sign-in starts in the background so that clicking
				// one's own comment can work.
				getListView().setAdapter(new CommentsAdapter(comments));

				new BackgroundLoginTask().execute();
			}
		}
	}

	/**
	 * Only fills profile; it has no watchdog and no UI, and on failure profile stays null so list
	 * clicks stay ignored.
	 */
	private class BackgroundLoginTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			try {
				ensurePlixiLogin();
			} catch (PlixiException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Votes up and maps status 200 to "vote counted", 404 to "not found", 409 to "already voted"
	 * and anything else to internal error.
	 */
	private class VoteUpTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				if (getPhotoDetails() == null) { return null; }
				ensurePlixiLogin();
				switch (PlixiService.voteUp(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details.photo_id)) {
				case HttpStatus.SC_OK:
					result = getText(R.string.plixi_vote_counted).toString();
					break;
				case HttpStatus.SC_NOT_FOUND: // Error 404
					result = getText(R.string.plixi_not_found).toString();
					break;
				case HttpStatus.SC_CONFLICT: // Error 409
					result = getText(R.string.plixi_already_voted).toString();
					break;
				default:
					result = getText(R.string.plixi_internal_error).toString();
					break;
				}
				// Details are dropped and fetched again so the next voting dialog shows the
				// updated counts.
				details = null;
				details = getPhotoDetails();
			} catch (PlixiException e) {
				// Here a PlixiException gives the internal-error text, so onPostExecute shows a
				// toast rather than the connection-failed popup.
				result = getText(R.string.plixi_internal_error).toString();
				e.printStackTrace();
			}
			return result;
		}

		protected void onPreExecute() {

			showSpinner(true);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onPostExecute(String result) {

			showSpinner(false);

			if (result != null) {
				Toast.makeText(PlixiPreview.this, result, Toast.LENGTH_LONG).show();
			} else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);
			}
		}

		protected void onCancelled() {
			Log.i(TAG, "::VoteUp Cancelled");
			showSpinner(false);
			myShowDialog(391);
		}
	}

	/**
	 * Same status mapping as VoteUpTask, but a PlixiException leaves the result null, which leads
	 * to the connection-failed popup.
	 */
	private class VoteDownTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				if (getPhotoDetails() == null) { return null; }
				ensurePlixiLogin();
				switch (PlixiService.voteDown(TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getSignatureHeaders(
						accountSpinner.getSelectedAccount(), true), details.photo_id)) {
				case HttpStatus.SC_OK:
					result = getText(R.string.plixi_vote_counted).toString();
					break;
				case HttpStatus.SC_NOT_FOUND: // Error 404
					result = getText(R.string.plixi_not_found).toString();
					break;
				case HttpStatus.SC_CONFLICT: // Error 409
					result = getText(R.string.plixi_already_voted).toString();
					break;
				default:
					result = getText(R.string.plixi_internal_error).toString();
					break;
				}
				details = null;
				details = getPhotoDetails();
			} catch (PlixiException e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPreExecute() {

			showSpinner(true);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};

			thread.start();

		}

		protected void onPostExecute(String result) {

			showSpinner(false);

			if (result != null) {
				Toast.makeText(PlixiPreview.this, result, Toast.LENGTH_LONG).show();
			} else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);
			}
		}

		protected void onCancelled() {
			Log.i(TAG, "::VoteDown Cancelled");
			showSpinner(false);
			myShowDialog(391);
		}
	}

	/*
	 * CommentDialog
	 * 
	 * options for a comment of the signed in profile
	 */
	private class CommentDialog extends Dialog {

		/**
		 * Comment id passed to DeleteCommentTask; the one-argument constructor leaves it at 0.
		 */
		long id;

		public CommentDialog(Context context) {
			super(context);
		}

		public CommentDialog(Context context, long id) {
			super(context);

			this.id = id;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_plixi_comment);
			setTitle(getText(R.string.plixi_comment_options));
			findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes before the delete starts, and the task's own spinner shows
					// progress.
					dismiss();
					new DeleteCommentTask().execute(id);
				}
			});
		}
	}

	/*
	 * VotingDialog
	 * 
	 * show all the votes and actions to take
	 */
	private class VotingDialog extends Dialog {

		long id;

		public VotingDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_plixi_vote_image);
			setTitle(getText(R.string.plixi_voting_dialog_title));

			// Vote and view counts are read once when the dialog is created; a new dialog is built
			// on every tap, so each shows the details as they are then.
			if (details != null) {
				((TextView) findViewById(R.id.plixi_photo_statistics_votes_up)).setText("" + details.like_votes);
				((TextView) findViewById(R.id.plixi_photo_statistics_votes_down)).setText("" + details.unlike_votes);
				((TextView) findViewById(R.id.plixi_photo_statistics_views)).setText("" + details.views);
			}

			findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			findViewById(R.id.vote_up).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closed first so the spinner and the result toast of the vote task are
					// visible.
					dismiss();
					new VoteUpTask().execute();
				}
			});

			findViewById(R.id.vote_down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					new VoteDownTask().execute();
				}
			});
		}
	}
}
