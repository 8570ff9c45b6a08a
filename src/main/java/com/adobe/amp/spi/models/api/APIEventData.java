/*
 * Carries an API's metadata together with a set of application ids. The one-argument constructor
 * leaves the ids null. Both values are stored and returned by reference, so later changes by the
 * caller show through.
 */
package com.adobe.amp.spi.models.api;

import java.util.Set;

public class APIEventData {
    private ApiMetadata apiMetadata;
    private Set<String> applicationIds;

    public APIEventData(ApiMetadata apiMetadata) {
        this.apiMetadata = apiMetadata;
    }

    public APIEventData(ApiMetadata apiMetadata, Set<String> applicationIds) {
        this.apiMetadata = apiMetadata;
        this.applicationIds = applicationIds;
    }

    public ApiMetadata getApiMetadata() {
        return apiMetadata;
    }

    public void setApiMetadata(ApiMetadata apiMetadata) {
        this.apiMetadata = apiMetadata;
    }

    public Set<String> getApplicationIds() {
        return applicationIds;
    }

    public void setApplicationIds(Set<String> applicationIds) {
        this.applicationIds = applicationIds;
    }
}
