package com.belvovo.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.velratra.android.misc.HttpTransport;
import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.velratra.android.twitter.TwitterException;
import com.braratra.R;
import com.braratra.ui.MyEditText;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client of the Twitlonger long-post service. It keeps the full text of a post under an id and
 * hands back a short text ending in the link http://tl.gd/{id}, which is what gets tweeted.
 * Endpoints (form posts, XML replies &lt;twitlonger&gt;&lt;post&gt;&lt;id/&gt;&lt;short/&gt;&lt;content/&gt;&lt;/post&gt;&lt;/twitlonger&gt;
 * or &lt;twitlonger&gt;&lt;error&gt;..&lt;/error&gt;&lt;/twitlonger&gt;):
 * POST http://www.twitlonger.com/api_post (application, username, message[, in_reply, in_reply_user]),
 * POST http://www.twitlonger.com/api_set_id (application, message_id, twitter_id),
 * GET http://www.twitlonger.com/api_read/{id}.
 */
public class TwitlongerApi {
	static final String TAG = "TwitlongerApi";

	static final String API_ENDPOINT = "http://www.twitlonger.com";
	static final String APPLICATION = "twidroid";

	static final Pattern SHORT_LINK = Pattern.compile("http://tl\\.gd/([A-Za-z0-9]+)");

	/**
	 * One long post: what is sent, and once the service has stored it, its id and short text.
	 */
	public static class TwitLonger {
		MyEditText textField;
		TwitterAccount account;
		String message;
		long in_reply;
		String in_reply_user;
		String shortText;
		public String message_id;
	}

	/**
	 * Takes the text from the field now (on the UI thread); in_reply is the status replied to, or
	 * -1, and in_reply_user its author's screen name or null.
	 */
	public static TwitLonger getInstance(Context ctx, MyEditText textField, TwitterAccount account, long in_reply, String in_reply_user) {
		TwitLonger t = new TwitLonger();
		t.textField = textField;
		t.account = account;
		t.message = textField.getText().toString();
		t.in_reply = in_reply;
		t.in_reply_user = in_reply_user;
		return t;
	}

	/**
	 * Stores the text with the service and fills in message_id and the short text.
	 */
	static void post(DefaultHttpClient httpClient, TwitLonger t) throws TwitterException {
		ArrayList<BasicNameValuePair> vars = new ArrayList<BasicNameValuePair>();
		vars.add(new BasicNameValuePair("application", APPLICATION));
		vars.add(new BasicNameValuePair("username", t.account.getUsername()));
		vars.add(new BasicNameValuePair("message", t.message));
		if (t.in_reply > 0) {
			vars.add(new BasicNameValuePair("in_reply", String.valueOf(t.in_reply)));
			if (t.in_reply_user != null)
				vars.add(new BasicNameValuePair("in_reply_user", t.in_reply_user));
		}
		Document doc = postForm(httpClient, API_ENDPOINT + "/api_post", vars);
		t.message_id = text(doc, "id");
		t.shortText = text(doc, "content");
		if (t.message_id == null || t.shortText == null)
			throw new TwitterException("Twitlonger: no post in reply");
	}

	/**
	 * Tells the service which tweet carries the short text of message_id.
	 */
	public static void set(DefaultHttpClient httpClient, String message_id, long twitter_id) throws TwitterException {
		ArrayList<BasicNameValuePair> vars = new ArrayList<BasicNameValuePair>();
		vars.add(new BasicNameValuePair("application", APPLICATION));
		vars.add(new BasicNameValuePair("message_id", message_id));
		vars.add(new BasicNameValuePair("twitter_id", String.valueOf(twitter_id)));
		postForm(httpClient, API_ENDPOINT + "/api_set_id", vars);
	}

	/**
	 * Expands the first tl.gd link in text to the full post. Text without a link, a post the
	 * service no longer has (it answers with the link itself) and a failed request all give the
	 * text back unchanged.
	 */
	public static String get(String text) {
		Matcher m = SHORT_LINK.matcher(text);
		if (!m.find())
			return text;
		try {
			String xml = HttpTransport.apiGet(HttpTransport.httpClient, API_ENDPOINT + "/api_read/" + m.group(1), null);
			String content = text(parse(xml), "content");
			if (content == null || content.equals(m.group(0)))
				return text;
			return content;
		} catch (Exception e) {
			Log.e(TAG, "expanding " + m.group(0) + " failed: " + e);
			return text;
		}
	}

	static Document postForm(DefaultHttpClient httpClient, String url, ArrayList<BasicNameValuePair> vars) throws TwitterException {
		try {
			HttpPost post = new HttpPost(new URI(url));
			post.setEntity(new UrlEncodedFormEntity(vars, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(post);
			String result = TwitterApiWrapper.getResponse(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "--------Error--------Response Status line code:" + response.getStatusLine());
				throw new TwitterException("Twitlonger: " + response.getStatusLine().getStatusCode() + " " + result);
			}
			Document doc = parse(result);
			String error = text(doc, "error");
			if (error != null)
				throw new TwitterException("Twitlonger: " + error);
			return doc;
		} catch (TwitterException e) {
			throw e;
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		try {
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}
		return dbfactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/** Text of the first element of that name, or null. */
	static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		return nodes.item(0).getTextContent();
	}

	/**
	 * Stores the post in the background. On success the text field gets the short text and
	 * onTwitLongerTaskFinished runs (message_id is set); otherwise onTwitLongerTaskError runs and
	 * the field keeps the long text. Both run on the UI thread.
	 */
	public static abstract class TwitLongerShortenTask extends AsyncTask<TwitLonger, Void, Boolean> {
		TwitLonger task;

		public abstract void onTwitLongerTaskFinished(TwitLonger task);

		public abstract void onTwitLongerTaskError(TwitLonger task);

		@Override
		protected Boolean doInBackground(TwitLonger... tasks) {
			task = tasks[0];
			try {
				post(TwitterApiWrapper.httpClient, task);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "posting failed: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				task.textField.setText(task.shortText);
				task.textField.setSelection(task.shortText.length());
				onTwitLongerTaskFinished(task);
			} else {
				onTwitLongerTaskError(task);
			}
		}
	}

	/**
	 * Tells the user that the long post failed; message is a string resource.
	 */
	public static class TwitLongerErrorDialog extends AlertDialog {
		public TwitLongerErrorDialog(Context context, int message) {
			super(context);
			setIcon(R.drawable.alert_dialog_icon);
			setTitle(R.string.dialog_twitlonger_error_title);
			setMessage(context.getText(message));
			setButton(context.getText(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
	}
}
