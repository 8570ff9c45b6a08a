package com.adobe.amp.oauth2.auth;

import com.adobe.amp.spi.models.user.ApiUserSubscription;

import java.util.List;
import java.util.Set;

/**
 * Knows the scopes an OAuth2 client may ask for.
 */
public interface OAuth2ScopeAuthorizer {

    /**
     * The text shown to the user for the scope on the consent page.
     */
    String getScopeDescription(String scope);

    /**
     * Learns the scopes of the subscriptions, and returns them.
     */
    Set<String> loadScopes(List<ApiUserSubscription> subscriptions);
}
