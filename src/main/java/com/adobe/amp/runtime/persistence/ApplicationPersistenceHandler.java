/*
 * Stores and loads a user's applications in Redis as one hash per owner, with the application name
 * as the hash field and the application object as its value. The hash key is the organization
 * prefix, then the base user key, then the registered application prefix. The methods that take
 * only a user name leave out the organization prefix, so they address a different hash from the
 * organization-aware methods. A CryptoException raised while loading is logged with the
 * application name and rethrown unchanged.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.Encryptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationPersistenceHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared by every method; it is either built from a RedisService or supplied ready-made, and
     * all reads, writes and deletes go through it.
     */
    RedisPersistenceHandler redisHandler ;

    public ApplicationPersistenceHandler(RedisService redisService){
        redisHandler = new RedisPersistenceHandler(redisService);
    }
    public ApplicationPersistenceHandler(RedisPersistenceHandler redisHandler){
        this.redisHandler = redisHandler;
    }
    /**
     * Last part of every hash key used here, added after the user part, so all of one owner's
     * applications sit under a single key.
     */
    protected static String getRedisPrefix() {
        return RedisKeyRegistry.getRedisPrefix("apiUserApplications");
    }

    public boolean saveApplication(ApiUserApplication application) {
        // The owner id serves as the user name here, so getAllApplications(organization, userName)
        // finds this application only when userName equals the owner id.
        final String key = MultitenancyConstants.getOrganizationPrefix(application.getOrganization()) +
                ApiUserPersistencehandler.getBaseUserKey(application.getOwnerId()) + getRedisPrefix();
        return redisHandler.saveConfigObjectAsHash(key, application.getName(), application);
    }

    public List<ApiUserApplication> getAllApplications(String organization, String userName) {
        final String keyPrefix = MultitenancyConstants.getOrganizationPrefix(organization) +
                ApiUserPersistencehandler.getBaseUserKey(userName) + getRedisPrefix();
        final List<ApiUserApplication> applications = new ArrayList<>();
        // The field names of the hash are the application names; each one is then fetched with its
        // own call, so N applications cost N+1 Redis calls, and an empty hash gives an empty list.
        final Set<String> keys = redisHandler.getRedisClient().getHashFields(keyPrefix);
        for (final String key : keys) {
            applications.add(getApplicationByName(organization, userName, key));
        }
        return applications;
    }

    public List<ApiUserApplication> getAllApplications(String userName) {
         final List<ApiUserApplication> applications = new ArrayList<>();
        // Same as the organization-aware listing, but the key has no organization prefix.
        final Set<String> keys = redisHandler.getRedisClient().getHashFields(ApiUserPersistencehandler.getBaseUserKey(userName) +
                getRedisPrefix());
        for (final String key : keys) {
            applications.add(getApplicationByName(userName, key));
        }
        return applications;
    }

    public ApiUserApplication getApplicationByName(String organization, String userName, String applicationName) {
        try {
            final String keyPrefix = MultitenancyConstants.getOrganizationPrefix(organization) +
                    ApiUserPersistencehandler.getBaseUserKey(userName) + getRedisPrefix();
            // CryptoException is rethrown without a throws clause, so it is unchecked and reaches
            // the caller after being logged.
            return redisHandler.fetchConfigObjectHash(keyPrefix, applicationName, ApiUserApplication.class);
        } catch (Encryptor.CryptoException e) {
            LOGGER.error("failed to decrypt the application " + applicationName + " while loading from data store", e);
            throw e ;
        }
    }

    public ApiUserApplication getApplicationByName(String userName, String applicationName) {
        try {
            String hashKey = ApiUserPersistencehandler.getBaseUserKey(userName) + getRedisPrefix();
            return redisHandler.fetchConfigObjectHash(hashKey, applicationName, ApiUserApplication.class);
        } catch (Encryptor.CryptoException e) {
            LOGGER.error("failed to decrypt the application " + applicationName + " while loading from data store", e);
            throw e ;
        }
    }

    public void deleteApplication(ApiUserApplication application) {
        final String key = MultitenancyConstants.getOrganizationPrefix(application.getOrganization()) +
                ApiUserPersistencehandler.getBaseUserKey(application.getOwnerId()) + getRedisPrefix();
        // Removes only the field for this application's name; the owner's other applications stay
        // in the hash.
        redisHandler.deleteConfigObjectHash(key, application.getName());
    }

    public void deleteAllApplications(String userName) {
        // Deletes the whole hash key, without any organization prefix, so applications stored
        // under organization-prefixed keys are not affected.
        redisHandler.deleteConfigObjectString(ApiUserPersistencehandler.getBaseUserKey(userName) + getRedisPrefix());
    }

    public void deleteAllApplications(ApiUser user) {
        // Same as the user-name variant, but builds the user part of the key from the ApiUser
        // itself.
        redisHandler.deleteConfigObjectString(ApiUserPersistencehandler.getBaseUserKey(user) + getRedisPrefix());
    }
}
