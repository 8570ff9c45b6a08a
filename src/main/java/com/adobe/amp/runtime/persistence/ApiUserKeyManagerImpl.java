/*
 * Keeps one owner's keystores in a concurrent in-memory map keyed by keystore name, filled from
 * the persistence handler when constructed, and serves all lookups from that map. Every change to
 * a keystore is first applied to the cached KeyStore object, then the whole KeystoreData is
 * written back through the persistence handler. New keystores are written to Redis with a
 * create-if-absent step before they enter the map. reloadKeystore and removeAll(false) resync the
 * cache with what Redis holds.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.KeyManager;
import com.adobe.amp.spi.models.user.KeystoreData;
import com.adobe.amp.spi.util.KeyStoreUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiUserKeyManagerImpl implements KeyManager {

    /**
     * Cache that every lookup reads. Redis is touched only on writes, on reloads and in
     * getKeystoreNames.
     */
    private ConcurrentHashMap<String, KeystoreData> keyStores = new ConcurrentHashMap<>();
    private KeyManagerPersistenceHandler persistenceHandler;

    public ApiUserKeyManagerImpl(KeyManagerPersistenceHandler persistenceHandler) {
        this.persistenceHandler = persistenceHandler;
        // Replaces the initializer's empty map with a copy of all persisted keystores, read once.
        // Later changes made elsewhere reach this cache only through reloadKeystore.
        this.keyStores = new ConcurrentHashMap<>(persistenceHandler.getAllKeystores());
    }


    @Override
    public boolean importCertificate(String keyStoreName, X509Certificate certificate, String alias)
            throws GeneralSecurityException {
        // An expired certificate is rejected before the keystore lookup, so it throws even for an
        // unknown keystore name instead of returning false.
        if (certificate.getNotAfter().compareTo(new Date()) < 0) {
            throw new CertificateException("Can't import an expired Certificate.");
        }
        KeystoreData keyStoreData = keyStores.get(keyStoreName);
        if (keyStoreData != null) {
            KeyStore keyStore = keyStoreData.getKeyStore();
            alias = KeyStoreUtils.getAlias(keyStore, certificate, alias);
            // Mutates the cached KeyStore in place, so the cache holds the new entry before
            // saveKeystore runs.
            keyStore.setCertificateEntry(alias, certificate);
            persistenceHandler.saveKeystore(keyStoreData, keyStoreName);
            return true;
        }
        return false;
    }

    @Override
    public boolean importKeystore(String keyStoreName, String keyStorePassword, KeyStore keyStore, List<String> keyAliases, List<String> keyPasswords) throws GeneralSecurityException, IOException {
        KeystoreData keyStoreData = keyStores.get(keyStoreName);
        // Only a name not yet cached, with a non-null store, is imported; an existing name returns
        // false and nothing changes.
        if (keyStoreData == null && keyStore != null) {
            if (keyAliases != null && !keyAliases.isEmpty()) {
                // Passwords are taken in order only by aliases that are key entries in a
                // non-PKCS12 store. For example, aliases [cert, key1] with passwords [p1] skip
                // cert and open key1 with p1.
                Iterator<String> passwordsIterator = keyPasswords.iterator();
                for (int i = 0; i < keyAliases.size(); i++) {
                    String alias = keyAliases.get(i);
                    if (!keyStore.containsAlias(alias)) {
                        throw new KeyStoreException("Keystore does not contain the alias " + alias);
                    }
                    if (keyStore.isKeyEntry(alias) && !("PKCS12".equalsIgnoreCase(keyStore.getType()))) {
                        if (!passwordsIterator.hasNext()) {
                            throw new KeyStoreException("Password is not provided for importing the alias " + alias);
                        }
                        char[] password = passwordsIterator.next().toCharArray();
                        // Used only as a check: getEntry throws a GeneralSecurityException on a
                        // wrong password, which aborts the import before anything is saved. The
                        // returned entry is discarded.
                        keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
                    }
                }
                 KeyStore newKeystore = KeyStoreUtils.importKeystore(keyStoreName, keyStorePassword, keyStore, keyAliases, keyPasswords);
                KeystoreData data = new KeystoreData(newKeystore, keyStorePassword);
                // Persists before caching. This plain save overwrites any Redis field already
                // holding this name, unlike the create-if-absent path in _addKeystore.
                persistenceHandler.saveKeystore(data, keyStoreName);
                keyStores.put(keyStoreName, data);
                return true;
            } else {
                // With no aliases given, a non-PKCS12 store goes through
                // keepCertificateEntriesOnly before it is added.
                if (!("PKCS12".equalsIgnoreCase(keyStore.getType()))) {
                    KeyStoreUtils.keepCertificateEntriesOnly(keyStore);
                }
                return _addKeystore(keyStore, keyStorePassword, keyStoreName);
            }
        }
        return false;
    }

    @Override
    public boolean isKeystoreExists(String keyStoreName) {
        return keyStores.containsKey(keyStoreName);
    }


    @Override
    public boolean remove(String keyStoreName, String alias) throws GeneralSecurityException {
        KeystoreData keyStoreData = keyStores.get(keyStoreName);
        if (keyStoreData != null) {
            KeyStore keyStore = keyStoreData.getKeyStore();
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                Map<String, String> aliasPasswords = new HashMap<>();
                if (aliasPasswords != null && aliasPasswords.size() > 0) {
                    aliasPasswords.remove(alias);
                }
                // The whole keystore is rewritten after the entry is deleted from the cached copy.
                persistenceHandler.saveKeystore(keyStoreData, keyStoreName);
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getKeystoreNames() {
        // Read from Redis, not from the cache, so it can list names that this instance has not
        // loaded.
        return persistenceHandler.getKeystoreNames();
    }

    @Override
    public boolean addKeystore(String keyStoreName, String password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStoreUtils.getKeystore("PKCS12");
        // Loading from a null stream initializes an empty PKCS12 store. A null password throws
        // NullPointerException here.
        keyStore.load(null, password.toCharArray());
        return _addKeystore(keyStore, password, keyStoreName);
    }

    @Override
    public boolean remove(String keystoreName) {
        KeystoreData keyStoreData = keyStores.get(keystoreName);
        if (keyStoreData != null) {
            persistenceHandler.removeKeystore(keystoreName);
            keyStores.remove(keystoreName);
        }
        // Returns true whether or not the name existed. The Redis field is removed before the
        // cache entry.
        return true;
    }

    @Override
    public void removeAll() {
        removeAll(true);
    }

    @Override
    public void removeAll(boolean deleteFromDB) {
        // With false, only the cache is cleared and Redis keeps every keystore, so reloadKeystore
        // can bring them back one by one.
        if (deleteFromDB) {
            persistenceHandler.removeAllKeystores();
        }
        keyStores.clear();
    }

    @Override
    public void reloadKeystore(String keyStoreName) {

        // Null or blank names are ignored.
        if (keyStoreName != null && !keyStoreName.trim().isEmpty()) {
            KeystoreData keystoreData = persistenceHandler.getKeystore(keyStoreName);
            if (keystoreData != null) {
                keyStores.put(keyStoreName, keystoreData);
            } else {
                // A keystore that is missing in Redis is dropped from the cache, so deletions made
                // elsewhere reach this instance.
                keyStores.remove(keyStoreName);
            }
        }
    }

    @Override
    public void resaveAll() {
        // Writes every cached keystore back, overwriting whatever Redis holds under the same
        // names.
        keyStores.forEach((k, v) -> {
            persistenceHandler.saveKeystore(v, k);
        });
    }

    @Override
    public String getKeyStorePassword(String keyStoreName) {
        if (isKeystoreExists(keyStoreName)) {
            return new String(keyStores.get(keyStoreName).getKeyStorePassword());
        }
        return null;
    }


    @Override
    public boolean isAliasExists(String keyStoreName, String alias) {

        KeystoreData keyStoreData = keyStores.get(keyStoreName);
        if (keyStoreData != null) {
            try {
                return keyStoreData.getKeyStore().containsAlias(alias);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isKeyEntry(String keyStoreName, String alias) {

        KeystoreData keyStoreData = keyStores.get(keyStoreName);
        if (keyStoreData != null) {
            try {
                return keyStoreData.getKeyStore().isKeyEntry(alias);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public KeystoreData getKeyStore(String keyStoreName) {
        KeystoreData keyStoreData = keyStores.get(keyStoreName);
        if (keyStoreData != null) {
            return keyStoreData;
        }
        return null;
    }

    @Override
    public Map<String, KeystoreData> getAllKeyStores() {
        // Read-only live view: later changes to the cache show through it.
        return Collections.unmodifiableMap(keyStores);
    }

    @Override
    public KeyStore.Entry getKeyStoreEntry(String keyStoreName, String alias) throws GeneralSecurityException {

        KeystoreData data = keyStores.get(keyStoreName);
        if (data != null) {
            KeyStore keystore = data.getKeyStore();
            if (keystore != null && keystore.containsAlias(alias)) {
                KeyStore.ProtectionParameter password = null;
                // Key entries are opened with the keystore password. Certificate entries get null
                // protection, which KeyStore.getEntry accepts for them.
                if (keystore.isKeyEntry(alias)) {
                    password = new KeyStore.PasswordProtection(data.getKeyStorePassword().toCharArray());
                }
                return keystore.getEntry(alias, password);
            }

        }
        return null;
    }


    @Override
    public Set<String> getKeyAliases(String keyStoreName) throws KeyStoreException {
        KeystoreData data = keyStores.get(keyStoreName);
        if (data != null) {
            return KeyStoreUtils.getKeyAliases(data);
        } else {
            throw new KeyStoreException("Keystore does not exist");
        }
    }


    @Override
    public Set<String> getAliases(String keyStoreName) throws KeyStoreException {
        KeystoreData data = keyStores.get(keyStoreName);
        if (data != null) {
            return KeyStoreUtils.getAliases(data.getKeyStore());
        } else {
            throw new KeyStoreException("Keystore does not exist");
        }
    }


    /**
     * Adds a new keystore only if Redis did not already have the name, then caches it, and returns
     * whether both steps succeeded.
     */
    protected boolean _addKeystore(KeyStore keyStore, String password, String keyStoreName) throws KeyStoreException {
        KeystoreData data = new KeystoreData(keyStore, password);
        //create entry in datastore first, before adding keystore to in-memory hashmap
        boolean persisted = persistenceHandler.createKeystore(data, keyStoreName);
        if (persisted) {
            // putIfAbsent catches a concurrent add of the same name in this process. If it loses,
            // the Redis field it just created is removed so Redis and the cache stay in step.
            persisted = (keyStores.putIfAbsent(keyStoreName, data) == null);
            if (!persisted) {
                persistenceHandler.removeKeystore(keyStoreName);
            }
            return persisted;
        }
        // Redis already held this name, possibly created by another instance, even when it is not
        // in this cache.
        return false;
    }
}
