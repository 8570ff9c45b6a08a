package com.adobe.amp.oauth2;

import com.adobe.amp.oauth2.auth.OAuth2AuthProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * The auth providers by the user store type of an API ("userstore" or "saml", see
 * OAuth2Constants), whatever its case.
 */
public class OAuth2AuthRepository {

    private final Map<String, OAuth2AuthProvider> providers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void setProviders(Map<String, OAuth2AuthProvider> providers) {
        this.providers.putAll(providers);
    }

    /**
     * Null when no provider serves this type.
     */
    public OAuth2AuthProvider getProvider(String userStoreType) {
        return userStoreType == null ? null : providers.get(userStoreType);
    }
}
