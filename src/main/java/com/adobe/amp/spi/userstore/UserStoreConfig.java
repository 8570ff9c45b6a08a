package com.adobe.amp.spi.userstore;

import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.util.Map;

/**
 * The settings of one user store: its connector and that connector's properties, pooling,
 * attribute mapping, and the name, logon identifier and organization it is known by.
 */
public interface UserStoreConfig {

	ConnectorIdentifier getIdentifier();

	Map<String, ConfigProperty> getConfigProps();

	Map<String, ConfigProperty> getExtensionConfigProps();

	PoolingConfig getPoolingConfiguration();

	AttributeMapping getAttributeMapping();

	Class<Object>[] getUserStoreListeners();

	String getUserStoreName();

	void setUserStoreName(String userStoreName);

	String getDescription();

	void setDescription(String description);

	boolean isDisabled();

	void setDisabled(boolean disabled);

	String getLogonIdentifier();

	void setLogonIdentifier(String logonIdentifier);

	String getOrganization();

	void setOrganization(String organization);

	UserStoreConfig clone();
}
