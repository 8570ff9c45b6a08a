package com.adobe.amp.spi.models.api;

/**
 * The lifecycle states of an API; the status is the text stored in the API's metadata.
 */
public enum ApiLifecycleEnum {
    DRAFT(ApiConstants.LIFECYCLE_DRAFT),
    PUBLISHED(ApiConstants.LIFECYCLE_PUBLISHED),
    DEPRECATED(ApiConstants.LIFECYCLE_DEPRECATED),
    RETIRED(ApiConstants.LIFECYCLE_RETIRED);

    private final String status;

    ApiLifecycleEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
