/*
 * Runs the portal and admin REST endpoints end to end over HTTP against services started in
 * process. A @BeforeAll hook starts an SMTP process that writes a Maildir, a local REST server
 * that answers discovery calls, and the repository's services in dependency order, then adds four
 * users whose names carry a per-run prefix. Each test logs in, then calls endpoints through call,
 * json or form, which put the portal base URL in front of relative paths. publishOrders, subscribe
 * and subscription chain the publish and subscribe steps several tests share. @AfterAll removes
 * the users and Redis entries, then stops everything in the reverse of its start order.
 */
package com.adobe.amp;

import static com.adobe.amp.TestSupport.formBody;
import static com.adobe.amp.TestSupport.freePort;
import static com.adobe.amp.TestSupport.login;
import static com.adobe.amp.TestSupport.ordersApi;
import static com.adobe.amp.TestSupport.send;
import static com.adobe.amp.TestSupport.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cfrest.RestServices;
import com.adobe.amp.spi.AbstractServiceProvider;
import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.cluster.ClusterServiceProvider;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.discovery.CFServerInfo;
import com.adobe.amp.spi.log.LogServiceProvider;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.notification.MailConfigDAO;
import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.portal.PortalRegistrationServiceProvider;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityServiceProvider;
import com.adobe.amp.spi.soaptorest.SOAPToRestServiceProvider;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The portal and admin REST over HTTP to the portal port, with the services started as the server
 * starts them, on the local Redis, a local SMTP server (Debian's python3-aiosmtpd) for the reset
 * mail, and the stand-in of a remote application server for discovery.
 */
class PortalRestTest {

	/**
	 * The prefix is System.nanoTime in base 36, so the users, APIs, applications, organizations
	 * and keystores made here get new names on every run and don't meet leftovers of an earlier
	 * run in the same Redis.
	 */
	private static final String RUN = "pr" + Long.toString(System.nanoTime(), 36);
	private static final String PUBLISHER = RUN + "pub";
	private static final String OTHER_PUBLISHER = RUN + "pub2";
	private static final String SUBSCRIBER = RUN + "sub";
	private static final String ADMIN = RUN + "adm";
	private static final String PASSWORD = "Secret12";
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Only the keystore export uses this client directly, because its body must be read as bytes
	 * rather than as the String that send returns.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@TempDir
	static Path mailDir;
	private static Process smtp;
	private static HttpServer remote;
	private static ConfigService config;
	private static DeploymentService deployment;
	private static SecurityService security;
	private static ResourceConfigService runtime;
	/**
	 * Services go in at index 0 as they start, so the list runs from the last started to the
	 * first, which is the order the stop loop needs.
	 */
	private static List<Service> started = new ArrayList<>();
	/**
	 * Both base URLs end with a slash, so callers append paths without a leading one.
	 */
	private static String portal;
	private static String proxy;
	/**
	 * The discovery entry and every API backend URL below point at this port, so the portal and
	 * proxy reach the local REST server through it.
	 */
	private static int remotePort;

	@BeforeAll
	static void start() throws Exception {
		// The portal's search starts one above the proxy port, and the SMTP and remote searches
		// start at separate numbers.
		int proxyPort = freePort(24500);
		int portalPort = freePort(proxyPort + 1);
		int smtpPort = freePort(24520);
		remotePort = freePort(24530);
		portal = "http://127.0.0.1:" + portalPort + "/amp/";
		proxy = "http://127.0.0.1:" + proxyPort + "/";
		// The Mailbox handler writes a Maildir, which has tmp, new and cur subdirectories; the
		// reset test reads delivered messages from new.
		for (String dir : new String[] { "tmp", "new", "cur" }) {
			Files.createDirectory(mailDir.resolve(dir));
		}
		// -n keeps aiosmtpd from trying to drop privileges, -l sets the listen address, and -c
		// names the handler class followed by its argument, the mail directory; inheritIO sends
		// its output to the test log.
		smtp = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtpPort, "-c",
				"aiosmtpd.handlers.Mailbox", mailDir.toString()).inheritIO().start();
		// The server is mounted under /rest, the same context that the discovery entry below
		// declares for the instance.
		remote = RestServices.start(remotePort, new File("stubs/cfrest/services"), "/rest");

		ServiceRepository repository = ServiceRepositoryImpl.getInstance();
		// The holder makes this repository the one that service code looks up, so it must be set
		// before any provider runs.
		SvcRepoHolder.set(repository);
		// The request path calls the metric service, which needs Elasticsearch: here a plain
		// stand-in that does nothing.
		repository.add("MetricService", (Service) Proxy.newProxyInstance(PortalRestTest.class.getClassLoader(),
				new Class<?>[] { MetricService.class }, (proxy, method, args) -> null));
		// The config service has to be started before its core config, Redis service, discovery
		// config and mail config are used in the steps below.
		config = new ConfigServiceProvider(repository).provide();
		config.start();
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(portalPort);
		// A single discovered instance named RUN points at the local REST server; the first test
		// uses RUN as the instance segment of its discovery paths.
		CFServerInfo instance = new CFServerInfo();
		instance.setName(RUN);
		instance.setHost("127.0.0.1");
		instance.setPort(remotePort);
		instance.setContext("/rest");
		config.getRedisService().saveObject(new CFServerInfo[] { instance }, "CONFIG:DISCOVERY_CONFIG");
		// load() reads the array just saved under CONFIG:DISCOVERY_CONFIG back into the discovery
		// config.
		config.getDiscoveryConfig().load();
		// Mail for organization "default" goes to the local SMTP port; @AfterAll deletes the
		// "default" field of CONFIG:MAIL_CONFIG again.
		MailConfigDAO mail = new MailConfigDAO();
		mail.setOrganization("default");
		mail.setServer("127.0.0.1");
		mail.setPort(smtpPort);
		mail.setDefaultFromEmailAddress("gateway@localhost");
		config.getMailConfig().save(mail);

		// The deployment service is provided here but only started after the providers in the loop
		// below.
		deployment = new DeploymentServiceProvider(repository).provide();
		for (AbstractServiceProvider<?> provider : Arrays.asList(new LogServiceProvider(repository), new ScriptServiceProvider(repository),
				new ClusterServiceProvider(repository), new NotificationServiceProvider(repository),
				new PortalRegistrationServiceProvider(repository), new SOAPToRestServiceProvider(repository))) {
			// Each provider's service is started right after it is provided, in list order, and
			// inserted at the front of started, so Log ends up last.
			started.add(0, provider.provide());
			started.get(0).start();
		}
		// The resource config service is provided now but started only after the security service,
		// so that setSecurityService receives an instance that has already started.
		runtime = new ResourceConfigServiceProvider(repository).provide();
		// Started before the security service, whose OAuth2 servlets come with their own issue and
		// so stay out of the web modules.
		deployment.start();
		security = new SecurityServiceProvider(repository).provide();
		security.start();
		runtime.setSecurityService(security);
		runtime.start();
		// Adding these three at the front makes the stop order runtime, security, deployment, then
		// SOAPToRest back to Log.
		started.addAll(0, Arrays.asList(runtime, security, deployment));

		// One publisher, a second publisher, one subscriber and one administrator, all sharing
		// PASSWORD; the second publisher exists to test plans on someone else's API.
		PortalUserStore users = security.getPortalUserStore(null);
		users.addUser(user(PUBLISHER, "publisher", PASSWORD));
		users.addUser(user(OTHER_PUBLISHER, "publisher", PASSWORD));
		users.addUser(user(SUBSCRIBER, "subscriber", PASSWORD));
		users.addUser(user(ADMIN, "administrator", PASSWORD));
	}

	@AfterAll
	static void stop() throws Exception {
		PortalUserStore users = security.getPortalUserStore(null);
		for (String name : new String[] { PUBLISHER, OTHER_PUBLISHER, SUBSCRIBER, ADMIN }) {
			// Each user is removed both from the runtime under organization "default" and from the
			// portal user store.
			runtime.deleteUser("default", name);
			users.deleteUser(name);
		}
		config.getRedisService().deleteHashFields("CONFIG:MAIL_CONFIG", "default");
		config.getRedisService().delete("CONFIG:DISCOVERY_CONFIG");
		for (Service service : started) {
			service.stop();
		}
		// The Redis service is stopped on its own after the other services and before the config
		// service.
		config.getRedisService().stop();
		config.stop();
		// stop(0) closes the REST server without waiting for exchanges in progress, and destroy
		// ends the SMTP process.
		remote.stop(0);
		smtp.destroy();
	}

	private static HttpResponse<String> call(String method, String path, String token, String type, BodyPublisher body)
			throws Exception {
		// A path starting with "http", such as a proxy URL, is used unchanged; anything else is
		// resolved against the portal base, e.g. "admin/mail" becomes portal + "admin/mail".
		return send(method, path.startsWith("http") ? path : portal + path, token, type, body);
	}

	private static HttpResponse<String> json(String method, String path, String token, Object body) throws Exception {
		// Jackson serializes the body, whether a Map, a JsonNode or another object, into the JSON
		// text that is sent.
		return call(method, path, token, "application/json", BodyPublishers.ofString(JSON.writeValueAsString(body)));
	}

	/**
	 * Pairs alternate name and value, e.g. "name", n, "version", "v1".
	 */
	private static HttpResponse<String> form(String path, String token, String... pairs) throws Exception {
		return call("POST", path, token, "application/x-www-form-urlencoded", formBody(pairs));
	}

	@Test
	void aPublisherPublishesFromJsonAndFromTheSwaggerOfADiscoveredServiceAndListsThem() throws Exception {
		String token = login(portal, "portal", PUBLISHER, PASSWORD);
		HttpResponse<String> services = call("GET", "portal/cfrestservices/instances/" + RUN + "/services", token, null, null);
		// The discovered instance must list exactly the orders service first; the body goes into
		// the failure message.
		assertEquals("orders", JSON.readTree(services.body()).get(0).path("name").asText(), services.body());
		JsonNode customers = JSON.readTree(call("GET", "portal/cfrestservices/instances/" + RUN + "/services/orders/customers", token, null, null).body());
		List<String> paths = new ArrayList<>();
		// The swagger the portal returns for the orders service's customers resource must hold
		// only the /customers path.
		customers.path("paths").fieldNames().forEachRemaining(paths::add);
		assertEquals(Collections.singletonList("/customers"), paths);

		String name = RUN + "json";
		assertEquals(200, json("POST", "portal/api", token, ordersApi(name, "http://127.0.0.1:" + remotePort + "/rest/services")).statusCode());
		// This creates an API from a swagger fetched by URL, under its own name and version v2,
		// and leaves its lifecycle untouched.
		HttpResponse<String> swagger = form("portal/api/swagger", token, "swaggersrc",
				"http://127.0.0.1:" + remotePort + "/rest/services/orders", "name", RUN + "swagger", "version", "v2");
		assertEquals(200, swagger.statusCode(), swagger.body());
		// Lifecycle "Published" in capitals is accepted for an existing API; the next call fails
		// with 400 because RUN + "none" was never created, not because of its lower case.
		assertEquals(200, form("portal/api/lifecycle", token, "name", name, "version", "v1", "lifecycle", "Published").statusCode());
		assertEquals(400, form("portal/api/lifecycle", token, "name", RUN + "none", "version", "v1", "lifecycle", "published").statusCode());

		JsonNode apis = JSON.readTree(call("GET", "portal/api/getallapisforpublisher", token, null, null).body());
		Map<String, String> lifecycles = new HashMap<>();
		// Keys take the form "name version", e.g. RUN + "json v1", mapped to the lifecycle the
		// listing reports.
		apis.forEach(api -> lifecycles.put(api.path("name").asText() + " " + api.path("apiVersion").asText(), api.path("lifecycle").asText()));
		// The portal stores the lifecycle in lower case, and the swagger API below stays a draft
		// because it was never moved.
		assertEquals("published", lifecycles.get(name + " v1"));
		assertEquals("draft", lifecycles.get(RUN + "swagger v2"));

		HttpResponse<String> categories = call("GET", "portal/policy/categories", token, null, null);
		assertEquals(200, categories.statusCode(), categories.body());
		// The publisher must see at least one policy category.
		assertTrue(JSON.readTree(categories.body()).size() > 0, categories.body());
	}

	@Test
	void aPublisherPublishesFromAFileInTheServerHomeOnly() throws Exception {
		String token = login(portal, "portal", PUBLISHER, PASSWORD);
		String api = JSON.writeValueAsString(ordersApi(RUN + "file", "http://127.0.0.1:" + remotePort + "/rest/services"));
		Path outside = Files.writeString(Files.createTempFile(RUN, ".json"), api);
		Path inside = Files.writeString(Paths.get(System.getProperty("apim.home"), RUN + ".json"), api);
		// The same API JSON is refused from the system temp directory and accepted only from
		// inside the directory given by the apim.home system property, which the run must
		// therefore set.
		assertEquals(400, call("POST", "portal/api/path?filepath=" + outside, token, null, null).statusCode());
		assertEquals(200, call("POST", "portal/api/path?filepath=" + inside, token, null, null).statusCode());
	}

	@Test
	void aSwaggerTextWithTwoResourcesGivesEachResourceOnlyItsOwnPaths() throws Exception {
		String token = login(portal, "portal", PUBLISHER, PASSWORD);
		// Both paths share this one GET operation with a single 200 response.
		String get = "{\"get\":{\"responses\":{\"200\":{\"description\":\"ok\"}}}}";
		String text = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"Shop\",\"version\":\"v1\"},\"host\":\"127.0.0.1:" + remotePort
				+ "\",\"basePath\":\"/rest\",\"schemes\":[\"http\"],\"paths\":{\"/items/list\":" + get + ",\"/orders/list\":" + get + "}}";
		HttpResponse<String> created = form("portal/api/swagger", token, "swaggersrc", text, "name", RUN + "shop", "version", "v1");
		assertEquals(200, created.statusCode(), created.body());
		Map<String, List<String>> paths = new HashMap<>();
		// Each resource in the response records its resourcePath and the path of each of its apis.
		for (JsonNode resource : JSON.readTree(created.body()).path("resources")) {
			List<String> own = new ArrayList<>();
			resource.path("apis").forEach(apis -> own.add(apis.path("path").asText()));
			paths.put(resource.path("resourcePath").asText(), own);
		}
		// The two paths differ in their first segment, so /items must hold only /items/list and
		// /orders only /orders/list.
		assertEquals(Collections.singletonList("/items/list"), paths.get("/items"), created.body());
		assertEquals(Collections.singletonList("/orders/list"), paths.get("/orders"), created.body());
	}

	@Test
	void aSubscriberSubscribesAnApplicationRegeneratesItsKeyAndCallsTheApiWithIt() throws Exception {
		String name = RUN + "orders";
		publishOrders(name);

		String token = login(portal, "portal", SUBSCRIBER, PASSWORD);
		String key = subscribe(token, RUN + "app", name, "Gold");
		// Regenerating the production key returns an array whose first element carries the new
		// appkey.
		HttpResponse<String> regenerated = json("POST", "portal/application/regeneratekey/production", token, Collections.singletonMap("name", RUN + "app"));
		String newKey = JSON.readTree(regenerated.body()).get(0).path("appkey").asText();
		assertTrue(!newKey.isEmpty() && !newKey.equals(key), regenerated.body());

		// Proxy URLs take the form proxy base + API name + "/v1/orders", with the application key
		// in the api_key query parameter.
		String url = proxy + name + "/v1/orders?api_key=";
		// Once regenerated, the old key must be rejected with 401, while the new one reaches the
		// backend.
		assertEquals(401, call("GET", url + key, null, null, null).statusCode());
		HttpResponse<String> orders = call("GET", url + newKey, null, null, null);
		assertEquals("Orders", JSON.readTree(orders.body()).path("info").path("title").asText(), orders.body());
	}

	@Test
	void aPlanAddedThroughApiSlaIsCallableAtOnceAndGoneOnceDeleted() throws Exception {
		String name = RUN + "sla";
		String publisher = publishOrders(name);
		String sla = "portal/api/sla?name=" + name + "&version=v1";
		// The plan is added as already selected, so a subscriber can pick it straight away without
		// another publish step.
		assertEquals(200, call("POST", sla, publisher, "application/json", BodyPublishers.ofString("{\"name\":\"Silver\",\"selected\":true}")).statusCode());

		String token = login(portal, "portal", SUBSCRIBER, PASSWORD);
		try {
			// The subscribe helper asserts "subscribed" and returns the new application's key.
			String url = proxy + name + "/v1/orders?api_key=" + subscribe(token, RUN + "slaapp", name, "Silver");
			HttpResponse<String> orders = call("GET", url, null, null, null);
			assertEquals(200, orders.statusCode(), orders.body());
			// Deleting the plan by name through slaname must take effect for the existing
			// subscription without a restart.
			assertEquals(200, call("DELETE", sla + "&slaname=Silver", publisher, null, null).statusCode());
			HttpResponse<String> refused = call("GET", url, null, null, null);
			// After the delete, the proxy's refusal is checked by its message rather than by its
			// status code.
			assertTrue(refused.body().contains("plan does not allow"), refused.body());
		} finally {
			// the subscriber's other test regenerates the key of his first application
			call("DELETE", "portal/application/" + RUN + "slaapp", token, null, null);
		}
	}

	@Test
	void anotherPublishersPlanOnTheApiIsRefusedAndNotCallable() throws Exception {
		String name = RUN + "evil";
		publishOrders(name);
		String other = login(portal, "portal", OTHER_PUBLISHER, PASSWORD);
		HttpResponse<String> added = call("POST", "portal/api/sla?name=" + name + "&version=v1", other, "application/json",
				BodyPublishers.ofString("{\"name\":\"Evil\",\"selected\":true}"));
		// Only the API's own publisher may add a plan, so another publisher's attempt is answered
		// with 400.
		assertEquals(400, added.statusCode(), added.body());

		String token = login(portal, "portal", SUBSCRIBER, PASSWORD);
		try {
			HttpResponse<String> subscribed = subscription(token, RUN + "evilapp", name, "Evil");
			// path().isNull() is true only for an explicit JSON null, so the answer must include a
			// status field whose value is null.
			assertTrue(JSON.readTree(subscribed.body()).path("status").isNull(), subscribed.body());
		} finally {
			call("DELETE", "portal/application/" + RUN + "evilapp", token, null, null);
		}
	}

	@Test
	void aForgottenPasswordIsResetWithTheMailedCode() throws Exception {
		String name = RUN + "reset";
		// This user is added separately so that changing its password leaves the shared subscriber
		// untouched.
		security.getPortalUserStore(null).addUser(user(name, "subscriber", PASSWORD));
		try {
			assertEquals(200, form("portal/forgot_password", null, "username", name).statusCode());
			String code = null;
			// The code is whatever follows "reset?code=" up to the next whitespace.
			Pattern mailed = Pattern.compile("reset\\?code=(\\S+)");
			// The loop polls at most 300 times with a 100 ms pause, roughly 30 seconds, and stops
			// once a code is found.
			for (int i = 0; i < 300 && code == null; i++) {
				try (Stream<Path> files = Files.list(mailDir.resolve("new"))) {
					for (Path f : (Iterable<Path>) files::iterator) {
						String text = Files.readString(f);
						Matcher matcher = mailed.matcher(text);
						// Only a mail addressed to this user at localhost counts; any other file
						// keeps the code already found instead of resetting it to null.
						code = text.contains("To: " + name + "@localhost") && matcher.find() ? matcher.group(1) : code;
					}
				}
				Thread.sleep(100);
			}
			assertTrue(code != null, "no reset mail");
			// The reset is sent without a token, because the mailed code is what authorizes it.
			assertEquals(200, form("portal/reset_password", null, "code", code, "password", "Changed12").statusCode());
			// Logging in with the new password is the check, and the returned token is not needed.
			login(portal, "portal", name, "Changed12");
		} finally {
			runtime.deleteUser("default", name);
			security.getPortalUserStore(null).deleteUser(name);
		}
	}

	@Test
	void anAdministratorCreatesAnOrganizationWithItsAdminAndKeepsTheSettings() throws Exception {
		// Admin endpoints take a token from the "admin" login realm rather than the "portal" one.
		String token = login(portal, "admin", ADMIN, PASSWORD);
		String organization = RUN + "org";
		Map<String, Object> body = new HashMap<>();
		body.put("organizationName", organization);
		body.put("organizationDisplayName", "Org " + RUN);
		body.put("organizationDomain", organization + ".localhost");
		// The new organization's admin account is created together with the organization and gets
		// the orgadmin role.
		body.put("userAccount", user(RUN + "orgadm", "orgadmin", PASSWORD));
		HttpResponse<String> created = json("POST", "admin/organization", token, body);
		assertEquals(200, created.statusCode(), created.body());
		try {
			assertEquals(organization, JSON.readTree(call("GET", "admin/organization/" + organization, token, null, null).body())
					.path("organizationName").asText());
			Map<String, String> credentials = new HashMap<>();
			credentials.put("username", RUN + "orgadm");
			credentials.put("password", PASSWORD);
			credentials.put("organization", organization);
			// An organization admin obtains a token from admin/login/token by naming the
			// organization next to the username and password.
			String orgAdmin = JSON.readTree(json("POST", "admin/login/token", null, credentials).body()).path("token").asText();
			// An organization admin may read the mail settings but gets 403 on the security
			// settings.
			assertEquals(200, call("GET", "admin/mail", orgAdmin, null, null).statusCode());
			assertEquals(403, call("GET", "admin/security", orgAdmin, null, null).statusCode());
		} finally {
			// The organization is deleted even when a check above fails, and that delete must
			// itself return 200.
			assertEquals(200, call("DELETE", "admin/organization/" + organization, token, null, null).statusCode());
		}

		// The full mail settings object is read, changed in one field and posted back whole, then
		// read again to confirm.
		JsonNode mail = JSON.readTree(call("GET", "admin/mail", token, null, null).body());
		((ObjectNode) mail).put("defaultFromEmailAddress", RUN + "@localhost");
		assertEquals(200, json("POST", "admin/mail", token, mail).statusCode());
		assertEquals(RUN + "@localhost", JSON.readTree(call("GET", "admin/mail", token, null, null).body()).path("defaultFromEmailAddress").asText());

		JsonNode settings = JSON.readTree(call("GET", "admin/security", token, null, null).body());
		// The reset code timeout is raised by 60, confirmed from the POST answer, and then set
		// back to the value read.
		int timeout = settings.path("passwordResetCodeTimeout").asInt();
		((ObjectNode) settings).put("passwordResetCodeTimeout", timeout + 60);
		assertEquals(timeout + 60, JSON.readTree(json("POST", "admin/security", token, settings).body()).path("passwordResetCodeTimeout").asInt());
		((ObjectNode) settings).put("passwordResetCodeTimeout", timeout);
		assertEquals(200, json("POST", "admin/security", token, settings).statusCode());

		// Posting each server's config back unchanged must succeed, and it rewrites
		// conf/config.xml under apim.home.
		for (String server : new String[] { "portal", "proxy" }) {
			JsonNode details = JSON.readTree(call("GET", "admin/config/" + server, token, null, null).body());
			assertEquals(200, json("POST", "admin/config/" + server, token, details).statusCode(), server);
		}
		// The file must contain the portal port as the text of an http-port element, e.g.
		// ">24501</http-port>".
		assertTrue(Files.readString(Paths.get(System.getProperty("apim.home"), "conf", "config.xml"))
				.contains(">" + URI.create(portal).getPort() + "</http-port>"));

		// An empty connector body fails with 500 and the named error message, because no form
		// template exists for the connector.
		HttpResponse<String> store = call("PUT", "admin/store", token, "application/json", BodyPublishers.ofString("{}"));
		assertEquals(500, store.statusCode());
		assertEquals("No form template for the connector", JSON.readTree(store.body()).path("errorMessage").asText(), store.body());

		// The license check must report between 1 and 30 remaining days.
		int days = JSON.readTree(call("GET", "admin/checkExpiry", token, null, null).body()).path("remainingDays").asInt();
		assertTrue(days > 0 && days <= 30, "days " + days);
		// The cluster listing must name this node by its portal port.
		String nodes = call("GET", "admin/cluster", token, null, null).body();
		assertTrue(nodes.contains(":" + URI.create(portal).getPort()), nodes);
	}

	@Test
	void aPublisherSavesHisNotificationSettingsAndReadsThemBack() throws Exception {
		String token = login(portal, "portal", PUBLISHER, PASSWORD);
		// The publisher's own name is part of the path.
		String path = "portal/publisher/notificationSettings/" + PUBLISHER;
		assertEquals(200, json("POST", path, token, Collections.singletonMap("mail", RUN)).statusCode());
		assertEquals(RUN, JSON.readTree(call("GET", path, token, null, null).body()).path("mail").asText());
	}

	@Test
	void anAdministratorTurnsOnTheSecureOAuthCookie() throws Exception {
		String token = login(portal, "admin", ADMIN, PASSWORD);
		JsonNode settings = JSON.readTree(call("GET", "admin/security", token, null, null).body());
		// The value read here is written back in finally, so a failed assertion still leaves the
		// setting as it was.
		boolean secure = settings.path("oAuthCookieIsSecure").asBoolean();
		try {
			((ObjectNode) settings).put("oAuthCookieIsSecure", true);
			assertTrue(JSON.readTree(json("POST", "admin/security", token, settings).body()).path("oAuthCookieIsSecure").asBoolean());
		} finally {
			((ObjectNode) settings).put("oAuthCookieIsSecure", secure);
			// The restore's response is not checked.
			json("POST", "admin/security", token, settings);
		}
	}

	@Test
	void callsWithoutASessionOrTheRoleAreRefused() throws Exception {
		String subscriber = login(portal, "portal", SUBSCRIBER, PASSWORD);
		// A call with no token gets 401, while a valid token without the publisher role gets 403.
		assertEquals(401, call("GET", "portal/api/getallapisforpublisher", null, null, null).statusCode());
		// The backend URL doesn't matter here, because the role check refuses the request first.
		assertEquals(403, json("POST", "portal/api", subscriber, ordersApi(RUN + "refused", "http://127.0.0.1/")).statusCode());
		// A portal token is not accepted by admin endpoints, so they answer 401 rather than 403.
		assertEquals(401, call("GET", "admin/mail", subscriber, null, null).statusCode());
		assertEquals(401, call("GET", "admin/cluster", null, null, null).statusCode());
	}

	@Test
	void aPublisherKeepsACertificateInAKeystoreAndExportsIt() throws Exception {
		String token = login(portal, "portal", PUBLISHER, PASSWORD);
		String keystore = RUN + "ks";
		// This creates an empty keystore protected by the given store password.
		assertEquals(200, form("portal/keystore/" + keystore, token, "storepassword", "Store123").statusCode());

		Path store = Files.createTempDirectory("portal").resolve("key.p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		// keytool writes a key pair under alias k into a PKCS12 file, since .p12 files are PKCS12
		// by default, and must exit with 0.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=" + RUN,
				"-keystore", store.toString(), "-storepass", "Store123").inheritIO().start().waitFor());
		// The store type is detected from the file, and only the DER-encoded certificate is
		// uploaded.
		KeyStore generated = KeyStore.getInstance(store.toFile(), "Store123".toCharArray());
		byte[] certificate = generated.getCertificate("k").getEncoded();
		String boundary = "----" + RUN;
		// Each part opens with "--" and the boundary, and the body closes with "--" + boundary +
		// "--"; the raw certificate bytes sit between the file part's headers and the closing
		// line.
		byte[] multipart = concat(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"alias\"\r\n\r\nbackend\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"backend.cer\"\r\nContent-Type: application/pkix-cert\r\n\r\n").getBytes(),
				certificate, ("\r\n--" + boundary + "--\r\n").getBytes());
		HttpResponse<String> imported = call("PUT", "portal/keystore/" + keystore + "/cert", token, "multipart/form-data; boundary=" + boundary,
				BodyPublishers.ofByteArray(multipart));
		assertEquals(200, imported.statusCode(), imported.body());
		// The key manager reloads the keystore before the alias listing, so the listing shows the
		// imported entry.
		runtime.getApiUser("default", PUBLISHER).getKeyManager().reloadKeystore(keystore);
		assertEquals("[\"backend\"]", call("GET", "portal/keystore/" + keystore + "/alias", token, null, null).body());

		HttpResponse<byte[]> export = HTTP.send(HttpRequest.newBuilder(URI.create(portal + "portal/keystore/" + keystore + "/export"))
				.header("Authorization", "Bearer " + token).build(), BodyHandlers.ofByteArray());
		// The exported bytes must load as PKCS12 with the same store password.
		KeyStore exported = KeyStore.getInstance("PKCS12");
		exported.load(new ByteArrayInputStream(export.body()), "Store123".toCharArray());
		// The certificate exported under alias backend must equal the one keytool generated.
		assertEquals(generated.getCertificate("k"), exported.getCertificate("backend"));
		assertEquals(200, call("DELETE", "portal/keystore/" + keystore, token, null, null).statusCode());
	}

	@Test
	void aPublisherImportsAKeystoreOfJdk17sKeytoolAndReadsItBackAfterAReload() throws Exception {
		String token = login(portal, "portal", PUBLISHER, PASSWORD);
		String keystore = RUN + "jdk";
		Path store = Files.createTempDirectory("portal").resolve("key.p12");
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=" + RUN,
				"-keystore", store.toString(), "-storepass", "Store123").inheritIO().start().waitFor());
		String boundary = "----" + RUN;
		// This time the whole PKCS12 file is uploaded as the keystore, with its store password as
		// a form field.
		byte[] multipart = concat(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"storepassword\"\r\n\r\nStore123\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"key.p12\"\r\n\r\n").getBytes(),
				Files.readAllBytes(store), ("\r\n--" + boundary + "--\r\n").getBytes());
		HttpResponse<String> imported = call("PUT", "portal/keystore/" + keystore, token, "multipart/form-data; boundary=" + boundary,
				BodyPublishers.ofByteArray(multipart));
		assertEquals(200, imported.statusCode(), imported.body());
		runtime.getApiUser("default", PUBLISHER).getKeyManager().reloadKeystore(keystore);
		// type=key restricts the listing to key entries, which here is only alias k.
		assertEquals("[\"k\"]", call("GET", "portal/keystore/" + keystore + "/alias?type=key", token, null, null).body());
		assertEquals(200, call("DELETE", "portal/keystore/" + keystore, token, null, null).statusCode());
	}

	/** The publisher's orders API, saved and published: his token. */
	private static String publishOrders(String name) throws Exception {
		// Every call logs in afresh as the first publisher and uses the name given, so tests
		// sharing this helper don't share APIs.
		String publisher = login(portal, "portal", PUBLISHER, PASSWORD);
		assertEquals(200, json("POST", "portal/api", publisher, ordersApi(name, "http://127.0.0.1:" + remotePort + "/rest/services")).statusCode());
		// Unlike the first test, this passes the lifecycle in lower case.
		assertEquals(200, form("portal/api/lifecycle", publisher, "name", name, "version", "v1", "lifecycle", "published").statusCode());
		return publisher;
	}

	/** A new application of the subscriber, subscribed to the API on the plan: its key. */
	private static String subscribe(String token, String application, String api, String tier) throws Exception {
		// The key comes from the application's own record, read after the subscription has been
		// confirmed.
		HttpResponse<String> subscribed = subscription(token, application, api, tier);
		assertEquals("subscribed", JSON.readTree(subscribed.body()).path("status").asText(), subscribed.body());
		return JSON.readTree(call("GET", "portal/application/" + application, token, null, null).body()).path("appkey").asText();
	}

	/** A new application of the subscriber, and its subscription to the API on the plan: the answer. */
	private static HttpResponse<String> subscription(String token, String application, String api, String tier) throws Exception {
		// The application must be created first, and the subscription is made in organization
		// "default" on version v1; the answer is returned unchecked so callers can assert a
		// refusal.
		assertEquals(200, json("POST", "portal/application", token, Collections.singletonMap("name", application)).statusCode());
		Map<String, String> subscription = new HashMap<>();
		subscription.put("applicationName", application);
		subscription.put("targetOrganization", "default");
		subscription.put("apiname", api);
		subscription.put("version", "v1");
		subscription.put("tier", tier);
		return json("POST", "portal/consumer/subscription", token, subscription);
	}

	/**
	 * Joins the arrays in argument order, so binary content can sit between ASCII multipart
	 * headers.
	 */
	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
