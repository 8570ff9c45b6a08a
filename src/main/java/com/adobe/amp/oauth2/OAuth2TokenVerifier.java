package com.adobe.amp.oauth2;

import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.apache.cxf.rs.security.oauth2.provider.OAuthDataProvider;

/**
 * Looks up the access tokens the OAuth2 server granted, for the API calls that bring them. There
 * is one once the OAuth2 server has started.
 */
public class OAuth2TokenVerifier {

    private static volatile OAuth2TokenVerifier instance;

    private final OAuthDataProvider dataProvider;

    public OAuth2TokenVerifier(OAuthDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        instance = this;
    }

    /**
     * Null until the OAuth2 server has started.
     */
    public static OAuth2TokenVerifier getInstance() {
        return instance;
    }

    /**
     * Null when the token is unknown, revoked or expired.
     */
    public ServerAccessToken getAccessToken(String tokenKey) {
        return dataProvider.getAccessToken(tokenKey);
    }
}
