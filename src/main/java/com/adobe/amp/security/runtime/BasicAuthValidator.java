/*
 * Authenticates HTTP Basic credentials for a registered client. The client id must be present, the
 * Authorization value must split into a user name and password, and the client's subscription must
 * be valid and carry the resource's scope. The user must then authenticate against the user store
 * selected in the metadata and hold every role the scope requires. A publisher tryout client id
 * skips the subscription scope check but not user authentication. On success the metadata records
 * the authenticated user name.
 */
package com.adobe.amp.security.runtime;

import com.adobe.amp.security.util.AuthorizationUtils;
import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.api.ApiScope;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.CredentialSource;
import com.adobe.amp.spi.security.Credentials;
import com.adobe.amp.spi.security.SecurityException;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.UserRole;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicAuthValidator extends AbstractSecurityValidator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Per-validator instances, returned by the two source getters regardless of metadata.
     */
    private CredentialSource credentialSource = new CredentialSource(false,false, true, "Authorization");
    private CredentialSource applicationIdSource = new CredentialSource(true,true, true, "clientid");

    @Override
    public void validate(Credentials credentials, ResolvedResourceMetadata metaData) throws SecurityException {
        String clientId = credentials.getApplicationIdentifier();

        // A missing client id ends in a 400 before the credentials are parsed.
        if (clientId != null) {
            if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.noclientid"), clientId); //$NON-NLS-1$
            }
            String[] userPwdPair = AuthorizationUtils.getBasicUserNamePassword(credentials.getCredential());
            // Malformed credentials are rejected with 400 before any subscription or user-store
            // lookup.
            if (userPwdPair==null || userPwdPair.length != 2) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.nousernamepass")); //$NON-NLS-1$
                throw new SecurityException(400, Messages.getString("BasicAuthValidator.nousernamepassuser"));
            }

            ApiUserSubscription subscription = getValidSubscriptionByClientId(clientId, metaData);
            // getValidSubscriptionByClientId returns null only on the tryout path and throws for
            // every other failure.
            if (subscription != null) { // can be null if its a tryout
                checkApplicationScopes(subscription, metaData);
            }

            // The store id comes from metaData, and the user name is recorded only after
            // validateUser succeeds.
            if (validateUser(metaData.getUserStoreSelected(), userPwdPair[0], userPwdPair[1], metaData.getScope())) {
                metaData.setCurrentUserName(userPwdPair[0]);
                return;
            }

            throw new RuntimeException(Messages.getString("BasicAuthValidator.unauthorizedscope"));

        } else {

            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.noclientidlog"));
            throw new SecurityException(400, Messages.getString("BasicAuthValidator.invalidapp"));
        }

    }

    /**
     * Returns true or throws, never false. A null store id, or a store that is absent or disabled,
     * gives a server error; a failed login gives an authentication error; missing roles give an
     * unauthorized-user error. Roles are checked only when the scope exists and lists roles;
     * otherwise a successful login is enough.
     */
    protected boolean validateUser(String storeId, String userName, String password, ApiScope requiredScope) throws SecurityException {
        if (storeId != null) {
            ReadOnlyUserStore basicUserStore = getSecurityService().getUserStore(storeId);
            if (basicUserStore != null && !basicUserStore.isDisabled()) {
                boolean checkRoles = requiredScope != null && requiredScope.getRoles() != null;
                List<UserRole> userRoles = authenticateAndGetRoles(basicUserStore, userName, password, checkRoles);

                if (checkRoles) {
                    List<String> requiredRoleIds = Utils.getRoleIds(requiredScope.getRoles());

                    boolean valid = hasRoles(userRoles, requiredRoleIds);

                    if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                        logRoleReq(userRoles, requiredRoleIds, userName, valid);
                    }

                    if (!valid) {
                        throw new SecurityException(Messages.getString("BasicAuthValidator.unauthorizeduser"));
                    }
                }
                // Reached when authentication succeeded and either no roles were required or all
                // of them were held.
                return true;
            } else {
                if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                    if (basicUserStore == null) {
                        LOGGER.debug(Messages.getString("BasicAuthValidator.nouserstore"), storeId); //$NON-NLS-1$
                    } else {
                        LOGGER.debug(Messages.getString("BasicAuthValidator.disableduserstore"), //$NON-NLS-1$
                                storeId, basicUserStore.getUserStoreName(), userName);
                    }
                }
                throw SecurityException.getServerError();
            }
        } else {
            LOGGER.debug(Messages.getString("BasicAuthValidator.invaliduserstoreconfig"));
            throw SecurityException.getServerError();
        }
    }

    /**
     * Authenticates first, then fetches roles by the returned uid only when asked, returning null
     * otherwise. Account errors become an authentication-failure SecurityException, while a store
     * service error becomes a RuntimeException, so it is not reported as a credential problem.
     */
    private List<UserRole> authenticateAndGetRoles(ReadOnlyUserStore store, String userName, String password, boolean getRoles) throws SecurityException {
        try {
            String uid = store.AuthenticateUser(userName, password);
            // A store may answer a wrong password with no user instead of an exception.
            if (uid == null) {
                throw new SecurityException(Messages.getString("BasicAuthValidator.authfail"));
            }
            if (!getRoles) {
                return null;
            }
            return store.getUserRoles(uid);
        } catch (UserAccountException e) {
            // Account errors are logged only at debug level and reported as a plain authentication
            // failure.
            if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.authfaillog"), e);
            }
            throw new SecurityException(Messages.getString("BasicAuthValidator.authfail"));
        } catch (UserStoreServiceException e) {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.autherror"), e);
            throw new RuntimeException(Messages.getString("BasicAuthValidator.internalerror"));
        }
    }

    /**
     * Removes each required id that some user role matches; the result is true only when none
     * remain. With required ids [admin, editor] and user roles admin and viewer, editor stays and
     * the result is false. The list is changed in place, so logRoleReq afterwards sees only the
     * unmatched ids.
     */
    private boolean hasRoles(List<UserRole> userRoles, List<String> requiredRoleIds) {
        for (UserRole userRole : userRoles) {
            if (requiredRoleIds.contains(userRole.getUniqueId())) {
                requiredRoleIds.remove(userRole.getUniqueId());
            }
        }
        return (requiredRoleIds.size() == 0);
    }

    /**
     * Debug-only trace of the user's roles, the required role ids and the outcome. A null or empty
     * role list logs the no-roles message instead.
     */
    private void logRoleReq(List<UserRole> userRoles, List<String> requiredRoleIds, String userName, boolean valid) {
        LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.foundroles"));
        if (userRoles != null && userRoles.size() > 0) {
            userRoles.stream().forEach(role -> LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, role));
        } else {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.norolesuser"), userName);
        }

        LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.requiredroles"));
        requiredRoleIds.stream().forEach(roleId -> LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, roleId));

        if (valid) {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.authsuccessroles"), userName);
        } else {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("BasicAuthValidator.unauthorizedinvalidrole"), userName);
        }
    }

    @Override
    public CredentialSource getCredentialSource(ResolvedResourceMetadata metadata) {
        return credentialSource;
    }

    @Override
    public CredentialSource getApplicationIdSource(ResolvedResourceMetadata metaData){
        return this.applicationIdSource;
    }
    @Override
    public String getAuthIdentifier() {
        return "basicAuth";
    }
}
