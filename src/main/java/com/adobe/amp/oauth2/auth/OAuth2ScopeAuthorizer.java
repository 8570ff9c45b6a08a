package com.adobe.amp.oauth2.auth;

/**
 * Knows the scopes an OAuth2 client may ask for.
 */
public interface OAuth2ScopeAuthorizer {

    /**
     * The text shown to the user for the scope on the consent page.
     */
    String getScopeDescription(String scope);
}
