package com.adobe.amp.spi.userstore.federation.saml;

/**
 * Keeps the federation provider configurations of type T of one organization.
 */
public interface FederationProviderConfigPersistenceHandler<T> {
}
