package com.adobe.amp.runtime.publish;

import com.adobe.amp.spi.core.ContextNameAlreadyExistsException;
import com.adobe.amp.spi.models.api.ApiMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The published APIs of one organization: service name to version to API, and context name to
 * service name. An API without a context is reached by its name, and one without a version is
 * kept under "".
 */
public class ApiServiceContainer {

    private final Map<String, Map<String, ApiMetadataAndResourceMapping>> services = new ConcurrentHashMap<>();
    private final Map<String, String> contextVsService = new ConcurrentHashMap<>();

    /**
     * Adds or replaces a version; a replaced version keeps its subscriptions. A context name that
     * another service of this organization uses is refused.
     */
    public synchronized void setApiService(ApiMetadata metadata) {
        String context = metadata.getContext() != null ? metadata.getContext() : metadata.getName();
        String owner = contextVsService.get(context);
        if (owner != null && !owner.equals(metadata.getName())) {
            throw new ContextNameAlreadyExistsException(context);
        }
        contextVsService.put(context, metadata.getName());
        ApiMetadataAndResourceMapping mapping = new ApiMetadataAndResourceMapping(metadata);
        ApiMetadataAndResourceMapping replaced = services.computeIfAbsent(metadata.getName(), name -> new ConcurrentHashMap<>())
                .put(version(metadata.getApiVersion()), mapping);
        if (replaced != null) {
            replaced.getAllSusbcriptions().forEach(mapping::addSubscription);
        }
    }

    public synchronized void removeApiService(String serviceName, String version) {
        Map<String, ApiMetadataAndResourceMapping> versions = services.get(serviceName);
        if (versions != null) {
            versions.remove(version(version));
            if (versions.isEmpty()) {
                services.remove(serviceName);
                contextVsService.values().removeIf(serviceName::equals);
            }
        }
    }

    /**
     * The version marked default, else the one created last; null for an unknown service.
     */
    public ApiMetadataAndResourceMapping getApiMetadataByService(String serviceName) {
        Map<String, ApiMetadataAndResourceMapping> versions = services.get(serviceName);
        ApiMetadataAndResourceMapping latest = null;
        if (versions != null) {
            for (ApiMetadataAndResourceMapping mapping : versions.values()) {
                if (mapping.getApiMetadata().getIsDefault()) {
                    return mapping;
                }
                if (latest == null || mapping.getApiMetadata().getCreatetime() > latest.getApiMetadata().getCreatetime()) {
                    latest = mapping;
                }
            }
        }
        return latest;
    }

    public ApiMetadataAndResourceMapping getApiMetadataByService(String serviceName, String version) {
        Map<String, ApiMetadataAndResourceMapping> versions = services.get(serviceName);
        return versions == null ? null : versions.get(version(version));
    }

    /**
     * A null version (none in the request URI) gives the service's default version.
     */
    public ApiMetadataAndResourceMapping getApiMetadataByContextName(String contextName, String version) {
        String serviceName = contextVsService.get(contextName);
        if (serviceName == null) {
            return null;
        }
        return version == null ? getApiMetadataByService(serviceName) : getApiMetadataByService(serviceName, version);
    }

    public List<String> getAllServices() {
        return new ArrayList<>(services.keySet());
    }

    public List<ApiMetadata> getAllApiMetadataForAService(String serviceName) {
        List<ApiMetadata> apis = new ArrayList<>();
        Map<String, ApiMetadataAndResourceMapping> versions = services.get(serviceName);
        if (versions != null) {
            versions.values().forEach(mapping -> apis.add(mapping.getApiMetadata()));
        }
        return apis;
    }

    private String version(String version) {
        return version == null ? "" : version;
    }
}
