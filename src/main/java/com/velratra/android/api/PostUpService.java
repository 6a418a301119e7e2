/*
 * Sends user feedback and follow/unfollow events to remote HTTP endpoints, and picks a random
 * promotional line from a locally stored text file. Feature suggestions and channel feedback are
 * put into a parameter map and passed to logRequest. logRequest appends the map as a URL query and
 * posts it on a new background thread, so the caller returns before the network call runs. Follow
 * and unfollow calls build an OAuth Authorization header from the account, a seconds timestamp and
 * a nonce drawn from the shared RAND. The path constants are built from the external storage root
 * and point to where configuration and promo files are expected.
 */
package com.velratra.android.api;

import android.os.Environment;
import android.util.Log;

import com.velratra.android.misc.HttpParameter;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.OAuthHelper;
import com.velratra.android.twitter.TwitterAccount;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/**
 * Handles communication with the PostUp API.
 */
public class PostUpService {

	private static final String TWIDROYD_USER_AGENT = "Twidroyd for Android";
	private static final String TAG = "DroidTalk";
	
	
	/* Twidroyd ad server configuration URL */
	public static final String TWIDROYD_ADSERVER_CONFIGURATION = "http://api.promoserver.example/tweetupintro/ads/";
	/* TweetUp Agent ad server configuration URL */
	public static final String POSTUP_ADS_CONFIGURATION = "http://api.promoserver.example/tweetupintro/ads/configuration.json";
	/* Twidroyd ad server Sponsored message collection URL */
	public static final String POSTUP_PROMOTION_MESSAGES = "http://api.promoserver.example/tweetupintro/ads/promotiontext.php?locale=" + Locale.getDefault().toString()+"&lang="+Locale.getDefault().getLanguage();
	/**
	 * Resolved once at class load from the external storage root; the local file constants below
	 * are built by appending file names to it.
	 */
	public static final String POSTUP_CONFIGURATION_STORAGE_LOCATION = Environment.getExternalStorageDirectory() + "/data/twidroyd/configuration/";

	public static final String POSTUP_CONFIGURATION_LOCAL = POSTUP_CONFIGURATION_STORAGE_LOCATION + "configuration.json";
	public static final String POSTUP_SPONSORED_MESSAGE_LOCAL = POSTUP_CONFIGURATION_STORAGE_LOCATION + "promotiontext.txt";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 milliseconds, one day.
	 */
	public static final long POSTUP_ADS_CONFIGURATION_UPDATE_INTERVAL = 86400000;
	
	
	/* TWIDROYD AD SERVER CHANNELS */
	public static final String POSTUP_CHANNELS_CONFIGURATION = "http://api.promoserver.example/tweetupintro/channels/channels.json";
	public static final String POSTUP_ICON_PREFIX_CONFIGURATION = "http://api.promoserver.example/tweetupintro/channels/";
	
	/* TWEETUP INTRO TIPS AND TRICKS HTML */
	public static final String TWEETUP_INTRO_HTML = "http://api.promoserver.example/tweetupintro/";

	/**
	 * Shared by every signing path to add a random offset to the nonce, including the background
	 * thread started in logRequest.
	 */
	private static Random RAND = new Random();


	/**
	 * Returns a random promo text line from the local sponsored message file,
	 * or alternativeText if the file is missing or cannot be read.
	 */
	public static String getPromoText(String alternativeText) {
		//Try for Sponsored file
		File f = new File(POSTUP_SPONSORED_MESSAGE_LOCAL);
		// A missing file is not an error: alternativeText is returned unchanged.
		if (!f.exists()) {
			Log.i(TAG,"Local promo storage not found - defaulting");
		} else {
			try {
				ArrayList<String> promoTextList = new ArrayList<String>();
				// Read File Line By Line, stopping at the first line of 3 characters or less
				FileInputStream fstream = new FileInputStream(POSTUP_SPONSORED_MESSAGE_LOCAL);
				final DataInputStream in = new DataInputStream(fstream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				
				// Reading stops at end of file or at the first line whose trimmed length is 3 or
				// less, so a short or blank line ends the list; e.g. lines "Try it now", "",
				// "Later" yield only "Try it now".
				while ((strLine = br.readLine()) != null && strLine.trim().length() > 3) {
					promoTextList.add(strLine);
				}
				
				Random rn = new Random();
				// Close the input stream
				in.close();
				// If no line qualified, nextInt(0) throws IllegalArgumentException, the catch
				// below prints it, and alternativeText is returned unchanged.
				alternativeText = promoTextList.get(rn.nextInt(promoTextList.size()));
			} catch (Exception e) {// Catch exception if any
				e.printStackTrace();
			}
		}
		return alternativeText;
	}

	public static final String EXCEPTION_LOGGER = "http://api.promoserver.example/suggest/logcollector.php";
	private static final String LOG_FEATURE_SUGGESTION = "http://api.promoserver.example/suggest/";
	private static final String LOG_CHANNEL_FEEDBACK = "http://api.promoserver.example/suggest/channel_feedback.php";
	static final String LOG_FOLLOW_API = "http://api.followserver.example/client/v1/follows/";
	
	
	/**
	 * Sends the suggestion with the account's id, name and API URL as the service value; the post
	 * runs asynchronously and failures are only printed.
	 */
	public static void submitFeatureSuggestion(String suggestion, TwitterAccount account) {
		Map<String, String> vars = HttpTransport.asMap("user_id", account.getUser_id(), "username", account.getUsername(),
				"service", account.getApiUrl(), "text", suggestion);
		logRequest (LOG_FEATURE_SUGGESTION, vars, HttpTransport.httpClient, account);
	}

	/**
	 * Same as submitFeatureSuggestion except that service is the fixed string "twidroyd".
	 */
	public static void submitChannelFeedback(String suggestion, TwitterAccount account) {
		Map<String, String> vars = HttpTransport.asMap("user_id", account.getUser_id(), "username", account.getUsername(),
				"service", "twidroyd", "text", suggestion);
		logRequest (LOG_CHANNEL_FEEDBACK, vars, HttpTransport.httpClient, account);
	}
	

	
	public static void logFollow (final TwitterAccount account, final long friend_id){
		
		try {
			// The target is LOG_FOLLOW_API + userId + "/" + friendId, e.g. user 42 following 7
			// gives .../follows/42/7.
			String url = LOG_FOLLOW_API + account.getUser_id() + "/" + friend_id;
			long timestamp = System.currentTimeMillis()/1000;
			// Nonce is the seconds timestamp plus a random int, so two calls within the same
			// second very likely differ; the same timestamp string also goes into the header.
			long nonce =  timestamp + RAND.nextInt();
			// The body is empty, and null is passed where logRequest passes its query parameters
			// to the header generator.
			HttpTransport.apiPostStaticForPostupSpecialServerConfig(url, "", HttpTransport.asMap("Content-Type", "application/json","Accept", "application/json", "Authorization",
					OAuthHelper.generateAuthorizationHeader("POST",url,null,String.valueOf(nonce),String.valueOf(timestamp),account)));
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	
	public static void logUnFollow (final TwitterAccount account, final long friend_id){
		
		try {
			String url = LOG_FOLLOW_API + account.getUser_id() + "/" + friend_id;
			long timestamp = System.currentTimeMillis()/1000;
			long nonce =  timestamp + RAND.nextInt();
			// Mirrors logFollow on the same URL but issues a DELETE, and the header is generated
			// for "DELETE" so that method and header agree.
			HttpTransport.apiDeleteStaticForPostupSpecialServerConfig(url, HttpTransport.asMap("Content-Type", "application/json","Accept", "application/json", "Authorization",
					OAuthHelper.generateAuthorizationHeader("DELETE",url,null,String.valueOf(nonce),String.valueOf(timestamp),account)));
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Does nothing when account is null. Builds the query string on the caller's thread, then a
	 * new thread posts to it with a fixed User-Agent and, for OAuth accounts, an Authorization
	 * header; the response is ignored and all errors are only printed.
	 */
	private static void logRequest(String uri, Map<String, String> vars, final HttpClient httpclient, final TwitterAccount account) {
		if (account != null) {		
			// The header is generated over this bare URL; the query values reach the generator
			// separately through params.
			final String original_url = uri; 
			
			try {
				final HttpParameter [] params = new HttpParameter[vars.size()];
				if (vars != null) {
					int i = 0;
					if (vars != null && vars.size() != 0) {
						// Each non-null entry is URL-encoded and followed by "&", e.g. {text: "hi
						// there"} gives uri?text=hi+there&; entries with null values are left out
						// of both the URL and params.
						uri = uri + "?";
						for (Map.Entry<String, String> e : vars.entrySet()) {
							if (e.getValue() != null) {
								uri = uri + encode(e.getKey()) + "=" + encode(e.getValue()) + "&";
								params[i] = new HttpParameter(e.getKey(), String.valueOf(e.getValue()));
								i++;
							}
						}
					}
				}
	
				// Copied into a final local so the anonymous Runnable can capture it, since uri is
				// reassigned above.
				final String newuri = uri;
				new Thread(new Runnable() {
					@Override
					public void run() {
						long timestamp = System.currentTimeMillis()/1000;
						long nonce = timestamp + RAND.nextInt();
						HttpPost method = new HttpPost(newuri);
						method.setHeader("User-Agent", TWIDROYD_USER_AGENT);
						if (account.isOAUTH()) {
							method.setHeader("Authorization", OAuthHelper.generateAuthorizationHeader("POST",original_url, params ,String.valueOf(nonce),String.valueOf(timestamp),account));
						}
						try {
							httpclient.execute(method);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The one-argument URLEncoder.encode uses the platform default charset; String.valueOf turns
	 * null into the text "null".
	 */
	private static String encode(Object x) {
		return URLEncoder.encode(String.valueOf(x));
	}
	

}
