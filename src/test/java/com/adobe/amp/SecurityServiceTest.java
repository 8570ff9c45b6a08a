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
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityServiceProvider;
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
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The security service as the server starts it, with the Redis connector bundle of the server home
 * as its portal user store.
 */
class SecurityServiceTest {

	private static final Path PASSWORD_PROPERTIES = Paths.get(System.getProperty("apim.home"), "conf", "password.properties");
	private static final String RUN = Long.toString(System.nanoTime(), 36);

	private static ConfigService config;
	private static ScriptService scripts;
	private static SecurityService security;
	private static PortalUserStore portal;

	@BeforeAll
	static void start() throws Exception {
		Files.write(PASSWORD_PROPERTIES, "adminname=sysadmin\nadminpassword=Admin123\n".getBytes());
		ServiceRepository repo = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repo);
		config = new ConfigServiceProvider(repo).provide();
		config.start();
		new DeploymentServiceProvider(repo).provide();
		scripts = new ScriptServiceProvider(repo).provide();
		scripts.start();
		new ResourceConfigServiceProvider(repo).provide();
		security = new SecurityServiceProvider(repo).provide();
		security.start();
		portal = security.getPortalUserStore(null);
	}

	@AfterAll
	static void stop() throws Exception {
		security.stop();
		scripts.stop();
		config.stop();
	}

	private static PortalUserAccount newUser(String name, String password, String... roles) {
		PortalUserAccount account = new PortalUserAccount();
		account.setUserName(name);
		account.setFirstName("First");
		account.setLastName("Last");
		account.setPassword(password);
		account.setAccountEnabled(true);
		account.setRoles(Arrays.asList(roles));
		return account;
	}

	@Test
	void startsWithTheRedisPortalStoreAndTheAdministratorOfPasswordProperties() throws Exception {
		assertEquals(new ConnectorIdentifier("com.adobe.aap.userstore.bundles.redis", "1.0",
				"com.adobe.aap.userstore.bundles.redis.RedisConnector"), security.getPortalStoreConfigTemplate().getIdentifier());
		assertFalse(Files.exists(PASSWORD_PROPERTIES));
		assertEquals("sysadmin", portal.AuthenticateUser("sysadmin", "Admin123"));
		assertTrue(portal.getUser("sysadmin", true).getRoles().contains("administrator"));
	}

	@Test
	void aPortalUserLogsInChangesPasswordIsFoundGetsARoleIsDisabledAndDeleted() throws Exception {
		String ann = RUN + "ann";
		String amy = RUN + "amy";
		portal.addUser(newUser(ann, "Secret1", "subscriber"));
		portal.addUser(newUser(amy, "Secret1", "subscriber"));
		try {
			assertEquals(ann, portal.AuthenticateUser(ann, "Secret1"));
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(ann, "wrong"));
			portal.changePassword(ann, "Secret1", "Secret2");
			assertEquals(ann, portal.AuthenticateUser(ann, "Secret2"));

			PagedSearchFilter search = new PagedSearchFilter(null, null, RUN);
			search.setPageSize(1);
			search.setPageOffset(0);
			assertEquals(1, portal.searchAllInternalUsers(search, null).size());
			assertEquals(1, search.getRemainingResults());

			PortalUserAccount account = (PortalUserAccount) portal.getUser(ann, true);
			account.setRoles(Arrays.asList("subscriber", "publisher"));
			portal.updateUser(account);
			assertTrue(portal.getUser(ann, true).getRoles().contains("publisher"));

			portal.changeStatus(false, ann);
			assertFalse(portal.getUser(ann).getAccountEnabled());
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(ann, "Secret2"));
		} finally {
			portal.deleteUser(ann);
			portal.deleteUser(amy);
		}
		assertNull(portal.getUser(ann));
	}

	@Test
	void theConfiguredNumberOfWrongPasswordsLocksTheAccount() throws Exception {
		String bob = "bob" + RUN;
		portal.addUser(newUser(bob, "Secret1", "subscriber"));
		security.getSecurityConfig().setInvalidLoginAttempts(2);
		try {
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(bob, "wrong"));
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(bob, "wrong"));
			assertThrows(UserAccountException.class, () -> portal.AuthenticateUser(bob, "Secret1"));
		} finally {
			security.getSecurityConfig().setInvalidLoginAttempts(0);
			portal.deleteUser(bob);
		}
	}

	@Test
	void aScriptedUserStoreAuthenticatesTheUsersItsScriptKnows() throws Exception {
		UserStoreConfig storeConfig = security.getUserStoreConfigTemplate(
				new ConnectorIdentifier("com.adobe.amp.connector-scripted-js", "1.0.0.0", "ScriptedConnector")).getDefaultConfig();
		storeConfig.setUserStoreName("scripted" + RUN);
		storeConfig.getConfigProps().get("operations").setValue(Collections.singletonMap("auth",
				"return username == 'ann' && password == 'secret';"));
		ReadOnlyUserStore store = security.addUserStore(storeConfig);
		try {
			assertEquals("ann", store.AuthenticateUser("ann", "secret"));
			assertNull(store.AuthenticateUser("ann", "wrong"));
			assertEquals(storeConfig.getUserStoreName(), security.getUserStoreConfig(store.getId()).getUserStoreName());
		} finally {
			security.deleteUserStore("default", store.getId());
		}
	}
}
