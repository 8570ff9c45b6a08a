/*
 * Abstract base for pluggable read-only user stores that holds the injected store config and store
 * id. Subclasses supply init, reset, the connector identifier and the config template.
 */
package com.adobe.amp.spi.userstore;

import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

public abstract class CustomReadOnlyUserStore implements ReadOnlyUserStore{


	protected UserStoreConfig storeConfig;
	private String storeId;
	
	public CustomReadOnlyUserStore() {
		super();
	}

	public abstract void init() throws Exception ;
	
	public abstract void reset() throws Exception;
	
	/**
	 * These getters dereference storeConfig, so setUserStoreConfig must run first or they throw
	 * NullPointerException.
	 */
	public String getUserStoreName() {
		return storeConfig.getUserStoreName();
	}

	public UserStoreConfig getUserStoreConfig() {
		return storeConfig;
	}
	
	public boolean isDisabled() {
		return storeConfig.isDisabled();
	}


	public String getLogonIdentifier() {
		return storeConfig.getLogonIdentifier();
	}


	
	public String getId() {
		return storeId;
	}
	
	public void setUserStoreConfig(UserStoreConfig userStoreConfig) {
		this.storeConfig = userStoreConfig;
	}
	
	public void setUserStoreId(String storeId) {
		this.storeId = storeId;
	}
	
	public abstract ConnectorIdentifier getConnectorIdentifier();
	
	public abstract UserStoreConfigTemplate getConfigTemplate();
}
