/*
 * Stores each application's subscriptions in two hashes, a regular one and a try-out one. Saving a
 * regular subscription removes any try-out entry with that name, and the delete methods clear both
 * hashes. Reads combine the two, and a single lookup prefers the regular hash.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.redis.RedisKeyRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the subscriptions of an application as fields of one hash, named by subscription name,
 * under "&lt;base user key&gt;:&lt;client id&gt;:subscriptions". Try-out subscriptions go to a
 * hash of their own, with a ":tryout" suffix, that expires with them.
 */
public class SubscriptionPersistenceHandler {

    private static final String TRYOUT_SUFFIX = ":tryout";
    private final RedisPersistenceHandler redisHandler;

    SubscriptionPersistenceHandler(RedisPersistenceHandler redisHandler) {
        this.redisHandler = redisHandler;
    }

    public void saveSubscription(ApiUser user, ApiUserApplication application, String subscriptionName,
            ApiUserSubscription subscription) {
        String key = getKey(user, application);
        // Removing the try-out entry first means an upgraded subscription is not also read back
        // from the try-out hash.
        redisHandler.deleteConfigObjectHash(key + TRYOUT_SUFFIX, subscriptionName);
        redisHandler.saveConfigObjectAsHash(key, subscriptionName, subscription);
    }

    public void saveTryoutSubscription(ApiUser user, ApiUserApplication application, String subscriptionName,
            ApiUserSubscription subscription) {
        // Remaining lifetime in seconds: an expiry time 90,500 ms ahead gives 90, because
        // toSeconds truncates; a time already past gives zero or less.
        int expiry = (int) TimeUnit.MILLISECONDS.toSeconds(subscription.getExpiryTime() - System.currentTimeMillis());
        // At least one second is passed, so an expiry already reached still gives a positive
        // lifetime.
        redisHandler.saveConfigObjectAsHashWithExpiry(getKey(user, application) + TRYOUT_SUFFIX, subscriptionName,
                subscription, Math.max(expiry, 1));
    }

    public void deleteSubscription(ApiUser user, ApiUserApplication application, String subscriptionName) {
        String key = getKey(user, application);
        redisHandler.deleteConfigObjectHash(key, subscriptionName);
        redisHandler.deleteConfigObjectHash(key + TRYOUT_SUFFIX, subscriptionName);
    }

    public void deleteAllSubscriptions(ApiUser user, ApiUserApplication application) {
        String key = getKey(user, application);
        // Both hash keys are removed, regular and try-out, so every subscription of the
        // application goes.
        redisHandler.deleteConfigObjectString(key);
        redisHandler.deleteConfigObjectString(key + TRYOUT_SUFFIX);
    }

    /**
     * The try-out subscriptions come first, so that a paid one to the same API, read later,
     * replaces it.
     */
    public List<ApiUserSubscription> getAllSubscriptions(String organization, String userName, String clientId) {
        String key = getKey(organization, userName, clientId);
        List<ApiUserSubscription> subscriptions = new ArrayList<>(
                redisHandler.fetchConfigObjectAsHash(key + TRYOUT_SUFFIX, ApiUserSubscription.class).values());
        // Regular subscriptions are appended after the try-out ones; the list can hold a try-out
        // and a regular entry of the same name, since saving a try-out does not remove the regular
        // one.
        subscriptions.addAll(redisHandler.fetchConfigObjectAsHash(key, ApiUserSubscription.class).values());
        return subscriptions;
    }

    public ApiUserSubscription getSubscription(String organization, String userName, String clientId, String subscriptionName) {
        String key = getKey(organization, userName, clientId);
        // The regular hash is read first; the try-out hash is consulted only when no regular
        // subscription of that name is stored.
        ApiUserSubscription subscription = redisHandler.fetchConfigObjectHash(key, subscriptionName, ApiUserSubscription.class);
        return subscription != null ? subscription
                : redisHandler.fetchConfigObjectHash(key + TRYOUT_SUFFIX, subscriptionName, ApiUserSubscription.class);
    }

    private String getKey(ApiUser user, ApiUserApplication application) {
        return getKey(user.getProfile().getOrganizationName(), user.getUserName(), application.getClientId());
    }

    private String getKey(String organization, String userName, String clientId) {
        // The same key results whether it is built from an ApiUser and an application or from
        // organization, user name and client id, so writes and reads meet.
        return MultitenancyConstants.getOrganizationPrefix(organization) + ApiUserPersistencehandler.getBaseUserKey(userName)
                + ":" + clientId + RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.APIUSERAPPLICATIONSUBSCRIPTIONS);
    }
}
