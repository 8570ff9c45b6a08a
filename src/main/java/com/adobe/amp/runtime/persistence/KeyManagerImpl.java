/*
 * Wraps each keystore-changing operation of ApiUserKeyManagerImpl. The superclass does the work,
 * and its boolean result passes through changed, which publishes a reload request when the result
 * is true. The persistence handler goes to the superclass and is kept here as well, to build the
 * reload message that names the keystore.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.redis.PubSubConstants;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The keystores of a user or of an organization, as the key retriever of its persistence handler
 * names them. Each change that is saved is announced on the configuration channel, so that the
 * other nodes reload that keystore.
 */
public class KeyManagerImpl extends ApiUserKeyManagerImpl {

    private final KeyManagerPersistenceHandler persistenceHandler;
    private final ConfigService configService;

    public KeyManagerImpl(KeyManagerPersistenceHandler persistenceHandler, ConfigService configService) {
        super(persistenceHandler);
        this.persistenceHandler = persistenceHandler;
        this.configService = configService;
    }

    @Override
    public boolean addKeystore(String keyStoreName, String password) throws GeneralSecurityException, IOException {
        // The superclass call runs first, so the change is stored before it is announced; if it
        // throws, nothing is published.
        return changed(super.addKeystore(keyStoreName, password), keyStoreName);
    }

    @Override
    public boolean importCertificate(String keyStoreName, X509Certificate certificate, String alias)
            throws GeneralSecurityException {
        return changed(super.importCertificate(keyStoreName, certificate, alias), keyStoreName);
    }

    @Override
    public boolean importKeystore(String keyStoreName, String keyStorePassword, KeyStore keyStore, List<String> keyAliases,
            List<String> keyPasswords) throws GeneralSecurityException, IOException {
        return changed(super.importKeystore(keyStoreName, keyStorePassword, keyStore, keyAliases, keyPasswords), keyStoreName);
    }

    @Override
    public boolean remove(String keyStoreName, String alias) throws GeneralSecurityException {
        return changed(super.remove(keyStoreName, alias), keyStoreName);
    }

    @Override
    public boolean remove(String keyStoreName) {
        return changed(super.remove(keyStoreName), keyStoreName);
    }

    private boolean changed(boolean result, String keyStoreName) {
        if (result) {
            // Nothing is published when the operation reports false, so other nodes reload only
            // after a change that reported success; the message names the keystore through the
            // persistence handler.
            configService.publish(PubSubConstants.API_CONFIGURATION_CHANGE_CHANNEL, PubSubConstants.RELOAD_USER_KEYSTORE,
                    persistenceHandler.getReloadMessage(keyStoreName));
        }
        return result;
    }
}
