/*
 * Stand-ins (not the real services) for the smaller hosts the app calls, all in memory and
 * computed from what was sent before:
 * - URL shorteners: tinyurl.com, is.gd, api.bit.ly (+ bit.ly): a long URL gets one short code
 *   per host, and GET of the short path redirects (301) to it. bit.ly keys: the first apiKey
 *   used for a login becomes that login's key; another key for it is refused afterwards.
 * - api.promoserver.example /suggest/ and /suggest/channel_feedback.php: POSTed suggestions are
 *   kept (GET of the same path lists them as JSON).
 * - Crash reports: POST /suggest/logcollector.php (package_name, package_version, stacktrace) on
 *   api.logcollector.example, logs.example, api.app.example, api.promoserver.example; GET lists.
 * - api.followserver.example: follow log (POST/DELETE /client/v1/follows/{user}/{friend}, GET
 *   /client/v1/follows/{user}); suggestion categories (GET /client/v1/users/suggestions) = the
 *   categories POSTed there (name[, slug]) plus the #tags in the microblog users' bios; a
 *   category's users (GET /client/v1/users/suggestions/{slug}; "all": every microblog user).
 * - api.appvendor.example /intro/channels/channels.json: the public lists of the microblog
 *   stand-in; /intro/channels/{h_|m_|l_}{list}.png a generated icon for each of them.
 * - ws.geonames.org findNearbyJSON / findNearestIntersectionJSON: from the small tables PLACES /
 *   CORNERS below by great-circle distance: places within radius (default 300 km, featureCode
 *   filter) nearest first, up to maxRows; the nearest corner within radius (default 10 km), else {}.
 * - api.searchvendor.example /TWTDR001/mobile/srch/1.json: microblog users matching q, nearest
 *   first when lat/long are given (position: last geotagged status, else a known city in location).
 * - api.vendor.example /l/: the licence server; ALWAYS answers INVALID_LICENSE.
 * - Themes: themes.example, themeserver.example, shortener.example, redirect.example share one
 *   store keyed by path: POST a JSON array [{"key","value"}] (or a form) to a path, GET it back;
 *   resources under remote_icon, menu_bar_background, ringtone of a stored theme are served
 *   (bytes POSTed to that path, else a generated PNG / WAV).
 * - maps.google.com /maps/api/staticmap: a generated PNG of the asked size with the markers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

class OtherHosts {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	static void register() {
		Shortener.register();
		put(OtherHosts::promo, "api.promoserver.example", "api.logcollector.example", "logs.example", "api.app.example");
		put(OtherHosts::followServer, "api.followserver.example");
		put(OtherHosts::appVendor, "api.appvendor.example");
		put(OtherHosts::geonames, "ws.geonames.org");
		put(OtherHosts::nearbyPeople, "api.searchvendor.example");
		put(OtherHosts::licence, "api.vendor.example");
		put(OtherHosts::themes, "themes.example", "themeserver.example", "shortener.example", "redirect.example");
		put(OtherHosts::maps, "maps.google.com");
		PlixiApi.register();
	}

	static void put(HttpHandler h, String... hosts) {
		for (String host : hosts) {
			StandInServer.HOSTS.put(host, h);
		}
	}

	// ------------------------------------------------------------------ shared helpers

	/** A request: method, host, path, query and form parameters (query first), raw body. */
	static final class Req {
		final HttpExchange ex;
		final String method, host, path;
		final Map<String, String> p = new LinkedHashMap<>();
		final byte[] body;
		final String type;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getPath();
			MicroblogIo.parseForm(ex.getRequestURI().getRawQuery(), p);
			body = ex.getRequestBody().readAllBytes();
			String t = ex.getRequestHeaders().getFirst("Content-Type");
			type = t == null ? "" : t.toLowerCase();
			if (type.startsWith("application/x-www-form-urlencoded")) {
				MicroblogIo.parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
		}

		String get(String name) {
			String v = p.get(name);
			return v == null ? "" : v.trim();
		}

		Double num(String name) {
			try {
				return Double.parseDouble(get(name));
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	static void json(HttpExchange ex, int status, Object v) throws IOException {
		StandInServer.reply(ex, status, "application/json; charset=utf-8", MicroblogIo.json(v));
	}

	static void text(HttpExchange ex, int status, String s) throws IOException {
		StandInServer.reply(ex, status, "text/plain; charset=utf-8", s);
	}

	/** No body at all: the app's fire-and-forget posts never read the reply. */
	static void noContent(HttpExchange ex) throws IOException {
		StandInServer.reply(ex, 204, "text/plain", new byte[0]);
	}

	static void redirect(HttpExchange ex, String to) throws IOException {
		ex.getResponseHeaders().set("Location", to);
		StandInServer.reply(ex, 301, "text/html; charset=utf-8", "<a href=\"" + MicroblogIo.escapeXml(to) + "\">moved here</a>");
	}

	/** The microblog stand-in's data (users, statuses, lists), or null if it is not registered; callers lock it. */
	static MicroblogData microblog() {
		HttpHandler h = StandInServer.HOSTS.get("api.twitter.com");
		return h instanceof Microblog ? ((Microblog) h).data : null;
	}

	/** The microblog user an OAuth header (or an OAuth Echo header) names, or null. */
	static MicroblogData.User tokenUser(MicroblogData data, String authorization) {
		if (authorization == null || data == null) {
			return null;
		}
		Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(authorization);
		return m.find() ? data.tokens.get(MicroblogIo.decode(m.group(1))) : null;
	}

	static int colorOf(String s) {
		int h = s.hashCode();
		return 0x404040 | (h & 0xbfbfbf);
	}

	interface Pixels {
		int rgb(int x, int y);
	}

	static byte[] png(int w, int h, Pixels px) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, px.rgb(x, y));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** A square icon: a disc of the name's colour on white. */
	static byte[] icon(String name, int size) {
		int c = colorOf(name);
		double r = size / 2.0;
		return png(size, size, (x, y) -> Math.hypot(x + 0.5 - r, y + 0.5 - r) < r - 1 ? c : 0xffffff);
	}

	/** Half a second of a tone (pitch from the name) as 8 kHz 8-bit mono WAV. */
	static byte[] wav(String name) {
		int rate = 8000, n = rate / 2;
		double f = 440 + Math.floorMod(name.hashCode(), 440);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + n, 4);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, rate, 4);
		le(out, rate, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		le(out, n, 4);
		for (int i = 0; i < n; i++) {
			out.write(128 + (int) (100 * Math.sin(2 * Math.PI * f * i / rate)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((v >> (8 * i)) & 0xff);
		}
	}

	/** A minimal JSON reader: objects (LinkedHashMap), arrays (List), strings, numbers, literals. */
	static Object parseJson(String s) {
		int[] at = { 0 };
		Object v = value(s, at);
		skip(s, at);
		if (at[0] != s.length()) {
			throw new IllegalArgumentException("trailing text at " + at[0]);
		}
		return v;
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
			at[0]++;
		}
	}

	private static Object value(String s, int[] at) {
		skip(s, at);
		if (at[0] >= s.length()) {
			throw new IllegalArgumentException("unexpected end");
		}
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			at[0]++;
			skip(s, at);
			if (s.startsWith("}", at[0])) {
				at[0]++;
				return m;
			}
			while (true) {
				skip(s, at);
				String k = string(s, at);
				skip(s, at);
				expect(s, at, ':');
				m.put(k, value(s, at));
				skip(s, at);
				if (s.startsWith(",", at[0])) {
					at[0]++;
				} else {
					expect(s, at, '}');
					return m;
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.startsWith("]", at[0])) {
				at[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, at));
				skip(s, at);
				if (s.startsWith(",", at[0])) {
					at[0]++;
				} else {
					expect(s, at, ']');
					return l;
				}
			}
		}
		if (c == '"') {
			return string(s, at);
		}
		for (String lit : new String[] { "true", "false", "null" }) {
			if (s.startsWith(lit, at[0])) {
				at[0] += lit.length();
				return lit.equals("null") ? null : Boolean.valueOf(lit);
			}
		}
		Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(s).region(at[0], s.length());
		if (!m.lookingAt()) {
			throw new IllegalArgumentException("unexpected '" + c + "' at " + at[0]);
		}
		at[0] = m.end();
		return Double.parseDouble(m.group());
	}

	private static void expect(String s, int[] at, char c) {
		if (at[0] >= s.length() || s.charAt(at[0]) != c) {
			throw new IllegalArgumentException("expected '" + c + "' at " + at[0]);
		}
		at[0]++;
	}

	private static String string(String s, int[] at) {
		expect(s, at, '"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (at[0] >= s.length()) {
				throw new IllegalArgumentException("unterminated string");
			}
			char c = s.charAt(at[0]++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				char e = s.charAt(at[0]++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	// ------------------------------------------------------------------ URL shorteners

	/** tinyurl.com, is.gd, api.bit.ly and bit.ly: one table of codes per short host. */
	static final class Shortener {
		/** short host → code → long URL, and long URL → code */
		static final Map<String, Map<String, String>> CODES = new LinkedHashMap<>();
		static final Map<String, Map<String, String>> BY_URL = new LinkedHashMap<>();
		/** bit.ly login → its apiKey, and the URLs each login shortened */
		static final Map<String, String> BITLY_KEYS = new LinkedHashMap<>();
		static final Map<String, List<String>> BITLY_HISTORY = new LinkedHashMap<>();

		static void register() {
			put(Shortener::handle, "tinyurl.com", "is.gd", "api.bit.ly", "bit.ly");
		}

		static synchronized String shorten(String host, String url) {
			Map<String, String> byUrl = BY_URL.computeIfAbsent(host, k -> new LinkedHashMap<>());
			Map<String, String> codes = CODES.computeIfAbsent(host, k -> new LinkedHashMap<>());
			String code = byUrl.get(url);
			if (code == null) {
				code = Long.toString(36L * 36 + codes.size() * 7919L + host.length(), 36);
				codes.put(code, url);
				byUrl.put(url, code);
			}
			return "http://" + host + "/" + code;
		}

		static synchronized String resolve(String host, String code) {
			Map<String, String> codes = CODES.get(host);
			return codes == null ? null : codes.get(code);
		}

		static boolean valid(String url) {
			return url.matches("(?i)(https?|ftp)://[^/\\s]+\\.[^/\\s]+(/\\S*)?");
		}

		static boolean isShortLink(String url) {
			return url.matches("(?i)https?://(www\\.)?(tinyurl\\.com|is\\.gd|bit\\.ly)/.*");
		}

		static void handle(HttpExchange ex) throws IOException {
			Req r = new Req(ex);
			String host = r.host;
			if (host.equals("tinyurl.com") && r.path.equals("/api-create.php")) {
				String url = r.get("url");
				text(ex, 200, valid(url) ? shorten(host, url) : "Error");
			} else if (host.equals("is.gd") && r.path.equals("/api.php")) {
				String url = r.get("longurl");
				if (!valid(url)) {
					text(ex, 400, "Error: Please enter a valid URL to shorten");
				} else if (isShortLink(url)) {
					text(ex, 502, "Error: Sorry, the URL you entered is on our blacklist (links to URL shorteners are not permitted).");
				} else {
					text(ex, 200, shorten(host, url));
				}
			} else if (host.equals("api.bit.ly")) {
				bitly(r);
			} else if (r.path.length() > 1 && !r.path.substring(1).contains("/")) {
				String to = resolve(host, r.path.substring(1));
				if (to == null) {
					text(ex, 404, "No such short URL: http://" + host + r.path);
				} else {
					redirect(ex, to);
				}
			} else {
				text(ex, 404, "Not found");
			}
		}

		static void bitly(Req r) throws IOException {
			String what = r.path.replaceAll("^/+|/+$", "");
			String login = r.get("login"), key = r.get("apiKey");
			boolean ok;
			synchronized (Shortener.class) {
				String known = BITLY_KEYS.get(login.toLowerCase());
				ok = !login.isEmpty() && !key.isEmpty() && (known == null || known.equals(key));
				if (ok && known == null) {
					BITLY_KEYS.put(login.toLowerCase(), key);
				}
			}
			if (!what.equals("shorten") && !what.equals("errors") && !what.equals("history")) {
				json(r.ex, 404, MicroblogIo.obj("errorCode", 404, "errorMessage", "Unknown method " + what, "statusCode", "ERROR"));
				return;
			}
			if (!ok) {
				json(r.ex, 200, MicroblogIo.obj("errorCode", 203, "errorMessage", "You must be authenticated to access " + what,
						"statusCode", "ERROR"));
				return;
			}
			if (what.equals("errors")) {
				json(r.ex, 200, MicroblogIo.obj("errorCode", 0, "errorMessage", "", "results", List.of(), "statusCode", "OK"));
				return;
			}
			List<String> history;
			synchronized (Shortener.class) {
				history = new ArrayList<>(BITLY_HISTORY.computeIfAbsent(login.toLowerCase(), k -> new ArrayList<>()));
			}
			if (what.equals("history")) {
				List<Object> items = new ArrayList<>();
				for (String u : history) {
					items.add(MicroblogIo.obj("longUrl", u, "shortUrl", shorten("bit.ly", u)));
				}
				json(r.ex, 200, MicroblogIo.obj("errorCode", 0, "errorMessage", "", "results", items, "statusCode", "OK"));
				return;
			}
			String url = r.get("longUrl");
			if (!valid(url)) {
				json(r.ex, 200, MicroblogIo.obj("errorCode", 1206, "errorMessage", "URL you tried to shorten was invalid.",
						"statusCode", "ERROR"));
				return;
			}
			String shortUrl = shorten("bit.ly", url);
			if (r.get("history").equals("1")) {
				synchronized (Shortener.class) {
					List<String> h = BITLY_HISTORY.get(login.toLowerCase());
					h.remove(url);
					h.add(0, url);
				}
			}
			String hash = shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
			Map<String, Object> results = new LinkedHashMap<>();
			results.put(url, MicroblogIo.obj("hash", hash, "shortKeywordUrl", "", "shortUrl", shortUrl, "userHash", hash));
			json(r.ex, 200, MicroblogIo.obj("errorCode", 0, "errorMessage", "", "results", results, "statusCode", "OK"));
		}
	}

	// ------------------------------------------------------------------ promo server, crash logs

	/** kind ("suggest", "channel_feedback", "crash") → stored posts, oldest first */
	static final Map<String, List<Map<String, Object>>> POSTS = new LinkedHashMap<>();

	static void promo(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		String path = r.path.replaceAll("/+$", "/");
		String kind;
		String[] fields;
		if (path.equals("/suggest/logcollector.php")) {
			kind = "crash";
			fields = new String[] { "package_name", "package_version", "stacktrace" };
		} else if (r.host.equals("api.promoserver.example") && path.equals("/suggest/")) {
			kind = "suggest";
			fields = new String[] { "user_id", "username", "service", "text" };
		} else if (r.host.equals("api.promoserver.example") && path.equals("/suggest/channel_feedback.php")) {
			kind = "channel_feedback";
			fields = new String[] { "user_id", "username", "service", "text" };
		} else {
			text(ex, 404, "Not found");
			return;
		}
		if (r.method.equals("GET")) {
			synchronized (POSTS) {
				List<Object> out = new ArrayList<>();
				for (Map<String, Object> m : POSTS.getOrDefault(kind, List.of())) {
					if (!kind.equals("crash") || r.get("host").isEmpty() || r.get("host").equals(m.get("host"))) {
						out.add(m);
					}
				}
				json(ex, 200, out);
			}
			return;
		}
		if (!r.method.equals("POST")) {
			text(ex, 405, "POST or GET");
			return;
		}
		String must = kind.equals("crash") ? "stacktrace" : "text";
		if (r.get(must).isEmpty()) {
			text(ex, 400, "missing " + must);
			return;
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("host", r.host);
		for (String f : fields) {
			m.put(f, r.p.get(f));
		}
		m.put("time", System.currentTimeMillis());
		MicroblogData data = microblog();
		if (data != null) {
			synchronized (data) {
				MicroblogData.User u = tokenUser(data, ex.getRequestHeaders().getFirst("Authorization"));
				m.put("signed_by", u == null ? null : u.screenName);
			}
		}
		synchronized (POSTS) {
			List<Map<String, Object>> list = POSTS.computeIfAbsent(kind, k -> new ArrayList<>());
			m.put("id", list.size() + 1);
			list.add(m);
		}
		System.out.println("other-hosts stand-in: stored " + kind + " #" + m.get("id") + " at " + r.host);
		noContent(ex);
	}

	// ------------------------------------------------------------------ follow server

	/** user id → friend ids followed as logged, and the whole log */
	static final Map<String, Set<String>> FOLLOWS = new LinkedHashMap<>();
	static final List<Map<String, Object>> FOLLOW_LOG = new ArrayList<>();
	/** slug → display name of the categories POSTed here */
	static final Map<String, String> CATEGORIES = new LinkedHashMap<>();

	static void followServer(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		String[] s = r.path.replaceAll("^/+|/+$", "").split("/+");
		if (s.length >= 3 && s[0].equals("client") && s[1].equals("v1") && s[2].equals("follows")) {
			follows(r, s);
		} else if (s.length >= 4 && s[0].equals("client") && s[1].equals("v1") && s[2].equals("users") && s[3].equals("suggestions")) {
			suggestions(r, s.length > 4 ? s[4] : null);
		} else {
			text(ex, 404, "Not found");
		}
	}

	static void follows(Req r, String[] s) throws IOException {
		if (s.length == 4 && r.method.equals("GET")) {
			synchronized (FOLLOWS) {
				List<Object> log = new ArrayList<>();
				for (Map<String, Object> e : FOLLOW_LOG) {
					if (e.get("user_id").equals(s[3])) {
						log.add(e);
					}
				}
				json(r.ex, 200, MicroblogIo.obj("user_id", s[3], "follows",
						new ArrayList<>(FOLLOWS.getOrDefault(s[3], Set.of())), "log", log));
			}
			return;
		}
		if (s.length != 5 || !(r.method.equals("POST") || r.method.equals("DELETE"))) {
			text(r.ex, 404, "Not found");
			return;
		}
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("OAuth ")) {
			json(r.ex, 401, MicroblogIo.obj("error", "OAuth authorization required"));
			return;
		}
		MicroblogData data = microblog();
		if (data != null) {
			synchronized (data) {
				MicroblogData.User u = tokenUser(data, auth);
				if (u != null && !String.valueOf(u.id).equals(s[3])) {
					json(r.ex, 403, MicroblogIo.obj("error", "token is not user " + s[3]));
					return;
				}
			}
		}
		synchronized (FOLLOWS) {
			Set<String> friends = FOLLOWS.computeIfAbsent(s[3], k -> new LinkedHashSet<>());
			if (r.method.equals("POST")) {
				friends.add(s[4]);
			} else if (!friends.remove(s[4])) {
				json(r.ex, 404, MicroblogIo.obj("error", "no follow " + s[3] + " → " + s[4] + " logged"));
				return;
			}
			FOLLOW_LOG.add(MicroblogIo.obj("action", r.method.equals("POST") ? "follow" : "unfollow", "user_id", s[3],
					"friend_id", s[4], "time", System.currentTimeMillis()));
		}
		noContent(r.ex);
	}

	/** Categories: those POSTed here, then the #tags of the microblog users' bios, most users first. */
	static void suggestions(Req r, String slug) throws IOException {
		if (r.method.equals("POST") && slug == null) {
			String name = r.get("name");
			String key = r.get("slug").isEmpty() ? name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "")
					: r.get("slug").toLowerCase();
			if (name.isEmpty() || key.isEmpty()) {
				json(r.ex, 400, MicroblogIo.obj("error", "name required"));
				return;
			}
			synchronized (CATEGORIES) {
				CATEGORIES.put(key, name);
			}
			json(r.ex, 201, category(key, name, 0));
			return;
		}
		MicroblogData data = microblog();
		List<Object> out = new ArrayList<>();
		synchronized (data == null ? OtherHosts.class : data) {
			List<MicroblogData.User> users = data == null ? List.of() : new ArrayList<>(data.users.values());
			Map<String, String> cats = categories(users);
			if (slug == null) {
				for (Map.Entry<String, String> c : cats.entrySet()) {
					int n = 0;
					for (MicroblogData.User u : users) {
						n += inCategory(u, c.getKey()) ? 1 : 0;
					}
					out.add(category(c.getKey(), c.getValue(), n));
				}
				json(r.ex, 200, MicroblogIo.obj("category", out));
				return;
			}
			// the users of one category ("all": every user), the most followed first
			List<MicroblogData.User> hits = new ArrayList<>();
			for (MicroblogData.User u : users) {
				if (slug.equals("all") || cats.keySet().stream().anyMatch(c -> slug.equalsIgnoreCase(c) && inCategory(u, c))) {
					hits.add(u);
				}
			}
			hits.sort((a, b) -> b.followers.size() - a.followers.size());
			for (MicroblogData.User u : hits) {
				out.add(data.userJson(u, null));
			}
		}
		json(r.ex, 200, out);
	}

	static Map<String, Object> category(String slug, String name, int size) {
		return MicroblogIo.obj("twitter-category", slug, "category", slug, "name", name, "size", size);
	}

	/** The microblog stand-in lists a category's users by this same test (slug, '-' as ' '). */
	static boolean inCategory(MicroblogData.User u, String slug) {
		return (u.description + " " + u.name + " " + u.location).toLowerCase().contains(slug.toLowerCase().replace('-', ' '));
	}

	static Map<String, String> categories(List<MicroblogData.User> users) {
		Map<String, String> out = new LinkedHashMap<>();
		synchronized (CATEGORIES) {
			out.putAll(CATEGORIES);
		}
		Map<String, Integer> counts = new TreeMap<>();
		Map<String, String> spelling = new LinkedHashMap<>();
		for (MicroblogData.User u : users) {
			Set<String> seen = new LinkedHashSet<>();
			Matcher m = MicroblogData.HASHTAG.matcher(u.description == null ? "" : u.description);
			while (m.find()) {
				String key = m.group(1).toLowerCase();
				if (seen.add(key)) {
					counts.merge(key, 1, Integer::sum);
					spelling.putIfAbsent(key, m.group(1));
				}
			}
		}
		List<String> tags = new ArrayList<>(counts.keySet());
		tags.sort((a, b) -> counts.get(b) - counts.get(a));
		for (String t : tags) {
			out.putIfAbsent(t, spelling.get(t));
		}
		return out;
	}

	// ------------------------------------------------------------------ channels directory

	static final Pattern ICON = Pattern.compile("/intro/channels/([hml])_(.+)\\.png");

	static void appVendor(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		MicroblogData data = microblog();
		if (data == null) {
			text(ex, 503, "the microblog stand-in is not running");
			return;
		}
		Matcher icon = ICON.matcher(r.path);
		synchronized (data) {
			if (r.path.equals("/intro/channels/channels.json")) {
				List<MicroblogData.UserList> lists = new ArrayList<>();
				for (MicroblogData.UserList l : data.lists) {
					if (l.isPublic) {
						lists.add(l);
					}
				}
				lists.sort((a, b) -> a.subscribers.size() != b.subscribers.size() ? b.subscribers.size() - a.subscribers.size()
						: Long.compare(a.id, b.id));
				List<Object> out = new ArrayList<>();
				for (MicroblogData.UserList l : lists) {
					out.add(data.listJson(l, null));
				}
				json(ex, 200, MicroblogIo.obj("lists", out, "next_cursor", 0, "previous_cursor", 0));
				return;
			}
			if (icon.matches()) {
				for (MicroblogData.UserList l : data.lists) {
					if (l.isPublic && l.slug.equalsIgnoreCase(icon.group(2))) {
						int size = icon.group(1).equals("h") ? 72 : icon.group(1).equals("m") ? 48 : 36;
						StandInServer.reply(ex, 200, "image/png", icon(l.slug, size));
						return;
					}
				}
			}
		}
		text(ex, 404, "Not found");
	}

	// ------------------------------------------------------------------ geonames

	/** name, countryName, countryCode, adminCode1, adminName1, fcode, lat, lng, population */
	static final Object[][] PLACES = {
			{ "Berlin", "Germany", "DE", "16", "Berlin", "PPLC", 52.52437, 13.41053, 3426354 },
			{ "Hamburg", "Germany", "DE", "04", "Hamburg", "PPLA", 53.57532, 10.01534, 1739117 },
			{ "Munich", "Germany", "DE", "02", "Bavaria", "PPLA", 48.13743, 11.57549, 1260391 },
			{ "London", "United Kingdom", "GB", "ENG", "England", "PPLC", 51.50853, -0.12574, 7556900 },
			{ "Paris", "France", "FR", "11", "Île-de-France", "PPLC", 48.85341, 2.3488, 2138551 },
			{ "New York City", "United States", "US", "NY", "New York", "PPL", 40.71427, -74.00597, 8175133 },
			{ "San Francisco", "United States", "US", "CA", "California", "PPL", 37.77493, -122.41942, 805235 },
			{ "Los Angeles", "United States", "US", "CA", "California", "PPL", 34.05223, -118.24368, 3792621 },
			{ "Chicago", "United States", "US", "IL", "Illinois", "PPL", 41.85003, -87.65005, 2695598 },
			{ "Toronto", "Canada", "CA", "08", "Ontario", "PPLA", 43.70011, -79.4163, 2600000 },
			{ "Tokyo", "Japan", "JP", "40", "Tokyo", "PPLC", 35.6895, 139.69171, 8336599 },
			{ "Sydney", "Australia", "AU", "02", "New South Wales", "PPLA", -33.86785, 151.20732, 4394576 },
			{ "São Paulo", "Brazil", "BR", "27", "São Paulo", "PPLA", -23.5475, -46.63611, 10021295 },
			{ "Cape Town", "South Africa", "ZA", "11", "Western Cape", "PPLA", -33.92584, 18.42322, 3433441 } };

	/** street1, street2, placename, adminCode1, adminName1, lat, lng */
	static final Object[][] CORNERS = {
			{ "Broadway", "W 34th St", "New York", "NY", "New York", 40.74967, -73.98782 },
			{ "5th Ave", "E 42nd St", "New York", "NY", "New York", 40.75318, -73.98065 },
			{ "Market St", "Powell St", "San Francisco", "CA", "California", 37.78487, -122.40776 },
			{ "Castro St", "Market St", "San Francisco", "CA", "California", 37.76262, -122.43512 },
			{ "N State St", "W Madison St", "Chicago", "IL", "Illinois", 41.88203, -87.62786 },
			{ "Hollywood Blvd", "N Highland Ave", "Los Angeles", "CA", "California", 34.10163, -118.33862 } };

	static void geonames(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		Double lat = r.num("lat"), lng = r.num("lng");
		String what = r.path.replaceAll("^/+", "");
		if (!what.equals("findNearbyJSON") && !what.equals("findNearestIntersectionJSON")) {
			text(ex, 404, "Not found");
			return;
		}
		if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			json(ex, 200, MicroblogIo.obj("status", MicroblogIo.obj("message", "invalid lat/lng", "value", 14)));
			return;
		}
		Double radius = r.num("radius");
		if (what.equals("findNearbyJSON")) {
			// featureCode may come several times; the first value is what parseForm keeps, so read the raw query
			Set<String> codes = new LinkedHashSet<>();
			Matcher m = Pattern.compile("(?:^|&)featureCode=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
			while (m.find()) {
				codes.add(MicroblogIo.decode(m.group(1)));
			}
			double max = radius == null ? 300 : radius;
			int rows = r.num("maxRows") == null ? 10 : Math.max(1, r.num("maxRows").intValue());
			List<Object[]> hits = new ArrayList<>();
			for (Object[] p : PLACES) {
				double d = Microblog.km(lat, lng, (Double) p[6], (Double) p[7]);
				if (d <= max && (codes.isEmpty() || codes.contains(p[5]))) {
					hits.add(new Object[] { d, p });
				}
			}
			hits.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			List<Object> out = new ArrayList<>();
			for (Object[] h : hits.subList(0, Math.min(rows, hits.size()))) {
				Object[] p = (Object[]) h[1];
				out.add(MicroblogIo.obj("name", p[0], "toponymName", p[0], "countryName", p[1], "countryCode", p[2],
						"adminCode1", p[3], "adminName1", p[4], "fcl", "P", "fcode", p[5], "lat", String.valueOf(p[6]),
						"lng", String.valueOf(p[7]), "population", p[8], "geonameId", 2000000 + java.util.Arrays.asList(PLACES).indexOf(p),
						"distance", String.format(java.util.Locale.US, "%.5f", (Double) h[0])));
			}
			json(ex, 200, MicroblogIo.obj("geonames", out));
			return;
		}
		double max = radius == null ? 10 : radius;
		Object[] best = null;
		double bestD = Double.MAX_VALUE;
		for (Object[] c : CORNERS) {
			double d = Microblog.km(lat, lng, (Double) c[5], (Double) c[6]);
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		if (best == null || bestD > max) {
			json(ex, 200, MicroblogIo.obj());
			return;
		}
		json(ex, 200, MicroblogIo.obj("intersection", MicroblogIo.obj("street1", best[0], "street2", best[1],
				"placename", best[2], "adminCode1", best[3], "adminName1", best[4], "countryCode", "US",
				"lat", String.valueOf(best[5]), "lng", String.valueOf(best[6]),
				"distance", String.format(java.util.Locale.US, "%.2f", bestD))));
	}

	// ------------------------------------------------------------------ nearby people

	/** Where a user is: the last geotagged status, else a city of PLACES named in the location. */
	static double[] position(MicroblogData data, MicroblogData.User u) {
		for (int i = data.statuses.size() - 1; i >= 0; i--) {
			MicroblogData.Status s = data.statuses.get(i);
			if (s.user == u && s.lat != null) {
				return new double[] { s.lat, s.lon };
			}
		}
		String loc = u.location == null ? "" : u.location.toLowerCase();
		for (Object[] p : PLACES) {
			if (!loc.isEmpty() && loc.contains(((String) p[0]).toLowerCase())) {
				return new double[] { (Double) p[6], (Double) p[7] };
			}
		}
		return null;
	}

	static void nearbyPeople(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		if (!r.path.equals("/TWTDR001/mobile/srch/1.json")) {
			text(ex, 404, "Not found");
			return;
		}
		MicroblogData data = microblog();
		if (data == null) {
			text(ex, 503, "the microblog stand-in is not running");
			return;
		}
		String q = r.get("q").toLowerCase().replaceFirst("^@", "");
		Double lat = r.num("lat"), lon = r.num("long");
		boolean here = lat != null && lon != null;
		int most = r.num("numAuthors") == null ? 20 : Math.max(1, Math.min(100, r.num("numAuthors").intValue()));
		List<Object> out = new ArrayList<>();
		synchronized (data) {
			MicroblogData.User me = data.user(r.get("usr"));
			List<Object[]> hits = new ArrayList<>();
			for (MicroblogData.User u : data.users.values()) {
				if (u == me) {
					continue;
				}
				boolean match = !q.isEmpty() && (u.screenName.toLowerCase().contains(q) || u.name.toLowerCase().contains(q)
						|| u.location.toLowerCase().contains(q) || u.description.toLowerCase().contains(q));
				double[] at = here ? position(data, u) : null;
				double d = at == null ? Double.MAX_VALUE : Microblog.km(lat, lon, at[0], at[1]);
				if (match || (q.isEmpty() && d <= 100)) {
					hits.add(new Object[] { d, u });
				}
			}
			hits.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
			for (Object[] h : hits.subList(0, Math.min(most, hits.size()))) {
				out.add(data.userJson((MicroblogData.User) h[1], me));
			}
		}
		json(ex, 200, out);
	}

	// ------------------------------------------------------------------ licence server

	static int licenceChecks;

	static void licence(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		if (!r.path.equals("/l/") && !r.path.equals("/l")) {
			text(ex, 404, "Not found");
			return;
		}
		synchronized (OtherHosts.class) {
			licenceChecks++;
		}
		// The stand-in never grants a licence, whatever key and device are sent.
		StandInServer.reply(ex, 200, "text/plain", "INVALID_LICENSE");
	}

	// ------------------------------------------------------------------ themes

	/** path → theme entries [{"key","value"}], and path → uploaded resource {type, bytes} */
	static final Map<String, List<Map<String, Object>>> THEMES = new LinkedHashMap<>();
	static final Map<String, Object[]> THEME_FILES = new LinkedHashMap<>();
	static final Set<String> THEME_HOSTS = Set.of("themes.example", "themeserver.example", "shortener.example", "redirect.example");
	static final List<String> RESOURCE_KEYS = List.of("remote_icon", "menu_bar_background", "ringtone");

	@SuppressWarnings("unchecked")
	static void themes(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		String path = r.path.replaceAll("/{2,}", "/");
		if (r.method.equals("POST") || r.method.equals("PUT")) {
			String body = new String(r.body, StandardCharsets.UTF_8).trim();
			List<Map<String, Object>> entries = new ArrayList<>();
			if (body.startsWith("[")) {
				Object v;
				try {
					v = parseJson(body);
				} catch (RuntimeException e) {
					text(ex, 400, "bad JSON: " + e.getMessage());
					return;
				}
				for (Object o : (List<Object>) v) {
					if (!(o instanceof Map) || !(((Map<String, Object>) o).get("key") instanceof String)) {
						text(ex, 400, "each entry needs a string \"key\" and a \"value\"");
						return;
					}
					Map<String, Object> m = (Map<String, Object>) o;
					Object value = m.get("value");
					if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
						value = ((Double) value).longValue();
					}
					entries.add(MicroblogIo.obj("key", m.get("key"), "value", value == null ? "null" : String.valueOf(value)));
				}
			} else if (r.type.startsWith("application/x-www-form-urlencoded")) {
				for (Map.Entry<String, String> e : r.p.entrySet()) {
					entries.add(MicroblogIo.obj("key", e.getKey(), "value", e.getValue()));
				}
			} else {
				// a theme resource (icon, background, ringtone) kept as sent
				synchronized (THEMES) {
					THEME_FILES.put(path, new Object[] { r.type.isEmpty() ? "application/octet-stream" : r.type, r.body });
				}
				json(ex, 201, MicroblogIo.obj("path", path, "bytes", r.body.length));
				return;
			}
			if (entries.isEmpty()) {
				text(ex, 400, "empty theme");
				return;
			}
			synchronized (THEMES) {
				THEMES.put(path, entries);
			}
			json(ex, 201, entries);
			return;
		}
		if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
			text(ex, 405, "GET, POST or PUT");
			return;
		}
		synchronized (THEMES) {
			List<Map<String, Object>> theme = THEMES.get(path);
			if (theme != null) {
				json(ex, 200, theme);
				return;
			}
			Object[] file = THEME_FILES.get(path);
			if (file != null) {
				StandInServer.reply(ex, 200, (String) file[0], (byte[]) file[1]);
				return;
			}
			// a resource a stored theme names: generate it
			for (List<Map<String, Object>> t : THEMES.values()) {
				for (Map<String, Object> e : t) {
					if (!RESOURCE_KEYS.contains(e.get("key"))) {
						continue;
					}
					java.net.URI u;
					try {
						u = java.net.URI.create(String.valueOf(e.get("value")));
					} catch (IllegalArgumentException bad) {
						continue;
					}
					if (u.getHost() == null || !THEME_HOSTS.contains(u.getHost().toLowerCase()) || !path.equals(u.getPath())) {
						continue;
					}
					if (e.get("key").equals("ringtone")) {
						StandInServer.reply(ex, 200, "audio/x-wav", wav(path));
					} else if (e.get("key").equals("remote_icon")) {
						StandInServer.reply(ex, 200, "image/png", icon(path, 96));
					} else {
						int c = colorOf(path);
						StandInServer.reply(ex, 200, "image/png", png(1280, 96, (x, y) -> y % 16 < 2 ? 0xffffff : c));
					}
					return;
				}
			}
		}
		text(ex, 404, "no theme at " + r.host + path);
	}

	// ------------------------------------------------------------------ static maps

	static void maps(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		if (r.path.equals("/maps")) {
			String q = MicroblogIo.escapeXml(r.get("q"));
			StandInServer.reply(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Map</h1><p>" + q + "</p></body></html>");
			return;
		}
		if (!r.path.equals("/maps/api/staticmap")) {
			text(ex, 404, "Not found");
			return;
		}
		Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(r.get("size"));
		String[] center = r.get("center").split(",");
		if (!size.matches() || center.length != 2) {
			text(ex, 400, "size=WxH and center=lat,lng are required");
			return;
		}
		int w = Math.max(1, Math.min(640, Integer.parseInt(size.group(1))));
		int h = Math.max(1, Math.min(640, Integer.parseInt(size.group(2))));
		double clat, clng;
		try {
			clat = Double.parseDouble(center[0]);
			clng = Double.parseDouble(center[1]);
		} catch (NumberFormatException e) {
			text(ex, 400, "bad center");
			return;
		}
		int zoom = r.num("zoom") == null ? 12 : Math.max(0, Math.min(21, r.num("zoom").intValue()));
		double scale = 256 * Math.pow(2, zoom);
		double cx = mercX(clng) * scale, cy = mercY(clat) * scale;
		// markers=color:red|label:G|lat,lng|lat,lng…: each location becomes a red dot
		List<int[]> dots = new ArrayList<>();
		for (String part : r.get("markers").split("\\|")) {
			String[] ll = part.split(",");
			if (ll.length == 2 && ll[0].matches("-?[\\d.]+") && ll[1].matches("-?[\\d.]+")) {
				dots.add(new int[] { (int) Math.round(w / 2.0 + mercX(Double.parseDouble(ll[1])) * scale - cx),
						(int) Math.round(h / 2.0 + mercY(Double.parseDouble(ll[0])) * scale - cy) });
			}
		}
		long gx = Math.round(cx), gy = Math.round(cy);
		StandInServer.reply(ex, 200, "image/png", png(w, h, (x, y) -> {
			for (int[] d : dots) {
				if (Math.hypot(x - d[0], y - d[1]) <= 6) {
					return 0xd02020;
				}
			}
			return Math.floorMod(x - w / 2 + gx, 64) == 0 || Math.floorMod(y - h / 2 + gy, 64) == 0 ? 0xc8c8c8 : 0xeeeae0;
		}));
	}

	static double mercX(double lng) {
		return (lng + 180) / 360;
	}

	static double mercY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

}
