package com.adobe.amp.oauth2.auth;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;

import java.util.List;

/**
 * Signs in the users of the clients whose APIs take their users from one kind of source: a user
 * store, or a SAML identity provider.
 */
public interface OAuth2AuthProvider {

    /**
     * Whether this provider can sign in the users of the application for these subscriptions.
     */
    boolean canAuthenticate(List<ApiUserSubscription> subscriptions, ApiUserApplication application);

    OAuth2Authenticator getAuthenticator(OAuth2Client client);

    OAuth2ScopeAuthorizer getScopeAuthorizer(OAuth2Client client);

    List<String> getSupportedGrantTypes(ApiUserApplication application);

    OAuth2ApprovalManager getApprovalManager(OAuth2Client client);

    /**
     * Completes the client for the subscriptions once the rest is set.
     */
    void loadApplication(List<ApiUserSubscription> subscriptions, OAuth2Client client);
}
