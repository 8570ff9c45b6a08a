/*
 * Starts two ConfigServiceImpl instances from the same apim.home configuration, each under a
 * ResourceConfigServiceImpl node, and publishes test APIs on node1. Tests then resolve request
 * paths, manage subscriptions, keystores and notification settings, and poll node2 through waitFor
 * until a change published on node1 shows up there. The API name carries a random suffix so data
 * left in Redis by other runs does not collide. stop deletes the APIs and applications, then stops
 * both configs and their Redis services.
 */
package com.adobe.amp.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.ConfigServiceImpl;
import com.adobe.amp.runtime.publish.ResourceNotFoundException;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.update.UpdateLevelConfig;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two runtime nodes on the local Redis, with APIs published as the portal REST publishes them.
 */
class ResourceConfigServiceTest {

	/**
	 * "rt" plus the first 8 characters of a random UUID, and USER appends "user" to that.
	 */
	private static final String API = "rt" + UUID.randomUUID().toString().substring(0, 8);
	private static final String USER = API + "user";
	private static ConfigService config1, config2;
	private static ResourceConfigServiceImpl node1, node2;

	@BeforeAll
	static void start() throws Exception {
		// the keystores need the BouncyCastle provider that the server's security service adds
		Security.addProvider(new BouncyCastleProvider());
		config1 = startConfig();
		config2 = startConfig();
		node1 = startNode(config1);
		node2 = startNode(config2);
		// A published API to resolve, and a retired one at API + "old" that must not resolve or
		// take subscriptions.
		node1.saveApiMetadata(API, api(API, "published"));
		node1.saveApiMetadata(API + "old", api(API + "old", "retired"));
	}

	@AfterAll
	static void stop() throws Exception {
		node1.deleteApi("default", API, "v1", true);
		node1.deleteApi("default", API + "old", "v1", true);
		// Removes every application created through application() by any test.
		for (ApiUserApplication application : node1.getAllApplicationsForSubscriber("default", USER)) {
			node1.deleteApplication("default", USER, application.getName());
		}
		// as GrootServer does, so that neither node's pub/sub listener outlives the test
		for (ConfigService config : new ConfigService[] { config1, config2 }) {
			config.stop();
			config.getRedisService().stop();
		}
	}

	@Test
	void aPublishedApiResolvesEachResourceAndMethod() {
		// The request path is proxy context "api", API context, version v1, then the sub-resource
		// path "/items/42".
		ResolvedResourceMetadata item = node1.resolveService("/api/" + API + "/v1/items/42", "GET");
		assertEquals("/items/42", item.getSubResourcePath());
		assertEquals("GET", item.getMethodName());
		// The stored method name "delete" comes back for a DELETE request, and "get" below
		// resolves too, so the request method's case is ignored.
		assertEquals("delete", node1.resolveService("/api/" + API + "/v1/items/42", "DELETE").getMethodName());
		assertEquals("/items", node1.resolveService("/api/" + API + "/v1/items", "get").getResourcePath());
		assertEquals("POST", node1.resolveService("/api/" + API + "/v1/orders", "POST").getMethodName());

		// Unknown path, a method the resource lacks, an unpublished version and a retired API all
		// fail.
		assertThrows(ResourceNotFoundException.class, () -> node1.resolveService("/api/" + API + "/v1/nothing", "GET"));
		assertThrows(ResourceNotFoundException.class, () -> node1.resolveService("/api/" + API + "/v1/orders", "GET"));
		assertThrows(ResourceNotFoundException.class, () -> node1.resolveService("/api/" + API + "/v2/items", "GET"));
		assertThrows(ResourceNotFoundException.class, () -> node1.resolveService("/api/" + API + "old/v1/items", "GET"));
	}

	@Test
	void anotherNodeResolvesTheApiOnceThePublishMessageArrives() throws Exception {
		String name = API + "sync";
		node1.saveApiMetadata(name, api(name, "published"));
		try {
			// node2 throws ResourceNotFoundException until the publish message arrives, which
			// waitFor retries.
			assertEquals(name, waitFor(() -> node2.resolveService("/api/" + name + "/v1/items", "GET")).getName());
		} finally {
			node1.deleteApi("default", name, "v1", true);
		}
	}

	@Test
	void aSubscriptionIsFoundByItsRateLimitKeyOnBothNodes() throws Exception {
		ApiUserApplication application = application("gold");
		node1.addSubscription(subscription(application, "gold"));

		ResolvedResourceMetadata call = node1.resolveService("/api/" + API + "/v1/items", "GET");
		node1.resolveSubscription(call, application.getAppkey());
		// The rate-limit key has the form user:tier:api:version.
		assertEquals(USER + ":gold:" + API + ":v1", call.getRateLimitKey());

		ResolvedResourceMetadata callOnNode2 = waitFor(() -> {
			ResolvedResourceMetadata metadata = node2.resolveService("/api/" + API + "/v1/items", "GET");
			node2.resolveSubscription(metadata, application.getAppkey());
			// Returning null keeps waitFor polling until node2 has the subscription.
			return metadata.getRateLimitKey() != null ? metadata : null;
		});
		assertEquals(call.getRateLimitKey(), callOnNode2.getRateLimitKey());
	}

	@Test
	void aSubscriptionToARetiredApiIsRefusedAndNotKeptForTheUser() {
		ApiUserSubscription subscription = subscription(application("retired"), "gold");
		subscription.setApiname(API + "old");
		// The retired API's subscription is refused and must not appear in the user's list.
		assertFalse(node1.addSubscription(subscription));
		assertTrue(node1.getAllSubscriptions("default", USER).stream().noneMatch(kept -> kept.getApiname().equals(API + "old")));
	}

	@Test
	void theCleanerRemovesAnExpiredTryOutSubscription() {
		ApiUserApplication application = application("tryout");
		ApiUserSubscription subscription = subscription(application, "try out");
		assertTrue(node1.addSubscription(subscription));
		// A "try out" subscription gets an expiry in the future.
		assertTrue(subscription.getExpiryTime() > System.currentTimeMillis());

		// A cleaner run before expiry keeps the subscription.
		new TryOutPlanCleaner(node1).run();
		ApiUserSubscription kept = node1.getSubscription(application.getAppkey(), subscription.getApiId());
		assertEquals(subscription, kept);

		// With the expiry one millisecond in the past, the next cleaner run drops the
		// subscription.
		kept.setExpiryTime(System.currentTimeMillis() - 1);
		new TryOutPlanCleaner(node1).run();
		assertNull(node1.getSubscription(application.getAppkey(), subscription.getApiId()));
	}

	@Test
	void anOrganizationKeystoreAddedOnOneNodeIsReloadedOnTheOther() throws Exception {
		String keystore = API + "ks";
		assertTrue(node1.getOrganizationKeyManager("default").addKeystore(keystore, "secret"));
		try {
			// Returning null keeps polling; true ends the wait once node2 sees the keystore.
			waitFor(() -> node2.getOrganizationKeyManager("default").isKeystoreExists(keystore) ? true : null);
			assertEquals("secret", node2.getOrganizationKeyManager("default").getKeyStorePassword(keystore));
		} finally {
			// Removed in finally so later runs start without it.
			node1.getOrganizationKeyManager("default").remove(keystore);
		}
	}

	@Test
	void notificationSettingsAreKeptForTheUser() {
		NotificationSettings settings = new NotificationSettings();
		settings.setSetting("mail", true);
		node1.updateNotificationSettings(USER, settings, true);
		try {
			assertEquals(settings, node1.getNotificationSettings(USER, "com.adobe.amp.notification.consumer"));
			// node2 reads the settings back through reloadNotificationSettings.
			assertEquals(true, node2.reloadNotificationSettings(USER).getSettings().get("mail"));
		} finally {
			// Deletes the Redis key directly, since the test has no other way to remove the
			// settings.
			config1.getRedisService().delete("config:user:" + USER + ":notificationSettings");
		}
	}

	@Test
	void theUpdateCheckListsTheNewerUpdatesAndADownloadChecksItsChecksum() throws Exception {
		// The feed under apim.home/hf-updates must hold exactly one newer update, titled "Update
		// 2".
		List<UpdateLevelConfig> updates = node1.checkUpdates();
		assertEquals(1, updates.size());
		assertEquals("Update 2", updates.get(0).getTitle());

		String feed = new String(Files.readAllBytes(Paths.get(System.getProperty("apim.home"), "hf-updates", "availableUpdates.xml")));
		// Takes the first item's link and the checksum two lines below it.
		Matcher item = Pattern.compile("<link>(.*)</link>\\s*.*\\s*.*\\s*<apimhf_checksum>(.*)</apimhf_checksum>").matcher(feed);
		assertTrue(item.find());
		Path hotfix = Paths.get(System.getProperty("apim.home"), "hf-updates", "download", "apimhf-1.0-2.txt");
		// A checksum with its first character replaced raises SecurityException and leaves no file
		// behind.
		assertThrows(SecurityException.class, () -> node1.download(item.group(1), hotfix.toString(), "0" + item.group(2).substring(1)));
		assertFalse(Files.exists(hotfix));
		node1.download(item.group(1), hotfix.toString(), item.group(2));
		assertTrue(Files.exists(hotfix));
	}

	private static ConfigService startConfig() throws Exception {
		String home = System.getProperty("apim.home");
		ConfigService config = new ConfigServiceImpl();
		// Both nodes read the same config.xml and config.properties.
		config.configure(home + "/conf/config.xml", home + "/conf/config.properties");
		config.start();
		return config;
	}

	/**
	 * The security service comes with its own issue; until then this one lists the test's portal
	 * user, with no organization, as the user store does.
	 */
	private static ResourceConfigServiceImpl startNode(ConfigService config) throws Exception {
		// A proxy user store whose getAllUsers returns a list with only the test user; every other
		// method returns null.
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(USER);
		PortalUserStore store = (PortalUserStore) Proxy.newProxyInstance(ResourceConfigServiceTest.class.getClassLoader(),
				new Class<?>[] { PortalUserStore.class },
				(proxy, method, args) -> method.getName().equals("getAllUsers") ? new ArrayList<>(Arrays.asList(account)) : null);
		SecurityService security = (SecurityService) Proxy.newProxyInstance(ResourceConfigServiceTest.class.getClassLoader(),
				new Class<?>[] { SecurityService.class },
				(proxy, method, args) -> method.getName().equals("getPortalUserStore") ? store : null);
		ResourceConfigServiceImpl node = new ResourceConfigServiceImpl();
		node.setConfigService(config);
		// "api" matches the first segment of the request paths the tests resolve.
		node.setProxyContextPath("api");
		node.setSecurityService(security);
		// Started after the config, proxy context and security service are set.
		node.start();
		return node;
	}

	/**
	 * Builds an API named after its context, version v1, tiers "gold" and "try out", /items with
	 * GET and /items/{id} with GET and delete, and /orders with POST.
	 */
	private static ApiMetadata api(String name, String lifecycle) {
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		api.setContext(name);
		api.setOwnerid(USER);
		api.setLifecycle(lifecycle);
		api.setTiers(Arrays.asList(tier("gold"), tier("try out")));
		// A mutable list, unlike the fixed-size Arrays.asList lists around it.
		api.setEndpoints(new ArrayList<>(Arrays.asList(new ApiEndpoint("http://127.0.0.1:22000/backend"))));
		api.setResources(Arrays.asList(resource("/items", apis("/items", "GET"), apis("/items/{id}", "GET", "delete")),
				resource("/orders", apis("/orders", "POST"))));
		return api;
	}

	private static ApiTier tier(String name) {
		ApiTier tier = new ApiTier();
		tier.setName(name);
		tier.setSelected(true);
		return tier;
	}

	private static ApiResource resource(String path, Apis... apis) {
		ApiResource resource = new ApiResource();
		resource.setResourcePath(path);
		resource.setApis(Arrays.asList(apis));
		return resource;
	}

	private static Apis apis(String path, String... methods) {
		Apis apis = new Apis();
		apis.setPath(path);
		List<ApiOperation> operations = new ArrayList<>();
		for (String method : methods) {
			ApiOperation operation = new ApiOperation();
			operation.setMethod(method);
			// Each operation gets its own empty tier list.
			operation.setTiers(new ArrayList<>());
			operations.add(operation);
		}
		apis.setOperations(operations);
		return apis;
	}

	/**
	 * Registers a new application for USER on node1 with a random appkey and client id, failing
	 * the test if creation is refused.
	 */
	private static ApiUserApplication application(String name) {
		ApiUserApplication application = new ApiUserApplication();
		application.setName(name);
		application.setOrganization("default");
		application.setAppkey(UUID.randomUUID().toString());
		application.setClientId(UUID.randomUUID().toString());
		assertTrue(node1.createApplication(USER, application));
		return application;
	}

	/**
	 * Builds a subscription to API v1 at the given tier; adding it is left to the caller.
	 */
	private static ApiUserSubscription subscription(ApiUserApplication application, String tier) {
		ApiUserSubscription subscription = new ApiUserSubscription();
		subscription.setUser(USER);
		subscription.setApplicationName(application.getName());
		subscription.setOwnerOrganization("default");
		subscription.setTargetOrganization("default");
		subscription.setApiname(API);
		subscription.setVersion("v1");
		subscription.setTier(tier);
		subscription.setStatus("subscribed");
		return subscription;
	}

	/**
	 * Returns the first non-null result; ResourceNotFoundException and null results are retried
	 * every 50 ms. At try 100 the exception is rethrown, and a null result there fails with "timed
	 * out", so the wait lasts about 5 seconds.
	 */
	private static <T> T waitFor(java.util.concurrent.Callable<T> check) throws Exception {
		for (int i = 0;; i++) {
			try {
				T result = check.call();
				if (result != null) {
					return result;
				}
			} catch (ResourceNotFoundException e) {
				if (i == 100) {
					throw e;
				}
			}
			assertTrue(i < 100, "timed out");
			Thread.sleep(50);
		}
	}
}
