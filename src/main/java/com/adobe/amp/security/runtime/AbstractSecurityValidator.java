/*
 * Collects shared checks that concrete validators chain to authorize a runtime call: classifying a
 * subscription's status, finding the subscription for a client id, recognizing a publisher's
 * tryout client id, confirming the owning publisher account, and matching the resource's required
 * scope against the subscription's scopes. The helpers read and write the ResolvedResourceMetadata
 * passed in, which carries the resolved subscription, service owner, scope and blocked flag
 * between steps. Each rejection is a SecurityException, and lookups go through the two services
 * returned by the getters.
 */
package com.adobe.amp.security.runtime;

import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.api.ApiScope;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.SecurityException;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityValidator;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.util.SecurityUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractSecurityValidator implements SecurityValidator {
    private static final Logger LOGGER = LogManager.getLogger();

    private ResourceConfigService resourceConfigService;
    private SecurityService securityService;

    private static final String WAITING_SUBSCRIPTION = Messages.getString("AbstractSecurityValidator.notapproved");
    private static final String REJECTED_SUBSCRIPTION = Messages.getString("AbstractSecurityValidator.revoked");

    /**
     * Accepts only an account that exists, is enabled and holds the publisher role. With debug
     * logging on, the conditions are tested one by one so that the first failing reason is logged.
     * Otherwise they are combined in one expression that gives the same result. A user-store
     * failure is logged and becomes a server error rather than false.
     */
    protected boolean isValidPublisher(String ownerId) throws SecurityException {
        UserAccount account = null;
        try {
            account = getSecurityService().getPortalUserStore(null).getUser(ownerId, true);
        } catch (UserAccountException e) {
            LOGGER.error(Messages.getString("AbstractSecurityValidator.0") + ownerId, e); //$NON-NLS-1$
            throw SecurityException.getServerError();
        }
        if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
            if (account == null) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AbstractSecurityValidator.invalidtryout"), ownerId); //$NON-NLS-1$
                return false;
            } else if (!account.getAccountEnabled()) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AbstractSecurityValidator.inactivepublisher"), ownerId); //$NON-NLS-1$
                return false;
            } else if (!SecurityUtils.isPublisher(account)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AbstractSecurityValidator.nopublisherrole"), ownerId); //$NON-NLS-1$
                return false;
            } else {
                return true;
            }
        } else {
            return account != null && account.getAccountEnabled() && SecurityUtils.isPublisher(account);
        }
    }

    /**
     * Compares the status ignoring case: "subscribed" returns the subscription, "waiting" throws
     * not-approved, and any other non-null status, such as "rejected", throws revoked. A null
     * subscription or a null status returns null, meaning no subscription rather than an error.
     */
    protected ApiUserSubscription getValidSubscription(ApiUserSubscription subscription) throws SecurityException {
        if (subscription != null && subscription.getStatus() != null) {
            String status = subscription.getStatus();
            if (status.equalsIgnoreCase("subscribed")) { //$NON-NLS-1$
                return subscription;
            } else if (status.equalsIgnoreCase("waiting")) { //$NON-NLS-1$
                LOGGER.debug(WAITING_SUBSCRIPTION);
                throw new SecurityException(WAITING_SUBSCRIPTION);
            } else {
                LOGGER.debug(REJECTED_SUBSCRIPTION);
                throw new SecurityException(REJECTED_SUBSCRIPTION);
            }
        }
        return null;
    }

    // returns null if isPublisherTryout is true
    protected ApiUserSubscription getValidSubscriptionByClientId(String clientId, ResolvedResourceMetadata metaData) throws SecurityException {
        // Returns the valid subscription of a registered application, returns null only for a
        // publisher tryout client id, and throws in every other case.
        ResourceConfigService resourceConfigService = getResourceConfigService();
        ApiUserApplication application = resourceConfigService.getApplication(clientId);
        if (application != null) {
            // The subscription is read back from metaData on the next step, so this resolution
            // must come first.
            getResourceConfigService().resolveSubscriptionByClientId(metaData, clientId);
            ApiUserSubscription subscription = getValidSubscription(metaData.getSubscription());
            if (subscription == null) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AbstractSecurityValidator.appnopermission"), //$NON-NLS-1$
                        metaData.getName());
                throw new SecurityException(Messages.getString("AbstractSecurityValidator.unauthorizedapp"));
            }
            // Reached only with a valid subscription; a blocked application still fails with 403.
            if (metaData.isAppBlocked()) {
                throw new SecurityException(403, Messages.getString("AbstractSecurityValidator.appblocked")); //$NON-NLS-1$
            }
            return subscription;
        } else {
            // With no registered application, the id may be the owner's tryout client id. metaData
            // records that, and the null return lets callers skip scope checks.
            if (isPublisherTryout(metaData, clientId)) {
                metaData.setPublisherTryout(true);
                return null;
            } else {
                LOGGER.info(Messages.getString("AbstractSecurityValidator.invalidclientid"), clientId); //$NON-NLS-1$
                throw new SecurityException(Messages.getString("AbstractSecurityValidator.invalidappId")); //$NON-NLS-1$
            }
        }
    }

    /**
     * True only when the service has an owner id, that owner resolves to an ApiUser in the
     * service's organization, the client id equals its tryout client id, and isValidPublisher
     * accepts the owner. A null owner id returns false without any lookup.
     */
    protected boolean isPublisherTryout(ResolvedResourceMetadata metaData, String clientId) throws SecurityException {
        String ownerId = metaData.getServiceMetadata().getOwnerid();
        if (ownerId != null) {
            ApiUser publisher = getResourceConfigService().getApiUser(metaData.getServiceMetadata().getOrganization(), ownerId);
            if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AppKeyValidator.istryout")); //$NON-NLS-1$
            }
            if (publisher != null && clientId.equals(publisher.getTryoutClientId()) && isValidPublisher(ownerId)) {
                if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                    LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AppKeyValidator.tryoutkeyinfo")); //$NON-NLS-1$
                }
                return true;
            } else {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AppKeyValidator.novalidtryout")); //$NON-NLS-1$
            }
        }
        return false;
    }

    public SecurityService getSecurityService() {
        return securityService;
    }

    public ResourceConfigService getResourceConfigService() {
        return resourceConfigService;
    }

    /**
     * Passes when the resource requires no scope. Otherwise the composed name must be in the
     * subscription's scope list, and a null list fails like one that lacks it. The subscription
     * must be non-null, since its scopes are read unconditionally.
     */
    protected void checkApplicationScopes(ApiUserSubscription subscription, ResolvedResourceMetadata metaData) throws SecurityException {
        String requiredScopeName = getScopeName(metaData);
        if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY) && requiredScopeName != null) {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AbstractSecurityValidator.currentscopeinfo"), //$NON-NLS-1$
                    metaData.getResourcePath(), requiredScopeName);
        }
        List<String> subscriptionScopes = subscription.getScopesList();
        if (requiredScopeName != null && (subscriptionScopes == null || !subscriptionScopes.contains(requiredScopeName))) {
            LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AbstractSecurityValidator.noappscope"), requiredScopeName); //$NON-NLS-1$
            throw new SecurityException(Messages.getString("AbstractSecurityValidator.noappscope1")); //$NON-NLS-1$
        }
    }

    /**
     * Joins the API name and the scope name with an underscore, so API "orders" with scope "read"
     * gives "orders_read"; no scope gives null.
     */
    protected String getScopeName(ResolvedResourceMetadata metaData) {
        ApiScope requiredScope = metaData.getScope();
        if (requiredScope != null) {
            return metaData.getApiId().getApiName() + "_" + requiredScope.getName();
        }
        return null;
    }
}
