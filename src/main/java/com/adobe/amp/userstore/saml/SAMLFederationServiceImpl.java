/*
 * Holds, for one organization, the persistence handlers for its SAML identity provider and service
 * provider configurations, fixed at construction, and a key manager that can be replaced. It only
 * hands these out; all reads and writes go through the handlers.
 */
package com.adobe.amp.userstore.saml;

import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.userstore.federation.saml.FederationProviderConfigPersistenceHandler;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.userstore.federation.saml.SAMLSpConfiguration;

/**
 * The SAML identity and service providers of one organization, and the key store of its
 * service provider keys.
 */
public class SAMLFederationServiceImpl {

    private final FederationProviderConfigPersistenceHandler<SAMLIdpConfiguration> idpHandler;
    private final FederationProviderConfigPersistenceHandler<SAMLSpConfiguration> spHandler;
    /**
     * Not set by the constructor, so it is null until setKeyManager is called; this is the
     * platform's KeyManager type, not Spring SAML's.
     */
    private KeyManager keyManager;

    public SAMLFederationServiceImpl(FederationProviderConfigPersistenceHandler<SAMLIdpConfiguration> idpHandler,
            FederationProviderConfigPersistenceHandler<SAMLSpConfiguration> spHandler) {
        this.idpHandler = idpHandler;
        this.spHandler = spHandler;
    }

    public FederationProviderConfigPersistenceHandler<SAMLIdpConfiguration> getIdpHandler() {
        return idpHandler;
    }

    public FederationProviderConfigPersistenceHandler<SAMLSpConfiguration> getSpHandler() {
        return spHandler;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }
}
