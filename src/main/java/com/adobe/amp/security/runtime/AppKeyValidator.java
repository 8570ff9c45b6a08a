/*
 * Authenticates a request by its API key. The key is resolved to a subscription through the
 * resource config service and accepted if that subscription is active, or else accepted if it
 * equals the service owner's publisher tryout key. On success the key is stored on the metadata;
 * every rejection is a SecurityException.
 */
package com.adobe.amp.security.runtime;

import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.CredentialSource;
import com.adobe.amp.spi.security.Credentials;
import com.adobe.amp.spi.security.SecurityException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppKeyValidator extends AbstractSecurityValidator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One shared instance, returned by getCredentialSource whatever metadata is passed.
     */
    private CredentialSource CredentialSource = new CredentialSource(true, true, true, "api_key");

    @Override
    public void validate(Credentials credentials, ResolvedResourceMetadata metaData) throws SecurityException {

        String appKey = credentials.getCredential();

        // A null, empty or whitespace-only key is rejected with 400 before any lookup.
        if (appKey == null || appKey.trim().equals("")) { //$NON-NLS-1$
            throw new SecurityException(400, Messages.getString("AppKeyValidator.noapikey")); //$NON-NLS-1$
        }

        getResourceConfigService().resolveSubscription(metaData, appKey);

        // A waiting or revoked subscription throws here, so only a missing subscription reaches
        // the tryout fallback.
        ApiUserSubscription subscription = getValidSubscription(metaData.getSubscription());
        if (subscription == null) {
            // check whether it is a publisher tryout key
            if (!isPublisherTryOutSubscription(appKey, metaData)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AppKeyValidator.invalidapikey"), appKey); //$NON-NLS-1$
                throw new SecurityException(401, Messages.getString("AppKeyValidator.invalidapikey1")); //$NON-NLS-1$
            }
            metaData.setPublisherTryout(true);
        }
        // Checked for tryout keys as well as subscribed ones, after either path has succeeded.
        if (metaData.isAppBlocked()) {
            throw new SecurityException(403, Messages.getString("AbstractSecurityValidator.appblocked")); //$NON-NLS-1$
        }
        // Set last, so the key is recorded on metaData only when every check has passed.
        metaData.setApiKey(appKey);
    }

    /**
     * Uses the same owner lookup as isPublisherTryout, but compares the key with the publisher's
     * tryout key instead of a tryout client id. A null owner id returns false.
     */
    public boolean isPublisherTryOutSubscription(String appKey, ResolvedResourceMetadata metaData) throws SecurityException {
        String ownerId = metaData.getServiceMetadata().getOwnerid();
        if (ownerId != null) {
            ApiUser publisher = getResourceConfigService().getApiUser(metaData.getServiceMetadata().getOrganization(), ownerId);
            if (LOGGER.isDebugEnabled(DebugMarkers.RUNTIME_SECURITY)) {
                LOGGER.debug(DebugMarkers.RUNTIME_SECURITY, Messages.getString("AppKeyValidator.istryout")); //$NON-NLS-1$
            }
            if (publisher != null && appKey.equals(publisher.getTryoutkey()) && isValidPublisher(ownerId)) {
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

    @Override
    public CredentialSource getCredentialSource(ResolvedResourceMetadata metadata) {
        return CredentialSource;
    }

    @Override
    public String getAuthIdentifier() {
        return "apiKey";
    }
}
