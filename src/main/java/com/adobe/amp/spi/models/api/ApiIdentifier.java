/*
 * An immutable key for an API version, made of organization, API name and version. It is compared
 * field by field, so it can serve as a map key or a set entry.
 */
package com.adobe.amp.spi.models.api;

import java.util.Objects;

/**
 * Names an API version within its organization.
 */
public class ApiIdentifier {

    private final String organization;
    private final String apiName;
    private final String version;

    public ApiIdentifier(String organization, String apiName, String version) {
        this.organization = organization;
        this.apiName = apiName;
        this.version = version;
    }

    public String getOrganization() {
        return organization;
    }

    public String getApiName() {
        return apiName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApiIdentifier)) {
            return false;
        }
        ApiIdentifier other = (ApiIdentifier) obj;
        // Objects.equals lets any part be null, so two ids with a null organization and the same
        // name and version are equal.
        return Objects.equals(organization, other.organization) && Objects.equals(apiName, other.apiName)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal ids give equal hash codes.
        return Objects.hash(organization, apiName, version);
    }

    @Override
    public String toString() {
        // For example "default:orders:1.0"; a null part prints as "null".
        return organization + ":" + apiName + ":" + version;
    }
}
