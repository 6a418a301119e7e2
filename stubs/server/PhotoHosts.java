/*
 * Stand-in for the photo and video hosts (not the real services): twitpic.com, twitgoo.com,
 * yfrog.com, posterous.com, plixi.com and the upload and image paths of api.plixi.com.
 * Each upload is a multipart form with the file in part "media"; it needs credentials (a Basic
 * Authorization header, the OAuth Echo headers, or username and password form fields), is kept in
 * memory under a new id and served back at the media URL the XML reply gives
 * (<rsp stat|status="ok"><mediaid/><mediaurl/></rsp>, or <rsp stat="fail"><err code msg/></rsp>),
 * and at the direct image links PhotoProvider.getDirectImageUrlForPhotoLink builds from it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class PhotoHosts implements HttpHandler {
	/** One stored upload. */
	static class Media {
		final String host, id, type, name, message, user;
		final byte[] data;

		Media(String host, String id, String type, String name, String message, String user, byte[] data) {
			this.host = host;
			this.id = id;
			this.type = type;
			this.name = name;
			this.message = message;
			this.user = user;
			this.data = data;
		}
	}

	/** host + "/" + id → upload */
	static final Map<String, Media> MEDIA = new ConcurrentHashMap<>();
	static final AtomicLong NEXT_ID = new AtomicLong(36L * 36 * 36);

	/** upload path per host, and the media URL prefix each host hands out */
	static final Map<String, String[]> UPLOAD_PATHS = new HashMap<>();
	static final Map<String, String> MEDIA_PREFIX = new HashMap<>();
	static {
		UPLOAD_PATHS.put("twitpic.com", new String[] { "/api/upload" });
		UPLOAD_PATHS.put("twitgoo.com", new String[] { "/api/upload" });
		UPLOAD_PATHS.put("yfrog.com", new String[] { "/api/upload", "/api/xauth_upload" });
		UPLOAD_PATHS.put("posterous.com", new String[] { "/api2/upload.xml" });
		UPLOAD_PATHS.put("api.plixi.com", new String[] { "/api/upload.aspx" });
		MEDIA_PREFIX.put("twitpic.com", "http://twitpic.com/");
		MEDIA_PREFIX.put("twitgoo.com", "http://twitgoo.com/");
		MEDIA_PREFIX.put("yfrog.com", "http://yfrog.com/");
		MEDIA_PREFIX.put("posterous.com", "http://posterous.com/");
		MEDIA_PREFIX.put("api.plixi.com", "http://plixi.com/p/");
	}

	/**
	 * Registers the photo hosts. api.plixi.com is shared with the Plixi photo API: a handler
	 * registered for it before this call still gets every path other than upload and image.
	 */
	static void register() {
		PhotoHosts photos = new PhotoHosts();
		for (String host : new String[] { "twitpic.com", "twitgoo.com", "yfrog.com", "posterous.com", "plixi.com" }) {
			StandInServer.HOSTS.put(host, photos);
		}
		HttpHandler other = StandInServer.HOSTS.get("api.plixi.com");
		StandInServer.HOSTS.put("api.plixi.com", ex -> {
			String path = ex.getRequestURI().getPath().toLowerCase();
			if (path.equals("/api/upload.aspx") || path.endsWith("/imagefromurl") || other == null) {
				photos.handle(ex);
			} else {
				other.handle(ex);
			}
		});
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		String[] uploads = UPLOAD_PATHS.get(host);
		if (uploads != null) {
			for (String p : uploads) {
				if (p.equalsIgnoreCase(path)) {
					if (!ex.getRequestMethod().equals("POST")) {
						StandInServer.reply(ex, 405, "text/plain", "POST only");
					} else {
						upload(ex, host);
					}
					return;
				}
			}
		}
		if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
			StandInServer.reply(ex, 405, "text/plain", "GET only");
			return;
		}
		Media m = find(host, path, ex.getRequestURI().getRawQuery());
		if (m == null) {
			StandInServer.reply(ex, 404, "text/plain", "no such media: " + host + path);
		} else {
			StandInServer.reply(ex, 200, m.type, m.data);
		}
	}

	/** Maps a media or direct image link back to its upload. */
	static Media find(String host, String path, String rawQuery) {
		if (host.equals("api.plixi.com")) {
			// /api/TPAPI.svc/imagefromurl?size=big&url=http://plixi.com/p/{id}
			String url = MicroblogIo.form(rawQuery).get("url");
			if (url == null || !url.startsWith("http://plixi.com/p/"))
				return null;
			return MEDIA.get("api.plixi.com/" + url.substring("http://plixi.com/p/".length()));
		}
		String id = null;
		if (host.equals("plixi.com") && path.startsWith("/p/")) {
			id = path.substring(3);
			host = "api.plixi.com";
		} else if (host.equals("twitpic.com") && path.startsWith("/show/")) {
			// /show/large/{id}, /show/thumb/{id}
			id = path.substring(path.lastIndexOf('/') + 1);
		} else if (host.equals("twitgoo.com") && path.endsWith("/img")) {
			id = path.substring(1, path.length() - 4);
		} else if (host.equals("yfrog.com") && path.indexOf(':') > 0) {
			// /{id}:iphone, /{id}:small
			id = path.substring(1, path.indexOf(':'));
		} else if (path.length() > 1) {
			id = path.substring(1);
		}
		return id == null ? null : MEDIA.get(host + "/" + id);
	}

	static void upload(HttpExchange ex, String host) throws IOException {
		String ok = host.equals("twitgoo.com") ? "status" : "stat";
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		MicroblogIo.Req r = MicroblogIo.read(ex);
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
			StandInServer.reply(ex, 400, "text/xml", fail(ok, 1003, "Expected a multipart/form-data body"));
			return;
		}
		String user = user(ex, r);
		if (user == null) {
			StandInServer.reply(ex, 200, "text/xml", fail(ok, 1001, "Invalid twitter username or password"));
			return;
		}
		MicroblogIo.Part media = r.parts.get("media");
		if (media == null || media.data.length == 0) {
			StandInServer.reply(ex, 200, "text/xml", fail(ok, 1002, "Image not found"));
			return;
		}
		String id = Long.toString(NEXT_ID.getAndIncrement(), 36);
		MEDIA.put(host + "/" + id, new Media(host, id, media.type == null ? "application/octet-stream" : media.type,
				media.filename, r.get("message", ""), user, media.data));
		String url = MEDIA_PREFIX.get(host) + id;
		System.out.println("photo stand-in: " + user + " uploaded " + media.data.length + " bytes (" + media.type + ") → " + url);
		StandInServer.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp " + ok + "=\"ok\">\n <mediaid>" + id
				+ "</mediaid>\n <mediaurl>" + url + "</mediaurl>\n</rsp>\n");
	}

	static String fail(String ok, int code, String msg) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp " + ok + "=\"fail\">\n <err code=\"" + code + "\" msg=\"" + msg
				+ "\" />\n</rsp>\n";
	}

	/** The user the upload is made for, or null without usable credentials. */
	static String user(HttpExchange ex, MicroblogIo.Req r) {
		if (r.basicName != null) {
			return r.basicName.isEmpty() || r.basicPassword.isEmpty() ? null : r.basicName;
		}
		String provider = ex.getRequestHeaders().getFirst("X-Auth-Service-Provider");
		String echo = ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization");
		if (provider != null && echo != null && provider.contains("/account/verify_credentials.") && echo.startsWith("OAuth ")) {
			// lenient like the microblog stand-in: the signature is not checked, the token names the user
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(echo);
			return m.find() && m.group(1).length() > 0 ? "token:" + m.group(1) : null;
		}
		String u = r.get("username", null), p = r.get("password", null);
		return u != null && p != null ? u : null;
	}
}
