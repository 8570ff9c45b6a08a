/*
 * Resolves OAuth2 clients for API "try out" requests, which are recognized only when the raw query
 * string begins with the tryout flag. getClient builds a synthetic publisher client from a tryout
 * client id and the API named by the organization, name and version query parameters.
 * validateForTryout adapts an already registered client, turning it into a subscriber tryout copy
 * when its owning account may use the API's tryout tier. Both paths pass through _addCallBackURLs,
 * which adds a portal callback URL and grant type derived from response_type. That method also
 * stores the result as a request attribute, so later calls in the same request return the stored
 * client directly.
 */
package com.adobe.amp.oauth2.impl;

import com.adobe.amp.oauth2.OAuth2AuthRepository;
import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.OAuth2Constants;
import com.adobe.amp.oauth2.auth.OAuth2AuthProvider;
import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;
import com.adobe.amp.oauth2.auth.userstore.UserStoreUtils;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.util.QueryStringUtils;
import com.adobe.amp.spi.util.Utils;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class TryoutOAuth2ClientProvider {

    /**
     * Query parameter names read by getAPIMetadata; all three must be present, or no API is
     * resolved.
     */
    public static final String APIMVERSION = "__apimversion";
    public static final String APIMAPINAME = "__apimapiname";
    public static final String APIMORG = "__apimorg";
    /**
     * Matched as a prefix of the whole query string, so the flag must be the first parameter:
     * "__apimtryout=true&x=1" qualifies, "x=1&__apimtryout=true" does not.
     */
    public static final String TRYOUT_PARAM = "__apimtryout=true";
    /**
     * Request attribute key written by _addCallBackURLs; getClient and validateForTryout return
     * its value when set instead of rebuilding.
     */
    private static final String TRY_OUT_OAUTH2_CLIENT = "tryOutOauth2Client";
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private ResourceConfigService resourceConfigService;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private OAuth2AuthRepository authRepository;

    private final Logger log = LogManager.getLogger(TryoutOAuth2ClientProvider.class);

    /**
     * Relative paths appended to the portal base URL by generateRedirectUrl; the setters at the
     * end can replace them.
     */
    private String oAuth2TokenFlowHtmlLocation = "portal/html/oauth2-implicit-tryout.html";
    private String oAuth2CodeFlowHtmlLocation = "portal/html/oauth2-code-tryout.html";
    /**
     * Tier an API must define before subscribers may try it; also the tier placed on the synthetic
     * publisher subscription.
     */
    public static final String TRYOUTPLAN = "TRY OUT";

    /**
     * Returns null when the request is not a tryout, the API or publisher checks fail, or the user
     * store throws (the exception is only logged).
     */
    public OAuth2Client getClient(String clientId) {
        if (isTryout()) {
            try {
                // A client stored earlier in this request is returned without comparing its id to
                // clientId.
                if (request.getAttribute(TRY_OUT_OAUTH2_CLIENT) != null) {
                    return (OAuth2Client)request.getAttribute(TRY_OUT_OAUTH2_CLIENT);
                }
                Map<String, Deque<String>> queryParams = QueryStringUtils.parseQueryString(request.getQueryString());
                OAuth2Client oAuth2Client = getPublisherTryoutOAuth2Client(clientId, queryParams);
                if (oAuth2Client == null) {
                    return null;
                }
                // The publisher client has its publisher tryout flag set, so addCallBackURLs
                // modifies it in place and returns the same instance.
                addCallBackURLs(oAuth2Client, queryParams);
                return oAuth2Client;
            } catch (UserAccountException e) {
                log.error(e);
            }
        }
        return null;
    }

    /**
     * Outside a tryout the argument is returned as is; inside one the result may be a different
     * instance (a clone), so callers must use the return value.
     */
    public OAuth2Client validateForTryout(OAuth2Client oAuth2Client) {
        if (isTryout()) {
            if (request.getAttribute(TRY_OUT_OAUTH2_CLIENT) != null) {
                return (OAuth2Client)request.getAttribute(TRY_OUT_OAUTH2_CLIENT);
            }
            Map<String, Deque<String>> queryParams = QueryStringUtils.parseQueryString(request.getQueryString());
            return addCallBackURLs(oAuth2Client, queryParams);
        }
        return oAuth2Client;
    }

    protected boolean isTryout() {
        String queryString = request.getQueryString();
        return queryString != null && queryString.startsWith(TRYOUT_PARAM);
    }

    /**
     * Existing tryout clients are updated in place; other clients get a flagged clone only if the
     * owner passes the subscriber checks; otherwise the input is returned untouched and nothing is
     * stored on the request.
     */
    protected OAuth2Client addCallBackURLs(OAuth2Client oAuth2Client, Map<String, Deque<String>> queryParams) {
        if (oAuth2Client.isPublisherTryout() || oAuth2Client.isSubscriberTryout()) {
            _addCallBackURLs(oAuth2Client, queryParams);
        } else if (isTryoutAllowedForSubscriber(oAuth2Client, queryParams)) {
            // the tryout settings are applied to a copy so the passed-in client stays unchanged
            OAuth2Client clone = oAuth2Client.clone();
            clone.setSubscriberTryout(true);
            _addCallBackURLs(clone, queryParams);
            return clone;
        }
        return oAuth2Client;
    }

    /**
     * Example: with response_type=code, the redirect is the portal base URL plus the code-flow
     * page, and "authorization_code" is added to the grant types. An absent or unrecognized
     * response_type adds nothing, yet the client is still stored on the request.
     */
    protected void _addCallBackURLs(OAuth2Client oAuth2Client, Map<String, Deque<String>> queryParams) {
        String redirectUrl = generateRedirectUrl(queryParams);
        if (redirectUrl != null) {
            // Works on a fresh list, so the client's current list is replaced only when the URL
            // was actually missing; duplicates are never added.
            List<String> tryOutCallBackUrls = oAuth2Client.getRedirectUris() != null ?
                    new LinkedList<>(oAuth2Client.getRedirectUris()) : new LinkedList<>();
            if (!tryOutCallBackUrls.contains(redirectUrl)) {
                tryOutCallBackUrls.add(redirectUrl);
                oAuth2Client.setRedirectUris(tryOutCallBackUrls);
            }
            // in case the client has been registered for a different grant type (implicit only for example),
            // this will add the required grant type based on the client tryout query parameters.
            String requiredGrantType = getRequiredGrantTypeForTryout(queryParams);
            // The allowed grant type list is read without a null check and extended in place, so
            // it must be non-null and modifiable.
            if (requiredGrantType != null && !oAuth2Client.getAllowedGrantTypes().contains(requiredGrantType)) {
                oAuth2Client.getAllowedGrantTypes().add(requiredGrantType);
            }
        }
        request.setAttribute(TRY_OUT_OAUTH2_CLIENT, oAuth2Client);
    }

    /**
     * Generate the client data for the publishers tryout flow
     *
     * @param clientId    client id from the tryout client parameter
     * @param queryParams query parameters
     * @return the client with provided api scopes, or null if the request is not a valid publisher tryout
     * @throws UserAccountException internal error accessing the backing user store
     */
    protected OAuth2Client getPublisherTryoutOAuth2Client(String clientId, Map<String, Deque<String>> queryParams)
            throws UserAccountException {

        // Resolution chain: API metadata, then that API organization's user store, then the
        // account holding this tryout client id; any null link yields null.
        ApiMetadata apiMetadata = getAPIMetadata(queryParams);

        if (apiMetadata != null) {
            PortalUserStore portalUserStore = securityService.getPortalUserStore(apiMetadata.getOrganization());
            if (portalUserStore != null) {
                final PortalUserAccount userAccount = portalUserStore.getUserByTryoutClientId(clientId);
                // The account must be enabled, hold the publisher role and own the API.
                if (userAccount != null && userAccount.getAccountEnabled()
                        && isValidPublisherAndAPIOwner(apiMetadata, portalUserStore, userAccount)) {
                    return getPublisherTryoutOAuth2Client(userAccount, apiMetadata);
                }
            }
        }
        return null;
    }

    /**
     * Take the client provided api parameters and check if the api is valid and the subscriber enabled.
     *
     * @param oauth2Client the client to be validated
     * @param queryParams  the client provided params
     * @return true if this is a valid tryout request
     */
    protected boolean isTryoutAllowedForSubscriber(OAuth2Client oauth2Client, Map<String, Deque<String>> queryParams) {
        ApiMetadata apiMetadata = getAPIMetadata(queryParams);

        if (apiMetadata != null) {
            // The client id identifies an application; its owner is loaded from the user store of
            // the application's organization.
            final ApiUserApplication application = resourceConfigService.getApplication(oauth2Client.getClientId());
            if (application != null) {
                PortalUserStore portalUserStore = securityService.getPortalUserStore(application.getOrganization());
                if (portalUserStore != null) {
                    try {
                        PortalUserAccount userAccount = (PortalUserAccount)
                                portalUserStore.getUser(application.getOwnerId());
                        return isValidSubscriberForTryout(apiMetadata, portalUserStore, userAccount);
                    } catch (UserAccountException e) {
                        // A user store failure is logged and treated as not allowed.
                        log.error(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the first value of each parameter when repeated; returns null if any is missing, and
     * the lookup itself may also return null.
     */
    protected ApiMetadata getAPIMetadata(Map<String, Deque<String>> queryParams) {
        if (queryParams.containsKey(APIMAPINAME) && queryParams.containsKey(APIMVERSION)
                && queryParams.containsKey(APIMORG)) {
            String organization = queryParams.get(APIMORG).getFirst();
            String apiName = queryParams.get(APIMAPINAME).getFirst();
            String apiVersion = queryParams.get(APIMVERSION).getFirst();

            ApiIdentifier apiIdentifier = new ApiIdentifier(organization, apiName, apiVersion);
            return resourceConfigService.getApiMetaData(apiIdentifier);
        }
        return null;
    }

    protected boolean isValidPublisherAndAPIOwner(ApiMetadata apiMetaData, PortalUserStore portalUserStore,
                                                  PortalUserAccount userAccount) {
        // The owner id must equal the user name exactly, and the role id list must contain
        // "publisher".
        return (apiMetaData != null
                && UserStoreUtils.getRoleIds(portalUserStore, userAccount.getUserName()).contains("publisher") &&
                apiMetaData.getOwnerid().equals(userAccount.getUserName()));
    }

    protected boolean isValidSubscriberForTryout(ApiMetadata apiMetaData, PortalUserStore portalUserStore,
                                                 PortalUserAccount userAccount) {
        // Covers the null account that getUser can hand back as well as disabled accounts.
        if (userAccount == null || !userAccount.getAccountEnabled()) {
            return false;
        }
        // All three must hold: the API has a TRY OUT tier, its visibility is "public" (any case)
        // or one the account has, and the account holds the subscriber role.
        return apiMetaData.getTier(TRYOUTPLAN) != null
                && (apiMetaData.getVisibility().equalsIgnoreCase("public")
                || userAccount.hasVisibility(apiMetaData.getVisibility()))
                && UserStoreUtils.getRoleIds(portalUserStore, userAccount.getUserName()).contains("subscriber");
    }


    /**
     * Gives the client all grant types, the account's tryout credentials and the API's selected
     * store name; the auth provider is chosen by the API's user store type and is used without a
     * null check, so the repository must return one.
     */
    private OAuth2Client getPublisherTryoutOAuth2Client(PortalUserAccount userAccount, ApiMetadata apiMetadata) {
        OAuth2Client oauth2Client = new OAuth2Client();
        oauth2Client.setPublisherTryout(true);
        oauth2Client.setClientId(userAccount.getTryOutClientId());
        oauth2Client.setAllowedGrantTypes(OAuth2Constants.OAUTH2_ALL_GRANT_TYPES);
        oauth2Client.setClientSecret(userAccount.getTryOutClientSecret());
        oauth2Client.getProperties().put("storename", apiMetadata.getOauthuserstoreselected());
        OAuth2AuthProvider authProvider = authRepository.getProvider(apiMetadata.getUserstoretype());
        oauth2Client.setAuthProvider(authProvider);
        oauth2Client.setAuthenticator(authProvider.getAuthenticator(oauth2Client));
        OAuth2ScopeAuthorizer scopeAuthorizer = authProvider.getScopeAuthorizer(oauth2Client);
        if (scopeAuthorizer != null) {
            // Scopes are loaded as if the API owner held a TRY OUT subscription to this API.
            Set<String> scopes = scopeAuthorizer.loadScopes(Collections.singletonList(getDummyTryoutSubscription(apiMetadata)));
            // A null or empty scope set leaves the registered scopes unset, but the authorizer is
            // still attached.
            if (scopes != null && scopes.size() > 0) {
                oauth2Client.setRegisteredScopes(new LinkedList<>(scopes));
            }
            oauth2Client.setScopeAuthorizer(scopeAuthorizer);
        }
        // Example: API "Orders" version "v1" gives the name "Orders - v1".
        oauth2Client.setApplicationName(apiMetadata.getName() + " - " + apiMetadata.getApiVersion());
        return oauth2Client;
    }

    /**
     * Generates the Subscription information for the API tryout
     */
    private ApiUserSubscription getDummyTryoutSubscription(ApiMetadata metadata) {
        // Owner and target organizations are both the API's organization, and the subscribing user
        // is the API owner.
        ApiUserSubscription subscription = new ApiUserSubscription();
        subscription.setApiname(metadata.getName());
        subscription.setVersion(metadata.getApiVersion());
        subscription.setTier(TRYOUTPLAN);
        subscription.setOwnerOrganization(metadata.getOrganization());
        subscription.setTargetOrganization(metadata.getOrganization());
        subscription.setUser(metadata.getOwnerid());
        if (metadata.getScopes() != null) {
            // Each scope is prefixed with the API name: API "orders" with scope "read" yields
            // "orders_read".
            final List<String> collect =
                    metadata.getScopes().stream().map(apiScope ->
                            metadata.getName() + "_" + apiScope.getName())
                                    .collect(Collectors.toList());
            subscription.setScopes(collect.toArray(new String[collect.size()]));
        }
        return subscription;
    }

    /**
     * "token" maps to the implicit-flow page and "code" to the code-flow page, both compared
     * ignoring case; anything else gives null.
     */
    private String generateRedirectUrl(Map<String, Deque<String>> queryParams) {
        if (queryParams.containsKey("response_type")) {
            String responseType = queryParams.get("response_type").getFirst();
            String redirectLocation = "token".equalsIgnoreCase(responseType) ? oAuth2TokenFlowHtmlLocation :
                    ("code".equalsIgnoreCase(responseType) ? oAuth2CodeFlowHtmlLocation : null);
            if (redirectLocation != null) {
                return Utils.getPortalBaseURL(configService.getCoreConfig(), true) + redirectLocation;
            }
        }
        return null;
    }

    /**
     * Mirrors generateRedirectUrl: "token" needs "implicit" and "code" needs "authorization_code";
     * other values need nothing.
     */
    private String getRequiredGrantTypeForTryout(Map<String, Deque<String>> queryParams) {
        if (queryParams.containsKey("response_type")) {
            String responseType = queryParams.get("response_type").getFirst();
            return "token".equalsIgnoreCase(responseType) ? "implicit" :
                    ("code".equalsIgnoreCase(responseType) ? "authorization_code" : null);
        }
        return null;
    }

    /**
     * Overrides the implicit-flow page path used when response_type is "token".
     */
    public void setoAuth2TokenFlowHtmlLocation(String oAuth2TokenFlowHtmlLocation) {
        this.oAuth2TokenFlowHtmlLocation = oAuth2TokenFlowHtmlLocation;
    }

    /**
     * Overrides the code-flow page path used when response_type is "code".
     */
    public void setoAuth2CodeFlowHtmlLocation(String oAuth2CodeFlowHtmlLocation) {
        this.oAuth2CodeFlowHtmlLocation = oAuth2CodeFlowHtmlLocation;
    }
}
