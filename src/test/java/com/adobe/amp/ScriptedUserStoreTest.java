package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.userstore.CustomReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.util.ServiceProviderUtils;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptedUserStoreTest {

	@Test
	void aScriptedStoreAuthenticatesTheUsersItsScriptKnows() throws Exception {
		ServiceRepository repo = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repo);
		ConfigService config = new ConfigServiceProvider(repo).provide();
		config.start();
		ScriptService scripts = new ScriptServiceProvider(repo).provide();
		scripts.start();
		try {
			Map<Class<? extends Service>, Service> services = Collections.singletonMap(ScriptService.class, scripts);
			CustomReadOnlyUserStore store = ServiceProviderUtils.getServiceProviders(CustomReadOnlyUserStore.class, services).get(0);
			UserStoreConfig storeConfig = store.getConfigTemplate().getDefaultConfig();
			storeConfig.getConfigProps().get("operations").setValue(Collections.singletonMap("auth",
					"return username == 'ann' && password == 'secret';"));
			store.setUserStoreConfig(storeConfig);
			store.setUserStoreId("scriptedstoretest");
			store.init();

			assertEquals("ann", store.AuthenticateUser("ann", "secret"));
			assertNull(store.AuthenticateUser("ann", "wrong"));
			assertNull(store.AuthenticateUser("bob", "secret"));
		} finally {
			scripts.stop();
			config.stop();
		}
	}
}
