/*
 * An end-to-end run of the gateway: before all tests the home copy is rebuilt with unique names
 * and ports, and Redis database 9 is emptied. The first test starts the server, creates users,
 * publishes an API on a local stub backend, subscribes, calls it through the proxy, waits for one
 * metric in Elasticsearch, then stops the server. The second fakes a first start 31 days back and
 * expects start to fail with no port open.
 */
package com.adobe.amp;

import static com.adobe.amp.TestSupport.formBody;
import static com.adobe.amp.TestSupport.login;
import static com.adobe.amp.TestSupport.ordersApi;
import static com.adobe.amp.TestSupport.send;
import static com.adobe.amp.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The gateway server started in-VM as its users run it, in dev mode, on a copy of home/ (the folder
 * apim.home names, target/e2e-home) with ports of its own and Redis database 9 of the local Redis.
 */
class GrootServerIT {

	/**
	 * Unique per run: "e" plus nanoTime in base 36, used as cluster name and as user, API and
	 * application prefix so reruns do not meet old data.
	 */
	private static final String RUN = "e" + Long.toString(System.nanoTime(), 36);
	private static final String PASSWORD = "Secret12";
	private static final int PROXY = 26000, PORTAL = 26100, SHUTDOWN = 26009, BACKEND = 26200;
	private static final String AMP = "http://127.0.0.1:" + PORTAL + "/amp/";
	private static final Path HOME = Paths.get(System.getProperty("apim.home"));
	private static final ObjectMapper JSON = new ObjectMapper();

	@BeforeAll
	static void copyHome() throws IOException {
		if (Files.exists(HOME)) {
			try (Stream<Path> old = Files.walk(HOME)) {
				// Reverse order puts each child before its parent, so folders are empty by the
				// time they are deleted.
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Path home = Paths.get("home");
		try (Stream<Path> files = Files.walk(home)) {
			// Walk lists a folder before its contents, so folders exist before files go in; the
			// first path is home itself, which relativizes to "" and so creates HOME.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, HOME.resolve(home.relativize(file).toString()));
			}
		}
		Path properties = HOME.resolve("conf/config.properties");
		// The cluster name becomes RUN, the same name the Elasticsearch client below joins.
		Files.write(properties, new String(Files.readAllBytes(properties)).replace("cluster.name=apimanager", "cluster.name=" + RUN).getBytes());
		Path config = HOME.resolve("conf/config.xml");
		// Moves the shutdown port to 26009, proxy to 26000, portal to 26100, 9010 and 9110 to
		// 26010 and 26110, Redis from database 0 to 9, and flushInterval from 30 to 1.
		Files.write(config, new String(Files.readAllBytes(config)).replace("\"9009\"", "\"" + SHUTDOWN + "\"")
				.replace("9000<", PROXY + "<").replace(">9100<", ">" + PORTAL + "<").replace(">9010<", ">26010<")
				.replace(">9110<", ">26110<").replace("<database>0</database>", "<database>9</database>")
				.replace("<flushInterval>30</flushInterval>", "<flushInterval>1</flushInterval>").getBytes());
		// Replaces the admin credentials with admin and PASSWORD, which the first test logs in
		// with.
		Files.write(HOME.resolve("conf/password.properties"), ("adminname=admin\nadminpassword=" + PASSWORD + "\n").getBytes());
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(9);
			jedis.flushDB();
		}
	}

	private static boolean open(int port) {
		// True when anything accepts a TCP connection there; used to prove ports are closed.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static HttpResponse<String> json(String path, String token, Object body) throws Exception {
		return send("POST", AMP + path, token, "application/json", BodyPublishers.ofString(JSON.writeValueAsString(body)));
	}

	private static HttpResponse<String> form(String path, String token, String... pairs) throws Exception {
		return send("POST", AMP + path, token, "application/x-www-form-urlencoded", formBody(pairs));
	}

	@Test
	void aStartedServerPublishesSubscribesAndServesAnApiWithItsMetricThenStops() throws Exception {
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", BACKEND), 0);
		backend.createContext("/backend/orders", exchange -> {
			byte[] answer = "{\"orders\":3}".getBytes();
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		backend.start();
		// Dev mode is set before the server is built and cleared in finally so it does not leak
		// into other tests.
		System.setProperty("dev", "true");
		GrootServer server = new GrootServer();
		try {
			assertTrue(server.startAPIMasInVM());
			login(AMP, "admin", "admin", PASSWORD);
			PortalUserStore users = SvcRepoHolder.get().getSecurityService().getPortalUserStore(null);
			users.addUser(user(RUN + "pub", "publisher", PASSWORD));
			users.addUser(user(RUN + "sub", "subscriber", PASSWORD));

			String publisher = login(AMP, "portal", RUN + "pub", PASSWORD);
			assertEquals(200, json("portal/api", publisher, ordersApi(RUN, "http://127.0.0.1:" + BACKEND + "/backend")).statusCode());
			assertEquals(200, form("portal/api/lifecycle", publisher, "name", RUN, "version", "v1", "lifecycle", "published").statusCode());

			String subscriber = login(AMP, "portal", RUN + "sub", PASSWORD);
			assertEquals(200, json("portal/application", subscriber, Collections.singletonMap("name", RUN + "app")).statusCode());
			Map<String, String> subscription = new HashMap<>();
			subscription.put("applicationName", RUN + "app");
			subscription.put("targetOrganization", "default");
			subscription.put("apiname", RUN);
			subscription.put("version", "v1");
			subscription.put("tier", "Gold");
			HttpResponse<String> subscribed = json("portal/consumer/subscription", subscriber, subscription);
			// The response body is the failure message, so a refused subscription shows why.
			assertEquals("subscribed", JSON.readTree(subscribed.body()).path("status").asText(), subscribed.body());
			String key = JSON.readTree(send("GET", AMP + "portal/application/" + RUN + "app",
					subscriber, null, null).body()).path("appkey").asText();

			// The call goes through the proxy port with the application key as api_key, and must
			// return the stub backend's body unchanged.
			HttpResponse<String> orders = send("GET", "http://127.0.0.1:" + PROXY + "/" + RUN + "/v1/orders?api_key=" + key, null, null, null);
			assertEquals("{\"orders\":3}", orders.body());

			try (TransportClient client = new TransportClient(ImmutableSettings.builder().put("cluster.name", RUN).build())) {
				// Adds 20 addresses, ports 18620 to 18639, for a client that joins only a cluster
				// named RUN.
				for (int port = 18620; port < 18640; port++) {
					client.addTransportAddress(new InetSocketTransportAddress("127.0.0.1", port));
				}
				// LocalDate prints yyyy-MM-dd; dots replace dashes to give the daily index name.
				String index = "groot-runtime-" + LocalDate.now().toString().replace('-', '.');
				long count = 0;
				// Up to 50 tries 200 ms apart, about 10 seconds, refreshing the index each time;
				// it ends at the first non-zero count, which must be exactly one request.
				for (int i = 0; i < 50 && count == 0; i++) {
					Thread.sleep(200);
					client.admin().indices().prepareRefresh(index).get();
					count = client.prepareCount(index).setQuery(QueryBuilders.termQuery("api", RUN)).get().getCount();
				}
				assertEquals(1, count);
			}
		} finally {
			server.stop();
			// A second stop must return quietly, or the test fails.
			server.stop();
			backend.stop(0);
			System.clearProperty("dev");
		}
		assertFalse(open(PROXY));
		assertFalse(open(PORTAL));
	}

	@Test
	void aStartPastTheTrialReturnsFalseBeforeAnyPortOpens() throws Exception {
		Path record = HOME.resolve("lib/evaluation.properties");
		// A first start 31 days back; the start must return false with none of the three ports
		// opened, and finally deletes the record so later runs start fresh.
		Files.write(record, ("firststart=" + LocalDate.now().minusDays(31) + "\n").getBytes());
		try {
			assertFalse(new GrootServer().startAPIMasInVM());
			assertFalse(open(PROXY) || open(PORTAL) || open(SHUTDOWN));
		} finally {
			Files.delete(record);
		}
	}
}
