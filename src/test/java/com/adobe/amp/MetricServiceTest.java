/*
 * Starts the server's services in one JVM in dev mode and checks that metrics reach Elasticsearch,
 * which it reads through a transport client, and that the portal's analytics servlets answer over
 * HTTP. The static fields hold the started services, the client and the base URLs, shared by every
 * test. start has to finish before any test runs, and stop shuts things down roughly in reverse
 * order. Metrics are indexed asynchronously, so tests send them with send and then poll with count
 * until the expected number shows. RUN prefixes every subscriber and user name, so documents left
 * in the indices by earlier runs never match a term query.
 */
package com.adobe.amp;

import static com.adobe.amp.TestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.metrics.MetricServiceProvider;
import com.adobe.amp.spi.metrics.models.Role;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityServiceProvider;
import com.adobe.amp.spi.soaptorest.SOAPToRestServiceProvider;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;
import com.adobe.amp.utils.ProxyUtil;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The metric service as the server starts it in dev mode, with the Elasticsearch node it starts
 * itself, and its analytics servlets on the portal port.
 */
class MetricServiceTest {

	/**
	 * A short prefix unique to this run: System.nanoTime written in base 36.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	private static MetricService metrics;
	private static SecurityService security;
	private static DeploymentService deployment;
	private static ResourceConfigService runtime;
	private static TransportClient client;
	private static String portal;
	private static String proxy;

	@BeforeAll
	static void start() throws Exception {
		// Set before any provider runs, so the services built below start in dev mode, where the
		// class comment has the metric service start its own node.
		System.setProperty("dev", "true");
		int proxyPort = freePort(18650);
		// The portal's search begins above the proxy port so the two lookups do not land on the
		// same port.
		int portalPort = freePort(proxyPort + 1);
		portal = "http://127.0.0.1:" + portalPort;
		proxy = "http://127.0.0.1:" + proxyPort + "/";

		ServiceRepository repo = ServiceRepositoryImpl.getInstance();
		// The repository is registered before any provider is called.
		SvcRepoHolder.set(repo);
		ConfigService config = new ConfigServiceProvider(repo).provide();
		config.start();
		// Both ports go into the core config before deployment.start at the end of this method.
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(portalPort);
		deployment = new DeploymentServiceProvider(repo).provide();
		new ScriptServiceProvider(repo).provide().start();
		new NotificationServiceProvider(repo).provide().start();
		new SOAPToRestServiceProvider(repo).provide().start();
		runtime = new ResourceConfigServiceProvider(repo).provide();
		security = new SecurityServiceProvider(repo).provide();
		security.start();
		// The security service is given to the runtime before runtime.start, as it is to the
		// metric service before metrics.start.
		runtime.setSecurityService(security);
		runtime.start();
		metrics = new MetricServiceProvider(repo).provide();
		// The cluster name has to match the client's cluster.name below, or the transport client
		// cannot reach the node.
		metrics.getConfig().setClusterName("metrics-test");
		// A short flush interval lets sent metrics become countable within count's 10 s wait.
		metrics.getConfig().setFlushInterval(1);
		metrics.setSecurityService(security);
		metrics.start();
		deployment.start();

		client = new TransportClient(ImmutableSettings.builder().put("cluster.name", "metrics-test").build());
		// Five local transport ports. The stop test expects each one to refuse connections once
		// the service is stopped.
		for (int port = 18620; port < 18625; port++) {
			client.addTransportAddress(new InetSocketTransportAddress("127.0.0.1", port));
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// Tear-down follows the start order in reverse. The client closes first so it does not try
		// to reconnect to the node as it goes down.
		client.close();
		deployment.stop();
		metrics.stop();
		runtime.stop();
		security.stop();
		// Redis is never started here, but it is reached through the repository and stopped so the
		// JVM leaves no connection open.
		ServiceRepositoryImpl.getInstance().getRedisService().stop();
		System.clearProperty("dev");
	}

	/**
	 * Builds the smallest collector the tests need: a subscriber with status success, sent as a
	 * request metric. It returns before the metric is indexed.
	 */
	private static void send(String subscriber) {
		MetricCollector collector = new MetricCollector();
		collector.setSubscriber(subscriber);
		collector.setStatus("success");
		metrics.sendMetric("request", collector);
	}

	/** Counts the documents of the subscriber in the index, waiting up to 10 s for the expected number. */
	private static long count(String index, String subscriber, long expected) throws InterruptedException {
		return count(index, "subscriber", subscriber, expected);
	}

	/** Counts the documents with the value in the field, waiting up to 10 s for the expected number. */
	private static long count(String index, String field, String value, long expected) throws InterruptedException {
		// Up to 50 rounds of 200 ms, so about 10 s. The loop stops as soon as the count reaches
		// expected and otherwise returns the last count. Callers assert equality, so extra
		// documents also fail.
		long count = 0;
		for (int i = 0; i < 50 && count < expected; i++) {
			Thread.sleep(200);
			// Without a refresh, the count would miss documents indexed since the last refresh.
			client.admin().indices().prepareRefresh(index).get();
			count = client.prepareCount(index).setQuery(QueryBuilders.termQuery(field, value)).get().getCount();
		}
		return count;
	}

	private static UserAccount subscriber(String name) {
		UserAccount account = new UserAccount();
		account.setUserName(name);
		account.setRoles(Arrays.asList("subscriber"));
		return account;
	}

	/**
	 * Sends a bodiless request to the portal. A new HttpClient per call carries no cookies, so the
	 * session is only the AMPSESSIONID cookie given here, and a null session makes an anonymous
	 * call.
	 */
	private static HttpResponse<String> call(String method, String path, String session) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(portal + path))
				.method(method, HttpRequest.BodyPublishers.noBody());
		if (session != null) {
			request.header("Cookie", "AMPSESSIONID=" + session);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void sentMetricsArriveInTodaysIndex() throws Exception {
		send(RUN + "carol");
		send(RUN + "carol");
		// Today's index is named with a yyyy.MM.dd suffix, a four-digit year followed by a
		// two-digit month and day separated by dots.
		String today = "groot-runtime-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
		assertEquals(2, count(today, RUN + "carol", 2));
	}

	@Test
	void aSubscribersAliasShowsOnlyTheSubscribersMetrics() throws Exception {
		String alice = RUN + "Alice";
		// prepareUser runs before the sends, so the subscriber's alias exists when the metric
		// arrives.
		metrics.prepareUser(subscriber(alice));
		send(alice);
		send(RUN + "bob");
		String alias = ProxyUtil.getAliasNameForUser(alice, Role.subscriber);
		assertTrue(metrics.checkAliasExists(alias));
		// Waiting for the other subscriber's document first means both documents are indexed by
		// the time of the unpolled alias count below.
		assertEquals(1, count("all-groot-metrics", RUN + "bob", 1));
		assertEquals(1, count(alias, alice, 1));
		assertEquals(0, client.prepareCount(alias).setQuery(QueryBuilders.termQuery("subscriber", RUN + "bob")).get().getCount());
	}

	@Test
	void aPublishersAliasFindsTheCallsOfHisApis() throws Exception {
		UserAccount publisher = subscriber(RUN + "pub");
		publisher.setRoles(Arrays.asList("publisher"));
		metrics.prepareUser(publisher);
		ApiMetadata api = TestSupport.ordersApi(RUN + "orders", portal);
		api.setOwnerid(publisher.getUserName());
		runtime.saveApiMetadata(api.getName(), api);
		try {
			// A call through the proxy creates the metric whose api field the publisher's alias
			// must match. Its response is discarded.
			HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(proxy + api.getName() + "/v1/orders")).build(),
					HttpResponse.BodyHandlers.discarding());
			assertEquals(1, count(ProxyUtil.getAliasNameForUser(publisher.getUserName(), Role.publisher), "api", api.getName(), 1));
		} finally {
			// The API is deleted even if the call or the assertion fails.
			runtime.deleteApi("default", api.getName(), "v1", true);
		}
	}

	@Test
	void anOrganizationAdministratorsOtherRolesGetAliasesUnderTheUsersName() throws Exception {
		UserAccount admin = subscriber(RUN + "orgadmin");
		admin.setOrganizationName(RUN + "org");
		admin.setRoles(Arrays.asList("orgadmin", "publisher"));
		metrics.prepareUser(admin);
		assertTrue(metrics.checkAliasExists(ProxyUtil.getAliasNameForUser(admin.getUserName(), Role.publisher)));
	}

	@Test
	void stoppingTheServiceEndsItsNodeAndThreadsAndItStartsAgain() throws Exception {
		// Snapshot of the threads named pool- before stopping. Exactly two of them have to end;
		// the rest may run on.
		Set<Thread> pools = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("pool-")).collect(Collectors.toSet());
		metrics.stop();
		try {
			for (int port = 18620; port < 18625; port++) {
				int closed = port;
				// Each of the client's five ports must refuse connections once the node has
				// stopped.
				assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", closed).close());
			}
			for (Thread thread : pools) {
				// Waits up to 5 s for each thread, so the assertion below sees threads that end
				// shortly after stop.
				thread.join(5000);
			}
			assertEquals(2, pools.stream().filter(thread -> !thread.isAlive()).count());
		} finally {
			// Restarts in finally so the other tests still have a service. It then waits up to 100
			// × 200 ms = 20 s for the client to reconnect.
			metrics.start();
			for (int i = 0; i < 100 && client.connectedNodes().isEmpty(); i++) {
				Thread.sleep(200);
			}
		}
	}

	@Test
	void theProxyServletSearchesTheUsersOwnMetricsAndRefusesTheRest() throws Exception {
		UserAccount dan = subscriber(RUN + "dan");
		metrics.prepareUser(dan);
		send(dan.getUserName());
		send(RUN + "eve");
		// Both documents have to be countable before the search, or a total of 1 would not show
		// that the other subscriber's document was filtered out.
		assertEquals(1, count("all-groot-metrics", RUN + "eve", 1));
		assertEquals(1, count(ProxyUtil.getAliasNameForUser(dan.getUserName(), Role.subscriber), dan.getUserName(), 1));
		String session = security.getPortalSessionManager().getNewSession(dan).getId();

		// The wildcard matches every subscriber of this run. The servlet still has to answer with
		// only the session user's document.
		HttpResponse<String> search = call("GET", "/amp/proxy-servlet/all-groot-metrics/_search?q=subscriber:" + RUN + "*", session);
		assertEquals(200, search.statusCode());
		// The trailing comma keeps a total such as 10 from passing.
		assertTrue(search.body().contains("\"total\":1,"), search.body());
		assertTrue(search.body().contains(dan.getUserName()), search.body());

		// With no session cookie the proxy servlet answers 401. With a session, another index
		// pattern or a DELETE gets 403.
		assertEquals(401, call("GET", "/amp/proxy-servlet/all-groot-metrics/_search", null).statusCode());
		assertEquals(403, call("GET", "/amp/proxy-servlet/groot-runtime-*/_search", session).statusCode());
		assertEquals(403, call("DELETE", "/amp/proxy-servlet/all-groot-metrics", session).statusCode());
	}

	@Test
	void theAnalyticsServletServesTheUiFromTheServerHome() throws Exception {
		// Needs the apim.home system property. The test overwrites any index.html already there.
		Path ui = Paths.get(System.getProperty("apim.home"), "wwwroot", "analytics", "index.html");
		Files.createDirectories(ui.getParent());
		Files.write(ui, "<title>analytics</title>".getBytes());
		HttpResponse<String> page = call("GET", "/analytics/", null);
		assertEquals(200, page.statusCode());
		assertEquals("<title>analytics</title>", page.body());
	}
}
