/*
 * Authenticates a request by the Bearer access token in its Authorization credential. The token is
 * looked up through the shared verifier, then checked against the resource's allowed grant types,
 * the client's subscription and the resource's required scope. The resolved metadata is then
 * filled with the caller's login, the token key and, optionally, the serialized token info. Each
 * failed check throws SecurityException, so the order of steps in validate decides which error a
 * request sees first. Metadata is written only after every check has passed.
 */
package com.adobe.amp.security.runtime;

import com.adobe.amp.oauth2.OAuth2TokenVerifier;
import com.adobe.amp.oauth2.OAuth2Utils;
import com.adobe.amp.security.util.AuthorizationUtils;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.api.OAuth2GrantTypes;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.CredentialSource;
import com.adobe.amp.spi.security.Credentials;
import com.adobe.amp.spi.security.SecurityException;

import java.util.LinkedList;
import java.util.List;

import org.apache.cxf.rs.security.oauth2.common.OAuthPermission;
import org.apache.cxf.rs.security.oauth2.common.ServerAccessToken;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OAuth2TokenValidator extends AbstractSecurityValidator {
    private static final Logger LOGGER  = LogManager.getLogger();
    /**
     * A single CredentialSource naming the Authorization header is shared by all instances and
     * returned for every resource, whatever metadata is passed.
     */
    private static CredentialSource credentialSource = new CredentialSource(false, false, true, "Authorization");

    @Override
    public void validate(Credentials credential, ResolvedResourceMetadata metaData) throws SecurityException {
        // Without a verifier instance no token can be checked at all, so the request fails with a
        // server error rather than an authentication error.
        OAuth2TokenVerifier verifier = OAuth2TokenVerifier.getInstance();
        if (verifier != null) {
            // A null pair means the credential holds no Bearer token and is treated as a malformed
            // request; element 1 holds the token text handed to the verifier.
            String[] accessTokenPair = AuthorizationUtils.getPair(credential.getCredential(), "Bearer");
            if (accessTokenPair != null) {
                ServerAccessToken accessToken = verifier.getAccessToken(accessTokenPair[1]);
                // A token the verifier cannot resolve comes back as null and is rejected as
                // invalid.
                if (accessToken != null) {
                    validateGrantType(metaData, accessToken);
                    // The subscription is looked up by the token's client id, and application
                    // scopes are checked only when one is found, while the token's own scope check
                    // below always runs.
                    ApiUserSubscription subscription  = getValidSubscriptionByClientId(accessToken.getClient().getClientId(), metaData);
                    if(subscription != null){
                        checkApplicationScopes(subscription, metaData);
                    }
                    validateScopes(metaData, accessToken);
                    // Runs last so the metadata changes only for a request that passed every
                    // check.
                    populateMetadata(metaData, accessToken);
                } else {
                    LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("OAuth2TokenValidator.expired"), accessToken);
                    throw new SecurityException(Messages.getString("OAuth2TokenValidator.invalid"));
                }
            } else {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("OAuth2TokenValidator.missingheader"), credential.getCredential());
                throw SecurityException.getBadRequestError();
            }
        } else {
            throw SecurityException.getServerError();
        }

    }

    @Override
    public CredentialSource getCredentialSource(ResolvedResourceMetadata metadata) {
        return OAuth2TokenValidator.credentialSource;
    }

    /**
     * Throws unless the token's grant type string exactly matches an OAuth2GrantTypes constant
     * name (valueOf is case-sensitive) and that constant is among the resource's allowed grant
     * types.
     */
    protected void validateGrantType(ResolvedResourceMetadata metaData, ServerAccessToken accessToken)
            throws SecurityException {
        // A grant type outside OAuth2GrantTypes, such as refresh_token, counts as none.
        OAuth2GrantTypes grantType = null;
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the token carries no grant type; both leave grantType null.
        try {
            grantType = OAuth2GrantTypes.valueOf(accessToken.getGrantType());
        } catch (IllegalArgumentException | NullPointerException e) {
            // not an API grant type
        }
        if (grantType == null || !metaData.getGrantTypes().contains(grantType)) {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY,
                    Messages.getString("OAuth2TokenValidator.invalidgranttype"), accessToken.getGrantType());
            throw new SecurityException(Messages.getString("OAuth2TokenValidator._invalidgranttype"));
        }
    }

    protected void validateScopes(ResolvedResourceMetadata metaData, ServerAccessToken accessToken)
            throws SecurityException {
        // A null scope name means the resource requires no scope, so any token passes this step.
        String requiredScopeName = this.getScopeName(metaData);
        if (requiredScopeName != null) {
            if (hasScope(accessToken, requiredScopeName)) {
                return;
            }
            if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY,
                        Messages.getString("OAuth2TokenValidator.noscope"), requiredScopeName);
            }
            throw new SecurityException(Messages.getString("OAuth2TokenValidator.unauthorized"));
        }
    }

    /**
     * Scope names are compared exactly; a token whose permission list is null converts to null and
     * fails.
     */
    private boolean hasScope(ServerAccessToken accessToken, String requiredScope){
        List<String> givenScopes = convertPermissionsToScopes(accessToken.getScopes());
        if (givenScopes != null && givenScopes.contains(requiredScope)) {
            if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY,
                        Messages.getString("OAuth2TokenValidator.authsuccess"), requiredScope);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when permissions is null, so callers must check for null;
     * an empty list gives an empty list. Permissions "read" and "write" become ["read", "write"]
     * in the same order.
     */
    public static List<String> convertPermissionsToScopes(List<OAuthPermission> permissions) {
        if (permissions != null) {
            List<String> scopes = new LinkedList<String>();
            for (OAuthPermission permission : permissions) {
                scopes.add(permission.getPermission());
            }
            return scopes;
        }
        return null;
    }

    /**
     * The token key is always stored, but the login is set only when the token has a subject.
     */
    protected void populateMetadata(ResolvedResourceMetadata metaData, ServerAccessToken accessToken) {
        if(accessToken.getSubject() != null) {
            metaData.setCurrentUserName(accessToken.getSubject().getLogin());
        }
        metaData.setOauth2Token(accessToken.getTokenKey());
        if (metaData.isForwardOAuth2TokenInfo()) {
            // A serialization failure is only logged at debug level, so the request still proceeds
            // without token info.
            try {
                metaData.setOauth2TokenInfo(OAuth2Utils.getSerializedTokenInfo(accessToken));
            } catch (Exception e) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY,
                        "Unable to forward tokeninfo to endpoint", e);
            }
        }
    }

    @Override
    public String getAuthIdentifier() {
        return "oauth2";
    }

}
