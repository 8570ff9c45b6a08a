/*
 * Keeps one publisher's policies in two places. Storage, through the persistence handler, holds
 * every policy's data. The in-memory map holds the policies built from that data by the provider
 * of each category. Every change writes storage first and then rebuilds or drops the in-memory
 * entry, so lookups through getPolicy see only built policies.
 */
package com.adobe.amp.policies;

import com.adobe.amp.spi.policies.Policy;
import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyManager;
import com.adobe.amp.spi.policies.PolicyPersistenceHandler;
import com.adobe.amp.spi.policies.PolicyProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One publisher's policies, kept by the persistence handler and built by the provider of their
 * category. A policy of a category no provider offers is kept in storage but not built.
 */
public class PolicyManagerImpl implements PolicyManager {

    private final PolicyPersistenceHandler persistenceHandler;
    /**
     * Maps policy id to built policy. It is concurrent because lookups during calls can overlap
     * with changes.
     */
    private final Map<String, Policy> policies = new ConcurrentHashMap<>();

    public PolicyManagerImpl(PolicyPersistenceHandler persistenceHandler) {
        this.persistenceHandler = persistenceHandler;
        // Every stored policy is built at construction. Those of a category without a provider are
        // left out.
        persistenceHandler.loadPolicies().forEach(this::build);
    }

    @Override
    public String addPolicy(PolicyData policyData) {
        // A random UUID gives each new policy its id, so callers never supply one.
        String policyId = UUID.randomUUID().toString();
        persistenceHandler.createPolicy(policyId, policyData);
        build(policyId, policyData);
        return policyId;
    }

    @Override
    public Policy getPolicy(String policyId) {
        return policies.get(policyId);
    }

    @Override
    public void updatePolicy(String policyId, PolicyData policyData) {
        persistenceHandler.updatePolicy(policyId, policyData);
        // Rebuilding replaces the old instance. If the new category has no provider, the old
        // instance is dropped.
        build(policyId, policyData);
    }

    @Override
    public Policy deletePolicy(String policyId) {
        persistenceHandler.deletePolicy(policyId);
        return policies.remove(policyId);
    }

    @Override
    public Map<String, PolicyData> getPoliciesByCategory(String categoryKey) {
        // This reads storage, not the built map, so policies without a provider are listed too. A
        // null or empty category key returns them all.
        Map<String, PolicyData> stored = persistenceHandler.loadPolicies();
        if (categoryKey != null && !categoryKey.isEmpty()) {
            stored.values().removeIf(policyData -> !categoryKey.equals(policyData.getCategory()));
        }
        return stored;
    }

    @Override
    public void reloadPolicy(String policyId) {
        PolicyData policyData = persistenceHandler.getPolicy(policyId);
        // A policy gone from storage is dropped from memory as well.
        if (policyData == null) {
            policies.remove(policyId);
        } else {
            build(policyId, policyData);
        }
    }

    @Override
    public void removeAllPolicies(boolean deleteFromStorage) {
        // With false, only the built map is cleared, and storage is untouched.
        if (deleteFromStorage) {
            persistenceHandler.deleteAllPolicies();
        }
        policies.clear();
    }

    private void build(String policyId, PolicyData policyData) {
        PolicyProvider provider = policyCategoriesMap.get(policyData.getCategory());
        if (provider != null) {
            policies.put(policyId, provider.createPolicy(policyData));
        } else {
            policies.remove(policyId);
        }
    }
}
