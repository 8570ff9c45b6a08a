/*
 * Stores, lists and deletes one user's notification messages per role, in a hash keyed by message
 * id; each call builds that key from organization, user name and role.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.redis.RedisKeyRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a user's notifications for one role as fields of a hash, by message id, under
 * "&lt;organization prefix&gt;&lt;base user key&gt;:notifications:&lt;role&gt;".
 */
public class NotificationPersistenceManager {

    private final RedisPersistenceHandler redisHandler;

    /**
     * Package-private, so it is built inside this package, as ApiUserPersistencehandler does with
     * its shared handler.
     */
    NotificationPersistenceManager(RedisPersistenceHandler redisHandler) {
        this.redisHandler = redisHandler;
    }

    public List<NotificationMessage> load(String organization, String userName, String role) {
        // The list is a new copy of the hash's values, in no set order.
        return new ArrayList<>(redisHandler.fetchConfigObjectAsHash(getKey(organization, userName, role),
                NotificationMessage.class).values());
    }

    /**
     * A message whose id is already in the hash replaces the stored one, so saving twice keeps one
     * entry.
     */
    public void save(String organization, String userName, NotificationMessage message, String role) {
        redisHandler.saveConfigObjectAsHash(getKey(organization, userName, role), message.getId(), message);
    }

    public void deleteNotification(String organization, String userName, String messageId, String role) {
        redisHandler.deleteConfigObjectHash(getKey(organization, userName, role), messageId);
    }

    private String getKey(String organization, String userName, String role) {
        return MultitenancyConstants.getOrganizationPrefix(organization) + ApiUserPersistencehandler.getBaseUserKey(userName)
                + RedisKeyRegistry.NOTIFICATIONS + ":" + role;
    }
}
