/*
 * Indexes a published API version's resources by path when built, and keeps a concurrent set of
 * subscriptions that callers add and remove later.
 */
package com.adobe.amp.runtime.publish;

import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.user.ApiUserSubscription;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A published API version: its metadata, its resources by resource path, and the subscriptions to
 * it.
 */
public class ApiMetadataAndResourceMapping {

    private final ApiMetadata apiMetadata;
    private final Map<String, ResourceServiceData> resources = new ConcurrentHashMap<>();
    /**
     * The concurrent collections allow reads and subscription changes from several threads at
     * once; resources are added only in the constructor.
     */
    private final Set<ApiUserSubscription> subscriptions = ConcurrentHashMap.newKeySet();

    public ApiMetadataAndResourceMapping(ApiMetadata apiMetadata) {
        this.apiMetadata = apiMetadata;
        if (apiMetadata.getResources() != null) {
            for (ApiResource resource : apiMetadata.getResources()) {
                // Two resources with the same path leave only the later one, and metadata without
                // resources gives an empty map.
                resources.put(resource.getResourcePath(), new ResourceServiceData(apiMetadata, resource));
            }
        }
    }

    public ApiMetadata getApiMetadata() {
        return apiMetadata;
    }

    /**
     * Null when the API has no resource with this path, such as "/items".
     */
    public ResourceServiceData getResourceServiceData(String resourcePath) {
        return resources.get(resourcePath);
    }

    public Collection<ApiUserSubscription> getAllSusbcriptions() {
        // The live set is returned, not a copy; iterating it does not throw when subscriptions
        // change meanwhile.
        return subscriptions;
    }

    public void addSubscription(ApiUserSubscription subscription) {
        subscriptions.add(subscription);
    }

    public void removeSusbcription(ApiUserSubscription subscription) {
        subscriptions.remove(subscription);
    }
}
