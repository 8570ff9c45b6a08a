/*
 * Loads, saves and removes a user's notification settings as one stored object per user name.
 * Unlike the per-role notifications, its key has no organization prefix.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.NotificationSettings;
import com.adobe.amp.spi.redis.RedisKeyRegistry;

/**
 * Keeps a user's notification settings as one JSON string under
 * "&lt;base user key&gt;:notificationSettings".
 */
public class NotificationSettingsPersistenceManager {

    private final RedisPersistenceHandler redisHandler;

    /**
     * Package-private; ApiUserPersistencehandler creates it with the handler it shares.
     */
    NotificationSettingsPersistenceManager(RedisPersistenceHandler redisHandler) {
        this.redisHandler = redisHandler;
    }

    /**
     * Null when the user has saved no settings.
     */
    public NotificationSettings load(String userName) {
        return redisHandler.fetchConfigObjectString(getKey(userName), NotificationSettings.class);
    }

    public void saveNotification(String userName, NotificationSettings settings) {
        // Saving overwrites the whole settings object; no field-by-field merge is made.
        redisHandler.saveConfigObjectAsString(getKey(userName), settings);
    }

    public void remove(String userName) {
        redisHandler.deleteConfigObjectString(getKey(userName));
    }

    private String getKey(String userName) {
        return ApiUserPersistencehandler.getBaseUserKey(userName) + RedisKeyRegistry.NOTIFICATION_SETTINGS;
    }
}
