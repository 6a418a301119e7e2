/*
 * Stand-in microblog service (not the real service): answers api.twitter.com, twitter.com and
 * search.twitter.com for the app, in memory, for as long as the stand-in server runs. Every reply
 * is computed from what was sent before; nothing is canned. Parts: MicroblogData.java (the data
 * and its JSON), MicroblogIo.java (request parsing, JSON/XML writing).
 *
 * Rules of the stand-in:
 * - Users: a user is created the first time someone authenticates with a new screen name (Basic
 *   auth, xAuth at POST /oauth/access_token, or the sign-in form of /oauth/authorize); the
 *   password given then stays theirs, and a wrong one is refused from then on ("Could not
 *   authenticate you." for Basic, "Invalid user name or password" for xAuth). Screen names are
 *   1-20 letters, digits or '_', matched in any case.
 * - OAuth is accepted leniently: the oauth_token of the header names the user; signatures,
 *   nonces, timestamps and consumer keys are not checked. Access tokens never expire.
 * - Three-legged sign-in: POST /oauth/request_token (oauth_callback from the header or a
 *   parameter), GET /oauth/authorize?oauth_token=… shows a form (username, password), its submit
 *   redirects to the callback with oauth_token and oauth_verifier (or shows the verifier when the
 *   callback is "oob"), POST /oauth/access_token with oauth_verifier gives the access token.
 * - The path may carry the "/1" version prefix or not; ".json" replies JSON, ".xml" XML.
 * - Protected users: statuses only for themselves and approved followers; following them makes a
 *   follower request, which they accept or deny at twitter.com/friend_requests/{accept|deny}/{name}.
 *   A user protects the account with update_profile protected=true (false lets the requests in).
 * - Paging: count/rpp/per_page, page (from 1), since_id, max_id (inclusive), since (a date);
 *   statuses and messages 20 a page, followers/friends/list users 100 a page through cursor
 *   (-1 first, next_cursor 0 after the last page); pages past the end are empty.
 * - Direct messages go only to users who follow the sender. A second retweet of a status by the
 *   same user, and a retweet of a missing status, answer "Not found"; retweeting a protected or
 *   one's own status fails share validation.
 * - Rate limit: authenticated GETs per user and clock hour, 350 by default (system property
 *   standin.ratelimit); rate_limit_status itself is not counted.
 * - Trends: the ten hashtags most used in public statuses of the last 24 hours.
 * - Replies are never compressed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class Microblog implements HttpHandler {
	static final int RATE_LIMIT = Integer.getInteger("standin.ratelimit", 350);
	static final int PAGE_USERS = 100;

	final MicroblogData data = new MicroblogData();
	private final SecureRandom random = new SecureRandom();

	static void register() {
		Microblog m = new Microblog();
		StandInServer.HOSTS.put("api.twitter.com", m);
		StandInServer.HOSTS.put("twitter.com", m);
		StandInServer.HOSTS.put("search.twitter.com", m);
		// This fourth host is answered by the same instance as the three above, so its users,
		// tokens and statuses share one store with theirs, whereas the real services keep separate
		// accounts.
		StandInServer.HOSTS.put("identi.ca", m);
	}

	/** A whole reply. */
	static final class Reply {
		int status = 200;
		String type;
		byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** An error reply, written in the body the way the app looks for it. */
	static final class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static ApiError notFound() {
		return new ApiError(404, "Not found");
	}

	static ApiError notAuthorized() {
		return new ApiError(401, "Not authorized");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		MicroblogIo.Req r = MicroblogIo.read(ex);
		Reply out;
		synchronized (data) {
			MicroblogData.User viewer = null;
			try {
				viewer = authenticate(r);
				Object v = route(r, viewer);
				out = v instanceof Reply ? (Reply) v : encode(r, 200, v);
			} catch (ApiError e) {
				out = encode(r, e.status, MicroblogIo.obj("error", e.getMessage(), "request", r.rawPath));
			}
			if (viewer != null) {
				long[] c = window(viewer);
				out.headers.put("X-RateLimit-Limit", String.valueOf(RATE_LIMIT));
				out.headers.put("X-RateLimit-Remaining", String.valueOf(Math.max(0, RATE_LIMIT - c[1])));
				out.headers.put("X-RateLimit-Reset", String.valueOf((c[0] + 1) * 3600));
			}
		}
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		for (Map.Entry<String, String> h : out.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		StandInServer.reply(ex, out.status, out.type, out.body);
	}

	static Reply encode(MicroblogIo.Req r, int status, Object v) {
		if (r.format.equals("xml")) {
			String root = v instanceof Map && ((Map<?, ?>) v).containsKey("error") ? "hash"
					: v instanceof Map && ((Map<?, ?>) v).containsKey("screen_name") ? "user"
					: v instanceof Map && ((Map<?, ?>) v).containsKey("slug") ? "list" : "response";
			return new Reply(status, "application/xml; charset=utf-8", MicroblogIo.xml(root, v));
		}
		return new Reply(status, "application/json; charset=utf-8", MicroblogIo.json(v));
	}

	/** The user of the request's Basic or OAuth header; null if it has none. */
	private MicroblogData.User authenticate(MicroblogIo.Req r) {
		MicroblogData.User u;
		if (r.basicName != null) {
			u = data.signIn(r.basicName, r.basicPassword);
		} else if (r.oauth.containsKey("oauth_token") && !r.path.startsWith("/oauth/")) {
			u = data.tokens.get(r.oauth.get("oauth_token"));
		} else {
			return null;
		}
		if (u == null) {
			throw new ApiError(401, "Could not authenticate you.");
		}
		if (r.method.equals("GET") && !r.path.equals("/account/rate_limit_status")) {
			long[] c = window(u);
			if (c[1] >= RATE_LIMIT) {
				throw new ApiError(400, "Rate limit exceeded. Clients may not make more than " + RATE_LIMIT
						+ " requests per hour.");
			}
			c[1]++;
		}
		return u;
	}

	/** The user's calls in this clock hour: {hour, count}. */
	private long[] window(MicroblogData.User u) {
		long hour = System.currentTimeMillis() / 3600000L;
		long[] c = data.calls.get(u.id);
		if (c == null || c[0] != hour) {
			c = new long[] { hour, 0 };
			data.calls.put(u.id, c);
		}
		return c;
	}

	static MicroblogData.User me(MicroblogData.User viewer) {
		if (viewer == null) {
			throw new ApiError(401, "Could not authenticate you.");
		}
		return viewer;
	}

	static void post(MicroblogIo.Req r) {
		if (r.method.equals("GET")) {
			throw new ApiError(400, "This method requires a POST.");
		}
	}

	private Object route(MicroblogIo.Req r, MicroblogData.User viewer) {
		String[] s = r.path.replaceFirst("^/+", "").split("/");
		String arg = s.length > 1 ? s[s.length - 1] : null;
		switch (s[0]) {
		case "oauth":
			return OAuth(r, s.length > 1 ? s[1] : "");
		case "profile_images":
			return image(s.length > 1 ? data.users.get(parseId(s[1])) : null);
		case "search":
			return search(r, viewer);
		case "trends":
			return trends(s);
		case "account":
			return account(r, arg, viewer);
		case "statuses":
			return statuses(r, s, viewer);
		case "direct_messages":
			return messages(r, s, viewer);
		case "favorites":
			return favorites(r, s, viewer);
		case "friendships":
		case "friend_requests":
		case "blocks":
		case "notifications":
			return friendships(r, s, viewer);
		case "users":
			return users(r, s, viewer);
		case "saved_searches":
			return savedSearches(r, s, viewer);
		case "report_spam":
			return reportSpam(r, viewer);
		default:
			return lists(r, s, viewer);
		}
	}

	static long parseId(String s) {
		try {
			return Long.parseLong(s);
		} catch (RuntimeException e) {
			throw notFound();
		}
	}

	/** The user a request names: by path argument, id, user_id or screen_name; else fallback. */
	private MicroblogData.User target(MicroblogIo.Req r, String arg, MicroblogData.User fallback) {
		String name = arg != null ? arg : r.get("id", r.get("user_id", r.get("screen_name")));
		if (name == null) {
			if (fallback == null) {
				throw notFound();
			}
			return fallback;
		}
		MicroblogData.User u = data.user(name);
		if (u == null) {
			throw notFound();
		}
		return u;
	}

	/** The requested page of items (newest first in). */
	static <T extends MicroblogData.Item> List<T> page(List<T> items, MicroblogIo.Req r, int perPage, int most) {
		long since = r.getLong("since_id", 0);
		long max = r.getLong("max_id", Long.MAX_VALUE);
		long after = sinceDate(r.get("since"));
		int count = r.getInt("count", r.getInt("rpp", r.getInt("per_page", perPage)));
		count = Math.max(1, Math.min(count, most));
		long page = Math.max(1, r.getLong("page", 1));
		List<T> hits = new ArrayList<>();
		for (T t : items) {
			if (t.id > since && t.id <= max && t.createdAt > after) {
				hits.add(t);
			}
		}
		int from = (int) Math.min(hits.size(), (page - 1) * count);
		return hits.subList(from, Math.min(hits.size(), from + count));
	}

	/** A "since" date as the app writes it (Date.toGMTString) or as RFC 1123; 0 if none. */
	static long sinceDate(String since) {
		if (since == null) {
			return 0;
		}
		for (String pattern : new String[] { "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm:ss z" }) {
			try {
				return ZonedDateTime.parse(since.trim(), DateTimeFormatter.ofPattern(pattern, Locale.US)).toInstant()
						.toEpochMilli();
			} catch (RuntimeException e) {
			}
		}
		return 0;
	}

	/** A page of users by cursor ({users, next_cursor}), or a plain array by page when no cursor is given. */
	private Object usersPage(List<MicroblogData.User> all, MicroblogIo.Req r, MicroblogData.User viewer) {
		boolean cursored = r.get("cursor") != null;
		long cursor = r.getLong("cursor", -1);
		int from;
		if (cursored) {
			from = cursor < 0 ? 0 : cursor == 0 ? all.size() : (int) Math.min(cursor, all.size());
		} else {
			from = (int) Math.min(all.size(), (Math.max(1, r.getLong("page", 1)) - 1) * PAGE_USERS);
		}
		int to = Math.min(all.size(), from + PAGE_USERS);
		List<Object> users = new ArrayList<>();
		for (MicroblogData.User u : all.subList(from, to)) {
			users.add(data.userJson(u, viewer));
		}
		if (!cursored) {
			return users;
		}
		return MicroblogIo.obj("users", users, "next_cursor", to < all.size() ? (long) to : 0L,
				"previous_cursor", from > 0 ? (long) -Math.max(1, from - PAGE_USERS) : 0L);
	}

	private Object statusesPage(List<MicroblogData.Status> items, MicroblogIo.Req r, MicroblogData.User viewer) {
		return data.statusesJson(page(items, r, 20, 200), viewer);
	}

	// ---------------------------------------------------------------- OAuth

	private String randomToken(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	private Reply tokenReply(MicroblogData.User u) {
		String token = u.id + "-" + randomToken(16);
		String secret = randomToken(20);
		data.tokens.put(token, u);
		data.tokenSecrets.put(token, secret);
		return new Reply(200, "text/plain; charset=utf-8", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&user_id=" + u.id + "&screen_name=" + u.screenName);
	}

	private Object OAuth(MicroblogIo.Req r, String step) {
		if (step.equals("request_token")) {
			MicroblogData.RequestToken t = new MicroblogData.RequestToken();
			t.token = randomToken(16);
			t.secret = randomToken(20);
			t.callback = r.oauth.getOrDefault("oauth_callback", r.get("oauth_callback", "oob"));
			data.requestTokens.put(t.token, t);
			return new Reply(200, "text/plain; charset=utf-8", "oauth_token=" + t.token + "&oauth_token_secret="
					+ t.secret + "&oauth_callback_confirmed=true");
		}
		if (step.equals("authorize") || step.equals("authenticate")) {
			MicroblogData.RequestToken t = data.requestTokens.get(r.get("oauth_token", ""));
			if (t == null) {
				return new Reply(404, "text/html; charset=utf-8", page("Sign in", "<p>This request token is unknown"
						+ " or was already used. Start the sign-in again from the app.</p>"));
			}
			if (r.method.equals("GET")) {
				return new Reply(200, "text/html; charset=utf-8", signInForm(t, null));
			}
			MicroblogData.User u = data.signIn(r.get("username"), r.get("password"));
			if (u == null) {
				return new Reply(200, "text/html; charset=utf-8", signInForm(t, "Invalid user name or password"));
			}
			t.user = u;
			t.verifier = randomToken(8);
			if (t.callback.equals("oob")) {
				return new Reply(200, "text/html; charset=utf-8", page("Signed in", "<p>You signed in as "
						+ MicroblogIo.escapeXml(u.screenName) + ". Enter this PIN in the app: <code id=\"oauth_pin\">"
						+ t.verifier + "</code></p>"));
			}
			String location = t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + t.token
					+ "&oauth_verifier=" + t.verifier;
			Reply redirect = new Reply(302, "text/html; charset=utf-8", page("Redirecting",
					"<p><a href=\"" + MicroblogIo.escapeXml(location) + "\">Continue</a></p>"));
			redirect.headers.put("Location", location);
			return redirect;
		}
		if (step.equals("access_token")) {
			post(r);
			// Any caller may use client_auth here, whereas the real service granted xAuth only to
			// applications it had approved.
			if ("client_auth".equals(r.get("x_auth_mode"))) {
				MicroblogData.User u = data.signIn(r.get("x_auth_username"), r.get("x_auth_password"));
				if (u == null) {
					return new Reply(401, "text/plain; charset=utf-8", "Invalid user name or password");
				}
				return tokenReply(u);
			}
			String token = r.oauth.getOrDefault("oauth_token", r.get("oauth_token", ""));
			String verifier = r.oauth.getOrDefault("oauth_verifier", r.get("oauth_verifier", ""));
			MicroblogData.RequestToken t = data.requestTokens.get(token);
			if (t == null || t.user == null || !t.verifier.equals(verifier)) {
				return new Reply(401, "text/plain; charset=utf-8", "Invalid request token or oauth_verifier");
			}
			data.requestTokens.remove(token);
			return tokenReply(t.user);
		}
		throw notFound();
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + " (stand-in service)</title>"
				+ "</head><body><h1>" + title + "</h1>" + body + "</body></html>\n";
	}

	private static String signInForm(MicroblogData.RequestToken t, String error) {
		return page("Authorize the app", (error == null ? "" : "<p id=\"error\">" + error + "</p>")
				+ "<form id=\"oauth_form\" method=\"post\" action=\"/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + t.token + "\">"
				+ "<p><label>User name <input type=\"text\" id=\"username\" name=\"username\"></label></p>"
				+ "<p><label>Password <input type=\"password\" id=\"password\" name=\"password\"></label></p>"
				+ "<p><input type=\"submit\" id=\"allow\" value=\"Allow\"></p></form>");
	}

	// ---------------------------------------------------------------- account, images

	private Object image(MicroblogData.User u) {
		if (u == null) {
			throw notFound();
		}
		if (u.image != null) {
			return new Reply(200, u.imageType, u.image);
		}
		// no picture uploaded: a square in a colour of the user's own
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((u.id * 37 % 360) / 360f, 0.5f, 0.9f);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new ApiError(500, e.toString());
		}
		return new Reply(200, "image/png", out.toByteArray());
	}

	private Object account(MicroblogIo.Req r, String step, MicroblogData.User viewer) {
		if ("rate_limit_status".equals(step)) {
			long[] c = viewer == null ? new long[] { System.currentTimeMillis() / 3600000L, 0 } : window(viewer);
			long reset = (c[0] + 1) * 3600;
			return MicroblogIo.obj("remaining_hits", Math.max(0, RATE_LIMIT - c[1]), "hourly_limit", RATE_LIMIT,
					"reset_time_in_seconds", reset, "reset_time", MicroblogData.date(reset * 1000));
		}
		MicroblogData.User me = me(viewer);
		if ("verify_credentials".equals(step)) {
			return data.userJson(me, me);
		}
		post(r);
		if ("update_location".equals(step) || "update_profile".equals(step)) {
			String description = r.get("description");
			if (description != null && description.length() > 160) {
				throw new ApiError(403, "Description is over 160 characters.");
			}
			if (r.get("location") != null) {
				me.location = r.get("location").trim();
			}
			if (description != null) {
				me.description = description.trim();
			}
			if (r.get("url") != null) {
				me.url = r.get("url").trim();
			}
			if (r.get("name") != null && !r.get("name").trim().isEmpty()) {
				me.name = r.get("name").trim();
			}
			if (r.get("protected") != null) {
				// the stand-in's way to protect an account (the service did it on its web site)
				me.isProtected = r.get("protected").equals("true") || r.get("protected").equals("1");
				for (MicroblogData.User u : data.users(me.requests, false)) {
					if (!me.isProtected) {
						data.follow(u, me);
					}
				}
				if (!me.isProtected) {
					me.requests.clear();
				}
			}
			return data.userJson(me, me);
		}
		if ("update_profile_image".equals(step)) {
			MicroblogIo.Part p = r.parts.get("image");
			if (p == null || p.data.length == 0) {
				throw new ApiError(400, "There was a problem with your picture. Probably too big.");
			}
			me.image = p.data;
			me.imageType = p.type != null && p.type.startsWith("image/") ? p.type : "image/jpeg";
			me.imageVersion++;
			return data.userJson(me, me);
		}
		throw notFound();
	}

	// ---------------------------------------------------------------- statuses

	private Object statuses(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		String what = s.length > 1 ? s[1] : "";
		String arg = s.length > 2 ? s[2] : null;
		switch (what) {
		case "home_timeline":
		case "friends_timeline": {
			MicroblogData.User me = me(viewer);
			return statusesPage(data.select(me, st -> (st.user == me || me.following.contains(st.user.id))
					&& !me.blocking.contains(st.user.id)), r, me);
		}
		case "user_timeline": {
			MicroblogData.User u = target(r, arg, viewer);
			if (!MicroblogData.mayRead(u, viewer)) {
				throw notAuthorized();
			}
			return statusesPage(data.select(viewer, st -> st.user == u), r, viewer);
		}
		case "mentions": {
			MicroblogData.User me = me(viewer);
			return statusesPage(data.select(me, st -> st.retweeted == null && MicroblogData.mentions(st.text, me)
					&& !me.blocking.contains(st.user.id)), r, me);
		}
		case "retweeted_by_me": {
			MicroblogData.User me = me(viewer);
			return statusesPage(data.select(me, st -> st.retweeted != null && st.user == me), r, me);
		}
		case "retweeted_to_me": {
			MicroblogData.User me = me(viewer);
			return statusesPage(data.select(me, st -> st.retweeted != null && st.user != me
					&& me.following.contains(st.user.id)), r, me);
		}
		case "retweets_of_me": {
			MicroblogData.User me = me(viewer);
			return statusesPage(data.select(me, st -> st.user == me && st.retweeted == null && retweeted(st)), r, me);
		}
		case "show": {
			MicroblogData.Status st = data.status(parseId(arg != null ? arg : r.get("id", "")));
			if (st == null) {
				throw notFound();
			}
			if (!MicroblogData.visible(st, viewer)) {
				throw new ApiError(403, "Sorry, you are not authorized to see this status.");
			}
			return data.statusJson(st, viewer);
		}
		case "update":
			post(r);
			return update(r, me(viewer));
		case "retweet":
			post(r);
			return retweet(parseId(arg), me(viewer));
		case "destroy": {
			post(r);
			MicroblogData.User me = me(viewer);
			MicroblogData.Status st = data.status(parseId(arg));
			if (st == null || !MicroblogData.visible(st, me)) {
				throw notFound();
			}
			if (st.user != me) {
				throw new ApiError(403, "You may not delete another user's status.");
			}
			Map<String, Object> gone = data.statusJson(st, me);
			data.delete(st);
			return gone;
		}
		case "followers":
		case "friends": {
			MicroblogData.User u = target(r, arg, me(viewer));
			if (!MicroblogData.mayRead(u, viewer)) {
				throw notAuthorized();
			}
			return usersPage(data.users(what.equals("followers") ? u.followers : u.following, true), r, viewer);
		}
		default:
			throw notFound();
		}
	}

	private boolean retweeted(MicroblogData.Status original) {
		for (MicroblogData.Status st : data.statuses) {
			if (st.retweeted == original) {
				return true;
			}
		}
		return false;
	}

	private Object update(MicroblogIo.Req r, MicroblogData.User me) {
		String text = r.get("status", "").trim();
		if (text.isEmpty()) {
			throw new ApiError(403, "Client must provide a 'status' parameter with a value.");
		}
		if (text.codePointCount(0, text.length()) > 140) {
			throw new ApiError(403, "Status is over 140 characters.");
		}
		for (int i = data.statuses.size() - 1; i >= 0; i--) {
			MicroblogData.Status last = data.statuses.get(i);
			if (last.user == me && last.retweeted == null) {
				if (last.text.equals(text)) {
					throw new ApiError(403, "Status is a duplicate.");
				}
				break;
			}
		}
		MicroblogData.Status st = new MicroblogData.Status();
		st.id = data.nextId();
		st.createdAt = System.currentTimeMillis();
		st.user = me;
		st.text = text;
		st.source = r.get("source", "web");
		long reply = r.getLong("in_reply_to_status_id", 0);
		MicroblogData.Status to = reply > 0 ? data.status(reply) : null;
		if (to != null && MicroblogData.visible(to, me)) {
			st.inReplyTo = to.retweeted != null ? to.retweeted : to;
		}
		try {
			double lat = Double.parseDouble(r.get("lat"));
			double lon = Double.parseDouble(r.get("long"));
			if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
				st.lat = lat;
				st.lon = lon;
			}
		} catch (RuntimeException e) {
			// no position given
		}
		st.placeId = r.get("place_id");
		data.statuses.add(st);
		return data.statusJson(st, me);
	}

	private Object retweet(long id, MicroblogData.User me) {
		MicroblogData.Status st = data.status(id);
		if (st == null || !MicroblogData.visible(st, me)) {
			throw notFound();
		}
		MicroblogData.Status original = st.retweeted != null ? st.retweeted : st;
		if (original.user.isProtected || original.user == me) {
			throw new ApiError(403, "sharing is not permissable for this status (Share validations failed)");
		}
		for (MicroblogData.Status o : data.statuses) {
			if (o.user == me && o.retweeted == original) {
				throw new ApiError(403, "Not found: you have already retweeted this status.");
			}
		}
		MicroblogData.Status rt = new MicroblogData.Status();
		rt.id = data.nextId();
		rt.createdAt = System.currentTimeMillis();
		rt.user = me;
		rt.retweeted = original;
		rt.text = "RT @" + original.user.screenName + ": " + original.text;
		rt.source = "web";
		data.statuses.add(rt);
		return data.statusJson(rt, me);
	}

	// ---------------------------------------------------------------- search, trends

	private Object search(MicroblogIo.Req r, MicroblogData.User viewer) {
		String q = r.get("q", "").trim();
		double[] geo = null;
		String geocode = r.get("geocode");
		if (geocode != null) {
			String[] g = geocode.split(",");
			try {
				double radius = Double.parseDouble(g[2].replaceAll("[a-z]+$", ""));
				geo = new double[] { Double.parseDouble(g[0]), Double.parseDouble(g[1]),
						g[2].endsWith("mi") ? radius * 1.609344 : radius };
			} catch (RuntimeException e) {
				throw new ApiError(403, "Invalid geocode parameter");
			}
		}
		if (q.isEmpty() && geo == null) {
			throw new ApiError(403, "You must enter a query.");
		}
		List<String> terms = new ArrayList<>();
		for (String t : q.toLowerCase().split("\\s+")) {
			if (!t.isEmpty()) {
				terms.add(t);
			}
		}
		final double[] near = geo;
		List<MicroblogData.Status> hits = data.select(null, st -> {
			if (st.retweeted != null) {
				return false;
			}
			if (near != null && (st.lat == null || km(near[0], near[1], st.lat, st.lon) > near[2])) {
				return false;
			}
			String text = st.text.toLowerCase();
			for (String t : terms) {
				boolean ok;
				if (t.startsWith("from:")) {
					ok = st.user.screenName.equalsIgnoreCase(t.substring(5).replace("@", ""));
				} else if (t.startsWith("to:")) {
					ok = text.startsWith("@" + t.substring(3).replace("@", "").toLowerCase());
				} else {
					ok = text.contains(t);
				}
				if (!ok) {
					return false;
				}
			}
			return true;
		});
		int rpp = Math.max(1, Math.min(100, r.getInt("rpp", 15)));
		long page = Math.max(1, r.getLong("page", 1));
		List<MicroblogData.Status> shown = page(hits, r, 15, 100);
		List<Object> results = new ArrayList<>();
		for (MicroblogData.Status st : shown) {
			results.add(data.searchJson(st));
		}
		Map<String, Object> o = MicroblogIo.obj("results", results, "max_id", hits.isEmpty() ? -1 : hits.get(0).id,
				"since_id", r.getLong("since_id", 0), "results_per_page", rpp, "page", page, "query", q);
		if (page * rpp < hits.size()) {
			o.put("next_page", "?page=" + (page + 1) + "&rpp=" + rpp + "&q=" + MicroblogIo.encodeQuery(q));
		}
		return o;
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** /trends (array), /trends/current and /trends/daily (keyed by time), /trends/{woeid} (with location). */
	private Object trends(String[] s) {
		List<Map<String, Object>> trends = data.trends();
		long now = System.currentTimeMillis();
		if (s.length == 1) {
			return MicroblogIo.obj("trends", trends, "as_of", MicroblogData.date(now));
		}
		if (s[1].equals("current") || s[1].equals("daily")) {
			String key = DateTimeFormatter.ofPattern(s[1].equals("daily") ? "yyyy-MM-dd HH:00" : "yyyy-MM-dd HH:mm")
					.withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.ofEpochMilli(now));
			return MicroblogIo.obj("trends", MicroblogIo.obj(key, trends), "as_of", now / 1000);
		}
		return MicroblogIo.obj("trends", trends, "as_of", MicroblogData.date(now), "locations",
				List.of(MicroblogIo.obj("name", "Worldwide", "woeid", s[1])));
	}

	// ---------------------------------------------------------------- direct messages, favourites

	private Object messages(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		MicroblogData.User me = me(viewer);
		String what = s.length > 1 ? s[1] : "";
		if (what.isEmpty() || what.equals("sent")) {
			boolean sent = what.equals("sent");
			List<MicroblogData.Message> mine = new ArrayList<>();
			for (int i = data.messages.size() - 1; i >= 0; i--) {
				MicroblogData.Message m = data.messages.get(i);
				if ((sent ? m.sender : m.recipient) == me) {
					mine.add(m);
				}
			}
			List<Object> out = new ArrayList<>();
			for (MicroblogData.Message m : page(mine, r, 20, 200)) {
				out.add(data.messageJson(m, me));
			}
			return out;
		}
		post(r);
		if (what.equals("new")) {
			MicroblogData.User to = data.user(r.get("user", r.get("screen_name", r.get("user_id"))));
			String text = r.get("text", "").trim();
			if (to == null) {
				throw notFound();
			}
			if (text.isEmpty()) {
				throw new ApiError(403, "You must enter a message.");
			}
			if (text.codePointCount(0, text.length()) > 140) {
				throw new ApiError(403, "The text of your direct message is over 140 characters.");
			}
			if (!to.following.contains(me.id)) {
				throw new ApiError(403, "You cannot send messages to users who are not following you.");
			}
			MicroblogData.Message m = new MicroblogData.Message();
			m.id = data.nextId();
			m.createdAt = System.currentTimeMillis();
			m.sender = me;
			m.recipient = to;
			m.text = text;
			data.messages.add(m);
			return data.messageJson(m, me);
		}
		if (what.equals("destroy")) {
			long id = parseId(s.length > 2 ? s[2] : r.get("id", ""));
			for (MicroblogData.Message m : data.messages) {
				if (m.id == id && (m.sender == me || m.recipient == me)) {
					data.messages.remove(m);
					return data.messageJson(m, me);
				}
			}
		}
		throw notFound();
	}

	private Object favorites(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		String what = s.length > 1 ? s[1] : null;
		if ("create".equals(what) || "destroy".equals(what)) {
			post(r);
			MicroblogData.User me = me(viewer);
			MicroblogData.Status st = data.status(parseId(s.length > 2 ? s[2] : r.get("id", "")));
			if (st == null || !MicroblogData.visible(st, me)) {
				throw notFound();
			}
			if (what.equals("create")) {
				me.favourites.add(st.id);
			} else {
				me.favourites.remove(st.id);
			}
			return data.statusJson(st, me);
		}
		MicroblogData.User u = target(r, what, me(viewer));
		if (!MicroblogData.mayRead(u, viewer)) {
			throw notAuthorized();
		}
		List<MicroblogData.Status> favs = new ArrayList<>();
		for (Long id : u.favourites) {
			MicroblogData.Status st = data.status(id);
			if (st != null && MicroblogData.visible(st, viewer)) {
				favs.add(0, st);
			}
		}
		MicroblogIo.Req paging = new MicroblogIo.Req();
		paging.params.put("page", r.get("page", "1"));
		return data.statusesJson(page(favs, paging, 20, 20), viewer);
	}

	// ---------------------------------------------------------------- friendships, blocks, users

	private Object friendships(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		MicroblogData.User me = me(viewer);
		String what = s[0] + "/" + (s.length > 1 ? s[1] : "");
		String arg = s.length > 2 ? s[2] : null;
		switch (what) {
		case "friendships/show": {
			MicroblogData.User a = data.user(r.get("source_screen_name", r.get("source_id")));
			MicroblogData.User b = data.user(r.get("target_screen_name", r.get("target_id")));
			a = a == null ? me : a;
			if (b == null) {
				throw notFound();
			}
			return MicroblogIo.obj("relationship", MicroblogIo.obj("source", relation(a, b), "target", relation(b, a)));
		}
		case "friendships/exists": {
			MicroblogData.User a = data.user(r.get("user_a"));
			MicroblogData.User b = data.user(r.get("user_b"));
			if (a == null || b == null) {
				throw notFound();
			}
			return a.following.contains(b.id);
		}
		case "friendships/incoming":
		case "friendships/outgoing": {
			List<Object> ids = new ArrayList<>();
			if (what.endsWith("incoming")) {
				for (MicroblogData.User u : data.users(me.requests, true)) {
					ids.add(u.id);
				}
			} else {
				for (MicroblogData.User u : data.users.values()) {
					if (u.requests.contains(me.id)) {
						ids.add(u.id);
					}
				}
			}
			return MicroblogIo.obj("ids", ids, "next_cursor", 0L, "previous_cursor", 0L);
		}
		case "blocks/exists": {
			MicroblogData.User u = target(r, arg, null);
			if (!me.blocking.contains(u.id)) {
				throw new ApiError(404, "You are not blocking this user.");
			}
			return data.userJson(u, me);
		}
		case "blocks/blocking": {
			List<Object> out = new ArrayList<>();
			for (MicroblogData.User u : data.users(me.blocking, true)) {
				out.add(data.userJson(u, me));
			}
			return out;
		}
		default:
			break;
		}
		post(r);
		MicroblogData.User u = target(r, arg, null);
		switch (what) {
		case "friendships/create":
			if (u == me) {
				throw new ApiError(403, "Could not follow user: You can't follow yourself.");
			}
			if (u.blocking.contains(me.id)) {
				throw new ApiError(403,
						"Could not follow user: You have been blocked from following this account at the request of the user.");
			}
			data.follow(me, u);
			break;
		case "friendships/destroy":
			data.unfollow(me, u);
			break;
		case "friend_requests/accept":
		case "friend_requests/deny":
			if (!me.requests.remove(u.id)) {
				throw notFound();
			}
			if (what.endsWith("accept")) {
				u.following.add(me.id);
				me.followers.add(u.id);
			}
			return data.userJson(u, me);
		case "blocks/create":
			data.block(me, u);
			break;
		case "blocks/destroy":
			me.blocking.remove(u.id);
			break;
		case "notifications/follow":
			if (!me.following.contains(u.id)) {
				throw new ApiError(403, "There was a problem following the specified user.");
			}
			me.notifications.add(u.id);
			break;
		case "notifications/leave":
			me.notifications.remove(u.id);
			break;
		default:
			throw notFound();
		}
		return data.userJson(u, me);
	}

	private Map<String, Object> relation(MicroblogData.User a, MicroblogData.User b) {
		return MicroblogIo.obj("id", a.id, "screen_name", a.screenName, "following", a.following.contains(b.id),
				"followed_by", b.following.contains(a.id), "blocking", a.blocking.contains(b.id),
				"notifications_enabled", a.notifications.contains(b.id));
	}

	private Object reportSpam(MicroblogIo.Req r, MicroblogData.User viewer) {
		post(r);
		MicroblogData.User me = me(viewer);
		MicroblogData.User u = target(r, null, null);
		data.block(me, u);
		return data.userJson(u, me);
	}

	private Object users(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		String what = s.length > 1 ? s[1] : "";
		String arg = s.length > 2 ? s[2] : null;
		switch (what) {
		case "show":
			return data.userJson(target(r, arg, null), viewer);
		case "lookup": {
			List<Object> out = new ArrayList<>();
			LinkedHashSet<MicroblogData.User> found = new LinkedHashSet<>();
			for (String key : new String[] { "user_id", "screen_name" }) {
				for (String one : r.get(key, "").split(",")) {
					MicroblogData.User u = one.trim().isEmpty() ? null : data.user(one);
					if (u != null) {
						found.add(u);
					}
				}
			}
			for (MicroblogData.User u : found) {
				out.add(data.userJson(u, viewer));
			}
			if (out.isEmpty()) {
				throw notFound();
			}
			return out;
		}
		case "search": {
			MicroblogData.User me = me(viewer);
			String q = r.get("q", "");
			String needle = q.trim().toLowerCase().replaceFirst("^@", "");
			List<MicroblogData.User> hits = new ArrayList<>();
			for (MicroblogData.User u : data.users.values()) {
				if (!needle.isEmpty() && (u.screenName.toLowerCase().contains(needle)
						|| u.name.toLowerCase().contains(needle) || u.description.toLowerCase().contains(needle))) {
					hits.add(u);
				}
			}
			int perPage = Math.max(1, Math.min(20, r.getInt("per_page", 20)));
			int from = (int) Math.min(hits.size(), (Math.max(1, r.getLong("page", 1)) - 1) * perPage);
			List<Object> out = new ArrayList<>();
			for (MicroblogData.User u : hits.subList(from, Math.min(hits.size(), from + perPage))) {
				out.add(data.userJson(u, me));
			}
			return out;
		}
		case "suggestions": {
			// users whose profile mentions the category, the most followed first
			MicroblogData.User me = me(viewer);
			if (arg == null) {
				throw notFound();
			}
			String topic = arg.toLowerCase().replace('-', ' ');
			List<MicroblogData.User> hits = new ArrayList<>();
			for (MicroblogData.User u : data.users.values()) {
				if (u != me && !me.following.contains(u.id) && (u.description + " " + u.name + " " + u.location)
						.toLowerCase().contains(topic)) {
					hits.add(u);
				}
			}
			hits.sort((a, b) -> b.followers.size() - a.followers.size());
			List<Object> users = new ArrayList<>();
			for (MicroblogData.User u : hits) {
				users.add(data.userJson(u, me));
			}
			return MicroblogIo.obj("name", arg, "slug", arg, "users", users);
		}
		default:
			throw notFound();
		}
	}

	// ---------------------------------------------------------------- saved searches, lists

	private Object savedSearches(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		MicroblogData.User me = me(viewer);
		String what = s.length > 1 ? s[1] : "";
		if (what.isEmpty()) {
			List<Object> out = new ArrayList<>();
			for (MicroblogData.SavedSearch ss : data.savedSearches) {
				if (ss.owner == me) {
					out.add(data.savedJson(ss));
				}
			}
			return out;
		}
		if (what.equals("create")) {
			post(r);
			String query = r.get("query", "").trim();
			if (query.isEmpty()) {
				throw new ApiError(403, "There was an error creating your search.");
			}
			for (MicroblogData.SavedSearch ss : data.savedSearches) {
				if (ss.owner == me && ss.query.equals(query)) {
					return data.savedJson(ss);
				}
			}
			MicroblogData.SavedSearch ss = new MicroblogData.SavedSearch();
			ss.id = data.nextId();
			ss.owner = me;
			ss.query = query;
			ss.createdAt = System.currentTimeMillis();
			data.savedSearches.add(ss);
			return data.savedJson(ss);
		}
		long id = parseId(s.length > 2 ? s[2] : "");
		for (MicroblogData.SavedSearch ss : data.savedSearches) {
			if (ss.id == id && ss.owner == me) {
				if (what.equals("destroy")) {
					post(r);
					data.savedSearches.remove(ss);
				} else if (!what.equals("show")) {
					break;
				}
				return data.savedJson(ss);
			}
		}
		throw notFound();
	}

	private Map<String, Object> listsJson(List<MicroblogData.UserList> lists, MicroblogData.User viewer) {
		List<Object> out = new ArrayList<>();
		for (MicroblogData.UserList l : lists) {
			out.add(data.listJson(l, viewer));
		}
		return MicroblogIo.obj("lists", out, "next_cursor", 0L, "previous_cursor", 0L);
	}

	/**
	 * /{user}/lists, /{user}/lists/subscriptions, /{user}/lists/memberships, /{owner}/lists/{slug},
	 * /{owner}/lists/{slug}/statuses, /{owner}/{slug}/members[/{id}], /{owner}/{slug}/subscribers[/{id}]
	 */
	private Object lists(MicroblogIo.Req r, String[] s, MicroblogData.User viewer) {
		MicroblogData.User owner = s.length > 1 ? data.user(s[0]) : null;
		if (owner == null) {
			throw notFound();
		}
		if (s[1].equals("lists") && s.length == 2) {
			if (r.method.equals("GET")) {
				List<MicroblogData.UserList> own = new ArrayList<>();
				for (MicroblogData.UserList l : data.lists) {
					if (l.owner == owner && (l.isPublic || owner == viewer)) {
						own.add(l);
					}
				}
				return listsJson(own, viewer);
			}
			if (me(viewer) != owner) {
				throw notAuthorized();
			}
			String name = r.get("name", "").trim();
			if (name.isEmpty()) {
				throw new ApiError(403, "You must name your list.");
			}
			MicroblogData.UserList l = new MicroblogData.UserList();
			l.id = data.nextId();
			l.owner = owner;
			l.name = name;
			l.slug = data.slug(owner, name, l);
			l.isPublic = !"private".equals(r.get("mode"));
			l.description = r.get("description", "");
			data.lists.add(l);
			return data.listJson(l, viewer);
		}
		if (s[1].equals("lists") && s.length == 3 && (s[2].equals("subscriptions") || s[2].equals("memberships"))) {
			List<MicroblogData.UserList> found = new ArrayList<>();
			for (MicroblogData.UserList l : data.lists) {
				boolean in = s[2].equals("subscriptions") ? l.subscribers.contains(owner.id)
						: l.members.contains(owner.id);
				if (in && (l.isPublic || l.owner == viewer)) {
					found.add(l);
				}
			}
			return listsJson(found, viewer);
		}
		boolean longForm = s[1].equals("lists") && s.length > 2;
		MicroblogData.UserList l = data.list(owner, longForm ? s[2] : s[1], viewer);
		if (l == null) {
			throw notFound();
		}
		if (longForm && s.length == 3) {
			if (r.method.equals("GET")) {
				return data.listJson(l, viewer);
			}
			if (me(viewer) != owner) {
				throw notAuthorized();
			}
			if (r.method.equals("DELETE")) {
				data.lists.remove(l);
				return data.listJson(l, viewer);
			}
			String name = r.get("name", "").trim();
			if (!name.isEmpty() && !name.equals(l.name)) {
				l.name = name;
				l.slug = data.slug(owner, name, l);
			}
			if (r.get("mode") != null) {
				l.isPublic = !"private".equals(r.get("mode"));
			}
			if (r.get("description") != null) {
				l.description = r.get("description");
			}
			return data.listJson(l, viewer);
		}
		if (longForm && s.length == 4 && s[3].equals("statuses")) {
			return data.statusesJson(page(data.select(viewer, st -> l.members.contains(st.user.id)), r, 20, 200),
					viewer);
		}
		if (longForm || s.length < 3 || !(s[2].equals("members") || s[2].equals("subscribers"))) {
			throw notFound();
		}
		boolean members = s[2].equals("members");
		java.util.Set<Long> set = members ? l.members : l.subscribers;
		if (s.length == 4) {
			MicroblogData.User u = data.user(s[3]);
			if (u == null || !set.contains(u.id)) {
				throw notFound();
			}
			return data.userJson(u, viewer);
		}
		if (r.method.equals("GET")) {
			return usersPage(data.users(set, true), r, viewer);
		}
		MicroblogData.User me = me(viewer);
		MicroblogData.User u = me;
		if (members) {
			if (me != owner) {
				throw notAuthorized();
			}
			u = target(r, null, null);
		}
		if (r.method.equals("DELETE")) {
			set.remove(u.id);
		} else {
			set.add(u.id);
		}
		return data.listJson(l, viewer);
	}
}
