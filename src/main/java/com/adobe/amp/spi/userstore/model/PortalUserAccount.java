package com.adobe.amp.spi.userstore.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A portal user: the account, the publisher's try-out key, client id and secret, and the API
 * visibilities the user may see besides public APIs.
 */
public class PortalUserAccount extends UserAccount {

    private String tryOutApiKey;
    private String tryOutClientId;
    private String tryOutClientSecret;

    /**
     * Null means not set, so an update leaves the stored visibility as it is.
     */
    private Set<APIVisibility> visibility;

    public String getTryOutApiKey() {
        return tryOutApiKey;
    }

    public void setTryOutApiKey(String tryOutApiKey) {
        this.tryOutApiKey = tryOutApiKey;
    }

    public String getTryOutClientId() {
        return tryOutClientId;
    }

    public void setTryOutClientId(String tryOutClientId) {
        this.tryOutClientId = tryOutClientId;
    }

    public String getTryOutClientSecret() {
        return tryOutClientSecret;
    }

    public void setTryOutClientSecret(String tryOutClientSecret) {
        this.tryOutClientSecret = tryOutClientSecret;
    }

    public Set<APIVisibility> getVisibility() {
        return visibility;
    }

    public void setVisibility(Set<APIVisibility> visibility) {
        this.visibility = visibility;
    }

    public boolean hasVisibility(APIVisibility apiVisibility) {
        return visibility != null && visibility.contains(apiVisibility);
    }

    /**
     * Takes an API's visibility as it is stored, such as "intranet"; unknown values give false.
     */
    public boolean hasVisibility(String apiVisibility) {
        return visibility != null && visibility.stream().anyMatch(v -> v.name().equalsIgnoreCase(apiVisibility));
    }

    /**
     * The stored form: lower-case names joined by commas, such as "intranet,partner". Null when
     * not set, empty when set to none.
     */
    @JsonIgnore
    public String getVisibilityString() {
        if (visibility == null) {
            return null;
        }
        return visibility.stream().map(v -> v.name().toLowerCase()).collect(Collectors.joining(","));
    }

    /**
     * Reads the stored form back; null or blank clears the visibility.
     */
    public void setVisibilityFromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            visibility = null;
            return;
        }
        Set<APIVisibility> parsed = EnumSet.noneOf(APIVisibility.class);
        Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .forEach(s -> parsed.add(APIVisibility.valueOf(s.toUpperCase())));
        visibility = parsed;
    }
}
