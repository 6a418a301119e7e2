/*
 * Stand-in server (not the real services): answers on 127.0.0.1, ports 80 and 443, every host
 * name the app calls, each host through its own small in-memory handler. The app's JVM finds it
 * through -Djdk.net.hosts.file=stubs/hosts; https uses the certificate start.sh makes with keytool.
 * Usage: java StandInServer <keystore.p12> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	/** host name → its handler; each handler class registers its hosts here. */
	static final Map<String, HttpHandler> HOSTS = new HashMap<>();

	static void register() {
		Microblog.register();
		Twitlonger.register();
		OtherHosts.register(); // shorteners, promo/follow servers, channels, geonames, licence, themes, maps, Plixi API
		PhotoHosts.register(); // keep after any other api.plixi.com handler: it passes that host's other paths on to it
	}

	public static void main(String[] args) throws Exception {
		register();
		HttpHandler byHost = StandInServer::dispatch;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
		http.createContext("/", byHost);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = args[1].toCharArray();
		try (FileInputStream in = new FileInputStream(args[0])) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", byHost);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		System.out.println("stand-in server up for " + HOSTS.keySet());
	}

	static void dispatch(HttpExchange ex) throws java.io.IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		HttpHandler h = HOSTS.get(host);
		try {
			if (h == null) {
				reply(ex, 404, "text/plain", "no stand-in for host " + host);
			} else {
				h.handle(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", "stand-in error: " + e);
		}
	}

	/** Sends a whole reply with a correct Date header (the app's OAuth timestamps follow it). */
	static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
				.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
