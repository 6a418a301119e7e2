package com.velratra.android.twitter;

import com.velratra.android.misc.Base64;
import com.velratra.android.misc.HttpParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a request signing (HMAC-SHA1) and the parsing of token replies.
 */
public class OAuthHelper {
	/** The application's consumer credentials, as registered with the service. */
	public static String CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
	public static String CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";

	private OAuthHelper() {
	}

	/**
	 * The value of the Authorization header for a request.
	 * 
	 * @param method GET, POST or DELETE
	 * @param url the request URL; a query in it is signed with the other parameters
	 * @param params the form or query parameters, may be null or end in nulls
	 * @param account its token and token secret sign the request when set
	 */
	public static String generateAuthorizationHeader(String method, String url, HttpParameter[] params,
			String nonce, String timestamp, TwitterAccount account) {
		String token = account == null ? null : account.getOAUTHToken();
		String tokenSecret = account == null ? null : account.getOAUTHSecret();
		List<HttpParameter> oauth = new ArrayList<HttpParameter>();
		oauth.add(new HttpParameter("oauth_consumer_key", CONSUMER_KEY));
		oauth.add(new HttpParameter("oauth_nonce", nonce));
		oauth.add(new HttpParameter("oauth_signature_method", "HMAC-SHA1"));
		oauth.add(new HttpParameter("oauth_timestamp", timestamp));
		if (token != null && token.length() > 0) {
			oauth.add(new HttpParameter("oauth_token", token));
		}
		oauth.add(new HttpParameter("oauth_version", "1.0"));

		List<HttpParameter> signed = new ArrayList<HttpParameter>(oauth);
		if (params != null) {
			for (HttpParameter p : params) {
				if (p != null) {
					signed.add(p);
				}
			}
		}
		int query = url.indexOf('?');
		if (query >= 0) {
			decodeTokenParameters(url.substring(query + 1), signed);
			url = url.substring(0, query);
		}
		String signature = sign(method + "&" + encode(normalizeUrl(url)) + "&" + encode(normalizeParameters(signed)),
				encode(CONSUMER_SECRET) + "&" + encode(tokenSecret == null ? "" : tokenSecret));
		oauth.add(new HttpParameter("oauth_signature", signature));

		StringBuilder header = new StringBuilder("OAuth ");
		for (int i = 0; i < oauth.size(); i++) {
			if (i > 0) {
				header.append(", ");
			}
			header.append(encode(oauth.get(i).getName())).append("=\"").append(encode(oauth.get(i).getValue()))
					.append('"');
		}
		return header.toString();
	}

	/**
	 * Parses a form-encoded reply such as
	 * "oauth_token=…&oauth_token_secret=…&user_id=…&screen_name=…" into result.
	 */
	public static void decodeTokenParameters(String reply, List<HttpParameter> result) {
		for (String pair : reply.trim().split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				result.add(new HttpParameter(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Percent-encoding of RFC 3986, as OAuth requires (space is %20, '~' stays). */
	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Scheme and host in lower case, default ports dropped. */
	static String normalizeUrl(String url) {
		int slash = url.indexOf('/', url.indexOf("://") + 3);
		String base = slash < 0 ? url : url.substring(0, slash);
		String path = slash < 0 ? "/" : url.substring(slash);
		base = base.toLowerCase();
		if (base.startsWith("http://") && base.endsWith(":80")) {
			base = base.substring(0, base.length() - 3);
		} else if (base.startsWith("https://") && base.endsWith(":443")) {
			base = base.substring(0, base.length() - 4);
		}
		return base + path;
	}

	static String normalizeParameters(List<HttpParameter> params) {
		List<HttpParameter> encoded = new ArrayList<HttpParameter>();
		for (HttpParameter p : params) {
			encoded.add(new HttpParameter(encode(p.getName()), encode(p.getValue())));
		}
		Collections.sort(encoded);
		StringBuilder out = new StringBuilder();
		for (HttpParameter p : encoded) {
			if (out.length() > 0) {
				out.append('&');
			}
			out.append(p.getName()).append('=').append(p.getValue());
		}
		return out.toString();
	}

	static String sign(String baseString, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] raw = mac.doFinal(baseString.getBytes("UTF-8"));
			return Base64.encode(raw);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
