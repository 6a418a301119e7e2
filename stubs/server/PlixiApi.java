/*
 * Stand-in for the Plixi photo API (not the real service): api.plixi.com under
 * /api//tpapi.svc/json (any case, repeated slashes ignored). PhotoHosts.java keeps the uploads
 * and serves upload and imagefromurl on the same host; this handler gets the other paths.
 * - A photo is an upload PhotoHosts holds for plixi (http://plixi.com/p/{id}); its numeric Id is
 *   that base-36 id read as a number. Views, votes, flags and comments are kept here.
 * - The caller is the microblog stand-in user named by the oauth_token of the OAuth Echo header
 *   (X-Verify-Credentials-Authorization); each such user gets a Plixi profile with its own Id.
 * - GET /oauthsignin → profile; GET /metadatafromurl?url= → details (counts a view);
 *   GET /photos/{id}/comments → {"List":[…]}; POST /users/{profile}/comments/{photo} (raw text)
 *   → 201; DELETE /users/{profile}/comments/{photo}/{comment} → 200 own, 403 another's;
 *   PUT /photos/{id}/ThumbsUp|thumbsdown → 200, 409 when this profile already voted, 404 unknown;
 *   POST /photos/{id}/flag → 200 (409 when flagged before by the same profile).
 */
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlixiApi {
	static final String PREFIX = "/api/tpapi.svc/json";
	static final Pattern PHOTO_URL = Pattern.compile("https?://(?:www\\.)?(?:plixi|tweetphoto)\\.com/p/([A-Za-z0-9]+)/?");

	static final class Photo {
		final String key;
		final long id;
		final long uploaded = System.currentTimeMillis() / 1000;
		int views;
		final Set<Long> up = new LinkedHashSet<>(), down = new LinkedHashSet<>(), flags = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();

		Photo(String key) {
			this.key = key;
			this.id = Long.parseLong(key, 36);
		}
	}

	static final class Comment {
		long id;
		long date;
		String text;
		long profile;
	}

	/** base-36 upload id → photo state; microblog user id → profile id */
	static final Map<String, Photo> PHOTOS = new LinkedHashMap<>();
	static final Map<Long, Long> PROFILES = new LinkedHashMap<>();
	static long nextComment = 1;

	static void register() {
		StandInServer.HOSTS.put("api.plixi.com", PlixiApi::handle);
	}

	static long profileId(MicroblogData.User u) {
		return PROFILES.computeIfAbsent(u.id, k -> 700000L + PROFILES.size() + 1);
	}

	/** The upload behind a numeric photo id, or null. */
	static Photo photo(long id) {
		return photo(Long.toString(id, 36));
	}

	static Photo photo(String key) {
		if (!key.matches("[0-9a-z]{1,12}") || !PhotoHosts.MEDIA.containsKey("api.plixi.com/" + key)) {
			return null;
		}
		return PHOTOS.computeIfAbsent(key, Photo::new);
	}

	static void handle(HttpExchange ex) throws IOException {
		MicroblogData data = OtherHosts.microblog();
		if (data == null) {
			OtherHosts.text(ex, 503, "the microblog stand-in is not running");
			return;
		}
		String method = ex.getRequestMethod().toUpperCase();
		String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/").toLowerCase();
		if (!path.startsWith(PREFIX + "/")) {
			OtherHosts.text(ex, 404, "Not found");
			return;
		}
		String[] s = path.substring(PREFIX.length() + 1).split("/");
		byte[] body = ex.getRequestBody().readAllBytes();
		synchronized (data) {
			MicroblogData.User me = OtherHosts.tokenUser(data, ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"));
			synchronized (PHOTOS) {
				Object[] out = route(data, me, method, s, ex.getRequestURI().getRawQuery(), body);
				int status = (Integer) out[0];
				if (out[1] == null) {
					StandInServer.reply(ex, status, "application/json", new byte[0]);
				} else {
					OtherHosts.json(ex, status, out[1]);
				}
			}
		}
	}

	static Object[] reply(int status, Object v) {
		return new Object[] { status, v };
	}

	static Object[] error(int status, String message) {
		return reply(status, MicroblogIo.obj("ErrorCode", status, "Message", message));
	}

	static Object[] route(MicroblogData data, MicroblogData.User me, String method, String[] s, String query, byte[] body) {
		if (s.length == 1 && s[0].equals("oauthsignin") && method.equals("GET")) {
			return me == null ? error(401, "Could not verify the OAuth Echo credentials") : reply(200, profile(data, me));
		}
		if (s.length == 1 && s[0].equals("metadatafromurl") && method.equals("GET")) {
			// the app appends the photo URL unencoded: take all after "url="
			String q = query == null ? "" : query;
			int at = q.indexOf("url=");
			String url = at < 0 ? "" : MicroblogIo.decode(q.substring(at + 4));
			Matcher m = PHOTO_URL.matcher(url);
			Photo p = m.matches() ? photo(m.group(1).toLowerCase()) : null;
			if (p == null) {
				return error(404, "No photo at " + url);
			}
			p.views++;
			return reply(200, details(data, p));
		}
		if (s.length == 3 && s[0].equals("photos") && s[1].matches("\\d+")) {
			Photo p = photo(Long.parseLong(s[1]));
			if (p == null) {
				return error(404, "No such photo");
			}
			if (s[2].equals("comments") && method.equals("GET")) {
				List<Object> list = new ArrayList<>();
				for (Comment c : p.comments) {
					list.add(comment(data, p, c));
				}
				return reply(200, MicroblogIo.obj("Count", list.size(), "List", list));
			}
			if (me == null) {
				return error(401, "Could not verify the OAuth Echo credentials");
			}
			long who = profileId(me);
			if ((s[2].equals("thumbsup") || s[2].equals("thumbsdown")) && method.equals("PUT")) {
				if (p.up.contains(who) || p.down.contains(who)) {
					return error(409, "Already voted");
				}
				(s[2].equals("thumbsup") ? p.up : p.down).add(who);
				return reply(200, null);
			}
			if (s[2].equals("flag") && method.equals("POST")) {
				return p.flags.add(who) ? reply(200, null) : error(409, "Already flagged");
			}
			return error(405, "Method not allowed");
		}
		if ((s.length == 4 || s.length == 5) && s[0].equals("users") && s[2].equals("comments") && s[1].matches("\\d+")
				&& s[3].matches("\\d+")) {
			if (me == null) {
				return error(401, "Could not verify the OAuth Echo credentials");
			}
			if (Long.parseLong(s[1]) != profileId(me)) {
				return error(403, "Not your profile");
			}
			Photo p = photo(Long.parseLong(s[3]));
			if (p == null) {
				return error(404, "No such photo");
			}
			if (s.length == 4 && method.equals("POST")) {
				// StringEntity's default charset
				String text = new String(body, StandardCharsets.ISO_8859_1).trim();
				if (text.isEmpty()) {
					return error(400, "Empty comment");
				}
				Comment c = new Comment();
				c.id = nextComment++;
				c.date = System.currentTimeMillis() / 1000;
				c.text = text;
				c.profile = profileId(me);
				p.comments.add(c);
				return reply(201, comment(data, p, c));
			}
			if (s.length == 5 && method.equals("DELETE") && s[4].matches("\\d+")) {
				for (Comment c : p.comments) {
					if (c.id == Long.parseLong(s[4])) {
						if (c.profile != profileId(me)) {
							return error(403, "Not your comment");
						}
						p.comments.remove(c);
						return reply(200, null);
					}
				}
				return error(404, "No such comment");
			}
			return error(405, "Method not allowed");
		}
		return error(404, "Not found");
	}

	/** The microblog user a profile id belongs to, or null. */
	static MicroblogData.User owner(MicroblogData data, long profile) {
		for (Map.Entry<Long, Long> e : PROFILES.entrySet()) {
			if (e.getValue() == profile) {
				return data.users.get(e.getKey());
			}
		}
		return null;
	}

	static String image(MicroblogData data, MicroblogData.User u) {
		return String.valueOf(data.userJson(u, null).get("profile_image_url"));
	}

	static Map<String, Object> profile(MicroblogData data, MicroblogData.User u) {
		long id = profileId(u);
		int comments = 0, photos = 0;
		for (Photo p : PHOTOS.values()) {
			for (Comment c : p.comments) {
				comments += c.profile == id ? 1 : 0;
			}
		}
		for (PhotoHosts.Media m : PhotoHosts.MEDIA.values()) {
			photos += m.host.equals("api.plixi.com") && u == uploader(data, m) ? 1 : 0;
		}
		return MicroblogIo.obj("Id", id, "Comments", String.valueOf(comments), "Description", u.description,
				"Favorites", "0", "FirstName", u.name, "Friends", String.valueOf(u.following.size()),
				"Homepage", u.url, "ProfileImage", image(data, u), "ScreenName", u.screenName, "ServiceId", u.id,
				"Photos", String.valueOf(photos), "Views", "0", "Settings", null, "MapTypeForProfile", null);
	}

	/** The microblog user who uploaded m (PhotoHosts keeps a screen name or "token:…"). */
	static MicroblogData.User uploader(MicroblogData data, PhotoHosts.Media m) {
		if (m.user == null) {
			return null;
		}
		return m.user.startsWith("token:") ? data.tokens.get(m.user.substring(6)) : data.user(m.user);
	}

	static Map<String, Object> details(MicroblogData data, Photo p) {
		PhotoHosts.Media m = PhotoHosts.MEDIA.get("api.plixi.com/" + p.key);
		MicroblogData.User u = uploader(data, m);
		String page = "http://plixi.com/p/" + p.key;
		String img = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?url=" + page + "&size=";
		Map<String, Object> o = MicroblogIo.obj("Id", p.id, "UploadDate", p.uploaded, "Message", m.message,
				"BigImageUrl", img + "big", "MediumImageUrl", img + "medium", "LargeImageUrl", img + "large",
				"LikedVotes", p.up.size(), "UnLikedVotes", p.down.size(), "UserId", u == null ? 0 : profileId(u),
				"CommentCount", p.comments.size(), "Views", p.views, "TinyAlias", page, "GdAlias", page,
				"ScreenName", u == null ? m.user : u.screenName);
		return o;
	}

	static Map<String, Object> comment(MicroblogData data, Photo p, Comment c) {
		MicroblogData.User u = owner(data, c.profile);
		return MicroblogIo.obj("Id", c.id, "Date", c.date, "Message", c.text, "ProfileImage",
				u == null ? "http://plixi.com/images/default.png" : image(data, u), "ScreenName", u == null ? "" : u.screenName,
				"ProfileId", c.profile, "PhotoId", p.id);
	}
}
