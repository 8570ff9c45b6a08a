/*
 * Implements policy persistence for one user, kept in a single Redis hash whose fields are policy
 * ids. Create, update and delete each publish "user,policyId,organization" on the
 * configuration-change channel so that listeners learn of the change. Create and update publish
 * only when the write returns true; delete always publishes; deleting all policies publishes
 * nothing. Reads return the stored PolicyData as fetched by the Redis handler.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyPersistenceHandler;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;

public class RedisPolicyPersistenceHandler implements PolicyPersistenceHandler {

    private RedisPersistenceHandler handler;
    private ApiUser user;

    public RedisPolicyPersistenceHandler(RedisService redisService, ApiUser user) {
        this.handler = new RedisPersistenceHandler(redisService);
        this.user = user;
    }

    @Override
    public boolean createPolicy(String policyId, PolicyData policyData) {
        boolean result = handler.saveConfigObjectAsHashnx(getRedisKey(), policyId, policyData);
        if (result) {
            publishPolicy(policyId);
        }
        return result;
    }

    @Override
    public boolean updatePolicy(String policyId, PolicyData policyData) {
        boolean result = handler.saveConfigObjectAsHash(getRedisKey(), policyId, policyData);
        if (result) {
            publishPolicy(policyId);
        }
        return result;
    }

    @Override
    public void deletePolicy(String policyId) {
        handler.deleteConfigObjectHash(getRedisKey(), policyId);
        // Publishes even when no field with this id existed.
        publishPolicy(policyId);
    }

    @Override
    public void deleteAllPolicies() {
        // Drops the whole hash in one call and sends no per-policy notification.
        handler.deleteConfigObjectString(getRedisKey());
    }

    @Override
    public PolicyData getPolicy(String id) {
        return handler.fetchConfigObjectHash(getRedisKey(), id, PolicyData.class);
    }

    @Override
    public Map<String, PolicyData> loadPolicies() {
        return handler.fetchConfigObjectAsHash(getRedisKey(), PolicyData.class);
    }

    public String getRedisKey() {
        // For organization "acme" and user "bob" this yields "acme:" + the userPolicies prefix +
        // "bob"; with no organization the key starts directly with the prefix.
        return getOrganizationRedisKeyPrefix() + RedisKeyRegistry.getRedisPrefix("userPolicies") + user.getUserName(); 
    }

    protected void publishPolicy(String policyId) {
        // String concatenation turns a null organization into the text "null", so the message
        // reads like "bob,p1,null".
        handler.getRedisClient().publish("com.adobe.amp.pubsup.configuration_change", 28,
                user.getUserName() + "," + policyId + "," + user.getProfile().getOrganizationName());
    }

    protected String getOrganizationRedisKeyPrefix() {

        String organizationName = user.getProfile().getOrganizationName();
        // A null organization name gives an empty prefix rather than a leading ":".
        if (organizationName != null) {
            return organizationName + ":";
        }
        return "";
    }

}
