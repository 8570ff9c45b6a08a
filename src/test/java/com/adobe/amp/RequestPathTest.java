package com.adobe.amp;

import static com.adobe.amp.TestSupport.freePort;
import static com.adobe.amp.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.filter.APIHttpServletResponse;
import com.adobe.amp.runtime.throttle.RollingWindowLimiter;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.log.LogServiceProvider;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyManager;
import com.adobe.amp.spi.policies.PolicyReference;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.soaptorest.SOAPToRestService;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls to APIs published as the portal publishes them, sent over HTTP to the proxy port and
 * answered by small backends on this machine. The metric and SOAP-to-REST services come with their
 * own issues, and the security service deploys the OAuth2 servlets of another one with the proxy;
 * until then this test registers plain stand-ins for them, the metric one keeping the records it is
 * sent. The APIs here need no authentication.
 */
class RequestPathTest {

	/**
	 * The System.nanoTime() suffix in base 36 gives each run its own API name, context, backend
	 * paths and Redis keys. Counters, cache entries and rate-limit windows left by earlier runs
	 * cannot be hit, and stop() finds this run's keys with the pattern "*" + API + "*".
	 */
	private static final String API = "rp" + Long.toString(System.nanoTime(), 36);
	private static final String USER = API + "owner";
	/** The rate-limit key of a call without subscription is made of its method and resource only. */
	/** The path of backend A: the response cache keys on the backend's URL, so it is this run's own. */
	private static final String A = "/" + API + "/a";
	/**
	 * This path carries the run's API name because the rate-limit key holds only method and
	 * resource; a fixed path would share its count of two per hour with earlier runs.
	 */
	private static final String LIMITED = "/" + API + "limited";
	private static final List<Map<String, Object>> metrics = new CopyOnWriteArrayList<>();
	/**
	 * Raised once per request sent to the proxy, by call() or by hand for HttpClient requests, so
	 * settled() knows how many metrics to wait for.
	 */
	private static final AtomicInteger proxyCalls = new AtomicInteger();
	/**
	 * Hit counts keyed by the path the backend saw. For example, a GET of /v1/items/42 counts
	 * under A + "/items/42". Tests read these counts to tell whether the proxy forwarded a call.
	 */
	private static final Map<String, AtomicInteger> backendCalls = new ConcurrentHashMap<>();
	private static final List<HttpServer> backends = new ArrayList<>();
	private static ConfigService config;
	private static DeploymentService deployment;
	private static ResourceConfigService runtime;
	/**
	 * Host, proxy port, the configured proxy context path, then the API name, which is also its
	 * context. Tests append their paths directly, so "lb/v1/items" lands on the API named API +
	 * "lb".
	 */
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		String a = backend("A", freePort(24000));
		String b = backend("B", freePort(24050));
		// No server is started on this port, so this first failover endpoint is expected to be
		// unreachable.
		String down = "http://127.0.0.1:" + freePort(24090) + "/down";
		int proxyPort = freePort(24100);
		int portalPort = freePort(proxyPort + 1);
		ServiceRepository repository = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repository);
		repository.add("SOAPToRestService", standIn(SOAPToRestService.class, null));
		// Keeps the map of the MetricCollector given as the second argument of sendMetric. Every
		// method returns null, so other methods of the service do nothing.
		repository.add("MetricService", (MetricService) Proxy.newProxyInstance(RequestPathTest.class.getClassLoader(),
				new Class<?>[] { MetricService.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendMetric")) {
						metrics.add(((MetricCollector) args[1]).asMap());
					}
					return null;
				}));
		config = new ConfigServiceProvider(repository).provide();
		config.start();
		// Ports and domain URL are set on the core config before deployment.start() at the end of
		// this method.
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(portalPort);
		config.getCoreConfig().setDomainUrl("http://127.0.0.1:" + proxyPort);
		new LogServiceProvider(repository).provide().start();
		deployment = new DeploymentServiceProvider(repository).provide();
		new NotificationServiceProvider(repository).provide().start();
		runtime = new ResourceConfigServiceProvider(repository).provide();
		SecurityService security = securityStandIn();
		repository.add("SecurityService", security);
		runtime.setSecurityService(security);
		runtime.start();

		PortalUserAccount owner = new PortalUserAccount();
		owner.setUserName(USER);
		owner.setOrganizationName("default");
		// The owner must exist as a user because its policy manager, fetched next, holds the
		// policies that the orders operation refers to by id.
		runtime.addUser(new ApiUser(owner));
		PolicyManager policies = runtime.getApiUser("default", USER).getPolicyManager();
		// Limits JSON bodies to two nested levels. addPolicy returns the id that reference() later
		// places on the operation.
		String depth = policies.addPolicy(new PolicyData.Builder().category("JSONStructuralLimits").name("depth")
				.configs(Collections.singletonMap("maxNestingDepth", 2)).build());
		// Limits requests to 20 headers; the limit is given as the string "20", whereas the depth
		// limit is an integer.
		String headers = policies.addPolicy(new PolicyData.Builder().category("HTTPMessageLimits").name("headers")
				.configs(Collections.singletonMap("maxHeaderCount", "20")).build());

		// The unreachable endpoint is listed before A, both with weight 1. The first test expects
		// the answer to come from A anyway.
		ApiMetadata api = api(API, "failover", endpoint(down, 1), endpoint(a, 1));
		ApiOperation items = operation("GET");
		items.setCompressionEnabled(true);
		ApiOperation cached = operation("GET");
		cached.setCachingEnabled(true);
		ApiOperation limited = operation("GET");
		ApiResourceTier tier = new ApiResourceTier();
		tier.setName("public");
		tier.setSelected(true);
		// Two calls per hour is far longer than the test takes, so the third call is refused
		// whatever the timing.
		tier.setRateLimit(2);
		tier.setRateLimitUnit("hour");
		limited.setTiers(Arrays.asList(tier));
		ApiOperation orders = operation("POST");
		// The LinkedHashSet keeps the depth policy ahead of the header policy in the request flow.
		orders.setPolicies(Collections.singletonMap(FlowState.Flow.REQUEST,
				new LinkedHashSet<>(Arrays.asList(reference(depth), reference(headers)))));
		// The items resource maps the template "/items/{id}", so /v1/items/42 matches it and
		// reaches A as A + "/items/42".
		api.setResources(Arrays.asList(resource("/items", apis("/items/{id}", items)), resource("/cached", apis("/cached", cached)),
				resource(LIMITED, apis(LIMITED, limited)), resource("/orders", apis("/orders", orders))));
		api.setCorsEnabled(true);
		runtime.saveApiMetadata(API, api);

		// With weights 3 and 1, three of every four calls are expected at A and one at B. Over
		// eight calls that gives 6 and 2.
		ApiMetadata balanced = api(API + "lb", "loadbalancer", endpoint(a, 3), endpoint(b, 1));
		balanced.setResources(Arrays.asList(resource("/items", apis("/items", operation("GET")))));
		runtime.saveApiMetadata(API + "lb", balanced);

		deployment.start();
		base = "http://127.0.0.1:" + proxyPort + config.getCoreConfig().getProxyContextPath() + "/" + API;
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes things in reverse order of creation: the APIs, then the owner's policies, then
		// the owner.
		runtime.deleteApi("default", API, "v1", true);
		runtime.deleteApi("default", API + "lb", "v1", true);
		runtime.getApiUser("default", USER).getPolicyManager().removeAllPolicies(true);
		runtime.deleteUser("default", USER, true);
		// Deletes every Redis key containing the run's API name, including the rolling-window
		// test's key, while Redis is still running.
		for (String key : config.getRedisService().getKeys("*" + API + "*")) {
			config.getRedisService().delete(key);
		}
		deployment.stop();
		runtime.stop();
		config.getRedisService().stop();
		config.stop();
		// stop(0) closes each backend at once.
		backends.forEach(server -> server.stop(0));
	}

	@Test
	void aCallReachesTheBackendPastTheDownEndpointAndItsAnswerComesBackWithItsHeaders() throws Exception {
		// call() returns an unconnected connection; getResponseCode() sends the request, so any
		// headers must be set before it.
		HttpURLConnection call = call("/v1/items/42", "GET");
		assertEquals(200, call.getResponseCode());
		assertEquals("A", call.getHeaderField("X-Backend"));
		// The backend echoes its name, method and path, so this body shows that /v1/items/42 was
		// mapped onto A's base path.
		assertEquals("A GET " + A + "/items/42", body(call));
	}

	@Test
	void anUnknownPathGives404InTheFormatTheClientAccepts() throws Exception {
		HttpURLConnection json = call("/v1/nothing", "GET");
		// Set after call() but before getResponseCode(), which is when the request goes out. The
		// proxy chooses the error format from Accept.
		json.setRequestProperty("Accept", "application/json");
		assertEquals(404, json.getResponseCode());
		assertEquals("{\"error\":{\"message\":\"Resource not found\",\"statuscode\":404}}", body(json));

		HttpURLConnection xml = call("/v1/nothing", "GET");
		xml.setRequestProperty("Accept", "application/xml");
		assertEquals(404, xml.getResponseCode());
		assertEquals("<error><message>Resource not found</message><statuscode>404</statuscode></error>", body(xml));
	}

	@Test
	void aLoadBalancedApiSpreadsCallsByWeight() throws Exception {
		List<String> answers = new ArrayList<>();
		// Eight calls are two full rounds of the 3:1 weights, so a weighted rotation yields 6 for
		// A and 2 for B.
		for (int i = 0; i < 8; i++) {
			HttpURLConnection call = call("lb/v1/items", "GET");
			assertEquals(200, call.getResponseCode());
			answers.add(call.getHeaderField("X-Backend"));
		}
		assertEquals(6, Collections.frequency(answers, "A"), answers.toString());
		assertEquals(2, Collections.frequency(answers, "B"), answers.toString());
	}

	@Test
	void aPreflightGetsTheApisCorsAnswerWithoutReachingTheBackend() throws Exception {
		// Uses getOrDefault because no POST may have reached A + "/orders" yet if this test runs
		// first.
		int calls = backendCalls.getOrDefault(A + "/orders", new AtomicInteger()).get();
		// HttpURLConnection does not send Origin
		proxyCalls.incrementAndGet();
		HttpResponse<String> preflight = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/v1/orders"))
				.method("OPTIONS", BodyPublishers.noBody()).header("Origin", "http://app.example")
				.header("Access-Control-Request-Method", "POST").build(), BodyHandlers.ofString());
		assertEquals(200, preflight.statusCode());
		assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").get());
		assertTrue(preflight.headers().firstValue("Access-Control-Allow-Methods").get().contains("POST"));
		assertEquals("600", preflight.headers().firstValue("Access-Control-Max-Age").get());
		// An unchanged count shows that the proxy answered the preflight itself and did not
		// forward it.
		assertEquals(calls, backendCalls.getOrDefault(A + "/orders", new AtomicInteger()).get());
	}

	@Test
	void aClientAcceptingGzipGetsACompressedBody() throws Exception {
		HttpURLConnection call = call("/v1/items/7", "GET");
		call.setRequestProperty("Accept-Encoding", "gzip");
		assertEquals(200, call.getResponseCode());
		// HttpURLConnection does not decompress the body, so it is unwrapped here with
		// GZIPInputStream.
		assertEquals("gzip", call.getHeaderField("Content-Encoding"));
		try (InputStream in = new GZIPInputStream(call.getInputStream())) {
			assertEquals("A GET " + A + "/items/7", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void aCacheableGetIsAnsweredFromTheCacheTheSecondTimeAndRecordedAsAHit() throws Exception {
		// Waits until every earlier call has its metric, so the first call below gets index sent.
		// For example, after 5 earlier calls sent is 5, and the two calls here give metrics 5 and
		// 6.
		int sent = settled();
		assertEquals("A GET " + A + "/cached", body(call("/v1/cached", "GET")));
		assertEquals("miss", metric(sent).get("cached"));
		assertEquals(API, metric(sent).get("api"));
		assertEquals("A GET " + A + "/cached", body(call("/v1/cached", "GET")));
		// The second call is answered from the cache, so A's count stays at 1. The cache key holds
		// this run's backend URL, so no earlier run can turn the first call into a hit.
		assertEquals("hit", metric(sent + 1).get("cached"));
		assertEquals(1, backendCalls.get(A + "/cached").get());
	}

	@Test
	void aPlanLimitOfTwoLetsTwoCallsThroughInItsWindow() throws Exception {
		assertEquals(200, call("/v1" + LIMITED, "GET").getResponseCode());
		assertEquals(200, call("/v1" + LIMITED, "GET").getResponseCode());
		HttpURLConnection third = call("/v1" + LIMITED, "GET");
		assertEquals(429, third.getResponseCode());
		// A count of 2 shows that the refused third call never reached A.
		assertEquals(2, backendCalls.get(A + LIMITED).get());
	}

	@Test
	void theRollingWindowHoldsItsLimitAfterTheWindowMoves() throws Exception {
		// Drives the limiter directly against Redis rather than through the proxy. The tier has
		// limit 2 and no unit set.
		RollingWindowLimiter limiter = new RollingWindowLimiter(config.getRedisService());
		ApiResourceTier perSecond = new ApiResourceTier();
		perSecond.setRateLimit(2);
		String key = "rolling" + API;
		// Each of the two rounds allows two checks and refuses the third. The test expects the
		// window to have moved past the first round after the 2.1 s sleep, so the second round
		// checks that old counts are gone and the limit still holds.
		for (int window = 0; window < 2; window++) {
			assertTrue(limiter.checkLimit(key, perSecond));
			assertTrue(limiter.checkLimit(key, perSecond));
			assertEquals(false, limiter.checkLimit(key, perSecond));
			Thread.sleep(2100);
		}
	}

	@Test
	void policiesRefuseADeepJsonBodyAndTooManyHeaders() throws Exception {
		// {"a":{"b":1}} nests two objects, equal to maxNestingDepth 2, so it passes. Adding "c"
		// makes three levels, and the depth policy answers 403.
		assertEquals(200, post("{\"a\":{\"b\":1}}").getResponseCode());
		HttpURLConnection deep = post("{\"a\":{\"b\":{\"c\":1}}}");
		assertEquals(403, deep.getResponseCode());
		assertTrue(body(deep).contains("nested deeper than 2"));

		// Twenty extra headers plus Content-Type and the headers HttpURLConnection adds itself
		// exceed maxHeaderCount 20, so the header policy answers 431.
		assertEquals(431, post("{}", 20).getResponseCode());
	}

	@Test
	void aRootArrayIsNoNestingLevel() throws Exception {
		// The array wraps the same two-level object that passes above; the test expects the root
		// array not to count as a level.
		assertEquals(200, post("[{\"a\":{\"b\":1}}]").getResponseCode());
	}

	@Test
	void aPostWithoutContentTypeReachesTheBackend() throws Exception {
		// Counted by hand because HttpClient does not go through call(). Unlike post(), this
		// request carries no Content-Type.
		proxyCalls.incrementAndGet();
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/v1/orders"))
				.POST(BodyPublishers.ofString("x")).build(), BodyHandlers.ofString());
		assertEquals(200, answer.statusCode());
		assertEquals("A POST " + A + "/orders", answer.body());
	}

	@Test
	void aResponseWithoutBodyReadsAsEmpty() throws Exception {
		// A response built from null reads as an empty string and as a stream already at its end.
		assertEquals("", new APIHttpServletResponse(null).getStringPayload());
		assertEquals(-1, new APIHttpServletResponse(null).getPayloadAsStream().read());
	}

	private static HttpURLConnection post(String json) throws IOException {
		return post(json, 0);
	}

	private static HttpURLConnection post(String json, int extraHeaders) throws IOException {
		HttpURLConnection call = call("/v1/orders", "POST");
		// Headers must be set before getOutputStream(), which connects; HttpURLConnection refuses
		// setRequestProperty once connected.
		for (int i = 0; i < extraHeaders; i++) {
			call.setRequestProperty("X-Extra-" + i, "x");
		}
		call.setRequestProperty("Content-Type", "application/json");
		call.setDoOutput(true);
		try (OutputStream out = call.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Headers and body have been sent; the caller reads the answer with getResponseCode() or
		// body().
		return call;
	}

	private static HttpURLConnection call(String path, String method) throws IOException {
		// Counted now although the request goes out only when the caller first asks for a response
		// or output stream. Every caller here does send it, so settled() waits for one metric per
		// call.
		proxyCalls.incrementAndGet();
		HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
		call.setRequestMethod(method);
		return call;
	}

	private static String body(HttpURLConnection call) throws IOException {
		// Status 400 and above is read from the error stream, because getInputStream() throws for
		// those codes.
		try (InputStream in = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits for the metric of every call made so far, and gives their number. */
	private static int settled() throws InterruptedException {
		int calls = proxyCalls.get();
		// Polls at most 50 times at 20 ms, about one second, and returns even if metrics are still
		// missing. The returned count is the index the next call's metric will take.
		for (int i = 0; i < 50 && metrics.size() < calls; i++) {
			Thread.sleep(20);
		}
		return calls;
	}

	/** The metric of a call; the servlet sends it after the answer, so wait for it. */
	private static Map<String, Object> metric(int index) throws InterruptedException {
		// Uses the same one-second bound. If the metric is still missing, metrics.get throws
		// IndexOutOfBoundsException and the test fails.
		for (int i = 0; i < 50 && metrics.size() <= index; i++) {
			Thread.sleep(20);
		}
		return metrics.get(index);
	}

	private static String backend(String name, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counted before the answer is sent, so a test that reads the count after getting the
			// response sees this call.
			backendCalls.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			// Reads and discards the request body before answering.
			exchange.getRequestBody().transferTo(new ByteArrayOutputStream());
			byte[] answer = (name + " " + exchange.getRequestMethod() + " " + path).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Backend", name);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			// Sends the exact length of the echo, which is name, method and path, for example "A
			// GET " + A + "/items/42".
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		backends.add(server);
		// Each backend's base URL is its lower-cased name under the run's API name; for A that
		// path is the constant A.
		return "http://127.0.0.1:" + port + "/" + API + "/" + name.toLowerCase();
	}

	/** Lists no portal users; the calls here need no authentication. */
	private static SecurityService securityStandIn() {
		// Answers getAllUsers with an empty list and every other method with null.
		PortalUserStore store = (PortalUserStore) Proxy.newProxyInstance(RequestPathTest.class.getClassLoader(),
				new Class<?>[] { PortalUserStore.class },
				(proxy, method, args) -> method.getName().equals("getAllUsers") ? new ArrayList<>() : null);
		// Every method other than getPortalUserStore returns null.
		return (SecurityService) Proxy.newProxyInstance(RequestPathTest.class.getClassLoader(), new Class<?>[] { SecurityService.class },
				(proxy, method, args) -> method.getName().equals("getPortalUserStore") ? store : null);
	}

	private static ApiMetadata api(String name, String endpointType, ApiEndpoint... endpoints) {
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		// The name doubles as the context, so calls reach this API at /<name>/v1.
		api.setContext(name);
		api.setOwnerid(USER);
		api.setLifecycle("published");
		api.setHttpendpointtype(endpointType);
		ApiTier tier = new ApiTier();
		tier.setName("public");
		tier.setSelected(true);
		api.setTiers(Arrays.asList(tier));
		// Copied into an ArrayList, so the endpoint list can change, unlike the fixed-size
		// Arrays.asList view.
		api.setEndpoints(new ArrayList<>(Arrays.asList(endpoints)));
		return api;
	}

	private static ApiEndpoint endpoint(String url, int weight) {
		ApiEndpoint endpoint = new ApiEndpoint(url);
		endpoint.setWeight(weight);
		return endpoint;
	}

	private static ApiOperation operation(String method) {
		ApiOperation operation = new ApiOperation();
		operation.setMethod(method);
		// Authentication "none" lets the tests call without credentials. The tier list starts
		// empty, and the limited operation replaces it.
		operation.setAuthenticationselected("none");
		operation.setTiers(new ArrayList<>());
		return operation;
	}

	private static PolicyReference reference(String policyId) {
		PolicyReference reference = new PolicyReference();
		reference.setPolicyId(policyId);
		return reference;
	}

	private static ApiResource resource(String path, Apis apis) {
		ApiResource resource = new ApiResource();
		resource.setResourcePath(path);
		resource.setApis(Arrays.asList(apis));
		return resource;
	}

	private static Apis apis(String path, ApiOperation operation) {
		Apis apis = new Apis();
		apis.setPath(path);
		apis.setOperations(Arrays.asList(operation));
		return apis;
	}
}
