package com.adobe.amp.spi.models.api;

/**
 * The OAuth2 grant types an API may allow, named as OAuth2 names them.
 */
public enum OAuth2GrantTypes {
    authorization_code, client_credentials, implicit, password
}
