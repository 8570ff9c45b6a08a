package com.adobe.amp.spi.userstore.federation.saml;

import java.util.Map;

/**
 * Keeps the federation provider configurations of type T of one organization.
 */
public interface FederationProviderConfigPersistenceHandler<T> {

	void save(String name, T config);

	/**
	 * Null when there is none by that name.
	 */
	T get(String name);

	Map<String, T> getAll();

	/**
	 * @return the removed configuration, or null when there was none by that name
	 */
	T remove(String name);

	void setDefault(String name);

	String getDefault();
}
