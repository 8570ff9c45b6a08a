package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.KeystoreData;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;
import java.util.Set;

/**
 * Stores all keystores of one owner, a user or an organization, in a single hash named by its key
 * retriever, with one field per keystore name.
 */
public class KeyManagerPersistenceHandler {


    private ApiUser user;
    private RedisPersistenceHandler handler;
    private KeyRetriever keyRetriever;

    public KeyManagerPersistenceHandler(RedisService service, ApiUser user) {

        this.user = user;
        this.handler = new RedisPersistenceHandler(service);
        this.keyRetriever = new RedisUserKeyRetriever(user);
    }

    public KeyManagerPersistenceHandler(RedisService service, KeyRetriever keyRetriever) {
        this.handler = new RedisPersistenceHandler(service);
        this.keyRetriever = keyRetriever;
    }

    public boolean createKeystore(KeystoreData data, String keyStoreName) {
        // Writes only if the field is absent. Returns false when that keystore name is already
        // stored.
        return handler.saveConfigObjectAsHashnx(getRedisKey(), keyStoreName, data);
    }

    public void saveKeystore(KeystoreData data, String keyStoreName) {
        handler.saveConfigObjectAsHash(getRedisKey(), keyStoreName, data);
    }

    public void removeKeystore(String keyStoreName) {
        handler.deleteConfigObjectHash(getRedisKey(), keyStoreName);
    }

    public void removeAllKeystores() {
        // Deletes the whole hash, so all of this user's keystores go at once.
        handler.deleteConfigObjectString(getRedisKey());
    }

    public KeystoreData getKeystore(String keyStoreName) {
        return handler.fetchConfigObjectHash(getRedisKey(), keyStoreName, KeystoreData.class);
    }

    public Map<String, KeystoreData> getAllKeystores() {
        return handler.fetchConfigObjectAsHash(getRedisKey(), KeystoreData.class);
    }

    public Set<String> getKeystoreNames() {
        return handler.getRedisClient().getHashFields(getRedisKey());
    }

    protected String getRedisKey() {
        return keyRetriever.getRedisKey();
    }

    /**
     * The message that tells the other nodes to reload one of these keystores.
     */
    public String getReloadMessage(String keyStoreName) {
        return keyRetriever.getReloadMessage(keyStoreName);
    }

    /**
     * Names the hash of an owner's keystores and the reload message for them.
     */
    public interface KeyRetriever {
        String getRedisKey();

        String getReloadMessage(String keyStoreName);
    }

    /**
     * A user's keystores, under the user keystore prefix, the organization prefix first outside the
     * default organization.
     */
    public static class RedisUserKeyRetriever implements KeyRetriever {
        private final ApiUser user;

        public RedisUserKeyRetriever(ApiUser user) {
            this.user = user;
        }

        @Override
        public String getRedisKey() {
            return MultitenancyConstants.getOrganizationPrefix(user.getProfile().getOrganizationName())
                    + RedisKeyRegistry.getRedisPrefix("userKeystore") + user.getUserName();
        }

        @Override
        public String getReloadMessage(String keyStoreName) {
            return user.getUserName() + "," + keyStoreName + "," + user.getProfile().getOrganizationName();
        }
    }

    /**
     * The keystores an organization shares, in the hash "organization:keystore" under its prefix.
     */
    public static class RedisOrganizationKeyRetriever implements KeyRetriever {
        private final String organization;

        public RedisOrganizationKeyRetriever(String organization) {
            this.organization = organization;
        }

        @Override
        public String getRedisKey() {
            return MultitenancyConstants.getOrganizationPrefix(organization) + "organization:keystore";
        }

        @Override
        public String getReloadMessage(String keyStoreName) {
            return keyStoreName + "," + organization;
        }
    }


}
