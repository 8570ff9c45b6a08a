/*
 * Gives a non-default organization its own portal user store by reusing the default portal store's
 * id and connector settings with the organization prefix placed in front of its key settings.
 * Construction clones the default config, rewrites the key settings, then opens a separate
 * connector facade from the rewritten config. Accounts it returns carry the organization name, and
 * lookups of federation providers and user stores by logon identifier are made in that
 * organization's scope.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.userstore.model.ExternalUserName;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.api.ConnectorFacadeFactory;
import org.identityconnectors.framework.common.objects.ConnectorObject;

/**
 * The portal users of an organization other than the default one. They live on the portal
 * store's connector, under Redis keys that start with the organization's prefix, and they sign in
 * through the user stores and identity providers of their organization.
 */
public class OrganizationPortalUserStoreImpl extends PortalUserStoreImpl {

	/**
	 * Each of these four settings must be present in the portal store's config; a missing one
	 * stops construction.
	 */
	private static final String[] KEY_PROPERTIES = { "userKeyPrefix", "roleKeyPrefix", "userIndexKeyPrefix",
			"useridIndexAttribute" };

	private final String organization;
	private final UserStoreService userStoreService;

	public OrganizationPortalUserStoreImpl(String organization, PortalUserStore defaultStore, UserStoreService service) {
		// The store keeps the default store's id; the organization is told apart by its config and
		// key prefix.
		this(organization, defaultStore.getId(), getOrganizationConfig(organization, defaultStore.getUserStoreConfig()), service);
	}

	private OrganizationPortalUserStoreImpl(String organization, String storeId, UserStoreConfig config,
			UserStoreService service) {
		// The connection is made in a static helper because the superclass needs it before this
		// object's own fields can be set.
		super(storeId, config, getConnection(config, service), service);
		this.organization = organization;
		this.userStoreService = service;
	}

	private static UserStoreConfig getOrganizationConfig(String organization, UserStoreConfig portalConfig) {
		UserStoreConfig config = portalConfig.clone();
		config.setOrganization(organization);
		for (String name : KEY_PROPERTIES) {
			ConfigProperty property = config.getConfigProps().get(name);
			// The prefix goes in front of the stored value, so one connector serves every
			// organization with separate keys.
			property.setValue(MultitenancyConstants.getOrganizationPrefix(organization) + property.getValue());
		}
		return config;
	}

	private static ConnectorFacade getConnection(UserStoreConfig config, UserStoreService service) {
		// The connector info is found by the config's connector key, then the organization's
		// settings are applied on top of its defaults.
		APIConfiguration apiConfig = ObjectMapper.map(config,
				service.getUnderlyingConnectorInfo(ObjectMapper.map(config.getIdentifier())));
		// Turns off the framework's own re-filtering of search results for this facade, so results
		// are returned as the connector produces them.
		apiConfig.getResultsHandlerConfiguration().setEnableFilteredResultsHandler(false);
		return ConnectorFacadeFactory.getInstance().newInstance(apiConfig);
	}

	@Override
	protected PortalUserAccount toAccount(ConnectorObject connObj) {
		PortalUserAccount account = super.toAccount(connObj);
		// The superclass may return null, which is passed through without an organization.
		if (account != null) {
			account.setOrganizationName(organization);
		}
		return account;
	}

	@Override
	protected FederationProviderSevice getFederationProviderService() {
		// Federation providers are taken from this organization, not the default one.
		return this.securityService.getFederationProviderService(organization);
	}

	@Override
	protected ReadOnlyUserStore getUserStoreByLogonId(String logonIdentifier) {
		// Store lookups by logon identifier are limited to this organization's user stores.
		return userStoreService.getUserStoreByLogonIdentifier(organization, logonIdentifier);
	}

	@Override
	protected ReadOnlyUserStore getUserStoreByLogonIdentifier(String logonId) {
		return userStoreService.getUserStoreByLogonIdentifier(organization, logonId);
	}

	@Override
	protected ReadOnlyUserStore getStoreByName(String uniqueId) {
		// A unique id with no logon identifier in it gives no store, so the caller gets null.
		String logonIdentifier = ExternalUserName.getLogonIdentifier(uniqueId);
		return logonIdentifier != null ? getUserStoreByLogonId(logonIdentifier) : null;
	}
}
