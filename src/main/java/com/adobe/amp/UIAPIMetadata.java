package com.adobe.amp;

import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.security.SecurityService;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * An API as the portal's API page reads it: its metadata, at the top level of the JSON.
 */
public class UIAPIMetadata {
    @JsonUnwrapped
    private final ApiMetadata apiMetadata;

    public UIAPIMetadata(ApiMetadata apiMetadata, ResourceConfigService resourceConfigService, SecurityService securityService) {
        this.apiMetadata = apiMetadata;
    }

    public ApiMetadata getApiMetadata() {
        return apiMetadata;
    }
}
