/*
 * Stand-in for the Twitlonger long-post service and its tl.gd short links (not the real service).
 * www.twitlonger.com: POST /api_post (application, username, message[, in_reply, in_reply_user])
 * keeps the text under a new id and answers with the id, the short link http://tl.gd/{id} and a
 * tweet-sized text ending in that link; POST /api_set_id (message_id, twitter_id) records the tweet
 * that carries it; GET /api_read/{id} gives the full text back (the link itself for an unknown id);
 * GET /show/{id} shows it as a page. tl.gd: GET /{id} redirects to that page. All in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class Twitlonger implements HttpHandler {
	static final int TWEET_LENGTH = 140;

	static class Post {
		final String id, application, username, message, inReply, inReplyUser;
		volatile String twitterId;

		Post(String id, String application, String username, String message, String inReply, String inReplyUser) {
			this.id = id;
			this.application = application;
			this.username = username;
			this.message = message;
			this.inReply = inReply;
			this.inReplyUser = inReplyUser;
		}
	}

	static final Map<String, Post> POSTS = new ConcurrentHashMap<>();
	static final AtomicLong NEXT_ID = new AtomicLong(36L * 36 * 36 * 36);

	static void register() {
		Twitlonger h = new Twitlonger();
		StandInServer.HOSTS.put("www.twitlonger.com", h);
		StandInServer.HOSTS.put("twitlonger.com", h);
		StandInServer.HOSTS.put("tl.gd", h);
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		if (host.equals("tl.gd")) {
			Post p = path.length() > 1 ? POSTS.get(path.substring(1)) : null;
			if (p == null) {
				StandInServer.reply(ex, 404, "text/plain", "no such post: " + path);
			} else {
				ex.getResponseHeaders().set("Location", "http://www.twitlonger.com/show/" + p.id);
				StandInServer.reply(ex, 301, "text/plain", "");
			}
		} else if (path.equals("/api_post") && method.equals("POST")) {
			post(ex);
		} else if (path.equals("/api_set_id") && method.equals("POST")) {
			setId(ex);
		} else if (path.startsWith("/api_read/") && method.equals("GET")) {
			String id = path.substring("/api_read/".length());
			Post p = POSTS.get(id);
			String content = p == null ? "http://tl.gd/" + id : p.message;
			StandInServer.reply(ex, 200, "text/xml", xml(id, content, p == null ? null : p.twitterId));
		} else if (path.startsWith("/show/") && method.equals("GET")) {
			Post p = POSTS.get(path.substring("/show/".length()));
			if (p == null) {
				StandInServer.reply(ex, 404, "text/html", "<html><body>This post has been deleted.</body></html>");
			} else {
				StandInServer.reply(ex, 200, "text/html; charset=utf-8", "<html><body><p>" + esc(p.username) + "</p><p>" + esc(p.message)
						+ "</p></body></html>");
			}
		} else {
			StandInServer.reply(ex, 404, "text/plain", "no such call: " + method + " " + path);
		}
	}

	static void post(HttpExchange ex) throws IOException {
		Map<String, String> form = MicroblogIo.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String message = form.get("message"), username = form.get("username"), application = form.get("application");
		if (application == null || application.isEmpty() || username == null || username.isEmpty()) {
			StandInServer.reply(ex, 200, "text/xml", error("Missing application or username"));
			return;
		}
		if (message == null || message.trim().isEmpty()) {
			StandInServer.reply(ex, 200, "text/xml", error("Message is empty"));
			return;
		}
		String id = Long.toString(NEXT_ID.getAndIncrement(), 36);
		Post p = new Post(id, application, username, message, form.get("in_reply"), form.get("in_reply_user"));
		POSTS.put(id, p);
		String link = "http://tl.gd/" + id;
		String content = message;
		if (content.length() > TWEET_LENGTH) {
			String tail = "... (cont) " + link;
			content = message.substring(0, TWEET_LENGTH - tail.length());
			// cut at a word boundary when there is one
			if (content.lastIndexOf(' ') > content.length() / 2)
				content = content.substring(0, content.lastIndexOf(' '));
			content = content.trim() + tail;
		}
		System.out.println("twitlonger stand-in: " + username + " stored " + message.length() + " chars as " + link);
		StandInServer.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<twitlonger>\n <post>\n  <id>" + id
				+ "</id>\n  <link>http://www.twitlonger.com/show/" + id + "</link>\n  <short>" + link + "</short>\n  <content>"
				+ esc(content) + "</content>\n </post>\n</twitlonger>\n");
	}

	static void setId(HttpExchange ex) throws IOException {
		Map<String, String> form = MicroblogIo.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Post p = form.get("message_id") == null ? null : POSTS.get(form.get("message_id"));
		String twitterId = form.get("twitter_id");
		if (p == null) {
			StandInServer.reply(ex, 200, "text/xml", error("Message not found"));
		} else if (twitterId == null || !twitterId.matches("\\d+")) {
			StandInServer.reply(ex, 200, "text/xml", error("Invalid twitter_id"));
		} else {
			p.twitterId = twitterId;
			StandInServer.reply(ex, 200, "text/xml", xml(p.id, p.message, twitterId));
		}
	}

	static String xml(String id, String content, String twitterId) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<twitlonger>\n <post>\n  <id>" + esc(id) + "</id>\n"
				+ (twitterId == null ? "" : "  <twitter_id>" + twitterId + "</twitter_id>\n") + "  <content>" + esc(content)
				+ "</content>\n </post>\n</twitlonger>\n";
	}

	static String error(String msg) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<twitlonger>\n <error>" + esc(msg) + "</error>\n</twitlonger>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
