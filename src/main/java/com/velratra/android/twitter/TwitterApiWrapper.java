/*
 * Wraps the Twitter REST and search HTTP endpoints for one account at a time and turns their JSON
 * replies into User, Tweet, DirectMessage and TwitterList objects. Public methods build a URL from
 * the host chosen in setAccount, put parameters in a map and pass both to apiGet or apiPost. Those
 * add Basic or OAuth Authorization headers, execute on the inherited httpClient, and record the
 * server's Date and rate-limit headers. The account, paging cursor, server clock offset and
 * rate-limit values are static, so all instances and the nested parsers share them. Cursor-paged
 * calls rely on User.getUsers or TwitterList.getLists storing the next cursor before the following
 * page is requested.
 */
package com.velratra.android.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.EditText;

import com.velratra.android.api.PostUpService;
import com.velratra.android.misc.HttpParameter;
import com.velratra.android.misc.HttpTransport;
import com.velratra.android.misc.SimpleMD5;
import com.velratra.android.misc.StringUtils;
import com.braratra.ui.ImageCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.james.mime4j.MimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends HttpTransport and uses its inherited members, such as httpClient, asMap, getCredentials,
 * setBasicAuthentication, toString and close, for the actual transport work.
 */
public final class TwitterApiWrapper extends HttpTransport {
	/**
	 * Read and connect timeouts of 50 seconds each, applied by postAlternativeXXXXX to its
	 * HttpURLConnection requests; requests on httpClient use that client's own parameters instead.
	 */
	private static final int connectTimeOutMilliSecs = 50000;
	private static final int timeOutMilliSecs = 50000;

	public static final String EMPTYSTRING = "";
	public static final String NULLSTRING = "null";

	/**
	 * While true, apiPost also sends static_referer and the caller's extra headers.
	 * getTransparentOAUTHCredentials switches it on for the token request, and its finally block
	 * switches it off again. apiGet behaves the same either way.
	 */
	private static boolean enableCookies = false;

	// milli seconds
	public static final long CHANNELS_CACHE_EXPIRE = 1000 * 60 * 60 * 12;
	public static final long MAX_TWITTER_TIME_OFFSET_ACCURACY = 1000 * 60 * 5;

	/**
	 * Supplies the random part of each OAuth nonce. Every signer adds RAND.nextInt() to the
	 * corrected timestamp, so a nonce can be negative and differs between two requests signed in
	 * the same second.
	 */
	private static Random RAND = new Random(); // for nonces

	// Timeout
	public static final int TWITTER_OPERATION_TIMEOUT = 12000;
	public static final boolean ENABLE_DEBUG = false;

	// Server time stamping - X-RateLimit-Remaining - X-RateLimit-Limit -
	// X-RateLimit-Reset
	public static long server_time_stamp = -1;
	/**
	 * Filled by parseServerTimeStamp: server_rate_max from X-RateLimit-Limit, server_rate_limit
	 * from X-RateLimit-Remaining and server_rate_reset from X-RateLimit-Reset. Each stays -1 until
	 * a response carrying that header arrives, and every instance shares them.
	 */
	public static long server_rate_limit = -1;
	public static long server_rate_max = -1;
	public static long server_rate_reset = -1;
	/**
	 * Server clock minus local clock in milliseconds, recomputed from each response's Date header.
	 * getCorrectedCurrentTimestamp adds it so OAuth timestamps follow the server even when the
	 * device clock is off. It is 0 until the first response arrives.
	 */
	public static long server_timestamp_difference = 0;

	/**
	 * Cursor for the cursor-paged listings: followers, friends, list members and list subscribers.
	 * -1 requests the first page. User.getUsers and TwitterList.getLists overwrite it from
	 * next_cursor after each parse, so the value is shared by all instances and all of these
	 * listings, and one listing must be paged to the end before another starts.
	 */
	private static long current_cursor = -1;

	public long getCursor() {
		return TwitterApiWrapper.current_cursor;
	}

	/**
	 * The paged listing methods call this when their page argument is 0, so their next request
	 * starts from the first page.
	 */
	public void resetCursor() {
		TwitterApiWrapper.current_cursor = -1;
	}

	static final String TAG = "Twitter";

	Bitmap bitmap_to_post;
	/**
	 * Sent as the Referer header by apiPost, but only while enableCookies is true.
	 */
	public String static_referer = null;

	/**
	 * Browser-style User-Agent, sent only with the search.twitter.com query in searchTwitter.
	 */
	private static final Header HTTP_USER_AGENT_HEADER = new BasicHeader(
			"User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; "
					+ "SV1; .NET CLR 2.0.50727)");

	public static User getUser(String user_screenname, List<User> users) {
		// Compares screen names case-sensitively and returns the first match, or null when nothing
		// matches. The assert only runs with assertions enabled; otherwise a null name or a null
		// list fails with NullPointerException inside the loop.
		assert user_screenname != null && users != null;

		User curresult = null;

		for (User u : users) {
			if (user_screenname.equals(u.screenName)) {
				curresult = u;
				break;
			}
		}

		return curresult;
	}

	/**
	 * opt returns null for a missing key, so the result is null. A JSON null value is
	 * JSONObject.NULL, whose toString is "null", which is why callers compare results against
	 * NULLSTRING.
	 */
	protected static String jsonGet(String name, JSONObject json) {
		Object object = json.opt(name);
		return null == object ? null : object.toString();
	}

	/**
	 * String to URI
	 * 
	 * @param uri
	 * @return
	 */
	private static URI URI(String uri) {
		// Returns null instead of throwing when the text is not a valid URI.
		URI curresult = null;

		try {
			curresult = new URI(uri);
		} catch (URISyntaxException e) {
			// we ignore this exception - URI must be correct..
		}

		return curresult;
	}

	/**
	 * The account shared by every instance and read by the Tweet, DirectMessage and TwitterList
	 * parsers for their account ids; the most recent setAccount call on any instance replaces it.
	 */
	private static TwitterAccount account = new TwitterAccount();

	/**
	 * Returns the shared static account, which is the one passed to the most recent setAccount
	 * call on any instance, not necessarily this one's.
	 */
	public TwitterAccount getAcount() {
		return account;
	}

	/**
	 * Builtin people search using the partner search API
	 * 
	 * @param query
	 * @param mylocation
	 * @param pages
	 */
	public List<User> searchTweetUp(String query, Location mylocation, int pages) {
		// Queries an external people-search endpoint with numPosts 0 and numAuthors 3, tagged with
		// the device locale, language and country and the current account's user name.
		Map<String, String> vars = asMap("q", query, "numPosts", "0",
				"numAuthors", "3", "locale", Locale.getDefault().toString(),
				"lang", Locale.getDefault().getLanguage(), "ua", "twidroid",
				"cc", Locale.getDefault().getCountry(), "usr",
				account.getUsername());

		// The location is optional; without one, no lat or long parameters are sent.
		if (mylocation != null) {
			vars.put("lat", String.valueOf(mylocation.getLatitude()));
			vars.put("long", String.valueOf(mylocation.getLongitude()));
		}

		// Unauthenticated GET through the retrying apiGet. The reply is parsed as a user list,
		// which also sets current_cursor when the reply is an object carrying next_cursor.
		String api_search_results = apiGet(
				"http://api.searchvendor.example/TWTDR001/mobile/srch/1.json", vars,
				false);

		return User.getUsers(api_search_results);
	}

	/**
	 * Search Twitter
	 * 
	 * @param searchfor
	 * @param page
	 * @return
	 */
	public List<Tweet> searchTwitter(String searchfor, int page) {
		// Twitter accounts query search.twitter.com directly, with the browser User-Agent, through
		// the single-attempt core apiGet. Other services are queried at their own API host over
		// plain http through the retrying apiGet. Both ask for 50 results per page and URL-encode
		// the query; a null query is sent as the text null because String.valueOf turns null into
		// "null".
		String search_results = null;
		Header[] headers;

		List<Tweet> results;

		if (account.isTwitter()) {
			headers = new Header[] { HTTP_USER_AGENT_HEADER };

			search_results = apiGet(
					"http://search.twitter.com/search.json?rpp=50&page=" + page
							+ "&q="
							+ URLEncoder.encode(String.valueOf(searchfor)),
					null, false, false, headers);

			results = Tweet.getSearchResults(search_results);
		} else {
			search_results = apiGet(
					"http://"
							+ account.getApiUrl()
							+ "/search.json?rpp=50&page="
							+ page
							+ "&q="
							+ URLEncoder.encode(String.valueOf(searchfor)),
					null, false);

			results = Tweet.getSearchResults(search_results);
		}

		return results;
	}

	/**
	 * Search by location
	 * 
	 * @param searchfor
	 * @param latitude
	 * @param longitude
	 * @param radius
	 * @param page
	 * @return
	 */
	public List<Tweet> searchTwitterLocation(String searchfor, double latitude,
			double longitude, int radius, int page) {
		// The geocode value is latitude, longitude and radius in km, with the separating commas
		// pre-encoded as %2C. For example 52.5, 13.4 and radius 10 give
		// geocode=52.5%2C13.4%2C10km. The request is unauthenticated and goes through the retrying
		// apiGet.
		String search_results = apiGet(
				"http://search.twitter.com/search.json?rpp=50&page=" + page
						+ "&geocode=" + latitude + "%2C" + longitude + "%2C"
						+ radius + "km&q="
						+ URLEncoder.encode(String.valueOf(searchfor)), null,
				false);

		return Tweet.getSearchResults(search_results);
	}

	/**
	 * Set the account this wrapper will use. This can be used after object
	 * construction (e.g. on resume) to have the proper credentials.
	 * 
	 * @param account
	 */
	public void setAccount(TwitterAccount account) {
		// Copies the credentials into the instance fields used for Basic auth and for the OAuth
		// switch, then replaces the shared static account, so the change also applies to every
		// other instance.
		this.name = account.getUsername();
		this.password = account.getPassword();
		this.enableSSL = account.isEnableSSL();
		this.use_oauth = account.isOAUTH();

		if (this.use_oauth) {
		}

		TwitterApiWrapper.account = account;

		if (enableSSL) {
			setTWITTER_HOSTNAME("https://" + account.getApiUrl());
		} else {
			setTWITTER_HOSTNAME("http://" + account.getApiUrl());
		}
	}

	private String name;
	private String password;
	private boolean enableSSL;
	private boolean use_oauth;
	/**
	 * Base URL, scheme included, to which endpoint paths are appended; the constructor replaces
	 * this default through setAccount.
	 */
	private String TWITTER_HOSTNAME = "http://twitter.com";

	/**
	 * Constructs a wrapper bound to the specified twitter user account.
	 * 
	 * @param account
	 *            the account which provides the connection
	 */
	public TwitterApiWrapper(TwitterAccount account) {
		// Setting the account here gives every instance a host and credentials from the start; a
		// null account fails immediately with NullPointerException.
		setAccount(account);
	}

	public String apiGet(String url, Map<String, String> vars,
			boolean requires_authentication) throws TwitterException {
		// Makes at most two attempts. Any failure of the first attempt leads to a 400 ms pause and
		// one more request with a fresh signature: an exception, a null body, a used-nonce error
		// or an over-capacity page. The second reply is returned as it is unless null, so an error
		// body from the second attempt reaches the caller. Every failure of the second attempt
		// becomes the same connection TwitterException.
		String response = null;

		try {
			response = apiGet(url, vars, requires_authentication, false, null);

			if (response == null) {
				throw new Exception("Empty repsonse or connection failed");
			}

			if (response.contains("error\":\"Invalid / used nonce")) {
				throw new Exception("Invalid / used nonce - retry");
			}

			if (response.contains("<title>Twitter / Over capacity</title>")) {
				throw new Exception("Twitter is over capacity.");
			}
		} catch (Exception ex) {
			// retry once after a short pause
			try {
				// An interrupt during the pause is ignored and the retry still goes ahead.
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}

			try {
				response = apiGet(url, vars, requires_authentication, false,
						null);

				if (response == null) {
					throw new TwitterException(
							"Empty repsonse or connection failed");
				}
			} catch (Exception ex2) {
				// "Connect failed" error message
				throw new TwitterException("Empty repsonse or connection failed");
			}
		}

		return response;
	}

	public String apiGetNoRetry(String url, Map<String, String> vars,
			boolean requires_authentication) throws TwitterException {
		String response = null;

		// Single attempt: a null body comes back as null, and exceptions from the core apiGet
		// reach the caller unchanged. The rate-limit queries use this path.
		response = apiGet(url, vars, requires_authentication, false, null);

		return response;
	}

	/**
	 * let others wrap it up and provide nicer interface like Tweet
	 * tweet(status, latitude, longitude)
	 * 
	 * @param url
	 * @param requires_authentication
	 * @param vars
	 * @return
	 */
	private String apiPost(String url, boolean requires_authentication,
			Map<String, String> vars) {
		// Sends once. Only when the body reports an invalid or used nonce does it wait 400 ms and
		// send again, which generates a new nonce. A null body or any other error text is returned
		// unchanged, and exceptions from the four-argument apiPost are not caught.
		String response = null;
		response = apiPost(url, requires_authentication, vars, null);

		// Handle response
		if (response != null) {
			// retry once if nonce was used
			if (response.contains("error\":\"Invalid / used nonce")) {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
				}

				response = apiPost(url, requires_authentication, vars, null);
			}
		}

		return response;
	}

	/**
	 * Posts the variables form encoded, signed with basic auth or OAuth
	 * 
	 * @param url
	 * @param requires_authentication
	 * @param vars
	 * @param headers
	 * @return
	 * @throws TwitterException
	 */
	public String apiPost(String url, boolean requires_authentication,
			Map<String, String> vars, Map<String, String> headers)
			throws TwitterException {
		// Form-encodes vars as UTF-8 and posts them. Non-OAuth accounts get Basic credentials.
		// OAuth accounts get a header signed over the URL and the non-null vars, except for the
		// access_token URL, which this method never signs; getTransparentOAUTHCredentials passes
		// its own header in headers. The reply's Date and rate-limit headers are recorded, and the
		// body is returned. Encoding, I/O and URI errors become TwitterException.
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

		if (vars != null) {
			for (String name : vars.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(name, vars.get(name)));
			}
		}

		try {
			UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8"); // used by http client post)

			HttpPost method = new HttpPost(new URI(url));

			method.setEntity(urlEncodedFormEntity);

			// URL encoded information/parameters
			method.addHeader("Content-Type", "application/x-www-form-urlencoded");

			if (requires_authentication && !use_oauth) {
				method.addHeader("Authorization", "Basic "
						+ getCredentials(this.name, this.password));
			} else if (requires_authentication
					&& !url.contains("api.twitter.com/oauth/access_token")) {
				// The timestamp is in server-corrected seconds. The same timestamp and nonce
				// strings go into the signature, so both are generated exactly once per request.
				long timestamp = getCorrectedCurrentTimestamp();
				long nonce = timestamp + RAND.nextInt();
				HttpParameter[] params = null;

				// Collect the parameters for the signature
				if (vars != null && vars.size() != 0) {
					// Entries with a null value are skipped; when vars is null or empty, params
					// stays null.
					params = new HttpParameter[vars.size()];
					int c = 0;

					for (Map.Entry<String, String> e : vars.entrySet()) {
						if (e.getValue() != null) {
							params[c++] = new HttpParameter(e.getKey(), String
									.valueOf(e.getValue()));
						}
					}
				}

				String authorization_header = OAuthHelper
						.generateAuthorizationHeader("POST", url, params, String
								.valueOf(nonce), String.valueOf(timestamp),
								account);

				method.setHeader("Authorization", authorization_header);
			}

			HttpResponse response = null;

			// The Referer and the extra headers are applied only in this branch, so a headers
			// argument has no effect while enableCookies is false. setHeader replaces any header
			// of the same name, including an Authorization header set above.
			if (enableCookies) {
				if (static_referer != null) {
					method.addHeader("Referer", static_referer);
				}

				if (headers != null) {
					for (String header_key : headers.keySet()) {
						method.setHeader(new BasicHeader(header_key, headers
								.get(header_key)));
					}
				}

				response = httpClient.execute(method);
			} else {
				response = httpClient.execute(method);
			}

			// Get the Header information from the response
			String html = null;

			// A null response gives a null body and records no headers.
			if (response != null) {
				parseServerTimeStamp(response.getAllHeaders());

				html = HttpTransport.getResponse(response.getEntity());
			}

			return html;
		} catch (UnsupportedEncodingException e) {
			throw new TwitterException("Could not connect to " + url + ":\n"
					+ e.getMessage(), 1);
		} catch (IOException e) {
			Log.e(TAG, "!!! IOException " + e.getMessage());

			throw new TwitterException("Could not connect to " + url + ":\n"
					+ e.getMessage(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.getMessage());

			throw new TwitterException("Could not connect to " + url + ":\n"
					+ e.getMessage(), 1);
		}
	}

	/**
	 * Scans the headers in order. Date sets server_time_stamp and recomputes
	 * server_timestamp_difference; for example, a server Date 3,000 ms ahead of the local clock
	 * gives +3000. The three X-RateLimit headers set the rate fields. One try block wraps the
	 * whole loop, so a single unparsable value is printed and ends the scan before any later
	 * headers are read.
	 */
	private void parseServerTimeStamp(Header[] allHeaders) {
		try {
			for (Header h : allHeaders) {
				if (h.getName().equals("Date")) {
					Date respDate = null;

					respDate = DateUtils.parseDate(h.getValue());

					server_time_stamp = respDate.getTime();

					server_timestamp_difference = server_time_stamp
							- System.currentTimeMillis();
				}

				if (h.getName().equals("X-RateLimit-Limit")) {
					server_rate_max = Integer.parseInt(h.getValue());
				}

				if (h.getName().equals("X-RateLimit-Remaining")) {
					server_rate_limit = Integer.parseInt(h.getValue());
				}

				if (h.getName().equals("X-RateLimit-Reset")) {
					server_rate_reset = Long.parseLong(h.getValue());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public User befriend(String screenName) throws TwitterException {
		// A null name is rejected up front because the name becomes part of the path. The method
		// follows the user by POST, logs the reply, parses it as the followed user and reports the
		// follow with the account and that user's id. A reply that is not a JSON object becomes
		// TwitterException.
		if (screenName == null) {
			throw new NullPointerException();
		}

		Map<String, String> vars = asMap();
		String url = getTWITTER_HOSTNAME() + "/friendships/create/"
				+ screenName + ".json";

		String html = apiPost(url, true, vars);

		Log.i("TwitterAPi", "beFriend: " + html);

		try {
			User user = new User(new JSONObject(html), null);

			PostUpService.logFollow(account, user.id);

			return user;
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	public User breakFriendship(String screenName) throws TwitterException {
		// Same flow as befriend on the destroy endpoint, reporting an unfollow. A null name is not
		// rejected here and is put into the path as the text null.
		Map<String, String> vars = asMap();
		String url = getTWITTER_HOSTNAME() + "/friendships/destroy/"
				+ screenName + ".json";

		String html = apiPost(url, true, vars);

		try {
			User user = new User(new JSONObject(html), null);

			PostUpService.logUnFollow(account, user.id);

			return user;
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	public User blockUser(String screenName) throws TwitterException {
		// Both block methods post an empty form to the path built from the screen name and parse
		// the reply as a user object.
		Map<String, String> vars = asMap();

		String url = getTWITTER_HOSTNAME() + "/blocks/create/" + screenName
				+ ".json";

		String html = apiPost(url, true, vars);

		try {
			return new User(new JSONObject(html), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	public User unblockUser(String screenName) throws TwitterException {
		Map<String, String> vars = asMap();

		String url = getTWITTER_HOSTNAME() + "/blocks/destroy/" + screenName
				+ ".json";

		String html = apiPost(url, true, vars);

		try {
			return new User(new JSONObject(html), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	public void createFavorite(long status_id) {
		// The reply is ignored. Any failure, including a TwitterException from apiPost, is wrapped
		// in a new TwitterException.
		Map<String, String> vars = asMap();

		try {
			apiPost(getTWITTER_HOSTNAME() + "/favorites/create/"
					+ status_id + ".json", true, vars);
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}
	}

	private String date(Date since) {
		// Formats the date as GMT text with the deprecated Date.toGMTString. A null date stays
		// null, and apiGet leaves null values out of the query string.
		return (since == null) ? null : since.toGMTString();
	}

	/**
	 * Always returns true, because the reply body is not checked; only an exception signals
	 * failure.
	 */
	public boolean destroyDirectMessage(long id) {
		Map<String, String> vars = asMap();

		apiPost(getTWITTER_HOSTNAME() + "/direct_messages/destroy/" + id
				+ ".json", true, vars);

		return true;
	}

	public void destroyFavorite(long status_id) {
		Map<String, String> vars = asMap();

		try {
			apiPost(getTWITTER_HOSTNAME()
					+ "/favorites/destroy/" + status_id + ".json", true, vars);
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}
	}

	public boolean reportTweet(long id) throws TwitterException {
		// Posts the id to the XML endpoint and looks for the XML not-found element. A null reply
		// makes contains throw NullPointerException.
		Map<String, String> vars = asMap("id", id + "");
		String html = apiPost(getTWITTER_HOSTNAME() + "/report_spam.xml", true,
				vars);

		if (html.contains("<error>Not found</error>")) {
			throw new TwitterException("User not found.");
		}

		return true;
	}
	
	public boolean destroyTweet(long id)
			throws TwitterException {
		// Only the not-your-status error text becomes an exception; any other error body still
		// returns true.
		Map<String, String> vars = asMap();
		String html = apiPost(getTWITTER_HOSTNAME() + "/statuses/destroy/" + id
				+ ".json", true, vars);

		if (html
				.contains("You may not delete another user's status.")) {
			throw new TwitterException(
					"You may not delete another user's status.");
		}

		return true;
	}

	private String encode(Object source) {
		// Uses URLEncoder's single-argument overload, which encodes with the platform default
		// charset; String.valueOf turns null into the text null.
		return URLEncoder.encode(String.valueOf(source));
	}

	/**
	 * API Timestamp
	 * 
	 * @return
	 */
	private long getCorrectedCurrentTimestamp() {
		// Returns Unix seconds on the server's clock. For example, local time 1,700,000,000,500 ms
		// with a difference of +2,000 gives 1,700,000,002,500 / 1000 = 1,700,000,002. Integer
		// division drops the leftover milliseconds.
		long timestamp = (System.currentTimeMillis() + TwitterApiWrapper.server_timestamp_difference) / 1000;

		return timestamp;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Core implementation of HTTP client (Twitter API)
	///////////////////////////////////////////////////////////////////////////////
	private String apiGet(String url, Map<String, String> vars,
			boolean requires_authentication, boolean disableSSL,
			Header[] headers) throws TwitterException {
		// Builds the query from non-null vars, URL-encoding each key and value and ending each
		// pair with &. For example, {count=1} turns /x.json into /x.json?count=1&. The OAuth
		// signature uses original_url, the URL without the query, and passes the same non-null
		// vars as separate parameters.
		String reqStr = null;
		String original_url = url;

		if (vars != null && vars.size() != 0) {
			url += "?";

			for (Map.Entry<String, String> e : vars.entrySet()) {
				if (e.getValue() != null) {
					url = url + encode(e.getKey()) + "=" + encode(e.getValue())
							+ "&";
				}
			}
		}

		try {
			HttpGet method = new HttpGet(url);

			// Basic credentials are added only for non-OAuth accounts. OAuth signing happens
			// further down, after the caller's headers are applied, so its Authorization header
			// replaces any Authorization header the caller supplied.
			if (requires_authentication && !use_oauth) {
				method.addHeader("Authorization", "Basic "
						+ getCredentials(this.name, this.password));
			}

			// Set before the caller's headers, so a header list can override it.
			method.setHeader("Accept-Encoding", "deflate, gzip");

			if (headers != null) {
				for (Header h : headers) {
					method.setHeader(new BasicHeader(h.getName(), h.getValue()));
				}
			}

			// Sign the request, use OAuth helper
			if (requires_authentication && use_oauth) {
				long timestamp = getCorrectedCurrentTimestamp();
				long nonce = timestamp + RAND.nextInt();
				HttpParameter[] params = null;

				// Collect the parameters for the signature
				if (vars != null && vars.size() != 0) {
					params = new HttpParameter[vars.size()];

					int c = 0;

					for (Map.Entry<String, String> e : vars.entrySet()) {
						if (e.getValue() != null) {
							params[c++] = new HttpParameter(e.getKey(), String
									.valueOf(e.getValue()));
						}
					}
				}

				String authorization_header = OAuthHelper
						.generateAuthorizationHeader("GET", original_url,
								params, String.valueOf(nonce), String
										.valueOf(timestamp), account);

				method.setHeader("Authorization", authorization_header);
			}

			HttpResponse response = null;

			// A socket timeout gets its own message. Because TwitterException is unchecked, the
			// final catch below catches that exception too and rewraps it, so callers see the
			// generic message with the timeout text inside. Other IOExceptions fall to the
			// IOException handler.
			try {
				if (enableCookies) {
					response = httpClient.execute(method);
				} else {
					response = httpClient.execute(method);
				}
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "!!! java.net.SocketTimeoutException " + e.getMessage());

				throw new TwitterException("Could not connect to " + url
						+ ". (SocketTimeout)", 1);
			}

			// A null response leaves reqStr null, which the retrying apiGet treats as a failure
			// and retries.
			if (response != null) {
				parseServerTimeStamp(response.getAllHeaders());
				reqStr = HttpTransport.getResponse(response.getEntity());
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "!!! IOException " + e.getMessage());

			throw new TwitterException("Could not connect to " + url + ":\n"
					+ e.toString(), 1);
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception " + e.toString());
			e.printStackTrace();

			throw new TwitterException("Could not connect to " + url + ":\n"
					+ e.getMessage(), 1);
		}

		return reqStr;
	}

	public Header[] getSignatureHeaders(TwitterAccount account, boolean useXML) {
		// Makes the given account current, then signs a parameterless GET of verify_credentials in
		// XML or JSON form. The URL and the signed header are returned as X-Auth-Service-Provider
		// and X-Verify-Credentials-Authorization, so another service can repeat that request to
		// check the account.
		setAccount(account);
		String url = "https://api.twitter.com/1/account/verify_credentials."
				+ (useXML ? "xml" : "json");

		long timestamp = getCorrectedCurrentTimestamp();
		long nonce = timestamp + RAND.nextInt();

		Header[] result = {
				new BasicHeader("X-Auth-Service-Provider", url),
				new BasicHeader(
						"X-Verify-Credentials-Authorization",
						OAuthHelper.generateAuthorizationHeader("GET", url,
								null, String.valueOf(nonce), String
										.valueOf(timestamp), account)) };

		return result;
	}

	public boolean followUser(String screen_name) throws TwitterException {
		// Same request and follow reporting as befriend, but returns true instead of the user; a
		// reply that is not a JSON object becomes TwitterException.
		Map<String, String> vars = asMap();
		String url = getTWITTER_HOSTNAME() + "/friendships/create/"
				+ screen_name + ".json";

		String result = apiPost(url, true, vars);

		try {
			User user = new User(new JSONObject(result), null);

			PostUpService.logFollow(account, user.id);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}

		return true;
	}

	/**
	 * Gets the direct messages sent to this user.
	 * 
	 * @return the list of direct messages.
	 * @throws TwitterException
	 */
	public List<DirectMessage> getDirectMessages() throws TwitterException {
		// Makes one unpaged request through getRecentDirectMessages.
		return getRecentDirectMessages();
	}

	/**
	 * Gets the direct messages sent to this user since the specified date.
	 * 
	 * @param since
	 *            narrows the resulting direct messages to just those sent after
	 *            this date
	 * @return the list of direct messages.
	 * @throws TwitterException
	 */
	public List<DirectMessage> getDirectMessages(Date since)
			throws TwitterException {
		// The date is sent as GMT text; a null date gives a null value, which apiGet leaves out of
		// the query.
		Map<String, String> vars = asMap("since", date(since));

		return getDirectMessages(vars);
	}

	/**
	 * Gets the direct messages sent to this user since the specified id.
	 * 
	 * @param sinceId
	 *            Returns direct messages sent after the message specified by
	 *            id.
	 * @return the list of direct messages.
	 */
	public List<DirectMessage> getDirectMessages(long sinceId)
			throws TwitterException {
		Map<String, String> vars = asMap("since_id", Long.toString(sinceId));

		return getDirectMessages(vars);
	}

	public List<DirectMessage> getDirectMessagesSent(long sinceId)
			throws TwitterException {
		Map<String, String> vars = asMap("since_id", Long.toString(sinceId));

		return getDirectMessagesSent(vars);
	}

	/**
	 * gets all user specified direct messages
	 * 
	 * @param vars
	 * @return
	 * @throws TwitterException
	 */
	private List<DirectMessage> getDirectMessages(Map<String, String> vars)
			throws TwitterException {
		// Requests page after page and concatenates them until a page holds anything other than
		// exactly 20 messages. For example, 45 messages arrive as 20, 20 and 5 in three requests,
		// and 40 messages need a third request that returns an empty page. The first request has
		// no page parameter; later ones write page 2, 3 and so on into the caller's map, changing
		// it in place.
		int currentPage = 1;
		List<DirectMessage> result = null;
		List<DirectMessage> nextpage;
		result = new ArrayList();
		int iAccount_id = new Integer(account.getAccount_id()).intValue();

		while (true) {
			String json = apiGet(getTWITTER_HOSTNAME()
					+ "/direct_messages.json", vars, true);
			nextpage = DirectMessage.getMessages(json, iAccount_id);
			result.addAll(nextpage);

			if (nextpage.size() != 20)
				break;

			currentPage += 1;
			vars.put("page", java.lang.Integer.toString(currentPage));
		}

		return result;
	}

	/**
	 * gets all direct messages sent by the user
	 * 
	 * @param vars
	 * @return
	 * @throws TwitterException
	 */
	private List<DirectMessage> getDirectMessagesSent(Map<String, String> vars)
			throws TwitterException {
		// Same paging as the received-messages loop, on the sent-messages endpoint.
		int currentPage = 1;
		List<DirectMessage> result = null;
		List<DirectMessage> nextpage;
		result = new ArrayList();
		int iAccount_id = new Integer(account.getAccount_id()).intValue();

		while (true) {
			String json = apiGet(getTWITTER_HOSTNAME()
					+ "/direct_messages/sent.json", vars, true);
			nextpage = DirectMessage.getMessages(json, iAccount_id);
			result.addAll(nextpage);

			if (nextpage.size() != 20)
				break;

			currentPage += 1;
			vars.put("page", java.lang.Integer.toString(currentPage));
		}

		return result;
	}

	// API Interface

	public List<Tweet> getFavorites() throws TwitterException {
		// Favorites of the user name this instance holds from setAccount, first page only, each
		// tweet tagged with the current account id.
		int iAccount_id = new Integer(account.getAccount_id()).intValue();

		String json = apiGet(getTWITTER_HOSTNAME() + "/favorites/"
				+ getName() + ".json", null, true);

		List<Tweet> result = Tweet.getTweets(json, iAccount_id);

		return result;
	}

	public List<Tweet> getFavorites(long page) throws TwitterException {
		int iAccount_id = new Integer(account.getAccount_id()).intValue();
		// page is sent exactly as given and is not converted.
		Map<String, String> vars = asMap("page", "" + page);

		String json = apiGet(getTWITTER_HOSTNAME() + "/favorites/"
				+ getName() + ".json", vars, true);

		List<Tweet> result = Tweet.getTweets(json, iAccount_id);

		return result;
	}

	public List<Tweet> getFavorites(String username, long page)
			throws TwitterException {
		int iAccount_id = new Integer(account.getAccount_id()).intValue();
		Map<String, String> vars = asMap("page", "" + page);

		String json = apiGet(getTWITTER_HOSTNAME() + "/favorites/"
				+ username + ".json", vars, true);

		List<Tweet> result = Tweet.getTweets(json, iAccount_id);

		return result;
	}

	/**
	 * Each of the three retweet listings fetches one page of tweets, sends page unchanged, and
	 * tags the tweets with the current account id.
	 */
	public List<Tweet> getRetweeted_by_me(long page) throws TwitterException {
		int iAccount_id = new Integer(account.getAccount_id()).intValue();
		Map<String, String> vars = asMap("page", "" + page);

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/statuses/retweeted_by_me.json", vars, true);

		List<Tweet> result = Tweet.getTweets(json, iAccount_id);

		return result;
	}

	public List<Tweet> getRetweeted_to_me(long page) throws TwitterException {
		int iAccount_id = new Integer(account.getAccount_id()).intValue();
		Map<String, String> vars = asMap("page", "" + page);

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/statuses/retweeted_to_me.json", vars, true);

		List<Tweet> result = Tweet.getTweets(json, iAccount_id);

		return result;
	}

	public List<Tweet> getRetweets_of_me(long page) throws TwitterException {
		int iAccount_id = new Integer(account.getAccount_id()).intValue();
		Map<String, String> vars = asMap("page", "" + page);

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/statuses/retweets_of_me.json", vars, true);

		List<Tweet> result = Tweet.getTweets(json, iAccount_id);

		return result;
	}

	public List<User> getFollowers(long page, String screen_name)
			throws TwitterException {
		// Cursor paging: page 0 resets the shared cursor to -1, and any other value just sends
		// whatever cursor the previous parse stored. The page number itself is never sent, so
		// pages must be fetched in order with no other paged listing in between.
		if (page == 0) {
			// Reset cursor at start
			resetCursor();
		}

		Map<String, String> vars = asMap("id", screen_name, "cursor", ""
				+ TwitterApiWrapper.current_cursor);

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/statuses/followers.json", vars, true);

		List<User> result_users = User.getUsers(json);

		return result_users;
	}

	public List<User> getSuggestedUsers(String slug) throws TwitterException {
		// The slug goes into the path as given, and one list of users is returned.
		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/users/suggestions/" + slug + ".json", null, true);

		List<User> result_users = User.getUsers(json);

		return result_users;
	}

	public List<User> getFriends(long page, String screen_name)
			throws TwitterException {
		// Same cursor rules as getFollowers, on the friends endpoint.
		if (page == 0) {
			// Reset cursor at start
			resetCursor();
		}

		Map<String, String> vars = asMap("id", screen_name, "cursor", ""
				+ TwitterApiWrapper.current_cursor);

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/statuses/friends.json", vars, true);

		List<User> result_users = User.getUsers(json);

		return result_users;
	}

	public List<User> getSearchUsers(long page, String screen_name)
			throws TwitterException {
		// Sends page + 1, so page 0 requests page=1, with 20 users per page. Twitter accounts pass
		// the parameters as vars, so they are included in the OAuth signature; other services get
		// them pasted into the URL, and the signer receives no params.
		List<User> result_users = null;

		if (account.isTwitter()) {
			Map<String, String> vars = asMap("per_page", "20", "q", screen_name,
					"page", "" + ((long) page + 1));

			String json = apiGet(getTWITTER_HOSTNAME()
					+ "/users/search.json", vars, true);
			result_users = User.getUsers(json);
		} else {
			String json = apiGet(getTWITTER_HOSTNAME()
					+ "/users/search.json?per_page=20&q="
					+ URLEncoder.encode(screen_name) + "&page="
					+ ((long) page + 1), null, true);
			result_users = User.getUsers(json);
		}

		return result_users;
	}

	public String getName() {
		return name;
	}

	/**
	 * Gets the remaining number of API calls.
	 * 
	 * @return ratelimitstatus the rate limit status
	 */
	public int getRateLimitStatus() {
		// Returns 10 by default, and 100 for hosts whose URL lacks twitter.com without asking
		// them. Otherwise it returns remaining_hits from one unretried request. Every failure,
		// including a missing or non-JSON reply, is swallowed and leaves the default of 10.
		int response = 10;

		if (!getTWITTER_HOSTNAME().contains("twitter.com")) {
			// other services
			response = 100;
		} else {
			try {
				String json = apiGetNoRetry(getTWITTER_HOSTNAME()
						+ "/account/rate_limit_status.json", null, true);

				try {
					Log.i("Twitter", "ratelimit: " + json);

					JSONObject obj = new JSONObject(json);
					response = obj.getInt("remaining_hits");
				} catch (JSONException e) {
					throw new TwitterException(e);
				}
			} catch (Exception ex) {
			}
		}

		return response;
	}

	/**
	 * Gets the remaining number of API calls, errors are passed on.
	 * 
	 * @return ratelimitstatus the rate limit status
	 * @throws TwitterException
	 */
	public int getRateLimitStatusUncaught() {
		// Like getRateLimitStatus, but request failures reach the caller. If the first reply fails
		// to parse, the retrying apiGet is called once more; if that reply also fails, the first
		// parse error is thrown.
		int response = 10;

		if (!getTWITTER_HOSTNAME().contains("twitter.com")) {
			// other services
			response = 100;
		} else {
			String json = apiGetNoRetry(getTWITTER_HOSTNAME()
					+ "/account/rate_limit_status.json", null, true);

			try {
				Log.i("Twitter", "ratelimit: " + json);

				JSONObject obj = new JSONObject(json);
				response = obj.getInt("remaining_hits");
			} catch (JSONException e) {
				try {
					json = apiGet(getTWITTER_HOSTNAME()
							+ "/account/rate_limit_status.json", null, true);

					JSONObject obj = new JSONObject(json);
					response = obj.getInt("remaining_hits");
				} catch (JSONException e2) {
					throw new TwitterException(e);
				}
			}
		}

		return response;
	}

	/**
	 * Gets the most recent direct messages sent to the authenticating user.
	 * 
	 * @return the list of direct messages
	 * @throws TwitterException
	 */
	public List<DirectMessage> getRecentDirectMessages()
			throws TwitterException {
		// One page only, unlike the paged getDirectMessages overloads that take a date or an id.
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url = getTWITTER_HOSTNAME() + "/direct_messages.json";

		String json = apiGet(url, null, true);

		List<DirectMessage> result = DirectMessage.getMessages(json, account_id);

		return result;
	}

	public List<Tweet> getMentions() throws TwitterException {
		// The mention queries all read statuses/mentions and tag the tweets with the current
		// account id; they differ only in the optional since, since_id or max_id parameter.
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url = getTWITTER_HOSTNAME() + "/statuses/mentions.json";

		String json = apiGet(url, null, true);
		List<Tweet> result = Tweet.getTweets(json, account_id);

		return result;
	}

	public List<Tweet> getMentions(Date since) throws TwitterException {
		// A null date gives a null since value, which apiGet leaves out, so the request behaves
		// like getMentions().
		Map<String, String> vars = asMap("since", date(since));
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url = getTWITTER_HOSTNAME() + "/statuses/mentions.json";

		String json = apiGet(url, vars, true);
		List<Tweet> result = Tweet.getTweets(json, account_id);

		return result;
	}

	public List<Tweet> getMentionsBefore(int count, long max_id)
			throws TwitterException {
		// Sends max_id - 1 so the reply stops below the given id; for example 500 asks for ids up
		// to 499.
		Map<String, String> vars = asMap("max_id", (max_id - 1), "count", count);
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url = getTWITTER_HOSTNAME() + "/statuses/mentions.json";

		String json = apiGet(url, vars, true);
		List<Tweet> result = Tweet.getTweets(json, account_id);

		return result;
	}

	/**
	 * Fetch Twitter mentions since last ID
	 * 
	 * @param since_id
	 * @return
	 * @throws TwitterException
	 */
	public List<Tweet> getMentions(long since_id) throws TwitterException {
		int account_id = new Integer(account.getAccount_id()).intValue();
		Map<String, String> vars = asMap("since_id", "" + since_id);
		String url = getTWITTER_HOSTNAME() + "/statuses/mentions.json";

		String json = apiGet(url, vars, true);
		List<Tweet> result = Tweet.getTweets(json, account_id);

		return result;
	}

	/**
	 * Gets the tweet with the given id.
	 * 
	 * @return the tweet
	 * @throws TwitterException
	 */
	public Tweet getTweet(long status_id) throws TwitterException {
		String url = getTWITTER_HOSTNAME() + "/statuses/show/" + status_id
				+ ".json";
		// Authenticated fetch of a single status, parsed together with its embedded user.
		String json = apiGet(url, null, true);

		try {
			return new Tweet(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Gets the latest tweet by the given user.
	 * 
	 * @return the latest tweet by the given user.
	 * @throws TwitterException
	 */
	public Tweet getTweet(String screen_name) throws TwitterException {
		List<Tweet> result;

		// Asks the user's timeline for one tweet without authentication. An empty reply gives an
		// empty list, and result.get(0) then throws IndexOutOfBoundsException.
		int account_id = new Integer(account.getAccount_id()).intValue();
		assert screen_name != null;

		Map<String, String> vars = asMap("count", 1);
		String url = getTWITTER_HOSTNAME() + "/statuses/user_timeline/"
				+ screen_name + ".json";
		String json = apiGet(url, vars, false);

		result = Tweet.getTweets(json, account_id);

		return result.get(0);
	}

	/**
	 * Gets the user id of the authenticated user
	 * 
	 * @return the numeric ID of this user.
	 * @throws TwitterException
	 */
	public long getUserId() {
		long id = -1;
		// Looks up this instance's user name through show, so it costs one request and throws
		// whatever show throws; the -1 initial value is always overwritten by user.id.
		User user = show(this.getName());

		id = user.id;

		return id;
	}

	/**
	 * Gets the most recent statuses posted by the authenticating user and
	 * that user's friends.
	 * 
	 * @return the list of statuses of the authenticating user and the user's
	 *         friends
	 * @throws TwitterException
	 */
	public List<Tweet> getUserTimeline(String id, Integer count, long since_id)
			throws TwitterException {
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url;

		Map<String, String> vars;

		// since_id is sent only when positive, so 0 or -1 requests the newest page.
		if (since_id > 0) {
			vars = asMap("count", count, "since_id", since_id);
		} else {
			vars = asMap("count", count);
		}

		// Requests are signed only when both a user name and a password are set; otherwise they go
		// out without authentication.
		boolean authenticated = true;

		if (this.getName() == null || this.password == null) {
			authenticated = false;
		}

		String json = null;

		// Accounts for which isWozai is true read friends_timeline without the id; all others read
		// home_timeline with the id in the path.
		if (!account.isWozai()) {
			url = getTWITTER_HOSTNAME() + "/statuses/home_timeline/" + id
					+ ".json";

			json = apiGet(url, vars, authenticated);
		} else {
			// Wozai Service
			url = getTWITTER_HOSTNAME() + "/statuses/friends_timeline.json";

			json = apiGet(url, vars, authenticated);
		}

		// The retrying apiGet throws rather than return null, so json is non-null here. The
		// not-authorized text is checked before parsing because Tweet.getTweets expects an array.
		if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		}

		// nonce
		if (json.contains("error\":\"Invalid / used nonce")) {
			// The retrying apiGet only retries a used-nonce reply from its first attempt, so a
			// second used-nonce reply gets one more request here, always against home_timeline
			// with the id.
			Log
					.i(
							TAG,
							"first attempt return Invalid / used nonce - trying a second time before giving up");

			json = apiGet(getTWITTER_HOSTNAME() + "/statuses/home_timeline/"
					+ id + ".json", vars, authenticated);

			if (json.contains("error\":\"Not authorized")) {
				throw new TwitterException("Not authorized", 6);
			}
		}

		return Tweet.getTweets(json, account_id);
	}

	/**
	 * Gets the most recent statuses posted by the authenticating user and
	 * that user's friends. (max-id)
	 * 
	 * @return the list of statuses of the authenticating user and the user's
	 *         friends
	 * @throws TwitterException
	 */
	public List<Tweet> getUserTimelineBefore(String id, Integer count,
			long max_id) throws TwitterException {
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url;

		Map<String, String> vars;

		// Sends max_id - 1 to friends_timeline to get the older page; for example max_id 1000 asks
		// for ids up to 999.
		vars = asMap("count", count, "max_id", (max_id - 1));

		boolean authenticated = true;

		if (this.getName() == null || this.password == null) {
			authenticated = false;
		}

		String json = null;
		url = getTWITTER_HOSTNAME() + "/statuses/friends_timeline.json";

		json = apiGet(url, vars, authenticated);

		if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		}

		return Tweet.getTweets(json, account_id);
	}

	/**
	 * Gets the most recent statuses posted by the user (max-id)
	 * 
	 * @return the list of statuses of the users profile
	 * @throws TwitterException
	 */
	public List<Tweet> getUserTimelineBeforeProfile(String id, Integer count,
			long max_id) throws TwitterException {
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url;

		Map<String, String> vars;

		// Same max_id rule as getUserTimelineBefore, applied to the user_timeline of the given id.
		vars = asMap("count", count, "max_id", (max_id - 1));

		boolean authenticated = true;

		if (this.getName() == null || this.password == null) {
			authenticated = false;
		}

		String json = null;
		url = getTWITTER_HOSTNAME() + "/statuses/user_timeline/" + id + ".json";

		json = apiGet(url, vars, authenticated);

		if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		}

		return Tweet.getTweets(json, account_id);
	}

	/**
	 * Gets the most recent statuses posted by the user
	 * 
	 * @return the list of statuses of the users profile
	 * @throws TwitterException
	 */
	public List<Tweet> getUserTimelineforProfile(String id, Integer count,
			long since_id) throws TwitterException {
		int account_id = new Integer(account.getAccount_id()).intValue();
		String url;

		Map<String, String> vars;

		// Newer tweets of one user's timeline; since_id is sent only when positive.
		if (since_id > 0) {
			vars = asMap("count", count, "since_id", since_id);
		} else {
			vars = asMap("count", count);
		}

		boolean authenticated = true;

		if (this.getName() == null || this.password == null) {
			authenticated = false;
		}

		String json = null;
		url = getTWITTER_HOSTNAME() + "/statuses/user_timeline/" + id + ".json";

		json = apiGet(url, vars, authenticated);

		if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		}

		return Tweet.getTweets(json, account_id);
	}

	/**
	 * Test if two user (a and b) are following each other and returns relation
	 * status code.
	 * 
	 * @param a
	 *            the user a to be friends
	 * @param b
	 *            the user b to be friends
	 * 
	 * @return 1, if user a follows user b. 2, if user b follows user a, 3, if a
	 *         & b follow each other 0, if no relation ship exists between a &
	 *         b
	 */
	public int isFriendship(String a, String b) throws TwitterException {
		// Both flags come from the relationship's source entry: following means a follows b, and
		// followed_by means b follows a. Both true gives 3, only following gives 1, only
		// followed_by gives 2, and neither gives 0; for example following=true, followed_by=false
		// gives 1.
		int response = 0;

		Map<String, String> vars = asMap("source_screen_name", a,
				"target_screen_name", b);
		String url = getTWITTER_HOSTNAME() + "/friendships/show.json";

		String json = apiGet(url, vars, true);

		// Requests once more when the reply still reports a used nonce after apiGet's own retry.
		if (json == null || json.contains("Invalid / used nonce")) {
			json = apiGet(url, vars, true);
		}

		try {
			JSONObject obj = new JSONObject(json);

			boolean a_follows_b = obj.getJSONObject("relationship")
					.getJSONObject("source").getBoolean("following");
			boolean b_follows_a = obj.getJSONObject("relationship")
					.getJSONObject("source").getBoolean("followed_by");

			if (a_follows_b && b_follows_a) {
				response = 3;
			} else if (a_follows_b) {
				response = 1;
			} else if (b_follows_a) {
				response = 2;
			} else {
				response = 0;
			}
		} catch (JSONException e) {
			Log.i(TAG, "json page: " + json);
			throw new TwitterException(e);
		}

		return response;
	}

	public boolean isLoginCorrect() throws TwitterException {
		// True unless the reply contains the could-not-authenticate text. Request failures surface
		// as TwitterException from apiGet rather than as false.
		boolean response = true;

		String url = getTWITTER_HOSTNAME()
				+ "/account/verify_credentials.json";

		String result = apiGet(url, null, true);

		if (result == null) {
			result = apiGet(url, null, true);
		}

		if (result == null || result.contains("Could not authenticate")) {
			Log.i(TAG, "Authentication failed");
			response = false;
		}

		return response;
	}

	public boolean leaveUser(String user) throws TwitterException {
		// Posts to notifications/leave for the user and returns true whenever no exception occurs.
		Map<String, String> vars = asMap();

		String url = getTWITTER_HOSTNAME() + "/notifications/leave/" + user
				+ ".json";
		apiPost(url, true, vars);

		return true;
	}

	/**
	 * Sends a new direct message to the specified user from the authenticating
	 * user.
	 * 
	 * @param user
	 *            the user to whom send the direct message
	 * @param text
	 *            the text to send
	 * @return the sent message
	 * @throws TwitterException
	 */
	public DirectMessage sendMessage(TwitterAccount _account, String user,
			String text) throws TwitterException {
		// A non-null account replaces the shared account before sending, so it stays current for
		// later calls on every instance.
		if (_account != null) {
			setAccount(_account);
		}

		Map<String, String> vars = asMap("user", user, "text", text);

		String html = apiPost(getTWITTER_HOSTNAME()
				+ "/direct_messages/new.json", true, vars);

		// The not-following error becomes a TwitterException carrying the recipient's name; any
		// other reply must parse as the sent message.
		if (html != null
				&& html
						.contains("You cannot send messages to users who are not following you")) {
			throw new TwitterException(user, 14);
		}

		try {
			return new DirectMessage(new JSONObject(html));
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Sends a new reply
	 * 
	 */
	public Tweet sendReply(TwitterAccount acc, String text,
			long in_reply_to_status_id, boolean usegps, double latitude,
			double longitude, long place_id) throws TwitterException {
		if (acc != null) {
			setAccount(acc);
		}

		Map<String, String> vars = asMap("status", text,
				"in_reply_to_status_id", new Long(in_reply_to_status_id)
						.toString(), "source", "twidroid");

		// With GPS on, a place id of 0 sends raw lat and long; any other place id is sent instead
		// of coordinates.
		if (usegps) {
			if (place_id == 0) {
				vars.put("lat", String.valueOf(latitude));
				vars.put("long", String.valueOf(longitude));
			} else {
				vars.put("place_id", String.valueOf(place_id));
			}
		}

		// A duplicate-status reply becomes its own exception; any other reply must parse as the
		// created tweet.
		String html = apiPost(getTWITTER_HOSTNAME()
				+ "/statuses/update.json", true, vars);

		// Handle errors
		if (html != null
				&& html.contains("error\":\"Status is a duplicate.")) {
			throw new TwitterException("Status is a duplicate.", 11);
		}

		try {
			return new Tweet(new JSONObject(html), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Gets detailed information about the specified user.
	 * 
	 * @param id
	 *            the screen name of the user to retrieve.
	 * @return the user
	 * @throws TwitterException
	 *             when Twitter service or network is unavailable, or the user
	 *             does not exist
	 */
	public User show(String id) throws TwitterException {
		// Known error texts become exceptions before parsing: unavailable server, not found, over
		// capacity and suspended user. A suspended user gets the same code as not found.
		Map<String, String> vars = asMap("screen_name", id);

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/users/show.json", vars, true);

		if (json
				.contains("HTTP Server Error 503 / No available server to handle this request")) {
			throw new TwitterException(
					"No available server to handle this request", 7);
		} else if (json.contains("\"error\":\"Not found\"")) {
			// user not found. Throw an exception
			throw new TwitterException(json, 5);
		} else if (json.contains("Twitter / Over capacity")) {
			// Twitter is offline. Throw an exception
			throw new TwitterException(json, 9);
		} else if (json.contains("\"error\":\"User has been suspended")) {
			// User suspended
			throw new TwitterException(json, 5);
		}

		try {
			return new User(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new TwitterException(e.toString(), 1);
		}
	}

	/*
	 * Shows your own account
	 */
	public User showAuthenticated() throws TwitterException {
		// Same checks as show, plus the could-not-authenticate text, applied to verify_credentials
		// for the current account.
		String url = getTWITTER_HOSTNAME()
				+ "/account/verify_credentials.json";

		// Single attempt through the core apiGet, so a null body reaches the contains checks
		// below.
		String json = apiGet(url, null, true, false, null);

		if (json
				.contains("HTTP Server Error 503 / No available server to handle this request")) {
			throw new TwitterException(
					"No available server to handle this request", 7);
		} else if (json.contains("Could not authenticate")) {
			// verify credentials failed... Throw an exception
			throw new TwitterException(json, 13);
		} else if (json.contains("\"error\":\"Not found\"")) {
			// user not found. Throw an exception
			throw new TwitterException(json, 5);
		} else if (json.contains("Twitter / Over capacity")) {
			// Twitter is offline. Throw an exception
			throw new TwitterException(json, 9);
		} else if (json.contains("\"error\":\"User has been suspended")) {
			// User suspended
			throw new TwitterException(json, 5);
		}

		try {
			return new User(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new TwitterException(e.toString(), 5);
		}
	}

	/**
	 * update location
	 * 
	 * @param text
	 * @throws TwitterException
	 */
	public boolean updateLocation(String text) throws TwitterException {
		// Text over 160 characters is rejected locally before any request; for example 161
		// characters throws IllegalArgumentException.
		if (text.length() > 160) {
			throw new IllegalArgumentException(
					"Status text must be 160 characters or less");
		}

		Map<String, String> vars = asMap("location", text, "source", "twidroid");

		apiPost(getTWITTER_HOSTNAME()
				+ "/account/update_location.json", true, vars);

		return true;
	}

	/**
	 * update bio
	 * 
	 * @param text
	 * @throws TwitterException
	 */
	public boolean updateBio(String text) throws TwitterException {
		// Both profile updates post one field to update_profile and return true without reading
		// the reply.
		Map<String, String> vars = asMap("description", text);

		apiPost(getTWITTER_HOSTNAME()
				+ "/account/update_profile.json", true, vars);

		return true;
	}

	/**
	 * update url
	 * 
	 * @param text
	 * @throws TwitterException
	 */
	public boolean updateUrl(String text) throws TwitterException {
		Map<String, String> vars = asMap("url", text);

		apiPost(getTWITTER_HOSTNAME()
				+ "/account/update_profile.json", true, vars);

		return true;
	}

	/**
	 * Updates the authenticating user's status. If parsing the response
	 * fails, the update is sent a second time.
	 * 
	 * @param text
	 *            the text of your status update
	 * @return the latest status
	 * @throws TwitterException
	 */

	public Tweet sendTweet(TwitterAccount _account, String text,
			boolean usegps, double latitude, double longitude, long place_id)
					throws TwitterException {
		// The form is built before setAccount runs; only the host and the signing credentials
		// depend on a newly passed account.
		Map<String, String> vars = asMap("status", text, "source", "twidroid");

		if (_account != null) {
			setAccount(_account);
		}

		if (usegps) {
			if (place_id == 0) {
				vars.put("lat", String.valueOf(latitude));
				vars.put("long", String.valueOf(longitude));
			} else {
				vars.put("place_id", String.valueOf(place_id));
			}
		}

		String html = apiPost(getTWITTER_HOSTNAME()
				+ "/statuses/update.json", true, vars);

		if (html != null && html.contains("Status is a duplicate")) {
			throw new TwitterException("Status is a duplicate", 11);
		}

		// If the reply is not a JSON object, the same update is posted once more. The duplicate
		// check on the second reply catches the case where the first post was accepted, and any
		// failure of the second attempt is wrapped.
		try {
			return new Tweet(new JSONObject(html), null);
		} catch (JSONException e) {
			try {
				html = apiPost(getTWITTER_HOSTNAME()
						+ "/statuses/update.json", true, vars);

				if (html != null && html.contains("Status is a duplicate")) {
					throw new TwitterException("Status is a duplicate", 11);
				}

				return new Tweet(new JSONObject(html), null);
			} catch (Exception ex) {
				throw new TwitterException(ex);
			}
		}
	}

	public Tweet sendReTweet(TwitterAccount _account, long tweet_id)
			throws TwitterException {
		if (_account != null) {
			setAccount(_account);
		} else {
			Log.i(TAG, "Native retweet with default account");
		}

		Map<String, String> vars = asMap("source", "twidroid");

		String html = apiPost(getTWITTER_HOSTNAME() + "/statuses/retweet/"
				+ tweet_id + ".json", true, vars);

		// A null reply, a share-validation failure and a not-found reply map to distinct
		// exceptions, and a reply that fails to parse is also reported as already retweeted.
		if (html == null) {
			throw new TwitterException("Connection failed.", 1);
		} else if (html.contains("Share validations failed")) {
			throw new TwitterException("Already retweeted.", 10);
		} else if (html.contains("error\":\"Not found")) {
			throw new TwitterException("Already retweeted.", 8);
		}

		try {
			return new Tweet(new JSONObject(html), null);
		} catch (JSONException e) {
			throw new TwitterException("Already retweeted.", 8);
		}
	}

	public SavedSearch saveSearch(String query) throws TwitterException {
		// Both recognised error texts produce the same message; any other reply is passed to
		// SavedSearch.getSavedSearch.
		Map<String, String> vars = asMap("query", query);

		String html = apiPost(getTWITTER_HOSTNAME()
				+ "/saved_searches/create.json", true, vars);

		if (html.contains("error\":\"Not found")) {
			throw new TwitterException(
					"There was an error creating your search.");
		} else if (html.contains("There was an error creating your search.")) {
			throw new TwitterException(
					"There was an error creating your search.");
		}

		return SavedSearch.getSavedSearch(html);
	}

	public String getSavedSearches() {
		// Returns the raw JSON of the saved searches and leaves parsing to the caller.
		String html = apiGet(getTWITTER_HOSTNAME()
				+ "/saved_searches.json", null, true);

		return html;
	}

	public void saveSearchDelete(long id) throws TwitterException {
		Map<String, String> vars = asMap();

		String html = apiPost(getTWITTER_HOSTNAME()
				+ "/saved_searches/destroy/" + id + ".json", true, vars);

		if (html.contains("error\":\"Not found")) {
		}
	}

	public void updateProfileImage(Activity ctx, String filename,
			String image_cache_path) throws IOException, URISyntaxException,
			TwitterException, JSONException {

		// A timestamped temp JPEG in the cache directory receives the resized picture; for
		// example, a cache path /x/ gives /x/temp_<millis>.jpg.
		String tmp_filename = image_cache_path + "temp_"
				+ System.currentTimeMillis() + ".jpg";

		try {
			// filename is the media store name
			Uri uri = Uri.parse(filename);
			// filename is a content URI. If the media store knows it, its orientation column
			// supplies the rotation passed to the resizer; otherwise 0 is used.
			Cursor c = ctx.managedQuery(uri, null, null, null, null);
			int orientation = 0;

			if (c.getCount() > 0) {
				Log.i(TAG,
						"Image found in Media Library - using media library data ");

				c.moveToFirst();
				Log.i(TAG, "Rotation:  "
						+ c.getString(c.getColumnIndex("orientation")));
				orientation = c.getInt(c.getColumnIndex("orientation"));
			}

			// The image is resized to fit within 700 by 700. If resizing reports failure, or
			// anything in this block throws, the original URI is uploaded unchanged.
			int size = 700;

			ParcelFileDescriptor pfd = ctx.getContentResolver()
					.openFileDescriptor(Uri.parse(filename), "r");
			try {
				if (!ImageCache.resizeImageJPG(pfd, 
						tmp_filename, size, size, orientation)) {
					// use original file
					tmp_filename = filename;
				}
			} finally {
				pfd.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

			// copy failed, use original file
			tmp_filename = filename;
		}

		HttpResponse response = null;
		int timeOut = 20000; // milliseconds
		// retry_counter 1 allows two attempts. After a failed first attempt the counter is 1, so
		// it drops to 0 and the loop runs again; after a failed second attempt it is 0 and the
		// loop ends.
		int retry_counter = 1; // !!! Attempts = n+1

		// The 20-second socket timeout is set on the shared httpClient and stays in effect for
		// later requests.
		httpClient.getParams().setParameter("http.socket.timeout",
				new Integer(timeOut));

		// Upload profile image, if it fails retry up to retry_counter times
		while (true) {
			FileInputStream inputstream = null;

			// A content URI, which means the unchanged original, is read through the content
			// resolver; a temp file path is opened directly. Each attempt opens a fresh stream
			// because the previous one was consumed and closed.
			if (tmp_filename.startsWith("content:")) {
				ParcelFileDescriptor pfd = ctx.getContentResolver()
						.openFileDescriptor(Uri.parse(tmp_filename), "r");

				inputstream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

			} else {
				inputstream = new FileInputStream(tmp_filename);
			}

			final MultipartEntity reqEntity = new MultipartEntity();
			final ByteArrayBody body = new ByteArrayBody(inputstream,
					"image/jpg", "profile_image_"
							+ System.currentTimeMillis() + ".jpg");
			reqEntity.addPart("image", body);

			HttpPost post = new HttpPost(new URI(getTWITTER_HOSTNAME()
					+ "/account/update_profile_image.xml"));

			// OAuth signs the upload URL with no parameters because the multipart body is not
			// form-encoded; Basic auth uses this instance's credentials.
			if (account.isOAUTH()) {
				long timestamp = getCorrectedCurrentTimestamp();
				long nonce = timestamp + RAND.nextInt();
				String upload_url = getTWITTER_HOSTNAME()
						+ "/account/update_profile_image.xml";

				String authorization_header = OAuthHelper
						.generateAuthorizationHeader("POST", upload_url,
								null, String.valueOf(nonce), String
										.valueOf(timestamp), account);

				post.setHeader("Authorization", authorization_header);
			} else {
				post.addHeader("Authorization", "Basic " + getCredentials(name, password));
			}

			post.setEntity(reqEntity);

			Log.i(TAG, "Try to upload profile image #" + retry_counter);

			// Consuming the entity releases the connection for reuse. Errors are only printed, so
			// the status check below decides whether to retry, and the stream is closed on every
			// path.
			try {
				response = httpClient.execute(post);
				if (response.getEntity() != null)
					response.getEntity().consumeContent(); // frees the pooled connection
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				inputstream.close();
			}

			// Stop once the upload succeeded
			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				break;
			}

			if (retry_counter <= 0)
				break;
			retry_counter--;
		}

		// The temp file is deleted only when one was actually uploaded; the original is never
		// deleted.
		if (!tmp_filename.equals(filename)) {
			new File(tmp_filename).delete();
		}

		// The last attempt's response decides the outcome: no response, or a status other than
		// 200, throws.
		if (response == null) {
			throw new TwitterException("Upload failed", 1);
		}

		if (response.getStatusLine().getStatusCode() != 200) {
			Log.i(TAG, response.getStatusLine().getReasonPhrase());
			throw new TwitterException("Upload failed", 1);
		}
	}

	/**
	 * Multipart part that streams an InputStream in 8 KB chunks instead of holding the bytes in
	 * memory.
	 */
	private class ByteArrayBody extends AbstractContentBody {
		byte[] buffer = new byte[8192];
		private final String fileName;
		InputStream is;

		public ByteArrayBody(InputStream is, String mimeType, String fileName) {
			super(mimeType);
			this.is = is;
			this.fileName = fileName;
		}

		@Override
		public String getCharset() {
			return null;
		}

		@Override
		public long getContentLength() {
			// The length is whatever available() reports at this moment, or 0 when that call
			// throws.
			long l = 0;
			try {
				l = is.available();
			} catch (IOException e) {
			}
			return l;
		}

		@Override
		public String getFilename() {
			return fileName;
		}

		@Override
		public String getTransferEncoding() {
			return "binary";
		}

		@Override
		public void writeTo(OutputStream out, int mode) throws IOException,
				MimeException {
			// Copies until read returns 0 or -1, logging progress against the available() count
			// taken at the start.
			int total = is.available();
			int cur = 0;
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				cur += count;
				Log.i(TAG, cur + " of " + total + " bytes written");
			}
		}
	}

	/**
	 * Alternative form POST using HttpURLConnection (HTTPS if SSL is enabled
	 * or forced)
	 * 
	 */
	public String postAlternativeXXXXX(String http_url,
			boolean requires_authentication, Map<String, String> _vars,
			boolean forcessl) throws TwitterException {
		// Form POST through HttpURLConnection instead of httpClient, with Basic authentication
		// only; a null _vars fails in the loop below.
		String result = null;

		// Work out the parameters to send when we connect to the URL.
		StringBuilder strBuilder = new StringBuilder();

		// Encodes every entry as key=value&, in map order; for example {a=1, b=x y} gives
		// a=1&b=x+y&. URLEncoder output is ASCII, so strBuilder.length() equals the number of
		// bytes written, which keeps Content-Length correct.
		for (String key : _vars.keySet()) {
			String val = encode(_vars.get(key));

			strBuilder.append(encode(key));
			strBuilder.append('=');
			strBuilder.append(val);
			strBuilder.append('&');
		}

		// HTTP
		if (enableSSL || forcessl) {
			// SSL HTTPS implementation
			HttpsURLConnection httpsurlconnection;

			try {
				URL url = new URL(http_url);
				// HTTPS is chosen when the account enables SSL or the caller forces it. For an
				// http URL the cast throws ClassCastException, which none of the catches here
				// handle.
				httpsurlconnection = (HttpsURLConnection) url.openConnection();

				httpsurlconnection.setDoOutput(true);
				httpsurlconnection.setRequestMethod("POST");
				httpsurlconnection.setReadTimeout(timeOutMilliSecs);
				httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);

				// URL encoded information/parameters
				httpsurlconnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// If Basic Authentication is required then add the header
				if (requires_authentication) {
					// Only Basic authentication exists on this path; the request is not
					// OAuth-signed.
					setBasicAuthentication(this.getName(), this.password,
							httpsurlconnection);
				}

				// Defined content lenght of the data we're about to transmit
				httpsurlconnection.setRequestProperty("Content-Length", ""
						+ strBuilder.length());

				OutputStream os = httpsurlconnection.getOutputStream();
				os.write(strBuilder.toString().getBytes());
				os.flush();

				result = toString(httpsurlconnection.getInputStream());

				close(os);
				httpsurlconnection.disconnect();
			} catch (MalformedURLException ex) {
				// In the HTTPS branch, URL and I/O errors are printed and the method returns null.
				ex.printStackTrace();
				result = null;
			} catch (IOException ex) {
				ex.printStackTrace();
				result = null;
			}
		} else {
			// connect using plain HTTP.
			HttpURLConnection httpurlconnection;

			try {
				URL url = new URL(http_url);
				httpurlconnection = (HttpURLConnection) url.openConnection();

				httpurlconnection.setRequestMethod("POST");
				httpurlconnection.setDoOutput(true);

				// URL encoded information/parameters
				httpurlconnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// Timeout
				httpurlconnection.setReadTimeout(timeOutMilliSecs);
				httpurlconnection.setConnectTimeout(connectTimeOutMilliSecs);

				// If Basic Authentication is required then add the header
				if (requires_authentication) {
					setBasicAuthentication(this.getName(), this.password,
							httpurlconnection);
				}

				// Defined content length of the data we're about to transmit
				httpurlconnection.setRequestProperty("Content-Length", ""
						+ strBuilder.length());

				OutputStream ostream = httpurlconnection.getOutputStream();
				ostream.write(strBuilder.toString().getBytes());

				close(ostream);

				result = toString(httpurlconnection.getInputStream());

				// !!!!! Disconnect
				httpurlconnection.disconnect();
			} catch (SocketTimeoutException e) {
				// In the plain branch, errors become TwitterException. HttpURLConnection reports
				// an error status such as 404 as FileNotFoundException from getInputStream, and
				// that case is given the login-failed message.
				throw new TwitterException("Connection timed out.", 1);
			} catch (FileNotFoundException e) {
				throw new TwitterException("Login failed.", 3);
			} catch (IOException e) {
				throw new TwitterException("Could not connect to " + http_url
						+ ":\n" + e.getMessage(), 1);
			}
		}

		return result;
	}

	public boolean isBlocked(String screen_name) throws TwitterException {
		// Any reply without the not-blocking text counts as blocked, including error replies.
		String json = apiGet(getTWITTER_HOSTNAME() + "/blocks/exists/"
				+ screen_name + ".json", null, true);

		return !json.contains("You are not blocking this user");
	}

	public void listUnsubscribe(TwitterList list) {
		// POSTs _method=DELETE to the subscribers URL to remove the subscription; listSubscribe
		// posts to the same URL without it.
		Map<String, String> vars = asMap("_method", "DELETE");

		apiPost(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/"
				+ list.getListname() + "/subscribers.json", true, vars);
	}

	public void listSubscribe(TwitterList list) {
		Map<String, String> vars = asMap();

		apiPost(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/"
				+ list.getListname() + "/subscribers.json", true, vars);
	}

	public List<TwitterList> getUserLists(String screen_name) {
		// Both list listings parse through TwitterList.getLists, which also moves the shared
		// cursor to next_cursor.
		String json = apiGet(getTWITTER_HOSTNAME() + "/" + screen_name
				+ "/lists.json", null, true);

		return TwitterList.getLists(json);
	}

	public List<TwitterList> getUsersSubscriptions(String screen_name) {
		String json = apiGet(getTWITTER_HOSTNAME() + "/" + screen_name
				+ "/lists/subscriptions.json", null, true);

		return TwitterList.getLists(json);
	}

	/**
	 * Loads the channel lists, from the cache file if it is recent enough
	 * 
	 * @param image_cache_path
	 * @return
	 */
	public static TwitterListArray getChannels(String image_cache_path) {
		// Uses channels.json from the cache directory when it is newer than 12 hours and not
		// empty; otherwise it downloads the list anonymously and rewrites the file first.
		// lastModified is 0 for a missing file, so the age test alone already forces a download in
		// that case. I/O errors leave the result empty, while parse errors from getLists propagate
		// as TwitterException.
		TwitterListArray result = new TwitterListArray();
		result.clear();

		try {
			File f = new File(image_cache_path + "channels.json");
			String json;

			// refresh the cache if it is outdated, missing or empty
			if (f.lastModified() < System.currentTimeMillis()
					- CHANNELS_CACHE_EXPIRE || !f.exists() || f.length() == 0) {
				json = HttpTransport.apiGet(HttpTransport.httpClient,
						"http://api.appvendor.example/intro/channels/channels.json",
						HttpTransport.asMap("Accept", "application/json"));

				// The downloaded text is written as UTF-8 bytes through a 2 KB buffer.
				InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
				FileOutputStream fout = new FileOutputStream(image_cache_path
						+ "channels.json");
				byte[] buffer = new byte[2048];
				int read;

				while ((read = is.read(buffer)) != -1) {
					fout.write(buffer, 0, read);
				}

				is.close();
				fout.flush();
				fout.close();
			} else {
				FileInputStream fstream = new FileInputStream(image_cache_path
						+ "channels.json");
				json = HttpTransport.toString(fstream);
			}

			result.addAll(TwitterList.getLists(json));
		} catch (UnsupportedEncodingException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return result;
	}

	public List<User> listSubscribers(TwitterList list, int page)
			throws TwitterException {
		// Same cursor rules as getFollowers; the shared cursor is sent as a long value.
		if (page == 0) {
			// Reset cursor at start
			resetCursor();
		}

		Map<String, String> vars = asMap("cursor",
				TwitterApiWrapper.current_cursor);

		String json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner()
				+ "/" + list.getListname() + "/subscribers.json", vars, true);

		return User.getUsers(json);
	}

	public void createList(String listname, boolean is_public) {
		// Creates the list under the current account's user name with mode public or private; the
		// reply is ignored.
		Map<String, String> vars = asMap("name", listname, "mode",
				is_public ? "public" : "private");

		apiPost(getTWITTER_HOSTNAME() + "/" + account.getUsername()
				+ "/lists.json", true, vars);
	}

	public void updateList(String listname, String newlistname,
			boolean is_public) {
		// Renames listname and sets its mode through the XML endpoint under the current account's
		// user name.
		Map<String, String> vars = asMap("name", newlistname, "mode",
				is_public ? "public" : "private");

		String url = getTWITTER_HOSTNAME() + "/" + account.getUsername()
				+ "/lists/" + listname + ".xml";

		apiPost(url, true, vars);
	}

	public void userLists(String screen_name) {
		// Requests the current account's list memberships and discards the reply.
		apiGet(getTWITTER_HOSTNAME() + "/" + account.getUsername()
				+ "/lists/memberships.json", null, true);
	}

	public void deleteList(TwitterList list) {
		// Deletes through a POST with _method=DELETE to the list's own URL.
		Map<String, String> vars = asMap("_method", "DELETE");

		apiPost(getTWITTER_HOSTNAME() + "/" + list.listowner + "/lists/"
				+ list.listname + ".json", true, vars);
	}

	public List<Tweet> getListTimeline(TwitterList list, int page)
			throws TwitterException {
		int account_id = new Integer(account.getAccount_id()).intValue();

		// Signed only when both a user name and a password are set.
		boolean authenticated;

		if (this.getName() != null && this.password != null) {
			authenticated = true;
		} else {
			authenticated = false;
		}

		Map<String, String> vars = asMap("page", page, "per_page", 50);
		String json;

		try {
			json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner()
					+ "/lists/" + list.getListname() + "/statuses.json", vars,
					authenticated);
		} catch (NullPointerException e) {
			throw new TwitterException("Connection failed.", 1);
		}

		if (json.contains("error\":\"Not found")) {
			throw new TwitterException("Not found", 3);
		}

		if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		}

		return Tweet.getTweets(json, account_id);
	}

	public static List<Tweet> getReadOnlyListTimeline(TwitterList list,
			int page) throws TwitterException {
		// Static and unauthenticated: fetches a page of 50 list tweets from the fixed
		// api.twitter.com/1 host through HttpTransport.apiGet, so no instance is needed. Tweets
		// are tagged with account id -1, and a NullPointerException from the request is reported
		// as a connection failure.
		Log.i(TAG, "Read List: http://api.twitter.com/1/"
				+ list.getListowner() + "/lists/" + list.getListname()
				+ "/statuses.json?page=" + page + "&per_page=50");

		String json;

		try {
			json = HttpTransport.apiGet(HttpTransport.httpClient,
					"http://api.twitter.com/1/" + list.getListowner()
							+ "/lists/" + list.getListname()
							+ "/statuses.json?page=" + page + "&per_page=50",
					null);
		} catch (NullPointerException e) {
			throw new TwitterException("Connection failed.", 1);
		}

		if (json.contains("error\":\"Not found")) {
			throw new TwitterException("Not found", 3);
		}

		if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		}

		return Tweet.getTweets(json, -1);
	}

	public TwitterList showList(String uri) {
		// uri has the form /owner/name. The owner and the name are split out to fetch one list,
		// and a reply that is not a list object becomes a TwitterException whose message is the
		// raw reply.
		Map<String, String> vars = asMap();

		String json = apiGet(getTWITTER_HOSTNAME() + "/"
				+ TwitterList.getListOwnerFromUri(uri) + "/lists/"
				+ TwitterList.getListNameFromUri(uri) + ".json", vars, true);

		try {
			return new TwitterList(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TwitterException(json);
		}
	}

	public boolean addListMember(TwitterList list, long user_id) {
		// Success is judged by whether the reply contains the text profile_background_tile.
		Map<String, String> vars = asMap("id", new Long(user_id).toString());

		String html = apiPost(getTWITTER_HOSTNAME() + "/" + list.getListowner()
				+ "/" + list.getListname() + "/members.json", true, vars);

		return html.contains("profile_background_tile");
	}

	public List<User> getListMembers(TwitterList list, int page) {
		// Same cursor rules as getFollowers, on the list members endpoint.
		if (page == 0) {
			// Reset cursor at start
			resetCursor();
		}

		Map<String, String> vars = asMap("cursor",
				TwitterApiWrapper.current_cursor);

		String json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner()
				+ "/" + list.getListname() + "/members.json", vars, true);

		return User.getUsers(json);
	}

	public void removeListMember(TwitterList list, long user_id) {
		// Removes the member with a POST carrying the id and _method=DELETE.
		Map<String, String> vars = asMap("id", new Long(user_id).toString(),
				"_method", "DELETE");

		apiPost(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/"
				+ list.getListname() + "/members.json", true, vars);
	}

	public boolean showListMember(TwitterList list, long user_id) {
		// True only when the reply parses as a user whose id equals user_id. An error object
		// parses without an id, so its id stays 0 and the result is false; JSON errors are printed
		// and also give false.
		boolean response = false;

		String json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner()
				+ "/" + list.getListname() + "/members/" + user_id + ".json",
				null, true);

		try {
			User user = new User(new JSONObject(json), null);

			response = user.id == user_id;
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Exchanges user name and password for OAuth credentials (xAuth)
	 * 
	 * @param account
	 * @return the account with the received token
	 */
	public TwitterAccount getTransparentOAUTHCredentials(TwitterAccount account) {
		try {
			// Exchanges user name and password for an access token. The x_auth parameters are
			// signed as a POST to access_token with the token cleared. The header travels in the
			// headers map, and enableCookies is switched on so apiPost applies it. The reply's
			// oauth_token, oauth_token_secret, user_id and screen_name are written into the given
			// account, which is returned.
			Map<String, String> vars = asMap("x_auth_username",
					account.getUsername(), "x_auth_password",
					account.getPassword(), "x_auth_mode", "client_auth");

			enableCookies = true;

			long timestamp = getCorrectedCurrentTimestamp();
			long nonce = timestamp + RAND.nextInt();
			String access_token_url = "https://api.twitter.com/oauth/access_token";
			HttpParameter[] params = null;

			// Collect the parameters for the signature
			if (vars != null && vars.size() != 0) {
				params = new HttpParameter[vars.size()];
				int c = 0;

				for (Map.Entry<String, String> e : vars.entrySet()) {
					if (e.getValue() != null) {
						params[c++] = new HttpParameter(e.getKey(), String
								.valueOf(e.getValue()));
					}
				}
			}

			// sign without a token
			account.setOAUTHCredentials(null, null);

			Map<String, String> headers = asMap("Authorization", OAuthHelper
					.generateAuthorizationHeader("POST", access_token_url,
							params, String.valueOf(nonce), String
									.valueOf(timestamp), account));

			// requires_authentication is false, so apiPost adds no Authorization header of its own
			// and only the one in headers is sent.
			String return_token = apiPost(access_token_url, false, vars,
					headers);

			if (return_token == null) {
				throw new TwitterException("Connection failed", 1);
			}

			// Only this exact reply text is treated as bad credentials.
			if (return_token.equals("Invalid user name or password")) {
				throw new TwitterException("Invalid user name or password", 13);
			}

			List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>();
			OAuthHelper.decodeTokenParameters(return_token, signatureBaseParams);

			for (HttpParameter p : signatureBaseParams) {
				if (p.getName().equals("oauth_token")) {
					account.setOAUTHToken(p.getValue());
				}

				if (p.getName().equals("oauth_token_secret")) {
					account.setOAUTHSecret(p.getValue());
				}

				if (p.getName().equals("user_id")) {
					account.setUser_id(Long.parseLong(p.getValue()));
				}

				if (p.getName().equals("screen_name")) {
					account.setUsername(p.getValue());
				}
			}

			enableCookies = false;
		} catch (TwitterException e) {
			// TwitterException is rethrown unchanged so its code survives; anything else is
			// printed and wrapped.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new TwitterException(e);
		} finally {
			enableCookies = false;
		}

		return account;
	}

	public List<User> getIncomingFriendRequests() {
		// Works in two steps. The incoming-requests endpoint returns only ids, first cursor page
		// only; they are joined with commas, for example [11, 22] becomes "11,22,", and sent as
		// user_id to users/lookup for the full users. No ids gives an empty list without the
		// second request, and a reply lacking an ids array gives null.
		Map<String, String> vars = asMap("cursor", "-1");

		String json = apiGet(getTWITTER_HOSTNAME()
				+ "/friendships/incoming.json", vars, true);

		List<User> result;

		try {
			JSONObject obj = new JSONObject(json);
			StringBuffer ids = new StringBuffer();
			JSONArray arr = obj.getJSONArray("ids");
			int length = arr.length();

			if (length == 0) {
				result = new ArrayList<User>();
			} else {
				for (int i = 0; i < length; i++) {
					ids.append(arr.getLong(i) + ",");
					Log.i(TAG, "Found ID: " + arr.getLong(i) + " ids length: "
							+ ids);
				}

				Map<String, String> lookup_vars = asMap("user_id", ids);

				result = User.getUsers(apiGet(getTWITTER_HOSTNAME()
						+ "/users/lookup.json", lookup_vars, true));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	public User acceptFollower(String screenName) throws TwitterException {
		if (screenName == null) {
			throw new NullPointerException();
		}

		Map<String, String> vars = asMap();

		// Accept and deny use the fixed twitter.com host rather than TWITTER_HOSTNAME, with the
		// scheme taken from enableSSL.
		String html = apiPost((enableSSL ? "https" : "http")
				+ "://twitter.com/friend_requests/accept/"
				+ screenName, true, vars);

		try {
			return new User(new JSONObject(html), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	public User denyFollower(String screenName) throws TwitterException {
		if (screenName == null) {
			throw new NullPointerException();
		}

		Map<String, String> vars = asMap();

		String html = apiPost((enableSSL ? "https" : "http")
				+ "://twitter.com/friend_requests/deny/"
				+ screenName, true, vars);

		try {
			return new User(new JSONObject(html), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	public void setTWITTER_HOSTNAME(String tWITTER_HOSTNAME) {
		TWITTER_HOSTNAME = tWITTER_HOSTNAME;
	}

	public String getTWITTER_HOSTNAME() {
		return TWITTER_HOSTNAME;
	}

	/**
	 * Checks the host against the certificate names using AbstractVerifier's non-strict subdomain
	 * matching, the mode the browser-compatible verifier uses.
	 */
	public static class MyHostnameVerfier extends AbstractVerifier {
		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			verify(host, cns, subjectAlts, false);
		}
	}

	/**
	 * User class used internally to keep track of the result of a (JSON)
	 * User provided by the server.
	 */
	public static final class User {
		static final String[] POSSIBLE_ROOT_NAMES = { "user", "sender",
				"recipient" };

		/**
		 * Builds a user from already known values
		 */
		public User(long _id, String _name, String _screenName,
				String _location, String _description, String _profileImageUrl,
				String _url, boolean _protected) {

			// Used for search results, where only the id, names and avatar are known.
			this.id = _id;
			this.name = _name;
			this.screenName = _screenName;
			this.location = _location;
			this.description = _description;
			this.profileImageUrl = _profileImageUrl;

			this.website = _url;
			this.protectedUser = _protected;

			// not known yet
			this.followers_count = 0;
			this.friends_count = 0;
			this.favorites_count = 0;

			this.timezone = TwitterApiWrapper.EMPTYSTRING;
		}

		/**
		 * @param obj
		 * @param status
		 * @throws TwitterException
		 */
		public User(JSONObject obj, Tweet status) throws TwitterException {
			// Each field is read separately, so a missing or mistyped field leaves its default (0,
			// false or null) instead of failing the whole user.
			try {
				this.id = obj.getLong("id");
			} catch (Exception ex) {
			}

			this.name = jsonGet("name", obj);
			this.screenName = jsonGet("screen_name", obj);
			this.location = jsonGet("location", obj);

			// set description to empty string
			try {
				this.description = jsonGet("description", obj);

				// A JSON null arrives from jsonGet as the text null and is turned into an empty
				// description.
				if (this.description != null && this.description.equals("null")) {
					this.description = "";
				}
			} catch (Exception ex) {
				this.description = "";
			}

			try {
				if (obj.has("display_zone")) {
					this.displayZone = obj.getString("display_zone");
				}
			} catch (Exception ex) {
			}

			try {
				featured = obj.has("featured") ? obj.getBoolean("featured")
						: false;
			} catch (Exception ex) {
				featured = false;
			}

			String img = jsonGet("profile_image_url", obj);
			if (img == null)
				img = null;
			this.profileImageUrl = img;

			try {
				String twitter_url = jsonGet("url", obj);
				this.website = twitter_url;
			} catch (Exception ex) {
				// url may be null
			}

			// A missing url and a JSON null both become an empty website.
			if (this.website == null
					|| this.website.toString().compareTo(NULLSTRING) == 0) {
				this.website = EMPTYSTRING;
			}

			try {
				if (obj.has("geo_enabled")) {
					this.geolocation_enabled = obj.getBoolean("geo_enabled");
				}
			} catch (Exception ex) {
			}

			try {
				this.statuses_count = obj.getInt("statuses_count");
			} catch (Exception ex) {
			}

			try {
				this.protectedUser = obj.getBoolean("protected");
			} catch (Exception ex) {
			}

			try {
				this.followers_count = obj.getLong("followers_count");
			} catch (Exception ex) {
			}

			try {
				this.friends_count = obj.getLong("friends_count");
			} catch (Exception ex) {
				this.friends_count = 0;
			}

			try {
				this.favorites_count = obj.getLong("favourites_count");
			} catch (Exception ex) {
				this.favorites_count = 0;
			}

			// JSON fields to be reviewed: following
			try {
				// Stored as 1 or 0; a missing or null following field also gives 0.
				this.following = obj.getBoolean("following") ? 1 : 0;
			} catch (Exception ex) {
				this.following = 0;
			}

			this.timezone = jsonGet("timezone", obj);
		}

		/**
		 * Return the user id
		 * 
		 * @return the user id
		 */
		public long getId() {
			return this.id;
		}

		/**
		 * Returns the description of the user. Empty if the user does not
		 * define a description.
		 * 
		 * @return the description of the user
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Returns the user&#39;s location.
		 * 
		 * @return the user&#39;s location
		 */
		public String getLocation() {
			return location;
		}

		/**
		 * Returns the name of the user.
		 * 
		 * @return the name of the user
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the profile image url of the user.
		 * 
		 * @return the profile image url of the user
		 */
		public String getProfileImageUrl() {
			return profileImageUrl;
		}

		/**
		 * Returns the screen name of the user.
		 * 
		 * @return the screen name of the user
		 */
		public String getScreenName() {
			return screenName;
		}

		/**
		 * Returns the url of the user.
		 * 
		 * @return the url of the user
		 */
		public String getWebsite() {
			return this.website;
		}

		/**
		 * Test if the user status is protected.
		 * 
		 * @return true if the user status is protected, otherwise false.
		 */
		public boolean isProtectedUser() {
			return this.protectedUser;
		}

		/**
		 * Returns parsed User objects.
		 * 
		 * @param json
		 *            Twitter JSON result
		 * @return List of parsed Users
		 * @throws TwitterException
		 */
		public static List<User> getUsers(String json) throws TwitterException {
			// Accepts either a cursor object {users: [...], next_cursor} or a bare array. For the
			// object form the shared current_cursor becomes next_cursor, or -1 when absent; a bare
			// array leaves the cursor as it was. Blank input gives an immutable empty list, and
			// null input throws NullPointerException.
			List<User> result = null;

			if (json.trim().equals("")) {
				result = Collections.emptyList();
			} else {

				try {
					result = new ArrayList<User>();
					JSONArray arr = null;

					try {
						JSONObject pobj = new JSONObject(json);
						arr = pobj.getJSONArray("users");

						if (pobj.has("next_cursor")) {
							TwitterApiWrapper.current_cursor = pobj.getLong("next_cursor");
						} else {
							TwitterApiWrapper.current_cursor = -1;
						}
					} catch (JSONException e) {
						// Falls back to a bare array; if that also fails, the JSONException
						// becomes a TwitterException.
						arr = new JSONArray(json);
					}

					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						User u = new User(obj, null);
						result.add(u);
					}
				} catch (JSONException e) {
					throw new TwitterException(e);
				}
			}

			return result;
		}

		public long id;
		public final String name;
		public final String screenName;
		public final String location;
		public String description;
		public String profileImageUrl;
		public String website = null;
		public boolean protectedUser;
		// Number of followers this user has.
		public long followers_count;
		// users who this user is following.
		public long friends_count;
		// Number of favorites this user has.
		public long favorites_count;
		// The user's designated timezone.
		public String timezone;
		public int following = 0;
		private String displayZone;

		public long statuses_count = 0;
		public boolean geolocation_enabled = false;

		public long in_reply_to_user_id;
		public boolean featured = false;

		/**
		 * Builds a cache key from the screen name, the id, the MD5 of the image URL and the URL's
		 * extension; for example bob, 7 and .../a.png give bob_7<md5>.png. A URL without a dot
		 * makes lastIndexOf return -1, and substring(-1) then throws.
		 */
		public String getAvatarHash() {
			return this.screenName + "_" + this.id
					+ SimpleMD5.MD5(this.profileImageUrl)
					+ this.profileImageUrl.substring(this.profileImageUrl
							.lastIndexOf('.'));
		}

		public String toString() {
			return screenName;
		}

		public boolean isFeatured() {
			return featured;
		}

		public String getDisplayZone() {
			return displayZone;
		}
	}

	public static final class TwitterSuggestionCategory {
		String twitter_slug;
		String postup_slug;
		String name;

		public TwitterSuggestionCategory(String twitter_slug, String postup_slug,
				String name) {

			this.name = name;
			this.twitter_slug = twitter_slug;
			this.postup_slug = postup_slug;
		}

		public String getTwitterSlug() {
			return twitter_slug;
		}

		public String getPostUpSlug() {
			return postup_slug;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Identity is owner plus name: equals and hashCode ignore visibility, counts and account, so
	 * the same list loaded for two accounts compares equal.
	 */
	public static final class TwitterList {
		public String listname;

		public String listowner;
		public boolean is_public;
		public String descriptiveName;
		private int subscriber_count;
		private int member_count;
		/**
		 * Account id the list belongs to; TwitterList(JSONObject) takes it from the shared
		 * account.
		 */
		private int account;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((listname == null) ? 0 : listname.hashCode());
			result = prime * result
					+ ((listowner == null) ? 0 : listowner.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TwitterList other = (TwitterList) obj;
			if (listname == null) {
				if (other.listname != null)
					return false;
			} else if (!listname.equals(other.listname))
				return false;
			if (listowner == null) {
				if (other.listowner != null)
					return false;
			} else if (!listowner.equals(other.listowner))
				return false;
			return true;
		}

		/**
		 * Requires a JSON object with a lists array; without one an empty list is returned and the
		 * cursor is left alone. When the array is present, next_cursor is required and copied into
		 * the shared cursor, otherwise parsing fails. A JSON error whose input text mentions a
		 * rate limit gets the rate-limit message.
		 */
		static List<TwitterList> getLists(String json)
				throws TwitterException {
			List<TwitterList> result = new ArrayList<TwitterList>();

			if (!json.trim().equals("")) {

				try {
					result.clear();

					JSONObject pobj;
					JSONArray arr;

					pobj = new JSONObject(json);

					try {
						arr = pobj.getJSONArray("lists");
					} catch (Exception e) {
						return result;
					}

					TwitterApiWrapper.current_cursor = pobj.getLong("next_cursor");

					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						TwitterList u = new TwitterList(obj);
						result.add(u);
					}
				} catch (JSONException e) {
					if (json.contains("Rate limit exceeded.")) {
						throw new TwitterException(
								"Rate limit exceeded. Clients may not make more than 350 requests per hour.",
								2);
					} else {
						throw new TwitterException(e);
					}
				}
			}

			return result;
		}

		public String toString() {
			return "@" + this.listowner + "/" + this.listname;
		}

		/**
		 * Takes everything after the first slash found from index 3 and drops any remaining
		 * slashes; for example /owner/news gives news.
		 */
		public static String getListNameFromUri(String listname) {
			return listname.substring(listname.indexOf("/", 3) + 1).replace(
					"/", "");
		}

		/**
		 * Takes the text from index 1 up to the first slash found from index 2; for example
		 * /owner/news gives owner.
		 */
		public static String getListOwnerFromUri(String listowner) {
			return listowner.substring(1, listowner.indexOf("/", 2)).replace(
					"/", "");
		}

		public TwitterList(String listowner, String listname, boolean is_public,
				int account_id) {
			this.listname = listname;
			this.listowner = listowner;
			this.is_public = is_public;
			this.setAccount(account_id);
		}

		/**
		 * Inverse of the two FromUri parsers: owner and news give /owner/news.
		 */
		public String getUri() {
			return "/" + this.listowner + "/" + this.listname;
		}

		/**
		 * For example, owner Bob and list News give bob-news.png.
		 */
		public String getImageHash() {
			return (this.listowner + "-" + this.listname).toLowerCase() + ".png";
		}

		/**
		 * Appends the prefix and the list name to a fixed image folder; for example prefix small_
		 * and list news end in small_news.png.
		 */
		public String getImageUri(String prefix) {
			return "http://api.appvendor.example/intro/channels/" + prefix
					+ this.listname + ".png";
		}

		/**
		 * Leaves the account id at 0.
		 */
		public TwitterList(String uri, boolean is_public) {
			this.listname = getListNameFromUri(uri);
			this.listowner = getListOwnerFromUri(uri);
			this.is_public = is_public;
		}

		/**
		 * uri, mode, full_name, subscriber_count and member_count are all required, and any
		 * missing one throws JSONException. Any mode other than public counts as private.
		 */
		public TwitterList(JSONObject obj) throws JSONException {
			String uri = obj.getString("uri");
			this.listname = getListNameFromUri(uri);
			this.listowner = getListOwnerFromUri(uri);
			this.is_public = obj.get("mode").equals("public") ? true : false;
			this.setAccount(TwitterApiWrapper.account.getAccount_id());
			this.descriptiveName = obj.getString("full_name");
			this.subscriber_count = obj.getInt("subscriber_count");
			this.member_count = obj.getInt("member_count");
		}

		public String getListname() {
			return listname;
		}

		public void setListname(String listname) {
			this.listname = listname;
		}

		public String getListowner() {
			return listowner;
		}

		public void setListowner(String listowner) {
			this.listowner = listowner;
		}

		public boolean is_public() {
			return is_public;
		}

		public void setIs_public(boolean is_public) {
			this.is_public = is_public;
		}

		public int getAccountId() {
			return getAccount();
		}

		public void setAccountId(int account_id) {
			this.setAccount(account_id);
		}

		public int getSubscriber_count() {
			return subscriber_count;
		}

		public void setSubscriber_count(int subscriber_count) {
			this.subscriber_count = subscriber_count;
		}

		public int getMember_count() {
			return member_count;
		}

		public void setMember_count(int member_count) {
			this.member_count = member_count;
		}

		public void setAccount(int account_id) {
			this.account = account_id;
		}

		public int getAccount() {
			return account;
		}
	}

	/**
	 * TWITTER API - TWEET
	 */
	public static final class Tweet implements BaseColumns {
		/**
		 * Content provider authority, URI and MIME types under which stored tweets are addressed.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://twidroid.provider.Tweet/tweets");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.twidroid.tweet";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.twidroid.tweet";
		public static final String AUTHORITY = "twidroid.provider.Tweet";
		public static final int TWEET = 1;
		public static final int TWEET_ID = 2;

		/**
		 * Value used for source when a status has none or when cleaning it fails.
		 */
		static final String WEBSOURCE = "web";

		public static List<Tweet> getSearchResults(String json)
				throws TwitterException {
			// Search replies wrap tweets in a results array. Each entry is parsed as a status;
			// then source is replaced by the entry's location when present, HTML-unescaped and
			// stripped of tags.
			List<Tweet> result = null;

			if (json.trim().equals("")) {
				result = Collections.emptyList();
			} else {

				try {
					result = new ArrayList<Tweet>();
					JSONObject pobj = new JSONObject(json);
					JSONArray arr = pobj.getJSONArray("results");

					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						Tweet u = new Tweet(obj, null);

						if (obj.has("location")) {
							u.source = obj.getString("location");
						}

						u.source = StringUtils.unescapeHTML(u.source, 0)
								.replaceAll("\\<.*?>", "");

						result.add(u);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The thrown exception carries the raw reply as its message.
					throw new TwitterException(json);
				}
			}

			return result;
		}

		/**
		 * @param json
		 * @param account_id
		 * @return
		 * @throws TwitterException
		 */
		public static List<Tweet> getTweets(String json, int account_id)
				throws TwitterException {
			// Expects a bare array of statuses; blank input or the text null gives an immutable
			// empty list. A broken entry is logged and skipped so one bad status does not lose the
			// page. Each parsed tweet is stamped with account_id, which overrides the id the
			// constructor took from the shared account.
			List<Tweet> result = null;

			if (json.trim().equals("") || json.trim().equals("null")) {
				result = Collections.emptyList();
			} else {

				try {
					result = new ArrayList<Tweet>();
					// An error object instead of an array fails here. The outer catch turns known
					// messages found in the exception text into readable TwitterExceptions and
					// wraps anything else as it is.
					JSONArray arr = new JSONArray(json);

					for (int i = 0; i < arr.length(); i++) {
						try {
							JSONObject obj = arr.getJSONObject(i);
							Tweet u = new Tweet(obj, null);

							u.account_id = account_id;

							result.add(u);
						} catch (JSONException e) {
							// tweet empty or broken
							Log.d(TAG, "JsonException in getTweets " + e.toString());
						}
					}
				} catch (JSONException e) {
					// Service overload
					// {"error":"Twitter
					// /
					// Over
					// capacity"}

					if (e.toString().contains("Twitter is over capacity.")) {
						throw new TwitterException("Twitter is over capacity.");
					} else if (e.toString().contains(
							"503 Service Temporarily Unavailable")) {
						// {"error":"503 Service Temporarily Unavailable"}
						throw new TwitterException(TwitterApiWrapper.account.serviceName()
								+ ": 503 Service Temporarily Unavailable");
					} else if (e
							.toString()
							.contains(
									"Sorry, you are not authorized to see this status")) {
						// "error":"Sorry, you are not authorized to see this status"
						throw new TwitterException("Twitter is over capacity.", 6);
					} else if (e.toString().contains("Rate limit exceeded.")) {
						throw new TwitterException(
								"Rate limit exceeded. Clients may not make more than 350 requests per hour.");
					}

					throw new TwitterException(e);
				} catch (Exception ex) {
					throw new TwitterException(ex);
				}
			}

			return result;
		}

		/**
		 * @param f
		 * @return parseFloat from String
		 */
		public double parseFloat(String f) {
			// Parses decimal degrees, keeping only the first three decimals. For example 12.34567
			// gives 12 + 345/1000 = 12.345, 3 becomes "3." and then 3.0, and -12.5 gives -12 -
			// 0.5. The sign is taken from the text rather than from whole_value, so -0.5 gives 0 -
			// 0.5 = -0.5. Text starting with the point fails in parseInt.
			if (f.indexOf(".") == -1) // whole degrees come without a decimal point
				f = f + ".";
			String whole_part = f.substring(0, f.indexOf("."));
			String decimal_part = (f.substring(f.indexOf(".") + 1) + "000")
					.substring(0, 3);

			int whole_value = Integer.parseInt(whole_part);

			double result;

			if (!whole_part.startsWith("-")) {
				result = whole_value + Integer.parseInt(decimal_part) / 1000.0;
			} else {
				result = whole_value - Integer.parseInt(decimal_part) / 1000.0;
			}

			return result;
		}

		/**
		 * Parses a JSONP wrapped array of tweets
		 */

		public static List<Tweet> getTweetScanResults(String json)
				throws TwitterException {

			// Expects a JSONP-wrapped array; blank input gives an empty list.
			List<Tweet> result = null;

			if (json.trim().equals("")) {
				result = Collections.emptyList();
			} else {

				try {
					result = new ArrayList<Tweet>();
					// Drops the first 9 and the last 2 characters before parsing; shorter input
					// throws StringIndexOutOfBoundsException.
					JSONArray arr = new JSONArray(json.substring(9, json
							.length() - 2));

					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);

						Tweet u = new Tweet(obj, null);

						result.add(u);
					}

				} catch (JSONException e) {
					throw new TwitterException("Parser Error: " + e.toString(), 4);
				}
			}

			return result;
		}

		/**
		 * 
		 */
		public Tweet(long id, long sender_id, String text, long createdAt,
				boolean is_public, String source, boolean favorited,
				String user_name, String user_screenname, String user_avatar,
				String reply_user, int account_id, boolean readflag,
				long retweeted_status_id, String retweeted_username,
				float latitude, float longitude, long in_reply_to_status_id,
				boolean is_mention) {
			// <status>
			this.id = id;
			// Takes stored values as they are, without the cleaning that the JSON constructor
			// applies.
			this.text = text;
			this.source = WEBSOURCE;
			this.createdAt = createdAt;
			this.source = source;
			this.favorite = favorited;
			this.sender_id = sender_id;
			this.is_public = is_public;

			this.retweeted_status_id = retweeted_status_id;
			this.retweeted_username = retweeted_username;

			// </status>

			// <user>
			this.user_name = user_name;
			this.user_screenname = user_screenname;
			this.user_avatar = user_avatar;
			this.reply_user = reply_user;
			this.in_reply_to_status_id = in_reply_to_status_id;
			this.account_id = account_id;
			this.readflag = readflag;

			this.latitude = latitude;
			this.longitude = longitude;

			this.is_mention = is_mention;
		}

		public String target_url;

		/**
		 * Parse a json status data object into a Tweet.
		 * 
		 * @param obj
		 * @param u
		 * @throws TwitterException
		 */
		public Tweet(JSONObject obj, User u) throws TwitterException {
			// id, text, created_at and, for non-search statuses, the user object are required, and
			// a missing one becomes a parser TwitterException. Every other field is optional and
			// read inside its own try.
			try {
				// + text + userinfo
				this.id = obj.getLong("id");
				// Newlines are removed and double spaces collapsed before HTML entities are
				// unescaped; for example "a\n b  c &amp; d" becomes "a b c & d".
				this.text = StringUtils.unescapeHTML(obj.getString("text")
						.replaceAll("\n", "").replaceAll("  ", " "), 0);
				// created_at is parsed with the deprecated Date(String) constructor and stored as
				// milliseconds.
				this.createdAt = new Date(jsonGet("created_at", obj))
						.getTime();

				try {
					// A null source becomes web; otherwise HTML tags are stripped, so a linked
					// client name keeps only its text.
					if (obj.isNull("source")) {
						this.source = Tweet.WEBSOURCE;
					} else {
						this.source = jsonGet("source", obj).replaceAll(
								"\\<.*?>", "");
					}

					if (this.source.equals("web"))
						this.source = WEBSOURCE;
				} catch (Exception e) {
					this.source = "web";
				}

				/* geo */
				try {
					// geo.coordinates is read as text. The last character is cut off and the first
					// is skipped, and the rest is split at the position found by indexOf(44); each
					// side goes through parseFloat. Any failure leaves both coordinates at 0.
					if (obj.has("geo")) {
						if (!obj.isNull("geo")) {
							String coord = obj.getJSONObject("geo").getString(
									"coordinates");
							coord = coord.substring(0, coord.length() - 1);

							this.latitude = parseFloat(coord.substring(1, coord
									.indexOf(44)));
							this.longitude = parseFloat(coord.substring(coord
									.indexOf(44) + 1));
						}
					}
				} catch (Exception ex) {
				}

				try {
					if (obj.has("in_reply_to_user_id")) {
						this.in_reply_to_user_id = obj
								.getLong("in_reply_to_user_id");
					}
				} catch (Exception ex) {
				}

				// Parse from search.twitter.com
				if (obj.has("from_user_id")) {
					// Search results carry the author as flat from_user fields instead of a user
					// object, so a minimal User is built from them, and its description is empty.
					User sender = new User(obj.getLong("from_user_id"), jsonGet(
							"from_user", obj),
							jsonGet("from_user", obj), EMPTYSTRING,
							EMPTYSTRING, jsonGet("profile_image_url", obj),
							EMPTYSTRING, false);

					this.sender_id = sender.id;
					this.user_name = sender.name;
					this.user_screenname = sender.screenName;
					this.user_avatar = sender.profileImageUrl;
					this.description = sender.description;

				} else {
					// A user supplied by the caller is used as it is; otherwise the embedded user
					// object is required.
					if (u == null) {
						u = new User(obj.getJSONObject("user"), this);
					}

					this.sender_id = u.id;
					this.user_name = u.name;
					this.user_screenname = u.screenName;
					this.user_avatar = u.profileImageUrl;
					this.description = u.description;
				}

				
				try {
					// For a retweet, the shown author and text become the original's, while
					// retweeted_username keeps the retweeter's screen name and id stays the
					// retweet's own id.
					if (obj.has("retweeted_status")) {
						JSONObject retweet = obj
								.getJSONObject("retweeted_status");
						this.retweeted_status_id = retweet.getLong("id");
						this.retweeted_username = this.user_screenname;
						this.sender_id = retweet.getJSONObject("user")
								.getLong("id");
						this.user_screenname = retweet.getJSONObject("user")
								.getString("screen_name");
						this.user_name = retweet.getJSONObject("user")
								.getString("name");
						this.user_avatar = retweet.getJSONObject("user")
								.getString("profile_image_url");
						this.text = StringUtils.unescapeHTML(retweet.getString(
								"text").replaceAll("\n", "")
								.replaceAll("  ", " "), 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (obj.has("in_reply_to_status_id")) {
					try {
						this.in_reply_to_status_id = obj
								.getLong("in_reply_to_status_id");
					} catch (Exception e) {
					}
				}

				if (obj.has("in_reply_to_screen_name")) {
					try {
						this.reply_user = obj.getString("in_reply_to_screen_name");
						// A JSON null or empty reply name is normalised to the text null.
						if (this.reply_user.equals(NULLSTRING)
								|| this.reply_user.equals(EMPTYSTRING)) {
							this.reply_user = NULLSTRING;
						}
					} catch (Exception e) {
					}
				}

				try {
					// favorited is compared as text, so both the boolean and the string form work;
					// when it is absent, favorite stays false.
					if (obj.getString("favorited").equals("true")) {
						this.favorite = true;
					} else {
						this.favorite = false;
					}
				} catch (Exception ex) {
				}

				// Taken from the shared account; getTweets overwrites it afterwards.
				this.account_id = account.getAccount_id();
			} catch (JSONException e) {
				throw new TwitterException("Parser Error (Status): "
						+ e.toString(), 4);
			}
		}

		public boolean is_mention = false;
		public boolean favorite = false;
		/**
		 * -1 means the tweet is not a retweet, and retweeted_username then stays the text null.
		 */
		public long retweeted_status_id = -1;
		public String retweeted_username = NULLSTRING; // who retwetted it?
		public long retweeted_count = 0;

		/**
		 * gets the avatar hash for the user
		 */
		public String getAvatarHash() {

			if (this.user_avatar.substring(this.user_avatar.lastIndexOf('.'))
					.length() > 4) {
				return this.user_screenname + "_" + this.sender_id + ".jpg";
			}

			return this.user_screenname + "_" + this.sender_id
					+ this.user_avatar.substring(this.user_avatar
							.lastIndexOf('.'));
		}

		public final long id;
		public String text;
		public long sender_id;

		public long in_reply_to_user_id;

		public String user_name;
		public String user_screenname;
		public String user_avatar;
		public String reply_user; // user this tweet is replying to
		public long in_reply_to_status_id;
		public String source;
		public int account_id;
		public final long createdAt;

		public boolean readflag = false;
		public boolean is_public = true;
		public int in_cache = -1;

		public double latitude;
		public double longitude;

		/**
		 * Return the creation time of the status.
		 * 
		 * @return the creation time of the status
		 */
		public long getCreatedAt() {
			return createdAt;
		}

		// ID
		public long getId() {
			return id;
		}

		// The actual UTF-8 text of the status update, URLS etc
		public String getText() {
			return text;
		}

		public String toString() {
			return this.text;
		}

		public String description;
	}

	/**
	 * Holder for an upload's headers, input stream, MIME type and form fields, along with the
	 * progress dialog and text field.
	 */
	static class UploadTask {
		Header[] headers;
		InputStream in;
		String mimeType;
		ProgressDialog progressDialog;
		EditText textMessage;
		Map<String, String> vars;
	}

	/**
	 * DIRECTMESSAGE API INTERFACE (Twitter API)
	 */
	public static final class DirectMessage {
		/**
		 * Content provider authority, URI and MIME types under which stored direct messages are
		 * addressed.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://twidroid.provider.DirectMessage/directs");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.twidroid.directmessage";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.twidroid.directmessage";
		public static final String AUTHORITY = "twidroid.provider.DirectMessage";
		public static final int DIRECTMESSAGE = 1;
		public static final int DIRECTMESSAGE_ID = 2;

		private final long id;
		private final String text;

		private final long createdAt;
		public String user_name;
		public String user_screenname;
		public String user_avatar;

		public long sender_id;
		public int account_id;
		public boolean readflag = false;

		public boolean outbox;
		public String recipient_userscreenname;
		public long recipient_id;
		public String recipient_username;
		public String recipient_avatar;

		/**
		 * Parses the direct messages from the specified JSON string.
		 * 
		 * @param json
		 *            the JSON string to be deserialized to direct messages
		 */
		static List<DirectMessage> getMessages(String json, int account_id)
				throws TwitterException {
			// Same contract as Tweet.getTweets: null, blank or the text null gives an empty list,
			// broken entries are logged and skipped, and the rest are stamped with account_id. A
			// reply that is not an array becomes TwitterException.
			List<DirectMessage> result = null;

			if (json == null || json.trim().equals("")
					|| json.trim().equals("null")) {
				result = Collections.emptyList();
			} else {

				try {
					result = new ArrayList<DirectMessage>();
					JSONArray arr = new JSONArray(json);

					for (int i = 0; i < arr.length(); i++) {
						try {
							JSONObject obj = arr.getJSONObject(i);

							DirectMessage u = new DirectMessage(obj);
							u.account_id = account_id;

							result.add(u);
						} catch (JSONException e) {
							// JsonException: Value msg of type
							// java.lang.String
							// cannot be converted to JSONArray

							Log.d(TAG, "JsonException in getMessages " + e.toString());
						}
					}

				} catch (final JSONException e) {
					throw new TwitterException(e);
				}
			}

			return result;
		}

		/**
		 * Builds a direct message from already known values
		 */
		public DirectMessage(long id, String text, long createdAt,
				String user_name, String screenName, String user_avatar,
				long sender_id, int account_id, boolean readflag,
				boolean outbox, String recipient_userscreenname,
				long recipient_id, String recipient_username,
				String recipient_avatar) {
			this.id = id;
			this.text = text;
			this.createdAt = createdAt;
			this.user_name = user_name;
			this.user_screenname = screenName;
			this.user_avatar = user_avatar;
			this.sender_id = sender_id;
			this.account_id = account_id;
			this.readflag = readflag;
			this.outbox = outbox;
			this.recipient_userscreenname = recipient_userscreenname;
			this.recipient_id = recipient_id;
			this.recipient_username = recipient_username;
			this.recipient_avatar = recipient_avatar;
		}

		// for inbox and outbox
		DirectMessage(JSONObject obj) throws JSONException, TwitterException {
			// id, text and created_at are required. Direction comes from the id fields checked in
			// order: recipient_id sets outbox, then sender_id clears it, so a message carrying
			// both counts as received.
			id = obj.getLong("id");
			// jsonGet returns null for missing text, so toString throws NullPointerException here
			// rather than JSONException.
			text = StringUtils.unescapeHTML(jsonGet("text", obj).toString(), 0);
			String c = jsonGet("created_at", obj);
			createdAt = new Date(c).getTime();

			account_id = account.getAccount_id();

			// for inbox and outbox
			if (obj.has("recipient_id")) {
				recipient_id = obj.getLong("recipient_id");
				outbox = true;
			}

			if (obj.has("sender_id")) {
				sender_id = obj.getLong("sender_id");
				outbox = false;
			}

			// inbox
			if (obj.has("sender")) {
				// An embedded sender, or failing that a user object, supplies the display names
				// and avatar and replaces sender_id.
				User sender = new User(obj.getJSONObject("sender"), null);
				user_name = sender.name;
				user_screenname = sender.screenName;
				sender_id = sender.id;
				user_avatar = sender.profileImageUrl;
			} else if (obj.has("user")) {
				User sender = new User(obj.getJSONObject("user"), null);
				user_name = sender.name;
				user_screenname = sender.screenName;
				user_avatar = sender.profileImageUrl;
				sender_id = sender.id;
			}

			// outbox
			if (obj.has("recipient")) {
				// The avatar is read through toString, so a recipient without profile_image_url
				// throws NullPointerException.
				User recipient = new User(obj.getJSONObject("recipient"), null);
				recipient_username = recipient.name;
				recipient_userscreenname = recipient.screenName;
				recipient_avatar = recipient.profileImageUrl.toString();
			}
		}

		/**
		 * Shows the other party: the recipient for sent messages and the sender otherwise; opt
		 * picks the full name over the screen name.
		 */
		public String getDisplayTitle(boolean opt) {
			if (outbox) {
				return opt ? recipient_username : recipient_userscreenname;
			} else {
				return opt ? user_name : user_screenname;
			}
		}

		public String getDisplayUsername() {
			if (outbox) {
				return recipient_username;
			} else {
				return user_name;
			}
		}

		public String getDisplayAvatar() {
			if (outbox) {
				return recipient_avatar;
			} else {
				return user_avatar;
			}
		}

		/**
		 * Id of the other party, using the same outbox rule as the display getters.
		 */
		public long getFilterUserId() {
			if (outbox) {
				return recipient_id;
			} else {
				return sender_id;
			}
		}

		public long getCreatedAt() {
			return createdAt;
		}

		public long getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public String toString() {
			return "from: " + this.user_screenname + " to: "
					+ this.recipient_username + " : " + this.text;
		}

		/**
		 * Always keyed on the sender; for example bob, 7 and a.png give bob_7.png.
		 */
		public String getAvatarHash() {
			return this.user_screenname + "_" + this.sender_id
					+ this.user_avatar.substring(this.user_avatar
							.lastIndexOf('.'));
		}

		/**
		 * Uses the displayed party's full name and avatar extension but keeps sender_id, so for a
		 * sent message the key joins the recipient's name with the sender's id.
		 */
		public String getAvatarHash(boolean filter) {
			return this.getDisplayUsername() + "_" + this.sender_id
					+ this.getDisplayAvatar().substring(
							this.getDisplayAvatar().lastIndexOf('.'));
		}

	}

}
