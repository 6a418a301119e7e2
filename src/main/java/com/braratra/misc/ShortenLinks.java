/*
 * Replaces each http or https word of a text with a short link from tinyurl.com, is.gd or bit.ly.
 * shortify_text rebuilds the text, getShortifiedUrl picks the service, and urlTinyUrl, urlIsGd and
 * urlBity make the calls through HttpTransport. ShortenLinksTask does this in the background from
 * a ShortenTweetParams made by getInstance and puts the result back in the EditText.
 */
package com.braratra.misc;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterApiWrapper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortenLinks {

	private static String TAG = "ShortenLinks";

	
	/**
	 * Bundles the inputs for ShortenLinksTask; result stays null until the task fills it.
	 */
	public static ShortenTweetParams getInstance(Activity ctx, String service, EditText textMessage, String username, String password) {
		ShortenTweetParams t = new ShortenTweetParams();
		t.service = service;
		t.ctx = ctx;
		t.textMessage = textMessage;
		t.username = username;
		t.password = password;
		return t;
	}
	
	/*
	 * shortify_text
	 * Format the Tweet, shorten http and https links
	 */
	public static String shortify_text(Context ctx, String text, String shorteningService, String username, String password) {
		String out = "";
		String[] text_parts = text.split(" ");
		for (int i = 0; i < text_parts.length; i++) {
			// The prefix test is case sensitive; only these three spellings are sent to a
			// shortener.
			if (text_parts[i].startsWith("http://") || text_parts[i].startsWith("Http://") || text_parts[i].startsWith("https://")) {
				// handle long links
				out = out + " " + getShortifiedUrl(ctx, text_parts[i], shorteningService, username, password);
			} else {
				// handle other strings
				out = out + " " + text_parts[i];
			}
		}
		return out;
	}
	
	public static String urlBity(String url,  String login, String apikey) {
		
		String longUrl = URLEncoder.encode(url.replace("http://http://", "http://")).replace("http://maps.google.com", "http://maps.google.com/");
		Log.i(TAG, "longUrl: " + longUrl);
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://api.bit.ly/shorten?version=2.0.1&history=1&longUrl=" + longUrl + "&login=" + login + "&apiKey=" + apikey, null);
		// response holds the short url under results -> <long url> -> shortUrl
		String shortened_url;
		try {
			JSONObject response = new JSONObject(page);
			response = response.getJSONObject("results");
			// The result is looked up under the url as passed in, not under the cleaned or encoded
			// form.
			response = response.getJSONObject(url);
			shortened_url = (String) response.get("shortUrl");
		} catch (JSONException e) {
			// Any parse failure or missing key falls back to the original long URL.
			shortened_url = url;	
		}
		return shortened_url;
	}

	/**
	 * Returns false only when the error page asks for authentication; any other response counts as
	 * a valid login.
	 */
	public static boolean verfiyBitlyLogin(String login,  String apikey) {
		String url = "http://api.bit.ly/errors?version=2.0.1&login=" + login + "&apiKey=" + apikey;
		if (HttpTransport.apiGet(TwitterApiWrapper.httpClient, url, null).contains("You must be authenticated to access errors"))
			return false;
		return true;
	}
	/*
	 * urlTinyUrl
	 * Shorten a link via tinyurl.com
	 */
	public static String urlTinyUrl(String url) {
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(url.replace("http://http://", "http://")), null);
		return page;
	}
	
	/*
	 * urlIsGd
	 * Shorten a link via is.gd, keep it if blacklisted
	 */
	public static String urlIsGd(String url) {
		String page = HttpTransport.apiGet(TwitterApiWrapper.httpClient, "http://is.gd/api.php?longurl=" + URLEncoder.encode(url.replace("http://http://", "http://")), null);
		// is.gd answers a blacklisted URL with a message, so the long URL is kept instead.
		if (page.contains("on our blacklist"))
			return url;
		return page;
	}
	
	/**
	 * Picks the shortener by exact name: "disabled" leaves the URL as it is, and any unknown name
	 * uses is.gd. Exceptions are swallowed, and the method returns whatever url held when one was
	 * thrown.
	 */
	public static String getShortifiedUrl(Context ctx, String url, String shorteningService, String username, String password) {
		try {
			
			if (shorteningService.equals("tinyurl.com")) {
				url = urlTinyUrl(url);
				
			} else if (shorteningService.equals("is.gd")) {
				url = urlIsGd(url);
				
			} else if (shorteningService.equals("bit.ly")) {
				url = urlBity(url, username, password);
				
					
			} else if (shorteningService.equals("disabled")) {
				// pass 
				
			} else {
				url = urlIsGd(url);
				
			}
		} catch (Exception e) {

		} 
		return url;
	}

	
	
	public static class ShortenTweetParams {
		String service;
		Activity ctx;
		EditText textMessage;
		String result;
		String username;
		String password;
	}
	
	public static class ShortenLinksTask extends AsyncTask<ShortenTweetParams, Integer, ShortenTweetParams> {

		
	    @Override
	    protected ShortenTweetParams doInBackground(ShortenTweetParams... arg0) {
	    	ShortenTweetParams t = arg0[0];
	    	t.result = shortify_text(t.ctx, t.textMessage.getText().toString(), t.service, t.username, t.password);
	        return t;

	    }
	    
	    @Override
	    protected void onPreExecute() {
	    
	    }

	    /**
	     * Shows dialog 1 when result is null; otherwise trims the leading space that shortify_text
	     * adds.
	     */
	    @Override
	    protected void onPostExecute(ShortenTweetParams task) {
	    	if (task.result != null)
	    		task.textMessage.setText(task.result.trim());
			else
				task.ctx.showDialog(1);
	    }
	}
}
