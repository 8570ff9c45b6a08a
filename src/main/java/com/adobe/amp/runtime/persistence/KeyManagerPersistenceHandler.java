package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.KeystoreData;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;
import java.util.Set;

/**
 * Stores all of one user's keystores in a single hash named from the user name, with one field per
 * keystore name.
 */
public class KeyManagerPersistenceHandler {


    private ApiUser user;
    private RedisPersistenceHandler handler;

    public KeyManagerPersistenceHandler(RedisService service, ApiUser user) {

        this.user = user;
        this.handler = new RedisPersistenceHandler(service);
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
        return RedisKeyRegistry.getRedisPrefix("userKeystore") + user.getUserName();
    }


}
