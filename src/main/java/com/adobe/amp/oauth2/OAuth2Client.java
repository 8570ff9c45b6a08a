/*
 * Carries, next to the standard CXF client data, the helpers the OAuth2 server uses for this
 * client (scope authorizer, authenticator, approval manager and auth provider) and two tryout
 * flags. The helpers are transient, so only the CXF data and the flags go into a serialized
 * client. clone() gives a copy whose list and property collections are separate from this
 * client's, while the helpers stay shared between the two.
 */
package com.adobe.amp.oauth2;

import com.adobe.amp.oauth2.auth.OAuth2ApprovalManager;
import com.adobe.amp.oauth2.auth.OAuth2AuthProvider;
import com.adobe.amp.oauth2.auth.OAuth2Authenticator;
import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.cxf.rs.security.oauth2.common.Client;

/**
 * An OAuth2 client of the gateway, with what signs its users in, what decides on the scopes it
 * asks for and whether it stands for an API tryout.
 */
public class OAuth2Client extends Client implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: a deserialized client has this and the three helpers below as null until they are
     * set again.
     */
    private transient OAuth2ScopeAuthorizer scopeAuthorizer;
    private transient OAuth2Authenticator authenticator;
    private transient OAuth2ApprovalManager approvalManager;
    private transient OAuth2AuthProvider authProvider;
    private boolean subscriberTryout;
    private boolean publisherTryout;

    public OAuth2ScopeAuthorizer getScopeAuthorizer() {
        return scopeAuthorizer;
    }

    public void setScopeAuthorizer(OAuth2ScopeAuthorizer scopeAuthorizer) {
        this.scopeAuthorizer = scopeAuthorizer;
    }

    public OAuth2Authenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(OAuth2Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public OAuth2ApprovalManager getApprovalManager() {
        return approvalManager;
    }

    public void setApprovalManager(OAuth2ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }

    public OAuth2AuthProvider getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(OAuth2AuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    public boolean isSubscriberTryout() {
        return subscriberTryout;
    }

    public void setSubscriberTryout(boolean subscriberTryout) {
        this.subscriberTryout = subscriberTryout;
    }

    public boolean isPublisherTryout() {
        return publisherTryout;
    }

    public void setPublisherTryout(boolean publisherTryout) {
        this.publisherTryout = publisherTryout;
    }

    /**
     * A copy whose lists and properties can change without changing this client.
     */
    @Override
    public OAuth2Client clone() {
        try {
            // Copies the fields as they are, so the helper references and tryout flags are shared;
            // the collections are replaced next.
            OAuth2Client clone = (OAuth2Client) super.clone();
            // Fresh lists, so adding a redirect URI, grant type or scope to the clone leaves this
            // client's lists unchanged.
            clone.setRedirectUris(new LinkedList<>(getRedirectUris()));
            clone.setAllowedGrantTypes(new LinkedList<>(getAllowedGrantTypes()));
            clone.setRegisteredScopes(new LinkedList<>(getRegisteredScopes()));
            clone.setProperties(new HashMap<>(getProperties()));
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this is not expected; it is rethrown unchecked so
            // clone() needs no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
