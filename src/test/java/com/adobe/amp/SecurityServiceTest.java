/*
 * Starts the config, script, notification, resource and security services against the Redis
 * connector and exercises the portal user store, account lockout, scripted user stores and the
 * apiKey and basicAuth validators. start() writes password.properties and clears the stored
 * default-admin key before the security service starts, so the administrator is made from that
 * file. Every name carries RUN so users, stores and APIs of different runs never collide. Each
 * test removes what it created in a finally block.
 */
package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiScope;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.security.Credentials;
import com.adobe.amp.spi.security.SecurityException;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityServiceProvider;
import com.adobe.amp.spi.security.SecurityValidator;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.PagedSearchFilter;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.web.DeploymentServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The security service as the server starts it, with the Redis connector bundle of the server home
 * as its portal user store.
 */
class SecurityServiceTest {

	/**
	 * Requires the apim.home system property; Paths.get throws NullPointerException without it.
	 */
	private static final Path PASSWORD_PROPERTIES = Paths.get(System.getProperty("apim.home"), "conf", "password.properties");
	/**
	 * Base-36 nanoTime, used in every name this class creates.
	 */
	private static final String RUN = Long.toString(System.nanoTime(), 36);
	private static final String ADMIN = "sysadmin" + RUN;

	private static ConfigService config;
	private static ScriptService scripts;
	private static ResourceConfigService runtime;
	private static SecurityService security;
	private static PortalUserStore portal;

	@BeforeAll
	static void start() throws Exception {
		// Must exist before security.start(). The first test expects the file to be gone
		// afterwards and this ADMIN to log in with Admin123.
		Files.write(PASSWORD_PROPERTIES, ("adminname=" + ADMIN + "\nadminpassword=Admin123\n").getBytes());
		ServiceRepository repo = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repo);
		config = new ConfigServiceProvider(repo).provide();
		config.start();
		// the administrator of password.properties is made only while the store records none
		config.getRedisService().delete(RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.DEFAULT_ADMIN));
		new DeploymentServiceProvider(repo).provide();
		scripts = new ScriptServiceProvider(repo).provide();
		scripts.start();
		new NotificationServiceProvider(repo).provide().start();
		runtime = new ResourceConfigServiceProvider(repo).provide();
		security = new SecurityServiceProvider(repo).provide();
		// The security service starts before it is handed to the runtime and before
		// runtime.start().
		security.start();
		runtime.setSecurityService(security);
		runtime.start();
		portal = security.getPortalUserStore(null);
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the services in roughly the reverse order of starting them, closing Redis before
		// the config.
		runtime.stop();
		security.stop();
		scripts.stop();
		config.getRedisService().stop();
		config.stop();
	}

	private static PortalUserAccount newUser(String name, String password, String... roles) {
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(name);
		account.setFirstName("First");
		account.setLastName("Last");
		account.setPassword(password);
		// Enabled so the new account can log in at once.
		account.setAccountEnabled(true);
		account.setRoles(Arrays.asList(roles));
		return account;
	}

	@Test
	void startsWithTheRedisPortalStoreAndTheAdministratorOfPasswordProperties() throws Exception {
		assertEquals(new ConnectorIdentifier("com.adobe.aap.userstore.bundles.redis", "1.0",
				"com.adobe.aap.userstore.bundles.redis.RedisConnector"), security.getPortalStoreConfigTemplate().getIdentifier());
		// After start-up the file holding the admin password no longer exists.
		assertFalse(Files.exists(PASSWORD_PROPERTIES));
		assertEquals(ADMIN, portal.AuthenticateUser(ADMIN, "Admin123"));
		assertTrue(portal.getUser(ADMIN, true).getRoles().contains("administrator"));
	}

	@Test
	void aPortalUserLogsInChangesPasswordIsFoundGetsARoleIsDisabledAndDeleted() throws Exception {
		String ann = RUN + "ann";
		String amy = RUN + "amy";
		portal.addUser(newUser(ann, "Secret1", "subscriber"));
		portal.addUser(newUser(amy, "Secret1", "subscriber"));
		try {
			assertEquals(ann, portal.AuthenticateUser(ann, "Secret1"));
			// The portal store reports a failed login by throwing; the scripted store below
			// returns null instead.
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(ann, "wrong"));
			portal.changePassword(ann, "Secret1", "Secret2");
			assertEquals(ann, portal.AuthenticateUser(ann, "Secret2"));

			// Both names contain RUN, so two users match. With page size 1 and offset 0, one comes
			// back and 2 - 1 = 1 remains.
			PagedSearchFilter search = new PagedSearchFilter(null, null, RUN);
			search.setPageSize(1);
			search.setPageOffset(0);
			assertEquals(1, portal.searchAllInternalUsers(search, null).size());
			assertEquals(1, search.getRemainingResults());

			// Cast to PortalUserAccount so setRoles can replace the roles; updateUser stores the
			// change.
			PortalUserAccount account = (PortalUserAccount) portal.getUser(ann, true);
			account.setRoles(Arrays.asList("subscriber", "publisher"));
			portal.updateUser(account);
			assertTrue(portal.getUser(ann, true).getRoles().contains("publisher"));

			// false disables ann, and a disabled account is refused even with the right password.
			portal.changeStatus(false, ann);
			assertFalse(portal.getUser(ann).getAccountEnabled());
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(ann, "Secret2"));
		} finally {
			// Deleted in finally so a failed assertion does not leave the users in Redis.
			portal.deleteUser(ann);
			portal.deleteUser(amy);
		}
		// getUser gives null for a deleted name.
		assertNull(portal.getUser(ann));
	}

	@Test
	void theConfiguredNumberOfWrongPasswordsLocksTheAccount() throws Exception {
		String bob = "bob" + RUN;
		portal.addUser(newUser(bob, "Secret1", "subscriber"));
		// With the limit at 2, two wrong passwords lock the account, so the third attempt fails
		// although its password is right.
		security.getSecurityConfig().setInvalidLoginAttempts(2);
		try {
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(bob, "wrong"));
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(bob, "wrong"));
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(bob, "Secret1"));
		} finally {
			// Reset in finally because the security config is shared by every test on this
			// service.
			security.getSecurityConfig().setInvalidLoginAttempts(0);
			portal.deleteUser(bob);
		}
	}

	private static ReadOnlyUserStore addScriptedStore(String name) throws Exception {
		// Default config of the scripted JavaScript connector, with only its name and its "auth"
		// operation changed.
		UserStoreConfig storeConfig = security.getUserStoreConfigTemplate(
				new ConnectorIdentifier("com.adobe.amp.connector-scripted-js", "1.0.0.0", "ScriptedConnector")).getDefaultConfig();
		storeConfig.setUserStoreName(name);
		// The auth script accepts only user ann with password secret.
		storeConfig.getConfigProps().get("operations").setValue(Collections.singletonMap("auth",
				"return username == 'ann' && password == 'secret';"));
		return security.addUserStore(storeConfig);
	}

	@Test
	void aScriptedUserStoreAuthenticatesTheUsersItsScriptKnows() throws Exception {
		ReadOnlyUserStore store = addScriptedStore("scripted" + RUN);
		try {
			assertEquals("ann", store.AuthenticateUser("ann", "secret"));
			// A wrong password gives null rather than an exception.
			assertNull(store.AuthenticateUser("ann", "wrong"));
			assertEquals("scripted" + RUN, security.getUserStoreConfig(store.getId()).getUserStoreName());
		} finally {
			security.deleteUserStore("default", store.getId());
		}
	}

	@Test
	void aStoreWhoseLogonIdentifierHasSpacesIsFoundByItAndUpdated() throws Exception {
		UserStoreConfig storeConfig = security.getUserStoreConfigTemplate(
				new ConnectorIdentifier("com.adobe.amp.connector-scripted-js", "1.0.0.0", "ScriptedConnector")).getDefaultConfig();
		storeConfig.setUserStoreName("logon" + RUN);
		// Padded on both sides; the lookup below uses the trimmed identifier and is expected to
		// find the store.
		storeConfig.setLogonIdentifier(" corp" + RUN + " ");
		storeConfig.getConfigProps().get("operations").setValue(Collections.singletonMap("auth", "return true;"));
		ReadOnlyUserStore store = security.addUserStore(storeConfig);
		try {
			assertEquals(store.getId(), security.getUserStoreByLogonIdentifier("corp" + RUN).getId());
			// Updating with the same config, padding included, is expected to succeed.
			assertTrue(security.updateUserStore(storeConfig, store.getId()));
		} finally {
			security.deleteUserStore("default", store.getId());
		}
	}

	@Test
	void theApiKeyAndBasicAuthValidatorsPassTheCallsOfASubscribedApplicationOnly() throws Exception {
		String api = RUN + "api";
		ReadOnlyUserStore store = addScriptedStore("basic" + RUN);
		// The API names the scripted store as its user store, so basicAuth checks ann's password
		// with that store's auth script.
		runtime.saveApiMetadata(api, api(api, store.getId()));
		ApiUserApplication application = new ApiUserApplication();
		application.setName("app");
		application.setOrganization("default");
		// Both the app key and the client id are generated. apiKey is given the first, and
		// basicAuth receives the second through setApplicationIdentifier.
		application.setAppkey(security.generateAppKey());
		application.setClientId(security.generateAppKey());
		runtime.createApplication(ADMIN, application);
		ApiUserSubscription subscription = new ApiUserSubscription();
		subscription.setUser(ADMIN);
		subscription.setApplicationName("app");
		subscription.setOwnerOrganization("default");
		subscription.setTargetOrganization("default");
		subscription.setApiname(api);
		subscription.setVersion("v1");
		// Tier gold is the one the API selects. The scope is the API name joined to the
		// operation's scope "read".
		subscription.setTier("gold");
		subscription.setStatus("subscribed");
		subscription.setScopes(new String[] { api + "_read" });
		runtime.addSubscription(subscription);
		try {
			SecurityValidator apiKey = security.getSecurityValidator("apiKey");
			// validate passes by returning normally and refuses by throwing SecurityException.
			apiKey.validate(new Credentials(application.getAppkey()), call(api));
			assertThrows(SecurityException.class, () -> apiKey.validate(new Credentials("unknown"), call(api)));

			SecurityValidator basicAuth = security.getSecurityValidator("basicAuth");
			// Kept in a variable because basicAuth records the authenticated user on this resolved
			// call; the refused check resolves a fresh one.
			ResolvedResourceMetadata call = call(api);
			basicAuth.validate(basic(application, "ann:secret"), call);
			assertEquals("ann", call.getCurrentUserName());
			assertThrows(SecurityException.class, () -> basicAuth.validate(basic(application, "ann:wrong"), call(api)));
		} finally {
			// Cleanup in reverse order: the application, the API, then the user store the API
			// names.
			runtime.deleteApplication("default", ADMIN, "app");
			runtime.deleteApi("default", api, "v1", true);
			security.deleteUserStore("default", store.getId());
		}
	}

	private static ResolvedResourceMetadata call(String api) {
		// Resolves a GET of the API's /items resource under its context and version v1.
		return runtime.resolveService("/" + api + "/v1/items", "GET");
	}

	private static Credentials basic(ApiUserApplication application, String userAndPassword) {
		// "Basic " followed by the base64 of user:password; getBytes uses the platform charset.
		Credentials credentials = new Credentials("Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes()));
		// The client id identifies the subscribed application to basicAuth.
		credentials.setApplicationIdentifier(application.getClientId());
		return credentials;
	}

	private static ApiMetadata api(String name, String userStore) {
		ApiOperation get = new ApiOperation();
		get.setMethod("GET");
		get.setScope("read");
		get.setTiers(new ArrayList<>());
		Apis items = new Apis();
		items.setPath("/items");
		items.setOperations(Arrays.asList(get));
		ApiResource resource = new ApiResource();
		resource.setResourcePath("/items");
		resource.setApis(Arrays.asList(items));
		ApiTier gold = new ApiTier();
		gold.setName("gold");
		gold.setSelected(true);
		ApiScope read = new ApiScope();
		read.setName("read");
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		api.setContext(name);
		api.setOwnerid(ADMIN);
		api.setLifecycle("published");
		api.setUserstoreselected(userStore);
		api.setScopes(Arrays.asList(read));
		api.setTiers(Arrays.asList(gold));
		// No request is sent to this endpoint here; the validators only resolve and check the
		// call.
		api.setEndpoints(new ArrayList<>(Arrays.asList(new ApiEndpoint("http://127.0.0.1:23001/backend"))));
		api.setResources(Arrays.asList(resource));
		return api;
	}
}
