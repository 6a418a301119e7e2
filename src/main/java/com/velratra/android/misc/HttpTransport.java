/*
 * Keeps one shared Apache HttpClient, built once in the static block from the schemes and
 * parameters that setup fills, and offers static helpers for GET, form POST, raw-body POST and
 * DELETE requests. apiGet returns the response body as text, inflating gzip. The POST and DELETE
 * helpers return only the status code and drain the body so its pooled connection can be reused.
 * These helpers log failures and rethrow them as TwitterException with code 1, whereas
 * getInputStreamFromUrl and getResponse print the trace and return null or an empty string. A
 * nested thread saves a downloaded resource to a file, and a nested X509TrustManager hands every
 * check to the platform default.
 */
package com.velratra.android.misc;

import android.util.Log;

import com.velratra.android.twitter.TwitterException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpTransport {
	final static String TAG = "TwidroydHttpClient";

	private static ClientConnectionManager clcm;
	private static HttpParams defaultParameters;
	private static SchemeRegistry supportedSchemes;
	/**
	 * Used by every static helper except apiGet, which takes its client as a parameter.
	 */
	public static DefaultHttpClient httpClient;
	/**
	 * Socket read timeout of 20 s, applied in setup; connects get 15 s.
	 */
	protected static final int timeOutMilliSecs = 20000;
	protected static final int connectTimeOutMilliSecs = 15000;

	static { // set up some parameters and schemes used
		// setup must run before createManager and the client constructor, which read
		// supportedSchemes and defaultParameters and would get null otherwise.
		setup();

		clcm = createManager();

		httpClient = new DefaultHttpClient(clcm, defaultParameters);
		// Retries a failed request up to 6 times, including requests already sent, so a POST may
		// reach the server more than once.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(6, true));
		
		// use the browser compatible cookie policy
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
	}

	private final static void setup() {
		supportedSchemes = new SchemeRegistry();

		// Register the "http" protocol scheme, it is required
		// by the default operator to look up socket factories.
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		// Plain sockets on port 80 for http and the library's default SSL socket factory on 443
		// for https; a URI with any other scheme has no registered factory.
		supportedSchemes.register(new Scheme("http", sf, 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// prepare parameters
		defaultParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(defaultParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(defaultParameters, "UTF-8");
		// Without Expect: 100-continue the POST body goes out right after its headers instead of
		// waiting for an interim reply.
		HttpProtocolParams.setUseExpectContinue(defaultParameters, false);
		HttpConnectionParams.setSocketBufferSize(defaultParameters, 1024);
		HttpConnectionParams.setConnectionTimeout(defaultParameters, connectTimeOutMilliSecs);
		HttpConnectionParams.setSoTimeout(defaultParameters, timeOutMilliSecs);
		HttpConnectionParams.setTcpNoDelay(defaultParameters, true);
		HttpConnectionParams.setConnectionTimeout(defaultParameters, new Integer(connectTimeOutMilliSecs));
	}

	private final static ClientConnectionManager createManager() {
		// A thread-safe pool lets the single static client serve calls from several threads, such
		// as the download thread below.
		return new ThreadSafeClientConnManager(defaultParameters, supportedSchemes);
	}

	/**
	 * Sets an Authorization header of "Basic " plus Base64.encode of name:password; the assert
	 * runs only with assertions enabled, otherwise a null turns into the text "null".
	 */
	protected void setBasicAuthentication(String name, String password, URLConnection connection) {
		assert name != null && password != null : "Need name and password for this method";
		String userPassword = name + ":" + password;
		String encoding = Base64.encode(userPassword);
		connection.setRequestProperty("Authorization", "Basic " + encoding);
	}

	/**
	 * A null array is ignored, and a later header with the same name replaces an earlier one.
	 */
	protected void setRequestHeaders(Header[] header, URLConnection connection) {
		if (header != null) {
			for (int i = 0; i < header.length; i++) {
				connection.setRequestProperty(header[i].getName(), header[i].getValue());
			}
		}
	}

	// encode the credentials
	protected String getCredentials(String username, String password) {

		// Same name:password text as setBasicAuthentication, returned encoded but without the
		// "Basic " prefix.
		String s = username + ":" + password;
		return Base64.encode(s);

	}

	/**
	 * For key "a", value "1", boundary "B" this yields --B, the Content-Disposition line, an empty
	 * line and 1, each ended by CRLF; no closing boundary is added.
	 */
	protected String getMultiPart(String key, String value, String boundary) {
		String multi = "--" + boundary + "\r\n";
		multi += "Content-Disposition: form-data; name=\"" + key + "\"\r\n";
		multi += "\r\n";
		multi += value + "\r\n";
		return multi;
	}

	/**
	 * Pairs alternating keys and values via toString, so asMap("count", 20, "page", 2) gives
	 * count=20 and page=2. A repeated key keeps its last value, and a null element throws
	 * NullPointerException.
	 */
	public static Map<String, String> asMap(Object... keyValuePairs) {
		// Checked only with assertions on; otherwise an odd count fails on the missing last value
		// with ArrayIndexOutOfBoundsException.
		assert keyValuePairs.length % 2 == 0;
		Map<String, String> map = new HashMap<String, String>(keyValuePairs.length / 2);

		for (int i = 0; i < keyValuePairs.length; i += 2)
			map.put(keyValuePairs[i].toString(), keyValuePairs[i + 1].toString());

		return map;
	}

	/**
	 * Hands back the raw entity stream, which the caller must read and close. Any failure,
	 * including a response without entity, is printed and yields null.
	 */
	public static InputStream getInputStreamFromUrl(String url, Map<String, String> headers) {
		InputStream content = null;
		try {
			HttpGet httpGet = new HttpGet(url);
			if(headers != null){
				for (String k : headers.keySet()) {
					httpGet.setHeader(new BasicHeader(k, headers.get(k)));
				}
			}
			HttpResponse response = httpClient.execute(httpGet);
			content = response.getEntity().getContent();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Decodes as UTF-8, falling back to the platform default charset; the stream is closed
	 * afterwards by toString(Reader).
	 */
	public static String toString(InputStream inputStream) {
		String string = null;
		if (inputStream == null) {
			string = null;
		} else {
			Reader reader;
			try {
				reader = new InputStreamReader(inputStream, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				reader = new InputStreamReader(inputStream);
			}
			string = toString(reader);
		}
		return string;
	}

	/**
	 * Returns the text with surrounding whitespace trimmed, wraps IOException in RuntimeException
	 * and closes the reader in every case.
	 */
	protected static String toString(Reader reader) throws RuntimeException {
		BufferedReader bufferedReader = null;

		try {
			if (reader instanceof BufferedReader) {
				bufferedReader = (BufferedReader) reader;
			} else {
				bufferedReader = new BufferedReader(reader);
			}

			StringBuilder string = new StringBuilder();
			int c;

			while ((c = bufferedReader.read()) != -1) {
				string.append((char) c);
			}

			return string.toString().trim();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			close(bufferedReader);
		}
	}

	/**
	 * Ignores null, calls a public no-argument flush when the class has one, then closes,
	 * swallowing every failure so it can run in finally blocks.
	 */
	protected static void close(Closeable input) {

		if (input != null) {
			try {
				Method flush = input.getClass().getMethod("flush");
				flush.invoke(input);
			} catch (Exception ignore) {
				// ignore, it can be that this method does not exist or
				// we can't call it. this only applies to writers
			}

			try {
				input.close();
			} catch (IOException ignore) {
			}
		}
	}

	public static String apiGet(HttpClient httpClient, String uri, Map<String, String> headers) throws TwitterException {

		try {
			HttpGet method = new HttpGet(new URI(uri));
			// add header to accept gzip content
			method.setHeader("Accept-Encoding", "deflate, gzip");
			// The fixed Accept-Encoding and User-Agent are set first, so caller headers with the
			// same name replace them through setHeader.
			method.setHeader(new BasicHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.0.7) Gecko/20060909 Firefox/1.5.0.7"));
			if (headers != null) {
				for (String k : headers.keySet()) {
					method.setHeader(new BasicHeader(k, headers.get(k)));
				}
			}

			HttpResponse response = null;
			try {
				// Timeouts are caught here, inside the outer try, to log them and report them with
				// a SocketTimeout message.
				response = httpClient.execute(method);
			} catch (SocketTimeoutException e) {
				Log.e(TAG, "!!! java.net.SocketTimeoutException " + e.getMessage());
				throw new TwitterException("Could not connect to " + uri + ". (SocketTimeout)", 1);
			}

			String ret = null;
			if (response != null)
				ret = getResponse(response.getEntity());
			else {
				Log.i(TAG, "got a null response");
				ret = null;
			}

			return ret;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Inflates the body only when Content-Encoding is exactly "gzip", and always decodes UTF-8
	 * whatever charset the response names.
	 */
	public static String getResponse(HttpEntity entity) {
		InputStreamReader reader = null;
		final int buffSize = 1024;
		String response = "";
		char[] buff = new char[buffSize];

		StringBuffer sb = new StringBuffer(buffSize);
		try {

			if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("gzip")) {
				reader = new InputStreamReader(new GZIPInputStream(entity.getContent()), "UTF-8");
			} else {
				reader = new InputStreamReader(entity.getContent(), "UTF-8");
			}

			int cnt = 0;

			// Reads chunks of at most 1023 chars until end of stream. response is set only after
			// the loop, so any exception, including a null entity, returns the empty string rather
			// than partial text.
			while ((cnt = reader.read(buff, 0, buffSize - 1)) > 0) {
				sb.append(buff, 0, cnt);
			}

			response = sb.toString();
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns only the status code, or 0 for a null response; the body is read and discarded. A
	 * Content-Type in headers replaces the one added below.
	 */
	public static int apiPostStatic(String uri, Map<String, String> vars, Map<String, String> headers) throws TwitterException {
		// A null vars map sends an empty form body, encoded as UTF-8.
		ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

		if (vars != null) {
			for (String k : vars.keySet()) {
				parameters.add(new BasicNameValuePair(k, vars.get(k)));
			}
		}
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
			HttpPost method = new HttpPost(new URI(uri));
			method.setEntity(entity);
			method.addHeader("Content-Type", "application/x-www-form-urlencoded");
			if (headers != null) {
				for (String k : headers.keySet()) {
					method.setHeader(new BasicHeader(k, headers.get(k)));
				}
			}

			HttpResponse response = httpClient.execute(method);
			if (response != null) {
				int status = response.getStatusLine().getStatusCode();
				// Draining the entity lets the thread-safe manager reuse the connection; skipping
				// it would keep the connection held.
				consumeQuietly(response);
				return status;
			}
			return 0;
		} catch (UnsupportedEncodingException e1) {
			throw new TwitterException("Could not connect to " + uri + ":\n" + e1.getMessage(), 1);
		} catch (IOException e) {
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Sends the string as a UTF-8 body with the given headers and the same status-or-0 result as
	 * apiPostStatic.
	 */
	public static int apiPostStaticForPostupSpecialServerConfig(String uri, String entity, Map<String, String> headers)
			throws TwitterException {
		try {
			StringEntity stringEnt = new StringEntity(entity, HTTP.UTF_8);

			HttpPost method = new HttpPost(new URI(uri));
			method.setEntity(stringEnt);
			if (headers != null) {
				for (String k : headers.keySet()) {
					method.setHeader(new BasicHeader(k, headers.get(k)));
				}
			}

			HttpResponse response = httpClient.execute(method);
			if (response != null) {
				int status = response.getStatusLine().getStatusCode();
				consumeQuietly(response);
				return status;
			}
			return 0;
		} catch (UnsupportedEncodingException e1) {
			throw new TwitterException("Could not connect to " + uri + ":\n" + e1.getMessage(), 1);
		} catch (IOException e) {
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * A response without entity is skipped, and read errors are ignored because the status has
	 * already been taken.
	 */
	private static void consumeQuietly(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Sends a DELETE without body and returns the status code after draining the body, or 0 for a
	 * null response.
	 */
	public static int apiDeleteStaticForPostupSpecialServerConfig(String uri, Map<String, String> headers) throws TwitterException {
		try {

			HttpDelete method = new HttpDelete(new URI(uri));
			if (headers != null) {
				for (String k : headers.keySet()) {
					method.setHeader(new BasicHeader(k, headers.get(k)));
				}
			}

			HttpResponse response = httpClient.execute(method);
			if (response != null) {
				int status = response.getStatusLine().getStatusCode();
				consumeQuietly(response);
				return status;
			}
			return 0;
		} catch (UnsupportedEncodingException e1) {
			throw new TwitterException("Could not connect to " + uri + ":\n" + e1.getMessage(), 1);
		} catch (IOException e) {
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Each check asks TrustManagerFactory anew for the platform default X509 trust manager and
	 * passes the call to it.
	 */
	public static class _FakeX509TrustManager implements X509TrustManager {

		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

		/**
		 * A null KeyStore loads the default trust store; the first X509TrustManager found is used,
		 * and lookup errors surface as CertificateException.
		 */
		private static X509TrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		/**
		 * False for a null or empty chain; otherwise checks with the first certificate's key
		 * algorithm, such as RSA, as auth type and maps any CertificateException to false.
		 */
		public boolean isClientTrusted(X509Certificate[] chain) {
			if (chain == null || chain.length == 0) {
				return (false);
			}
			try {
				checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
				return (true);
			} catch (CertificateException e) {
				return (false);
			}
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			if (chain == null || chain.length == 0) {
				return (false);
			}
			try {
				checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
				return (true);
			} catch (CertificateException e) {
				return (false);
			}
		}

		/**
		 * Falls back to an empty array when no platform trust manager can be obtained.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return (_AcceptedIssuers);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType);
		}
	}

	/**
	 * Downloads uri to targetFileLocation on its own thread; start it and override
	 * onDownloadComplete to learn of success.
	 */
	public static class SaveResourceToLocalStorageTask extends Thread {

		String uri;

		String targetFileLocation;
		private Map<String, String> headers;

		/**
		 * Empty hook, called with the target path only after the file was fully written; on any
		 * error it is not called and the exception is only printed.
		 */
		public void onDownloadComplete(String result) {

		};

		public SaveResourceToLocalStorageTask(String uri, String targetFileLocation, Map<String, String> headers) {
			super();
			this.uri = uri;
			this.targetFileLocation = targetFileLocation;
			this.headers = headers;
		}


		public void run() {

			InputStream is = null;
			FileOutputStream fout = null;
			try {
				is = getInputStreamFromUrl(uri, headers);
				fout = new FileOutputStream(targetFileLocation);
				byte[] b = new byte[2048];
				int read = 0;
				while ((read = is.read(b)) != -1) {
					fout.write(b, 0, read);
				}
				is.close();
				fout.flush();
				fout.close();
				onDownloadComplete(targetFileLocation);
			} catch (UnknownHostException e) {
				e.printStackTrace();

			} catch (SocketTimeoutException e) {
				e.printStackTrace();

			} catch (MalformedURLException e) {
				e.printStackTrace();

			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing again through close tolerates null and already closed streams, so
				// streams opened before a failure are released.
				close(is);
				close(fout);
			}
		}
	}
}
