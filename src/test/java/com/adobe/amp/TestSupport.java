package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.amp.config.loader.ConfigurationLoader;
import com.adobe.amp.config.loader.XMLConfigurationLoader;
import com.adobe.amp.redis.RedisServiceImpl;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.redis.RedisConfig;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * What the gateway tests share: free ports, stand-ins for the services a test leaves out, a Redis
 * service on the test home's settings, and the portal's users, API and REST calls.
 */
public final class TestSupport {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private TestSupport() {
	}

	/** A started Redis service on the redis settings of the test home's config.xml, as the server reads them. */
	public static RedisServiceImpl startRedis() throws Exception {
		String home = System.getProperty("apim.home");
		ConfigurationLoader loader = XMLConfigurationLoader.getInstance();
		RedisServiceImpl redis = new RedisServiceImpl();
		redis.setConfig(new RedisConfig(loader.load(loader.configure(home + "/conf/config.xml", home + "/conf/config.properties"), "redis")));
		redis.start();
		return redis;
	}

	/** The first port from the given one that nothing listens on. */
	static int freePort(int from) {
		for (int port = from; port < 65536; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException e) {
				// taken
			}
		}
		throw new IllegalStateException("no free port");
	}

	/** Answers every call with the given value where the call's type takes it, else null. */
	@SuppressWarnings("unchecked")
	static <T> T standIn(Class<T> type, Object answer) {
		return (T) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType().isInstance(answer) ? answer : null);
	}

	/** A call with a bearer token and a content type, where given. */
	static HttpResponse<String> send(String method, String url, String token, String type, BodyPublisher body)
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

	/** The name and value pairs as a form body. */
	static BodyPublisher formBody(String... pairs) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			text.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return BodyPublishers.ofString(text.toString());
	}

	/** The token of a sign-in at the portal ("portal" or "admin" service) under the given base URL. */
	static String login(String portal, String service, String name, String password) throws Exception {
		Map<String, String> credentials = new HashMap<>();
		credentials.put("username", name);
		credentials.put("password", password);
		HttpResponse<String> response = send("POST", portal + service + "/login/token", null, "application/json",
				BodyPublishers.ofString(JSON.writeValueAsString(credentials)));
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body()).path("token").asText();
	}

	static PortalUserAccount user(String name, String role, String password) {
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(name);
		account.setFirstName("First");
		account.setLastName("Last");
		account.setEmail(name + "@localhost");
		account.setPassword(password);
		account.setAccountEnabled(true);
		account.setRoles(Arrays.asList(role));
		return account;
	}

	/** API v1 with GET /orders for the Gold plan, behind an API key, sent to the endpoint. */
	static ApiMetadata ordersApi(String name, String endpoint) {
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		api.setContext(name);
		api.setEndpointtype("HTTP");
		api.setHttpendpointtype("failover");
		api.setAuthenticationselected("apiKey");
		api.setEndpoints(new ArrayList<>(Arrays.asList(new ApiEndpoint(endpoint))));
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
}
