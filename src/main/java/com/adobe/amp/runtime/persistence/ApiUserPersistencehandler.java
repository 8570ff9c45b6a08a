/*
 * Builds the application, subscription, notification-settings and notification handlers over one
 * shared RedisPersistenceHandler and hands them out through getters. It also derives the per-user
 * base key that those handlers build their own keys from.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;

/**
 * Holds the persistence handlers of an API user's data, all kept under the user's base key
 * "config:user:&lt;user name&gt;".
 */
public class ApiUserPersistencehandler {

    private final ApplicationPersistenceHandler applicationPersistenceHandler;
    private final SubscriptionPersistenceHandler subscriptionPersistenceHandler;
    private final NotificationSettingsPersistenceManager notificationSettingsPersistenceManager;
    private final NotificationPersistenceManager notificationPersistenceManager;

    public ApiUserPersistencehandler(RedisService redisService) {
        // All four handlers share this one wrapper of the Redis service, so they read and write
        // through the same client.
        RedisPersistenceHandler redisHandler = new RedisPersistenceHandler(redisService);
        applicationPersistenceHandler = new ApplicationPersistenceHandler(redisHandler);
        subscriptionPersistenceHandler = new SubscriptionPersistenceHandler(redisHandler);
        notificationSettingsPersistenceManager = new NotificationSettingsPersistenceManager(redisHandler);
        notificationPersistenceManager = new NotificationPersistenceManager(redisHandler);
    }

    /**
     * Carries no organization prefix; the notification and subscription handlers put one in front
     * themselves.
     */
    public static String getBaseUserKey(String userName) {
        return RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.APIUSER) + userName;
    }

    /**
     * The base key with the prefix of the user's organization.
     */
    public static String getBaseUserKey(ApiUser user) {
        // For a user whose profile names organization "org1", the result is the prefix for "org1"
        // followed by the unprefixed key for the user name; user and profile must not be null.
        return MultitenancyConstants.getOrganizationPrefix(user.getProfile().getOrganizationName())
                + getBaseUserKey(user.getUserName());
    }

    public ApplicationPersistenceHandler getApplicationPersistenceHandler() {
        return applicationPersistenceHandler;
    }

    public SubscriptionPersistenceHandler getSubscriptionPersistenceHandler() {
        return subscriptionPersistenceHandler;
    }

    public NotificationSettingsPersistenceManager getNotificationSettingsPersistenceManager() {
        return notificationSettingsPersistenceManager;
    }

    public NotificationPersistenceManager getNotificationPersistenceManager() {
        return notificationPersistenceManager;
    }
}
