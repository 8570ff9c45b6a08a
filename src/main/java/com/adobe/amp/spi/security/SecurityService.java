/*
 * Declares the security service contract that the rest of the program uses for security
 * configuration, app key generation, the portal and OAuth session managers, per-store security
 * validators and federation providers. Most of its methods manage user stores: list connector
 * templates, then add, update, reload, test, delete and look up stores by name or by logon
 * identifier. Wiring setters supply the resource config and deployment services.
 * UserStoreServiceException is unchecked, so its throws clauses inform callers without forcing
 * them to catch it.
 */
package com.adobe.amp.spi.security;

import com.adobe.amp.spi.ScriptAware;
import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.web.DeploymentService;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The security scheme within AMP.
 *
 */
public interface SecurityService extends Service, ScriptAware {

	SecurityConfig getSecurityConfig();

	void setSecurityConfig(SecurityConfig config);

	String generateAppKey();

	AMPSessionManager getPortalSessionManager();

	AMPSessionManager getOAuthSessionManager();

	SecurityValidator getSecurityValidator(String portalAdminStoreId);

	UserStoreConfigTemplate getUserStoreConfigTemplate(ConnectorIdentifier name);

	Collection<UserStoreConfigTemplate> getUserStoreConfigTemplates();

	Collection<ConnectorIdentifier> getConnectorIdentifiers();

	boolean deleteUserStore(String userstoreName, String userId) throws UserStoreServiceException;

	Map<String, ReadOnlyUserStore> getAllUserStores();

	/**
	 * Returns a list of pairs for one logon identifier, whereas getUserStoreByLogonIdentifier
	 * below returns a single store.
	 */
	List<UserStorePair> getUserStores(String logonIdentifier);

	ReadOnlyUserStore getUserStore(String userstoreName);

	/**
	 * TestUserStore takes a store name, while ReadOnlyUserStore.test checks a store instance it
	 * already holds.
	 */
	void TestUserStore(String userStoreName) throws UserStoreServiceException;

	UserStoreConfig getUserStoreConfig(String userstoreName);

	ReadOnlyUserStore addUserStore(UserStoreConfig config) throws IOException, UserStoreServiceException;

	boolean updateUserStore(UserStoreConfig userStoreConfig, String userstoreName) throws IOException, UserStoreServiceException;

	void reloadUserStore(String userStoreName, String connectorName) throws UserStoreServiceException;

	PortalUserStore getPortalUserStore(String userstoreName);

	/**
	 * The portal user store of the default organization.
	 */
	default PortalUserStore getPortalUserStore() {
		// Passes null as the store name, so implementations of the one-argument form must accept
		// null; per the Javadoc, that case yields the default organization's portal store.
		return getPortalUserStore(null);
	}

	UserStoreConfigTemplate getPortalStoreConfigTemplate();

	/**
	 * Overload that also narrows the lookup by connector identifier; the next form takes only the
	 * logon identifier.
	 */
	ReadOnlyUserStore getUserStoreByLogonIdentifier(String logonIdentifier, String connectorIdentifier);

	ReadOnlyUserStore getUserStoreByLogonIdentifier(String logonIdentifier);

	void setResourceConfigService(ResourceConfigService resourceConfigService);

	void setDeploymentService(DeploymentService deploymentService);

	void migrateEncryptionKeys() throws ServiceException;

	String getDefaultAdmin();

    FederationProviderSevice getFederationProviderService(String storeId);

    FederationProviderSevice getFederationProviderService();

}
