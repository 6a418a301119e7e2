/*
 * Shows a preview of a linked photo or page inside a WebView. onStart hides the view, shows a
 * spinner and starts a worker thread that, for one host, downloads the page and collects its image
 * sources. The rest is posted to the UI thread through mHandler, which resolves a direct image URL
 * and loads either that image or the original link. The WebView reveals the content once the first
 * page finishes and then sends tapped links to an external viewer. A failure in the worker opens
 * the link externally and closes this screen.
 */
package com.braratra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.braratra.image.PhotoProvider;

import java.util.ArrayList;

public class ImagePreview extends Activity {
	static final String TAG = "ImagePreview";
	
	static final String html_style = "<style>\t* {\tmargin: 0;padding: 0; border: 0px; } body {\tbackground-color: #f1f1f1;\tfont-family: \"Droid Sans\";\tfont-size: 12px;\tcolor: #4f5659;\tmargin:0;border:0;padding: 10px;} a, a:link, a:visited {color: #2a809c;\ttext-decoration: none;} a:hover {\tcolor: #f41588;}img {border:0;}p {text-align:center; padding: 5px;}</style>";
	
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
		    ViewGroup.LayoutParams.FILL_PARENT,
		    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);		
	
	/**
	 * Offsets from Menu.FIRST keep the two item ids distinct for the switch in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_BACK = Menu.FIRST + 1;
	private static final int MENU_OPEN_IN_BROWSER = Menu.FIRST + 2;	
	
	ProgressBar actvitySpinner;
	
	WebView webView;
	TextView statusView;

	Uri myUri;

	/**
	 * Guards the progress-message chain in mHandler; set true in onStart and cleared by
	 * showSpinner(false).
	 */
	boolean isUpdating = false;
	
	Handler mHandler;
	public static final int PROGRESS_UPDATE = 18888;
	
	/**
	 * Direct image URL resolved on the UI thread; null means the link is shown as an ordinary
	 * page, which onPageFinished uses to pick a white background.
	 */
	String finalImage = null;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		ExceptionHandler.register(this, "http://api.app.example/suggest/logcollector.php");			
	    
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_previewbrowser);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		webView = (WebView) findViewById(R.id.webView);
		statusView = (TextView) findViewById(R.id.status_view);

		// Get the framelayout that the webview is presented in
		FrameLayout mContentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		
		try {
			// Below API level 5 the WebView's own zoom controls are attached hidden at the bottom
			// of the content frame and the page starts at 70% scale; a NullPointerException here
			// is ignored so the preview still opens.
			if (Build.VERSION.SDK_INT < 5) {
				Log.i(TAG, "Version detected: "+Build.VERSION.SDK);
				 // Get the zoom controls from the webview
				 View zoom = webView.getZoomControls();
				 // Put them on the frame layout, at the bottom
				 mContentView.addView(zoom, ZOOM_PARAMS);
				 // Keep them hidden
				 zoom.setVisibility(View.GONE);
				 // Set the default zoom to 70%
				 webView.setInitialScale(70);
			}
		} catch (NullPointerException e) {
			
		}
		
		// Define built-in zoom controls
		WebSettings webSettings = webView.getSettings();	
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setUseWideViewPort(false);
	    webSettings.setBuiltInZoomControls(true);


		// The link comes from the launching intent's data; every later step reads its host.
		myUri = getIntent().getData();
		
		// Created on the main thread, so work posted to it may touch the views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(final Message message) {
				switch (message.what) {
				case PROGRESS_UPDATE:
					// Each step raises progress to arg1 and, while isUpdating holds, queues the
					// next value 180 ms later: progress 3 with arg1 5 becomes 5 and queues arg1 6.
					// The chain stops when progress is no longer below arg1 or the spinner is
					// hidden.
					if (actvitySpinner.getProgress() < message.arg1) {
						actvitySpinner.setProgress(message.arg1);
						actvitySpinner.invalidate();
						Message msg = new Message();
						msg.what = PROGRESS_UPDATE;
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
	}

	@Override
	protected void onStart() {
		showSpinner(true);
		isUpdating = true;
		webView.setVisibility(View.GONE);
		
		super.onStart();
	
		// Start the Flurry Agent
		FlurryAgent.onStartSession(this, TwidroidCustomization.FLURRY_APP_KEY);		
	
		FlurryAgent.onPageView();
		
		// Network work runs off the main thread; only the collected list crosses to the UI thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				
				try {					
					final ArrayList<String> imageList = new ArrayList<String>();
	
					if (myUri.getHost().equals("post.ly")) {
						if (myUri.getHost().contains("tweetphoto.com")) {
							myUri = Uri.parse(myUri.toString().replace("http://tweetphoto.com", "http://mobile.tweetphoto.com"));
						}

						// The page is parsed only so the ImageGetter sees every img source; each
						// is recorded, a null drawable is returned and the parsed text is
						// discarded.
						String source = HttpTransport.apiGet(TwitterApiWrapper.httpClient, myUri.toString(), null);
						Html.fromHtml(source, new Html.ImageGetter() {
							public Drawable getDrawable(final String source) {
								imageList.add(source);
								return null;
							}
						}, null);
					}
					
					finalImage = null;					
					
					mHandler.post(new Runnable() {
						public void run() {
							// The fetched page uses its first source containing the file path
							// fragment; other hosts are mapped by PhotoProvider, which may return
							// null.
							if (myUri.getHost().equals("post.ly")) {							
								finalImage = searchForImage(imageList, "posterous.com/getfile/files.posterous.com");
							} else {
								finalImage = PhotoProvider.getDirectImageUrlForPhotoLink(myUri);
							}

							if (finalImage != null) {
								Log.i(TAG, "Opening Image: "+finalImage);
								
								// For these two hosts the image is wrapped in a minimal HTML page
								// with the image URL as base instead of being loaded directly.
								if (myUri.getHost().contains("tweetphoto.com") || myUri.getHost().contains("twitpic.com")) {
									webView.loadDataWithBaseURL(null, "<html><body><img src=\""+finalImage+"\" border=\"0\" /></body></html>", "text/html", "utf-8", finalImage);
								} else {
									webView.loadUrl(finalImage);
								}
								
								FlurryAgent.onEvent("/preview/image");
							} else {
								webView.loadUrl(myUri.toString());
								FlurryAgent.onEvent("/preview/web");
							}
							
							// This first client only tracks the initial load: each resource URL is
							// echoed in the status line and the spinner shows when a page starts.
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public void onLoadResource(final WebView view, final String url) {							
									statusView.setText(url);
								}
								
								@Override
								public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
									showSpinner(true);
								};
								
								@Override
								public void onPageFinished(final WebView view, final String url) {
									getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
									statusView.setVisibility(View.GONE);
									
									if (finalImage == null) webView.setBackgroundColor(Color.WHITE);
									
									webView.setVisibility(View.VISIBLE);
									
									// Set the default zoom to 70%
									webView.setInitialScale(70);

									showSpinner(false);
									
									// The client is swapped only after the first page finishes, so
									// redirects during the initial load stay in the WebView while
									// later taps open in a separate activity told this app's
									// package.
									webView.setWebViewClient(new WebViewClient() {
										@Override
										public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
											final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
											
											startActivity(intent);
																						
											return true;
										}
									});
								}
							});
						}
					});
					
				} catch (Exception e) {
					// Any failure in the worker, such as a failed fetch, falls back to opening the
					// link externally and closing the preview.
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							final Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
							startActivity(intent);
							finish();
						}
					});
				}
			}
		};
	
		t.start();		
	}
	
	/**
	 * Returns the first entry containing urlpart, or null when none matches or the list is empty.
	 */
	public String searchForImage(final ArrayList<String> imageList, final String urlpart) {
		try {
			for (String s : imageList) {
				if (s.contains(urlpart)) {
					return s;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the first source starting with /img and ending with .jpg, such as /img/a.jpg, or
	 * null if none matches.
	 */
	public String searchForYFrogImage(final ArrayList<String> imageList) {
		for (String s : imageList) {
			if (s.startsWith("/img") && s.endsWith(".jpg")) {
				return s;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BACK, 0, getText(R.string.menu_back)).setIcon(R.drawable.icon_back);		
		menu.add(0, MENU_OPEN_IN_BROWSER, 1, getText(R.string.menu_open_in_browser)).setIcon(R.drawable.icon_browser);		
				
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BACK:
			// Back steps through the WebView's history and closes the screen only when nothing is
			// left to go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		case MENU_OPEN_IN_BROWSER:
			// If launching the viewer throws, it is retried with the package name from the base
			// context; the screen closes either way.
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(intent);
				finish();
			} catch (Exception e) {
				final Context context = getBaseContext();
				final Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
				startActivity(intent);
			}
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	
	/**
	 * Showing resets progress to zero; hiding also clears isUpdating, ending the progress chain in
	 * mHandler.
	 */
	public void showSpinner(final boolean status) {
		try {		
			if (status) {
				setProgressBarVisibility(true);
				actvitySpinner.setProgress(0);
				actvitySpinner.setVisibility(View.VISIBLE);			
			} else {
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
}
