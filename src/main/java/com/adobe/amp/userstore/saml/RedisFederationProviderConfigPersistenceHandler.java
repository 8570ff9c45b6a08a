/*
 * Stores one organization's configurations of one provider type in a single Redis hash, with
 * configuration names as its fields, and the default name under a separate string key. The hash
 * key is the organization prefix plus "federation:" plus the type's simple name, for example
 * "<prefix>federation:SAMLIdpConfiguration", with ":default" appended for the default.
 */
package com.adobe.amp.userstore.saml;

import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.userstore.federation.saml.FederationProviderConfigPersistenceHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps an organization's provider configurations of one type as JSON in a Redis hash, by name.
 */
public class RedisFederationProviderConfigPersistenceHandler<T> implements FederationProviderConfigPersistenceHandler<T> {

    private final String key;
    private final RedisService redisService;
    private final Class<T> type;

    public RedisFederationProviderConfigPersistenceHandler(String organization, RedisService redisService, Class<T> type) {
        this.key = MultitenancyConstants.getOrganizationPrefix(organization) + "federation:" + type.getSimpleName();
        this.redisService = redisService;
        this.type = type;
    }

    @Override
    public void save(String name, T config) {
        redisService.setHashField(key, name, (Object) config);
    }

    @Override
    public T get(String name) {
        return redisService.getHashField(key, name, type);
    }

    @Override
    public Map<String, T> getAll() {
        // The copy can be changed by callers without touching the map the service returned, and
        // keeps that map's order.
        return new LinkedHashMap<>(redisService.getHash(key, type));
    }

    @Override
    public T remove(String name) {
        // It reads first so it can return the removed value; an unknown name returns null and
        // deletes nothing.
        T config = get(name);
        if (config != null) {
            redisService.deleteHashFields(key, name);
        }
        return config;
    }

    @Override
    public void setDefault(String name) {
        redisService.setString(key + ":default", name);
    }

    @Override
    public String getDefault() {
        return redisService.getString(key + ":default");
    }
}
