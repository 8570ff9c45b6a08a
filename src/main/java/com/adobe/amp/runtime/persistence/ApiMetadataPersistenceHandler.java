/*
 * Persists API metadata, logos and organizations through one RedisPersistenceHandler built from
 * the given service. The API methods keep the organization's set of API names in step with each
 * API's hash of versions. The organization methods keep the organizations hash in step with the
 * domain index, removing a stale domain entry before the organization is saved again. Keys for
 * APIs and logos carry the organization prefix, but the two organization hashes do not.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.multitenancy.bean.Organization;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the published APIs and the organizations. Per organization (its key prefix first), the set
 * "config:apis:" names the APIs, and the hash "config:metadata:&lt;api&gt;" holds each version of
 * one API, by version ("" for none). An API logo is kept as bytes under
 * "apiMetaDataLogo:&lt;api&gt;_&lt;version&gt;". The hash "organizations" holds each organization
 * by name, and "organization:domains" its name by its domain in lower case.
 */
public class ApiMetadataPersistenceHandler {

    private static final String ORGANIZATIONS = "organizations";
    private static final String ORGANIZATION_DOMAINS = "organization:domains";

    /**
     * Wraps the Redis service given to the constructor; every read and write here goes through it.
     */
    private final RedisPersistenceHandler redisHandler;

    public ApiMetadataPersistenceHandler(RedisService redisService) {
        redisHandler = new RedisPersistenceHandler(redisService);
    }

    public void saveApi(String organization, String apiName, String version, ApiMetadata metadata) {
        redisHandler.getRedisClient().addToSet(getApisKey(organization), apiName);
        // A null version is stored under the empty field, and fetchApi maps null the same way, so
        // it finds the entry again.
        redisHandler.saveConfigObjectAsHash(getApiKey(organization, apiName), version == null ? "" : version, metadata);
    }

    public ApiMetadata fetchApi(String organization, String apiName, String version) {
        return redisHandler.fetchConfigObjectHash(getApiKey(organization, apiName), version == null ? "" : version,
                ApiMetadata.class);
    }

    public List<ApiMetadata> fetchAllversions(String organization, String apiName) {
        return new ArrayList<>(redisHandler.fetchConfigObjectAsHash(getApiKey(organization, apiName), ApiMetadata.class).values());
    }

    public Set<String> getAllApis(String organization) {
        return redisHandler.getRedisClient().getSet(getApisKey(organization));
    }

    /**
     * The API is dropped from the organization's set with its last version.
     */
    public void deleteApi(String organization, String apiName, String version) {
        String key = getApiKey(organization, apiName);
        // The version is passed on unchanged here, so a null version is not turned into the empty
        // field as save and fetch do.
        redisHandler.deleteConfigObjectHash(key, version);
        if (redisHandler.getRedisClient().getHashSize(key) == 0) {
            redisHandler.getRedisClient().deleteFromSet(getApisKey(organization), apiName);
        }
    }

    /**
     * All versions of an API of the default organization.
     */
    public void deleteAllVersions(String apiName) {
        // Removes the whole hash key, so every version goes at once, and then removes the name
        // from the default organization's set.
        redisHandler.deleteConfigObjectString(getApiKey(null, apiName));
        redisHandler.getRedisClient().deleteFromSet(getApisKey(null), apiName);
    }

    public void saveApiLogo(String organization, String apiName, String apiVersion, byte[] imageData) {
        // Stored as raw bytes under a byte-array key rather than as a config object; the key joins
        // name and version with an underscore, so API "pets" version "v2" ends in "pets_v2".
        redisHandler.getRedisClient().setBytes(getLogoKey(organization, apiName, apiVersion).getBytes(), imageData);
    }

    public void deleteApiLogo(String organization, String apiName, String apiVersion) {
        redisHandler.getRedisClient().delete(getLogoKey(organization, apiName, apiVersion).getBytes());
    }

    /**
     * A new, changeable set of the stored organization names; "default" is not among them.
     */
    public Set<String> getOrganizationsNames() {
        return new HashSet<>(redisHandler.getRedisClient().getHashFields(ORGANIZATIONS));
    }

    public Set<String> getOrganizationDomains() {
        return redisHandler.getRedisClient().getHashFields(ORGANIZATION_DOMAINS);
    }

    public List<Organization> getOrganizations() {
        return new ArrayList<>(redisHandler.fetchConfigObjectAsHash(ORGANIZATIONS, Organization.class).values());
    }

    public Organization getOrganization(String organizationName) {
        return redisHandler.fetchConfigObjectHash(ORGANIZATIONS, organizationName, Organization.class);
    }

    public String getOrganizationFromDomain(String domain) {
        // The domain is lower-cased as in saveOrganization, so "Example.COM" and "example.com"
        // find the same organization.
        return redisHandler.getRedisClient().getHashField(ORGANIZATION_DOMAINS, domain.toLowerCase());
    }

    /**
     * The administrator's account is not stored, only the user name.
     */
    public void saveOrganization(Organization organization) {
        Organization stored;
        try {
            // Working on a clone lets the account be cleared for storage while the caller's object
            // keeps it.
            stored = (Organization) organization.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        stored.setUserAccount(null);
        redisHandler.saveConfigObjectAsHash(ORGANIZATIONS, stored.getOrganizationName(), stored);
        // The domain index maps the lower-cased domain to the name; a domain already mapped to
        // another organization is overwritten.
        redisHandler.getRedisClient().setHashField(ORGANIZATION_DOMAINS, stored.getOrganizationDomain().toLowerCase(),
                stored.getOrganizationName());
    }

    /**
     * Fields left null in the change keep their stored value.
     */
    public void updateOrganization(Organization organization, Organization existingOrganization) {
        if (organization.getOrganizationDomain() != null) {
            // The old domain's mapping is removed before the new domain is set, so the old domain
            // stops resolving; saveOrganization then writes the new mapping.
            redisHandler.getRedisClient().deleteHashFields(ORGANIZATION_DOMAINS,
                    existingOrganization.getOrganizationDomain().toLowerCase());
            existingOrganization.setOrganizationDomain(organization.getOrganizationDomain());
        }
        if (organization.getOrganizationDisplayName() != null) {
            existingOrganization.setOrganizationDisplayName(organization.getOrganizationDisplayName());
        }
        if (organization.getUserName() != null) {
            existingOrganization.setUserName(organization.getUserName());
        }
        // Unlike the fields above, the disabled flag is always copied from the change.
        existingOrganization.setDisabled(organization.isDisabled());
        saveOrganization(existingOrganization);
    }

    public void deleteOrganization(Organization organization) {
        redisHandler.deleteConfigObjectHash(ORGANIZATIONS, organization.getOrganizationName());
        // Both entries go: the stored organization and its lower-cased domain mapping.
        redisHandler.getRedisClient().deleteHashFields(ORGANIZATION_DOMAINS, organization.getOrganizationDomain().toLowerCase());
    }

    private String getApisKey(String organization) {
        // Every key starts with the organization's prefix, which keeps each organization's APIs
        // and logos apart; deleteAllVersions passes null for the default organization.
        return MultitenancyConstants.getOrganizationPrefix(organization) + RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.ALL_APIMETADATA);
    }

    private String getApiKey(String organization, String apiName) {
        return MultitenancyConstants.getOrganizationPrefix(organization) + RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.APIMETADATA)
                + apiName;
    }

    private String getLogoKey(String organization, String apiName, String apiVersion) {
        return MultitenancyConstants.getOrganizationPrefix(organization) + RedisKeyRegistry.APIMETADATA_LOGO + ":" + apiName + "_"
                + apiVersion;
    }
}
