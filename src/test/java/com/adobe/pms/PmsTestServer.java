/*
 * Runs one monitor server for all tests, with its own Elasticsearch and its own copy of the home
 * folder. start picks the ports, resets and starts Elasticsearch, copies pms-home, rewrites the
 * port settings and then calls the server's main. The static URLs ES and PMS and the port PORT are
 * shared by every test. PMS is set last, so callers must call start before they use any of these
 * fields.
 */
package com.adobe.pms;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Starts the monitor once per test JVM through its main, on a copy of pms-home, against an
 * Elasticsearch 5.6 of its own (pms-home/bin/elasticsearch.sh, data in target/pms-es-data), on
 * free ports of the test range, so that test runs of several checkouts do not meet.
 */
public class PmsTestServer {
	public static final Path HOME = Paths.get("target", "pms-home-test").toAbsolutePath();
	private static final Path ES_DATA = Paths.get("target", "pms-es-data").toAbsolutePath();
	public static String ES;
	public static String PMS;
	public static int PORT;
	private static int esHttpPort;
	private static int esTcpPort;
	/**
	 * Starts at a random port from 21100 to 21899 and only grows, so each port is handed out at
	 * most once per JVM.
	 */
	private static int nextPort = 21100 + new Random().nextInt(800);

	public static synchronized void start() throws Exception {
		// A second call returns at once, so every test class can call start.
		if (PMS != null) {
			return;
		}
		esHttpPort = freePort();
		esTcpPort = freePort();
		PORT = freePort();
		ES = "http://127.0.0.1:" + esHttpPort + "/";
		// Stop runs before the data folder is deleted and start runs after it, so each run begins
		// on empty data.
		elasticsearch("stop");
		delete(ES_DATA);
		elasticsearch("start");
		// The hook stops Elasticsearch when the JVM exits, so the process does not outlive the
		// tests.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				elasticsearch("stop");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));

		delete(HOME);
		// Files.walk visits each folder before its content, and copying a folder creates it empty,
		// so every target folder exists before its files are copied into it.
		try (Stream<Path> files = Files.walk(Paths.get("pms-home"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, HOME.resolve(Paths.get("pms-home").relativize(file).toString()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path props = HOME.resolve("config/pms.properties");
		// The monitor's HTTP port and multicast port get the same number, and the shutdown port
		// becomes 0; these replacements only take effect if the copied file holds these exact
		// lines.
		Files.writeString(props, Files.readString(props).replace("port=9101", "port=" + PORT)
				.replace("shutdown.port=9103", "shutdown.port=0").replace("es.port=9200", "es.port=" + esHttpPort)
				.replace("multicast.port=9102", "multicast.port=" + PORT));
		// Set before main so that the server reads the copied home, not pms-home.
		System.setProperty("pms.home", HOME.toString());
		PMSServer.main(new String[0]);
		PMS = "http://127.0.0.1:" + PORT + "/pms/";
	}

	/** A free TCP port of the test range. */
	public static synchronized int freePort() {
		while (true) {
			int port = nextPort++;
			// Binding on loopback and closing at once shows the port is free at that moment; a
			// taken port throws, and the loop moves on to the next one.
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return port;
			} catch (IOException e) {
				// taken
			}
		}
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Sorting paths in reverse order deletes children before their folder, so each
				// folder is empty when its turn comes.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	public static HttpClient client() {
		// Each client has its own cookie store, so each keeps its own PMS_COOKIE session.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> send(HttpClient client, String method, String url, String body, String xsrf)
			throws IOException, InterruptedException {
		// Every call is sent as JSON; the XSRF header is added only when a value is given.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (xsrf != null) {
			request.header("X-XSRF-Header", xsrf);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs the client in; returns the XSRF value, or null when refused. */
	public static String login(HttpClient client, String user, String password) throws Exception {
		HttpResponse<String> response = send(client, "POST", PMS + "user/login",
				"{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null);
		return response.statusCode() == 200 ? response.headers().firstValue("X-XSRF-Header").orElse(null) : null;
	}

	public static void elasticsearch(String command) throws Exception {
		// The script path is relative, so the tests must run from the project folder; the
		// environment passes the data folder and both Elasticsearch ports to the script.
		ProcessBuilder builder = new ProcessBuilder("bash", "pms-home/bin/elasticsearch.sh", command).inheritIO();
		builder.environment().put("PMS_ES_DATA", ES_DATA.toString());
		builder.environment().put("PMS_ES_HTTP_PORT", String.valueOf(esHttpPort));
		builder.environment().put("PMS_ES_TCP_PORT", String.valueOf(esTcpPort));
		// A nonzero exit code of the script fails the caller.
		if (builder.start().waitFor() != 0) {
			throw new IllegalStateException("elasticsearch.sh " + command + " failed");
		}
	}
}
