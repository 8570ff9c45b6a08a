package com.adobe.pms;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the monitor once per test JVM through its main, on a copy of pms-home whose ports are
 * in the test range, against the Elasticsearch 5.6 that .ci/run starts (emptied first).
 */
class PmsTestServer {
	static final String ES = "http://127.0.0.1:9200/";
	static final String PMS = "http://127.0.0.1:21080/pms/";
	static final Path HOME = Paths.get("target", "pms-home-test").toAbsolutePath();
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		if (Files.exists(HOME)) {
			try (Stream<Path> files = Files.walk(HOME)) {
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		try (Stream<Path> files = Files.walk(Paths.get("pms-home"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, HOME.resolve(Paths.get("pms-home").relativize(file).toString()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path props = HOME.resolve("config/pms.properties");
		Files.writeString(props, Files.readString(props).replace("port=9101", "port=21080")
				.replace("shutdown.port=9103", "shutdown.port=0").replace("multicast.port=9102", "multicast.port=21090"));
		System.setProperty("pms.home", HOME.toString());
		send(HttpClient.newHttpClient(), "DELETE", ES + "_all", null, null);
		PMSServer.main(new String[0]);
		started = true;
	}

	static HttpClient client() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpResponse<String> send(HttpClient client, String method, String url, String body, String xsrf)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (xsrf != null) {
			request.header("X-XSRF-Header", xsrf);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs the client in; returns the XSRF value, or null when refused. */
	static String login(HttpClient client, String user, String password) throws Exception {
		HttpResponse<String> response = send(client, "POST", PMS + "user/login",
				"{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}", null);
		return response.statusCode() == 200 ? response.headers().firstValue("X-XSRF-Header").orElse(null) : null;
	}

	static void elasticsearch(String command) throws Exception {
		Process process = new ProcessBuilder("bash", "pms-home/bin/elasticsearch.sh", command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("elasticsearch.sh " + command + " failed");
		}
	}
}
