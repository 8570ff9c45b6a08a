package com.adobe.amp.oauth2;

/**
 * Finds the OAuth2 clients of the gateway by client id.
 */
public interface OAuth2ClientProvider {

    /**
     * Null when no client has this id.
     */
    OAuth2Client getClient(String clientId);

    void setClient(OAuth2Client client);

    OAuth2Client removeClient(String clientId);
}
