package com.adobe.amp.oauth2;

import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;

import org.apache.cxf.rs.security.oauth2.common.Client;

/**
 * An OAuth2 client of the gateway, with what decides on the scopes it asks for.
 */
public class OAuth2Client extends Client {

    private static final long serialVersionUID = 1L;

    private transient OAuth2ScopeAuthorizer scopeAuthorizer;

    public OAuth2ScopeAuthorizer getScopeAuthorizer() {
        return scopeAuthorizer;
    }

    public void setScopeAuthorizer(OAuth2ScopeAuthorizer scopeAuthorizer) {
        this.scopeAuthorizer = scopeAuthorizer;
    }
}
