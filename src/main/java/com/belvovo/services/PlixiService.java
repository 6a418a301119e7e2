/*
 * Wraps a JSON photo web API over Apache HttpClient. Four low-level helpers issue GET, PUT, DELETE
 * and POST requests, and the higher-level calls build endpoint paths under PLIXI_API_ENDPOINT and
 * route through them. Every request carries the caller's authorization headers plus three fixed
 * service headers. HTTP and JSON errors raised in these methods are rethrown wrapped in
 * PlixiException, while the PlixiDetails and PlixiProfile constructors swallow missing fields.
 * signIn yields the PlixiProfile whose id, together with a PlixiDetails photo_id, postComment and
 * deleteComment need.
 */
package com.belvovo.services;

import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlixiService {
    static final String TAG = "PlixiService";

	/**
	 * Base for every endpoint path built in this class.
	 */
	static final String PLIXI_API_ENDPOINT = "https://api.plixi.com/api//tpapi.svc/json";

	static final boolean POST_TO_TWITTER = false;

	/**
	 * Checked wrapper carrying either the underlying exception or a message built from the HTTP
	 * status and the response body.
	 */
	public static class PlixiException extends Exception {
		private static final long serialVersionUID = 1L;

		public PlixiException(Exception e) {
			super(e);
		}

		public PlixiException(String string) {
			super(string);
		}
	}

	/**
	 * Returns the response body only for status 200; any other status reads the body for the log
	 * and the exception message, then throws. authorization_header must be non-null because it is
	 * iterated, and an empty array sends only the three service headers.
	 */
	public static String plixiAPIGet(DefaultHttpClient httpClient, Header[] authorization_header, String api_url) throws PlixiException {
		try {
			HttpGet get = new HttpGet(new URI(api_url));

			get.addHeader("TPSERVICE", "Twitter");
			get.addHeader("TPISOAUTH", "True");
			get.addHeader("TPAPIKEY", "YOUR_PLIXI_API_KEY");
			// Applied after the service headers with setHeader, so a caller header of the same
			// name replaces the fixed value rather than being sent twice.
			for (Header h : authorization_header) {
				get.setHeader(h);
			}

			HttpResponse response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "--------Error--------Response Status line code:" + response.getStatusLine());
				String result = TwitterApiWrapper.getResponse(response.getEntity());
				Log.i(TAG, "Response: " + result);
				throw new PlixiException("Service call returned status code" + response.getStatusLine().getStatusCode() + "result: " + result);
			}
			String result = TwitterApiWrapper.getResponse(response.getEntity());
			return result;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}

	}

	/**
	 * Never throws on a non-200 reply; it returns the status code and leaves the caller to check
	 * it, so only transport errors become PlixiException.
	 */
	public static int plixiAPIPut(DefaultHttpClient httpClient, Header[] authorization_header, String api_url) throws PlixiException {
		try {
			HttpPut httpPut = new HttpPut(api_url);

			// Here the caller headers go in first and the fixed ones are added after, so a
			// same-named caller header is sent alongside the fixed one instead of being replaced.
			for (Header h : authorization_header) {
				httpPut.setHeader(h);
			}

			httpPut.addHeader("TPISOAUTH", "True");
			httpPut.addHeader("TPSERVICE", "Twitter");
			httpPut.addHeader("TPAPIKEY", "YOUR_PLIXI_API_KEY");

			HttpResponse response = httpClient.execute(httpPut);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "ApiPut <>200:" + response.getStatusLine());
				String result = TwitterApiWrapper.getResponse(response.getEntity());
				Log.i(TAG, "Response: " + result);
                return response.getStatusLine().getStatusCode();
			}
			// On 200 the body is discarded unread; on other codes it was already read above for
			// the log.
			if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the pooled connection
			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}

	/**
	 * Consumes the body before checking the status, so a non-200 reply logs only its status line,
	 * never its body.
	 */
	public static int plixiAPIDelete(DefaultHttpClient httpClient, Header[] authorization_header, String api_url) throws PlixiException {
		try {
			HttpDelete httpDel = new HttpDelete(api_url);

			for (Header h : authorization_header) {
				httpDel.setHeader(h);
			}

			httpDel.addHeader("TPISOAUTH", "True");
			httpDel.addHeader("TPSERVICE", "Twitter");
			httpDel.addHeader("TPAPIKEY", "YOUR_PLIXI_API_KEY");

			HttpResponse response = httpClient.execute(httpDel);
			if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the pooled connection
			// Both branches return the same code; the check only decides whether to log.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "ApiDelete <>200:" + response.getStatusLine());
                return response.getStatusLine().getStatusCode();
			}
			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}
	/**
	 * Sends no entity, so the request body is empty; the status code is returned unchecked just
	 * like the DELETE helper.
	 */
	public static int plixiAPIPost(DefaultHttpClient httpClient, Header[] authorization_header, String api_url) throws PlixiException {
		try {
			HttpPost httppost = new HttpPost(api_url);
			for (Header h : authorization_header) {
				httppost.setHeader(h);
			}
			httppost.addHeader("TPISOAUTH", "True");
			httppost.addHeader("TPSERVICE", "Twitter");
			httppost.addHeader("TPAPIKEY", "YOUR_PLIXI_API_KEY");
			HttpResponse response = httpClient.execute(httppost);
			if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the pooled connection
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "ApiDelete <>200:" + response.getStatusLine());
                return response.getStatusLine().getStatusCode();
			}
			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}

	/**
	 * Success means status 201 Created, not 200; returns true on success and otherwise throws, so
	 * it never returns false. commentText is sent as-is as the whole entity under a
	 * form-urlencoded content type, with no field name added around it.
	 */
	public static boolean postComment(DefaultHttpClient httpClient, Header[] authorization_header, PlixiDetails photo, PlixiProfile profile, String commentText) throws PlixiException {
		try {
			HttpPost httpPost = new HttpPost(PLIXI_API_ENDPOINT+"/users/"+profile.id+"/comments/"+photo.photo_id);
			for (Header h : authorization_header) {
				httpPost.setHeader(h);
			}

			httpPost.addHeader("TPISOAUTH", "True");
			httpPost.addHeader("TPSERVICE", "Twitter");
			httpPost.addHeader("TPAPIKEY", "YOUR_PLIXI_API_KEY");
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setEntity(new StringEntity(commentText));
			HttpResponse response = httpClient.execute(httpPost);
			// For example, a 200 reply still throws here, because only 201 counts as success.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
				Log.e(TAG, "Photo Comment Error:" + response.getStatusLine());
				String result = TwitterApiWrapper.getResponse(response.getEntity());
				Log.i(TAG, "Response: " + result);
				throw new PlixiException("Service call returned status code" + response.getStatusLine().getStatusCode() + "result: " + result);
			}
			if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the pooled connection
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}

	/**
	 * plixi_url is URL-encoded as UTF-8 before it is appended. Missing fields in the reply do not
	 * throw; see PlixiDetails.
	 */
	public static PlixiDetails getDetailsFromUrl(DefaultHttpClient httpClient, Header[] authorization_header, String plixi_url) throws PlixiException {
		String result;
		try {
			// Only the encoding step can raise UnsupportedEncodingException here; plixiAPIGet's
			// own failures already arrive as PlixiException and pass through.
			result = plixiAPIGet(httpClient, authorization_header, PLIXI_API_ENDPOINT +"/metadatafromurl?url="+URLEncoder.encode(plixi_url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
		JSONObject obj;
		try {
			obj = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
		// PlixiDetails swallows JSON errors, so a reply missing a required key still returns an
		// object, filled up to that key and left at defaults after it.
		return new PlixiDetails(obj);
	}

	/**
	 * Expects a top-level object holding an array under List. One malformed element aborts the
	 * whole call instead of being skipped, and an empty List yields an empty list.
	 */
	public static ArrayList<PlixiComment> getComments(DefaultHttpClient httpClient, Header[] authorization_header, long photo_id) throws PlixiException {
		JSONArray jcomments;
		
		ArrayList<PlixiComment> comments = new ArrayList<PlixiComment>();

		String result = plixiAPIGet(httpClient, authorization_header, PLIXI_API_ENDPOINT +"/photos/"+photo_id+"/comments");
        
        try {
			jcomments = (new JSONObject(result)).getJSONArray("List");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
         
        for (int i = 0; i < jcomments.length(); i++) {
          PlixiComment c;
		try {
			c = new PlixiComment(jcomments.getJSONObject(i));
		} catch (JSONException e) {
            e.printStackTrace();
            throw new PlixiException(e);
		}
		  comments.add(c);
        }
        
        return comments;
	}
	
	public static int deleteComment(DefaultHttpClient httpClient, Header[] authorization_header,PlixiDetails photo, PlixiProfile profile, long comment_id) throws PlixiException {
		// Path is users/{profile.id}/comments/{photo_id}/{comment_id}; the raw status from
		// plixiAPIDelete is returned, and only 200 avoids the error log.
		return plixiAPIDelete(httpClient, authorization_header, PLIXI_API_ENDPOINT +"/users/"+profile.id+"/comments/"+photo.photo_id+"/"+comment_id);
	}
	public static int flagAbuse(DefaultHttpClient httpClient, Header[] authorization_header,long photo_id) throws PlixiException {
		// Posts an empty body to the photo's flag path and returns the raw status code.
		return plixiAPIPost(httpClient, authorization_header, PLIXI_API_ENDPOINT+"/photos/"+photo_id+"/flag");
	}
	public static int voteUp(DefaultHttpClient httpClient, Header[] authorization_header,long photo_id) throws PlixiException{
		// Both votes use PUT and return the raw status; only 200 avoids the error log.
		return plixiAPIPut(httpClient, authorization_header, PLIXI_API_ENDPOINT+"/photos/"+photo_id+"/ThumbsUp");
	}
	public static int voteDown(DefaultHttpClient httpClient, Header[] authorization_header,long photo_id) throws PlixiException{
		return plixiAPIPut(httpClient, authorization_header, PLIXI_API_ENDPOINT+"/photos/"+photo_id+"/thumbsdown");
	}


	/**
	 * Returns the User Profile
	 * @throws PlixiException
	 */
	public static PlixiProfile signIn(DefaultHttpClient httpClient, Header[] authorization_header) throws PlixiException{
		// A PlixiException from plixiAPIGet is wrapped again, so the cause chain holds an extra
		// PlixiException layer before the real error.
		try {
			String result = plixiAPIGet(httpClient, authorization_header, PLIXI_API_ENDPOINT+"/oauthsignin");			
			return new PlixiProfile(new JSONObject(result));

		} catch (PlixiException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
	}

	/**
	 * The constructor reads fields in order, and the first JSONException stops it with only a
	 * printed trace. That field and every later one stay at their defaults (0, null, 0f). Message
	 * and Location are optional; every other key is read unconditionally.
	 */
	public static class PlixiDetails {
		public long photo_id;
		public long created_at;
		public String message;
		public String big_image_url;
		public String medium_image_url;
		public String large_image_url;
		public int like_votes;
		public int unlike_votes;
		public long user_id;
		public int comment_count;
		public int views;
		/**
		 * Stay 0f when Location is absent. The values arrive as strings and are parsed, so a
		 * non-numeric string raises NumberFormatException, which the JSONException catch below
		 * does not handle.
		 */
		public float latitude, longitude;
		public PlixiDetails(JSONObject obj) {
			try {
				photo_id = obj.getLong("Id");
				created_at = obj.getLong("UploadDate");
				// Checked first so that a photo without a message keeps message null instead of
				// aborting the remaining fields.
				if(obj.has("Message"))
					message = obj.getString("Message");
				big_image_url = obj.getString("BigImageUrl");
				medium_image_url = obj.getString("MediumImageUrl");
				large_image_url = obj.getString("LargeImageUrl");
				like_votes = obj.getInt("LikedVotes");
				unlike_votes = obj.getInt("UnLikedVotes");
				user_id = obj.getLong("UserId");
				comment_count = obj.getInt("CommentCount");
				views = obj.getInt("Views");
				if(obj.has("Location")){
					JSONObject locationObj = obj.getJSONObject("Location");
					latitude = Float.parseFloat(locationObj.getString("Latitude"));
					longitude = Float.parseFloat(locationObj.getString("Longitude"));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A missing or mistyped field throws JSONException, so no partial comment is built.
	 */
	public static class PlixiComment {
		public long id;
		public long created_at;
		public String message;
		public String profile_image;
		public String screen_name;
		public long profile_id;
		
		/**
		 * The catch only prints the trace and rethrows, so getComments still sees the failure and
		 * aborts.
		 */
		public PlixiComment(JSONObject obj) throws JSONException {
			try {
				id = obj.getLong("Id");
				created_at = obj.getLong("Date");
				message = obj.getString("Message");
				profile_image = obj.getString("ProfileImage");
				screen_name = obj.getString("ScreenName");
				profile_id = obj.getLong("ProfileId");
			} catch (JSONException e) {
				e.printStackTrace();
				throw e;
			}
		}
		public String getAvatarHash() {
			// Joins screen_name, an underscore, id, and profile_image from its last dot onward.
			// Example: screen_name "ann", id 42 and an image path ending "pic.png" give
			// "ann_42.png". An image string with no dot makes lastIndexOf return -1 and substring
			// throw StringIndexOutOfBoundsException.
			return new StringBuilder().append(screen_name).append("_").append(id).append(profile_image.substring(profile_image.lastIndexOf('.'))).toString();
		}
	}


	/**
	 * Only id is public and is what the comment-path builders read; the other fields are reached
	 * only through toString.
	 */
	public static class PlixiProfile {
		long serviceId;
		String comments;
		String description;
		String favorites;
		String firstName;
		String friends;
		String homepage;
		String mapTypeForProfile;
		String photos;
		public long id;
		String profileImage;
		String screenName;
		String settings;
		String views;

		@Override
		public String toString() {
			// Multi-line dump for logging; fields the constructor did not set print as null or 0.
			String retVal = "User Id: " + id + ",\nComments: " + comments + ",\nDescription: " + description;
			retVal += ",\nFavorites: " + favorites + ",\nFirstName: " + firstName + ",\nFriends: " + friends + ",\nHomepage: " + homepage;
			retVal += ",\nMapTypeForProfile: " + mapTypeForProfile + ",\nPhotos: " + photos + ",\nProfileImage: " + profileImage;
			retVal += ",\nScreenName: " + screenName + ",\nServiceId: " + serviceId + ",\nSettings: " + settings + ",\nViews: " + views;
			return retVal;
		}
		/**
		 * Stops at the first missing or mistyped key, as PlixiDetails does. Because id is read
		 * first, a reply lacking any later key still yields a profile with a usable id.
		 */
		public PlixiProfile(JSONObject obj) {
			try {
				id = obj.getLong("Id");
				comments = obj.getString("Comments");
				description = obj.getString("Description");
				favorites = obj.getString("Favorites");
				firstName = obj.getString("FirstName");
				friends = obj.getString("Friends");
				homepage = obj.getString("Homepage");
				profileImage = obj.getString("ProfileImage");
				screenName = obj.getString("ScreenName");
				serviceId = obj.getLong("ServiceId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
