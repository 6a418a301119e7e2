/*
 * Stand-in server part (not the real service): the in-memory data of the stand-in microblog
 * (Microblog.java) - users, statuses, direct messages, lists, saved searches, tokens - its
 * queries, and the JSON views of each, as seen by the user asking. Callers hold the lock.
 */
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the service's users, statuses, direct messages, lists, saved searches and tokens in memory
 * and answers queries on them, and it has no locking of its own. nextId hands out increasing ids
 * from 1000. Statuses are kept oldest first, so select walks the list backwards to give newest
 * first, keeping only what the viewer may read: an author who is protected can be read only by
 * themselves or a follower, and a retweet also needs its original to be readable. The JSON views
 * read the viewer's follows, favourites and requests to set flags such as following and favorited.
 */
final class MicroblogData {
	static final DateTimeFormatter CREATED_AT = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
			.withZone(ZoneOffset.UTC);
	/**
	 * Allows up to 20 characters, where the service limits screen names to 15.
	 */
	static final Pattern SCREEN_NAME = Pattern.compile("[A-Za-z0-9_]{1,20}");
	static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
	static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
	static final String IMAGE_BASE = "http://api.twitter.com/1/profile_images/";

	/** Anything with an id (statuses and messages page by it) and a time. */
	static class Item {
		long id;
		long createdAt;
	}

	static final class User {
		long id;
		String screenName;
		String password;
		String name;
		String location = "";
		String description = "";
		String url = "";
		String timezone = "UTC";
		boolean isProtected;
		long createdAt;
		byte[] image;
		String imageType = "image/png";
		int imageVersion;
		/** ids, in the order the follows happened */
		final Set<Long> following = new LinkedHashSet<>();
		final Set<Long> followers = new LinkedHashSet<>();
		final Set<Long> blocking = new LinkedHashSet<>();
		/** pending follow requests to this (protected) user */
		final Set<Long> requests = new LinkedHashSet<>();
		final Set<Long> notifications = new LinkedHashSet<>();
		/** status ids, in the order they were favorited */
		final Set<Long> favourites = new LinkedHashSet<>();
	}

	static final class Status extends Item {
		User user;
		String text;
		String source;
		Status inReplyTo;
		Double lat;
		Double lon;
		String placeId;
		Status retweeted;
	}

	static final class Message extends Item {
		User sender;
		User recipient;
		String text;
	}

	static final class UserList {
		long id;
		User owner;
		String slug;
		String name;
		String description = "";
		boolean isPublic;
		final Set<Long> members = new LinkedHashSet<>();
		final Set<Long> subscribers = new LinkedHashSet<>();
	}

	static final class SavedSearch {
		long id;
		User owner;
		String query;
		long createdAt;
	}

	/** A token of the three-legged sign-in, until it is exchanged. */
	static final class RequestToken {
		String token;
		String secret;
		String callback;
		String verifier;
		User user;
	}

	private long nextId = 1000;
	final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, User> byName = new HashMap<>();
	/** oldest first */
	final List<Status> statuses = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final List<UserList> lists = new ArrayList<>();
	final List<SavedSearch> savedSearches = new ArrayList<>();
	/** access token → its user and secret */
	final Map<String, User> tokens = new HashMap<>();
	final Map<String, String> tokenSecrets = new HashMap<>();
	final Map<String, RequestToken> requestTokens = new HashMap<>();
	/** user id → hour of the window and the calls made in it */
	final Map<Long, long[]> calls = new HashMap<>();

	long nextId() {
		return nextId++;
	}

	/** A user by numeric id or by screen name (any case); null if none. */
	User user(String idOrName) {
		if (idOrName == null) {
			return null;
		}
		idOrName = idOrName.trim();
		if (idOrName.startsWith("@")) {
			idOrName = idOrName.substring(1);
		}
		User u = byName.get(idOrName.toLowerCase());
		if (u == null && idOrName.matches("\\d+")) {
			u = users.get(Long.parseLong(idOrName));
		}
		return u;
	}

	/**
	 * The user of this name if the password is theirs; a new user with that password if the name
	 * is new (and a valid screen name); null otherwise.
	 */
	User signIn(String name, String password) {
		// Unlike the service, which creates no accounts at sign-in, a name that is not yet known
		// and matches SCREEN_NAME becomes a new user with this password. Names are looked up
		// ignoring case, so "Ann" and "ann" are one user, while the password must match exactly.
		if (name == null || password == null || password.isEmpty()) {
			return null;
		}
		User u = byName.get(name.toLowerCase());
		if (u == null) {
			if (!SCREEN_NAME.matcher(name).matches()) {
				return null;
			}
			u = new User();
			u.id = nextId();
			u.screenName = name;
			u.name = name;
			u.password = password;
			u.createdAt = System.currentTimeMillis();
			users.put(u.id, u);
			byName.put(name.toLowerCase(), u);
			return u;
		}
		return u.password.equals(password) ? u : null;
	}

	Status status(long id) {
		for (Status s : statuses) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	/** Whether viewer (null: nobody signed in) may read s. */
	static boolean visible(Status s, User viewer) {
		if (s.retweeted != null && !visible(s.retweeted, viewer)) {
			return false;
		}
		return mayRead(s.user, viewer);
	}

	static boolean mayRead(User author, User viewer) {
		return !author.isProtected || author == viewer || (viewer != null && viewer.following.contains(author.id));
	}

	static boolean mentions(String text, User u) {
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			if (m.group(1).equalsIgnoreCase(u.screenName)) {
				return true;
			}
		}
		return false;
	}

	interface StatusFilter {
		boolean accept(Status s);
	}

	/** The statuses viewer may read that pass the filter, newest first. */
	List<Status> select(User viewer, StatusFilter filter) {
		List<Status> out = new ArrayList<>();
		for (int i = statuses.size() - 1; i >= 0; i--) {
			Status s = statuses.get(i);
			if (visible(s, viewer) && filter.accept(s)) {
				out.add(s);
			}
		}
		return out;
	}

	int statusCount(User u) {
		int n = 0;
		for (Status s : statuses) {
			if (s.user == u) {
				n++;
			}
		}
		return n;
	}

	List<User> users(Set<Long> ids, boolean newestFirst) {
		List<User> out = new ArrayList<>();
		for (Long id : ids) {
			User u = users.get(id);
			if (u != null) {
				out.add(u);
			}
		}
		if (newestFirst) {
			Collections.reverse(out);
		}
		return out;
	}

	/** Removes a status, its retweets and the favourites of them. */
	void delete(Status s) {
		List<Status> gone = new ArrayList<>();
		for (Status o : statuses) {
			if (o == s || o.retweeted == s) {
				gone.add(o);
			}
		}
		statuses.removeAll(gone);
		for (User u : users.values()) {
			for (Status o : gone) {
				u.favourites.remove(o.id);
			}
		}
	}

	/** Follow (or request to follow a protected user); blocks and pending requests are settled. */
	void follow(User who, User whom) {
		who.blocking.remove(whom.id);
		if (whom.isProtected && !who.following.contains(whom.id)) {
			whom.requests.add(who.id);
		} else {
			who.following.add(whom.id);
			whom.followers.add(who.id);
		}
	}

	void unfollow(User who, User whom) {
		who.following.remove(whom.id);
		whom.followers.remove(who.id);
		whom.requests.remove(who.id);
		who.notifications.remove(whom.id);
	}

	void block(User who, User whom) {
		who.blocking.add(whom.id);
		unfollow(who, whom);
		unfollow(whom, who);
		who.requests.remove(whom.id);
	}

	UserList list(User owner, String slug, User viewer) {
		for (UserList l : lists) {
			if (l.owner == owner && l.slug.equalsIgnoreCase(slug) && (l.isPublic || owner == viewer)) {
				return l;
			}
		}
		return null;
	}

	/** A slug from the name, unique among the owner's lists (other than l). */
	String slug(User owner, String name, UserList l) {
		String base = name.trim().toLowerCase().replaceAll("[^a-z0-9_]+", "-").replaceAll("^-+|-+$", "");
		if (base.isEmpty()) {
			base = "list";
		}
		String slug = base;
		for (int n = 2;; n++) {
			boolean taken = false;
			for (UserList o : lists) {
				taken |= o != l && o.owner == owner && o.slug.equals(slug);
			}
			if (!taken) {
				return slug;
			}
			slug = base + "-" + n;
		}
	}

	/** Hashtags of the public statuses of the last day: count, spelling and last use per tag, most used first. */
	List<Map<String, Object>> trends() {
		long since = System.currentTimeMillis() - 24L * 3600 * 1000;
		Map<String, Object[]> tags = new LinkedHashMap<>();
		for (int i = statuses.size() - 1; i >= 0; i--) {
			Status s = statuses.get(i);
			if (s.createdAt < since || s.retweeted != null || s.user.isProtected) {
				continue;
			}
			Set<String> seen = new LinkedHashSet<>();
			Matcher m = HASHTAG.matcher(s.text);
			while (m.find()) {
				String key = m.group(1).toLowerCase();
				if (seen.add(key)) {
					Object[] t = tags.get(key);
					if (t == null) {
						tags.put(key, new Object[] { "#" + m.group(1), 1, s.user.screenName });
					} else {
						t[1] = (Integer) t[1] + 1;
					}
				}
			}
		}
		List<Object[]> ranked = new ArrayList<>(tags.values());
		ranked.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object[] t : ranked.subList(0, Math.min(10, ranked.size()))) {
			String name = (String) t[0];
			out.add(MicroblogIo.obj("name", name, "query", name,
					"url", "http://search.twitter.com/search?q=" + name.replace("#", "%23"),
					"description", MicroblogIo.obj("text", t[1] + (t[1].equals(1) ? " tweet" : " tweets")
							+ " in the last 24 hours, latest by @" + t[2])));
		}
		return out;
	}

	static String date(long millis) {
		return CREATED_AT.format(Instant.ofEpochMilli(millis));
	}

	/** Text as the service sends it: angle brackets escaped. */
	static String text(String s) {
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}

	Map<String, Object> userJson(User u, User viewer) {
		String ext = u.imageType.contains("png") ? ".png" : u.imageType.contains("gif") ? ".gif" : ".jpg";
		return MicroblogIo.obj("id", u.id, "name", u.name, "screen_name", u.screenName, "location", u.location,
				"description", u.description, "url", u.url.isEmpty() ? null : u.url,
				"profile_image_url", IMAGE_BASE + u.id + "/" + u.imageVersion + ext,
				"protected", u.isProtected, "followers_count", u.followers.size(),
				"friends_count", u.following.size(), "favourites_count", u.favourites.size(),
				"statuses_count", statusCount(u), "created_at", date(u.createdAt), "timezone", u.timezone,
				"geo_enabled", true, "profile_background_tile", false,
				"following", viewer != null && viewer.following.contains(u.id),
				"follow_request_sent", viewer != null && u.requests.contains(viewer.id),
				"notifications", viewer != null && viewer.notifications.contains(u.id));
	}

	Map<String, Object> statusJson(Status s, User viewer) {
		Map<String, Object> geo = null;
		Map<String, Object> coordinates = null;
		if (s.lat != null) {
			geo = MicroblogIo.obj("type", "Point", "coordinates", List.of(s.lat, s.lon));
			coordinates = MicroblogIo.obj("type", "Point", "coordinates", List.of(s.lon, s.lat));
		}
		Map<String, Object> o = MicroblogIo.obj("id", s.id, "text", text(s.text), "created_at", date(s.createdAt),
				"source", s.source, "truncated", false,
				"favorited", viewer != null && viewer.favourites.contains(s.id),
				"in_reply_to_status_id", s.inReplyTo == null ? null : s.inReplyTo.id,
				"in_reply_to_user_id", s.inReplyTo == null ? null : s.inReplyTo.user.id,
				"in_reply_to_screen_name", s.inReplyTo == null ? null : s.inReplyTo.user.screenName,
				"geo", geo, "coordinates", coordinates,
				"place", s.placeId == null ? null : MicroblogIo.obj("id", s.placeId), "contributors", null,
				"user", userJson(s.user, viewer));
		if (s.retweeted != null) {
			o.put("retweeted_status", statusJson(s.retweeted, viewer));
		}
		return o;
	}

	List<Object> statusesJson(List<Status> list, User viewer) {
		List<Object> out = new ArrayList<>();
		for (Status s : list) {
			out.add(statusJson(s, viewer));
		}
		return out;
	}

	/** A row of search results: the author is given flat. */
	Map<String, Object> searchJson(Status s) {
		Map<String, Object> o = MicroblogIo.obj("id", s.id, "text", text(s.text), "created_at", date(s.createdAt),
				"from_user", s.user.screenName, "from_user_id", s.user.id,
				"to_user", s.inReplyTo == null ? null : s.inReplyTo.user.screenName,
				"to_user_id", s.inReplyTo == null ? null : s.inReplyTo.user.id,
				"profile_image_url", userJson(s.user, null).get("profile_image_url"), "source", s.source,
				"geo", s.lat == null ? null : MicroblogIo.obj("type", "Point", "coordinates", List.of(s.lat, s.lon)));
		if (!s.user.location.isEmpty()) {
			o.put("location", s.user.location);
		}
		return o;
	}

	Map<String, Object> messageJson(Message m, User viewer) {
		return MicroblogIo.obj("id", m.id, "text", text(m.text), "created_at", date(m.createdAt),
				"sender_id", m.sender.id, "sender_screen_name", m.sender.screenName,
				"recipient_id", m.recipient.id, "recipient_screen_name", m.recipient.screenName,
				"sender", userJson(m.sender, viewer), "recipient", userJson(m.recipient, viewer));
	}

	Map<String, Object> listJson(UserList l, User viewer) {
		return MicroblogIo.obj("id", l.id, "name", l.name, "full_name", "@" + l.owner.screenName + "/" + l.slug,
				"slug", l.slug, "description", l.description, "subscriber_count", l.subscribers.size(),
				"member_count", l.members.size(), "uri", "/" + l.owner.screenName + "/" + l.slug,
				"mode", l.isPublic ? "public" : "private",
				"following", viewer != null && l.subscribers.contains(viewer.id), "user", userJson(l.owner, viewer));
	}

	Map<String, Object> savedJson(SavedSearch s) {
		return MicroblogIo.obj("id", s.id, "query", s.query, "name", s.query, "position", null,
				"created_at", date(s.createdAt));
	}
}
