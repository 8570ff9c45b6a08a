package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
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

	private static final String RUN = "e" + Long.toString(System.nanoTime(), 36);
	private static final String PASSWORD = "Secret12";
	private static final int PROXY = 26000, PORTAL = 26100, SHUTDOWN = 26009, BACKEND = 26200;
	private static final Path HOME = Paths.get(System.getProperty("apim.home"));
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@BeforeAll
	static void copyHome() throws IOException {
		if (Files.exists(HOME)) {
			try (Stream<Path> old = Files.walk(HOME)) {
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Path home = Paths.get("home");
		try (Stream<Path> files = Files.walk(home)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, HOME.resolve(home.relativize(file).toString()));
			}
		}
		Path properties = HOME.resolve("conf/config.properties");
		Files.write(properties, new String(Files.readAllBytes(properties)).replace("=9009", "=" + SHUTDOWN)
				.replace("=9000", "=" + PROXY).replace("=9100", "=" + PORTAL).replace("=9010", "=26010")
				.replace("=9110", "=26110").replace("cluster.name=apimanager", "cluster.name=" + RUN).getBytes());
		Path config = HOME.resolve("conf/config.xml");
		Files.write(config, new String(Files.readAllBytes(config)).replace("<database>0</database>", "<database>9</database>")
				.replace("<flushInterval>30</flushInterval>", "<flushInterval>1</flushInterval>").getBytes());
		Files.write(HOME.resolve("conf/password.properties"), ("adminname=admin\nadminpassword=" + PASSWORD + "\n").getBytes());
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			jedis.select(9);
			jedis.flushDB();
		}
	}

	private static boolean open(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static HttpResponse<String> call(String method, String url, String token, String type, BodyPublisher body)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? BodyPublishers.noBody() : body);
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		if (type != null) {
			request.header("Content-Type", type);
		}
		return HTTP.send(request.build(), BodyHandlers.ofString());
	}

	private static HttpResponse<String> json(String path, String token, Object body) throws Exception {
		return call("POST", "http://127.0.0.1:" + PORTAL + "/amp/" + path, token, "application/json",
				BodyPublishers.ofString(JSON.writeValueAsString(body)));
	}

	private static HttpResponse<String> form(String path, String token, String... pairs) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			text.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return call("POST", "http://127.0.0.1:" + PORTAL + "/amp/" + path, token, "application/x-www-form-urlencoded",
				BodyPublishers.ofString(text.toString()));
	}

	private static String login(String service, String name) throws Exception {
		Map<String, String> credentials = new HashMap<>();
		credentials.put("username", name);
		credentials.put("password", PASSWORD);
		HttpResponse<String> response = json(service + "/login/token", null, credentials);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body()).path("token").asText();
	}

	private static PortalUserAccount user(String name, String role) {
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(name);
		account.setFirstName("First");
		account.setLastName("Last");
		account.setEmail(name + "@localhost");
		account.setPassword(PASSWORD);
		account.setAccountEnabled(true);
		account.setRoles(Arrays.asList(role));
		return account;
	}

	private static ApiMetadata api(String name) {
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		api.setContext(name);
		api.setEndpointtype("HTTP");
		api.setHttpendpointtype("failover");
		api.setAuthenticationselected("apiKey");
		api.setEndpoints(new ArrayList<>(Arrays.asList(new ApiEndpoint("http://127.0.0.1:" + BACKEND + "/backend"))));
		ApiTier tier = new ApiTier();
		tier.setName("Gold");
		tier.setSelected(true);
		api.setTiers(new ArrayList<>(Arrays.asList(tier)));
		ApiOperation get = new ApiOperation();
		get.setMethod("GET");
		get.setAuthenticationselected("apiKey");
		ApiResourceTier plan = new ApiResourceTier();
		plan.setName("Gold");
		plan.setSelected(true);
		get.setTiers(new ArrayList<>(Arrays.asList(plan)));
		Apis apis = new Apis();
		apis.setPath("/orders");
		apis.setOperations(new ArrayList<>(Arrays.asList(get)));
		ApiResource resource = new ApiResource();
		resource.setResourcePath("/orders");
		resource.setApis(new ArrayList<>(Arrays.asList(apis)));
		api.setResources(new ArrayList<>(Arrays.asList(resource)));
		return api;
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
		System.setProperty("dev", "true");
		GrootServer server = new GrootServer();
		try {
			assertTrue(server.startAPIMasInVM());
			login("admin", "admin");
			PortalUserStore users = SvcRepoHolder.get().getSecurityService().getPortalUserStore(null);
			users.addUser(user(RUN + "pub", "publisher"));
			users.addUser(user(RUN + "sub", "subscriber"));

			String publisher = login("portal", RUN + "pub");
			assertEquals(200, json("portal/api", publisher, api(RUN)).statusCode());
			assertEquals(200, form("portal/api/lifecycle", publisher, "name", RUN, "version", "v1", "lifecycle", "published").statusCode());

			String subscriber = login("portal", RUN + "sub");
			assertEquals(200, json("portal/application", subscriber, Collections.singletonMap("name", RUN + "app")).statusCode());
			Map<String, String> subscription = new HashMap<>();
			subscription.put("applicationName", RUN + "app");
			subscription.put("targetOrganization", "default");
			subscription.put("apiname", RUN);
			subscription.put("version", "v1");
			subscription.put("tier", "Gold");
			HttpResponse<String> subscribed = json("portal/consumer/subscription", subscriber, subscription);
			assertEquals("subscribed", JSON.readTree(subscribed.body()).path("status").asText(), subscribed.body());
			String key = JSON.readTree(call("GET", "http://127.0.0.1:" + PORTAL + "/amp/portal/application/" + RUN + "app",
					subscriber, null, null).body()).path("appkey").asText();

			HttpResponse<String> orders = call("GET", "http://127.0.0.1:" + PROXY + "/" + RUN + "/v1/orders?api_key=" + key, null, null, null);
			assertEquals("{\"orders\":3}", orders.body());

			try (TransportClient client = new TransportClient(ImmutableSettings.builder().put("cluster.name", RUN).build())) {
				for (int port = 18620; port < 18640; port++) {
					client.addTransportAddress(new InetSocketTransportAddress("127.0.0.1", port));
				}
				String index = "groot-runtime-" + LocalDate.now().toString().replace('-', '.');
				long count = 0;
				for (int i = 0; i < 50 && count == 0; i++) {
					Thread.sleep(200);
					client.admin().indices().prepareRefresh(index).get();
					count = client.prepareCount(index).setQuery(QueryBuilders.termQuery("api", RUN)).get().getCount();
				}
				assertEquals(1, count);
			}
		} finally {
			server.stop();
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
		Files.write(record, ("firststart=" + LocalDate.now().minusDays(31) + "\n").getBytes());
		try {
			assertFalse(new GrootServer().startAPIMasInVM());
			assertFalse(open(PROXY) || open(PORTAL) || open(SHUTDOWN));
		} finally {
			Files.delete(record);
		}
	}
}
