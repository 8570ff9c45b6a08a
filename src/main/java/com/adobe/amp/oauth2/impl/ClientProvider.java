/*
 * Keeps an in-memory map from client id to OAuth2Client, built from the applications,
 * subscriptions and API metadata held by ResourceConfigService. After Spring sets the fields,
 * afterPropertiesSet registers for four resource types and loads every application. From then on,
 * notify rebuilds, flags or removes entries as those resources change, and API changes are
 * reloaded on a pool of ten threads. Each load finds the user store type shared by an
 * application's subscribed APIs and asks the matching OAuth2AuthProvider whether it can
 * authenticate them. It then assembles a client with that provider's authenticator, scope
 * authorizer, grant types and approval manager. Lookups go through TryoutOAuth2ClientProvider,
 * which handles unknown ids and checks known clients for try out.
 */
package com.adobe.amp.oauth2.impl;

import com.adobe.amp.oauth2.OAuth2AuthRepository;
import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.OAuth2ClientProvider;
import com.adobe.amp.oauth2.auth.OAuth2AuthProvider;
import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.events.ResourceConfigEvent;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceEventType;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceType;
import com.adobe.amp.spi.listeners.ResourceConfigListener;
import com.adobe.amp.spi.models.api.APIEventData;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientProvider implements OAuth2ClientProvider,
        ResourceConfigListener, InitializingBean, DisposableBean {

    @Autowired
    private ResourceConfigService resourceConfigService;

    @Autowired
    private OAuth2AuthRepository authRepository;

    @Autowired
    private TryoutOAuth2ClientProvider tryoutOAuth2ClientProvider;

    /**
     * Written by event threads and pool threads and read by lookups, so it is concurrent. An entry
     * exists only for an application whose subscriptions resolved to an auth provider that
     * accepted them.
     */
    private Map<String, OAuth2Client> oAuthClients = new ConcurrentHashMap<String, OAuth2Client>();

    /**
     * Runs the reloads triggered by API events off the caller's thread. destroy shuts it down,
     * which lets submitted tasks finish but accepts no new ones.
     */
    private ExecutorService apiMetadataChangeThreadpool = Executors
            .newFixedThreadPool(10);

    @Override
    public void destroy() throws Exception {
        apiMetadataChangeThreadpool.shutdown();
    }

    @Override
    public OAuth2Client getClient(String clientId) {
        // For a known id, the client is passed to validateForTryout and that method's result is
        // returned in its place. An unknown id is resolved entirely by the try-out provider.
        OAuth2Client oAuth2Client = oAuthClients.get(clientId);
        if (oAuth2Client == null) {
            // Checking if it is tryOutClient.
            return tryoutOAuth2ClientProvider.getClient(clientId);
        } else {
            // Validating the known client for tryOut.
            return tryoutOAuth2ClientProvider
                    .validateForTryout(oAuth2Client);
        }
    }

    public void notify(ResourceConfigEvent event) {
        ResourceType resourceType = event.getResourceType();
        ResourceEventType eventType = event.getEventType();
        switch (resourceType) {
            case APPLICATION:
                // The event data is cast before the event type is checked, so every APPLICATION
                // event must carry an ApiUserApplication, DELETE included.
                ApiUserApplication application = (ApiUserApplication) event
                        .getEventData();
                if (eventType == ResourceEventType.ADD) {
                    loadApplication(application);
                } else if (eventType == ResourceEventType.UPDATE) {
                    // An update reloads from getOldEventData, not from getEventData.
                    loadApplication((ApiUserApplication) event.getOldEventData());
                } else { // DELETE
                    // Reached by any event type other than ADD and UPDATE; removing an absent id
                    // does nothing.
                    oAuthClients.remove(application.getClientId());
                }
                break;
            case SUBSCRIPTION:
                ApiUserSubscription subscription = (ApiUserSubscription) event
                        .getEventData();
                // The subscription's owner organization and user locate the owning ApiUser, whose
                // application with the subscribed name is reloaded. A missing user or application
                // leaves the map unchanged.
                ApiUser user = resourceConfigService.getApiUser(
                        subscription.getOwnerOrganization(),
                        subscription.getUser());
                if (user != null) {
                    application = user.getApplication(subscription
                            .getApplicationName());
                    if (application != null) {
                        // The try-out flag is true only for the tier exactly "TRY OUT", compared
                        // case-sensitively. Any later reload through loadApplication(application)
                        // sets it back to false.
                        loadApplication(application,
                                "TRY OUT".equals(subscription.getTier()));
                    }
                }
                break;
            case API:
                // UPDATE looks up the subscribed applications by API id at this moment, while
                // DELETE takes the ids carried in the event. Other API event types are ignored.
                if (eventType == ResourceEventType.UPDATE) {
                    ApiMetadata metadata = (ApiMetadata) event.getEventData();
                    if (metadata != null) {
                        Set<String> applicationsSubscribed = this.resourceConfigService
                                .getApplicationIdsSubscribed(metadata
                                        .getApiId());
                        // Hands the reload to the thread pool, so notify returns before the
                        // clients are rebuilt.
                        notify(applicationsSubscribed);
                    }
                } else if (eventType == ResourceEventType.DELETE) {
                    // metadata was deleted, find all applications which were
                    // subscribed for this API and send a notification to reload
                    // them.
                    Set<String> applicationsSubscribed = ((APIEventData) event
                            .getEventData()).getApplicationIds();
                    notify(applicationsSubscribed);
                }
                break;
        }

    }

    private void notify(Set<String> applicationsSubscribed) {
        apiMetadataChangeThreadpool.submit(new Callable<Void>() {
            public Void call() throws Exception {
                // A null or empty id set makes the task a no-op. Ids whose application is no
                // longer found are skipped, so their current entries stay as they are.
                if (applicationsSubscribed != null
                        && applicationsSubscribed.size() > 0) {
                    for (String clientId : applicationsSubscribed) {
                        ApiUserApplication application = resourceConfigService
                                .getApplication(clientId);
                        if (application != null) {
                            // Reloads run with the try-out flag false.
                            loadApplication(application);
                        }
                    }
                }
                return null;
            }
        });

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // APIUSER is registered too, but notify's switch has no APIUSER case, so those events
        // change nothing here.
        this.resourceConfigService.registerListener(this,
                new ResourceConfigEvent(
                        ResourceConfigEvent.ResourceType.APPLICATION));
        this.resourceConfigService.registerListener(this,
                new ResourceConfigEvent(
                        ResourceConfigEvent.ResourceType.SUBSCRIPTION));
        this.resourceConfigService.registerListener(this,
                new ResourceConfigEvent(ResourceConfigEvent.ResourceType.API));
        this.resourceConfigService.registerListener(this,
                new ResourceConfigEvent(ResourceConfigEvent.ResourceType.APIUSER));
        // Loading happens after registration, so a change during the initial load can trigger its
        // own reload of the same application.
        loadApplications();
    }

    protected void loadApplications() {
        Set<ApiUserApplication> applications = resourceConfigService
                .getAllApplications();
        if (applications != null && applications.size() > 0) {
            for (ApiUserApplication application : applications) {
                loadApplication(application);
            }
        }
    }

    /**
     * Result of getOAuth2Subscriptions: the subscriptions whose API has a user store type,
     * together with that one shared type.
     */
    private static class Pair {

        List<ApiUserSubscription> subscriptions;
        String userAuthType;

        Pair(List<ApiUserSubscription> subscriptions, String userAuthType) {
            this.subscriptions = subscriptions;
            this.userAuthType = userAuthType;
        }

    }

    protected void loadApplication(ApiUserApplication application) {
        loadApplication(application, false);
    }

    protected void loadApplication(ApiUserApplication application,
            boolean subscriberTryout) {
        // Applications without a client id are skipped and leave the map untouched.
        String clientId = application.getClientId();
        if (clientId != null) {
            Pair subscriptionPair = getOAuth2Subscriptions(application);
            if (subscriptionPair != null) {
                OAuth2Client oAuth2Client = getClient(application,
                        subscriptionPair);
                // When the auth provider is missing or refuses, getClient returns null and any
                // earlier entry for this id stays in the map.
                if (oAuth2Client != null) {
                    oAuth2Client.setSubscriberTryout(subscriberTryout);
                    oAuthClients.put(clientId, oAuth2Client);
                }
            } else {
                // With no usable subscriptions, or with mixed user store types, the client is
                // dropped and the application's grant types and scopes are emptied to match.
                oAuthClients.remove(clientId);
                application.setAllowedGrantTypes(new ArrayList<String>());
                application.setRegisteredScopes(new HashSet<String>());
            }
        }
    }

    protected Pair getOAuth2Subscriptions(ApiUserApplication application) {
        Set<ApiUserSubscription> subscriptions = application
                .getSubscriptions();
        // Example: APIs typed "saml", untyped (no metadata or a null type) and "SAML" give a Pair
        // of the two typed subscriptions with type "saml", compared ignoring case. Adding an API
        // typed "userstore" makes the method return null at once.
        if (subscriptions != null && subscriptions.size() > 0) {
            // determine if all subscribed API's have the same user auth type.
            List<ApiUserSubscription> oauthSubscriptions = new LinkedList<ApiUserSubscription>();
            String userStoreType = null;
            for (ApiUserSubscription subscription : subscriptions) {
                // get api corresponding to this subscription.
                ApiMetadata apiMetaData = resourceConfigService.getApiMetaData(
                        subscription.getTargetOrganization(),
                        subscription.getApiname(), subscription.getVersion());
                if (apiMetaData != null
                        && apiMetaData.getUserstoretype() != null) {
                    // The first typed subscription met in the set's iteration order fixes the
                    // type, including its letter case.
                    if (userStoreType == null) {
                        userStoreType = apiMetaData.getUserstoretype();
                    } else if (!userStoreType.equalsIgnoreCase(apiMetaData
                            .getUserstoretype())) {
                        return null;
                    }
                    oauthSubscriptions.add(subscription);
                }
            }
            // Only untyped subscriptions yield null, just like a null or empty set.
            if (oauthSubscriptions.size() > 0) {
                return new Pair(oauthSubscriptions, userStoreType);
            }
        }
        return null;
    }

    protected OAuth2Client getClient(ApiUserApplication application,
            Pair subscriptionPair) {
        // The shared user store type selects the provider, and canAuthenticate sees only the typed
        // subscriptions.
        OAuth2AuthProvider authProvider = authRepository
                .getProvider(subscriptionPair.userAuthType);
        if (authProvider != null
                && authProvider.canAuthenticate(subscriptionPair.subscriptions,
                        application)) {
            OAuth2Client oAuthClient = getBasicClient(application);
            // set the authenticator.
            oAuthClient.setAuthenticator(authProvider
                    .getAuthenticator(oAuthClient));
            // set the scope authorizer.
            OAuth2ScopeAuthorizer scopeAuthorizer = authProvider
                    .getScopeAuthorizer(oAuthClient);
            // Without a scope authorizer, the client keeps no registered scopes and the
            // application's scopes are not touched.
            if (scopeAuthorizer != null) {
                Set<String> scopes = scopeAuthorizer
                        .loadScopes(subscriptionPair.subscriptions);
                // A null or empty scope set is not stored, so the application's previous scopes
                // stay. The client gets its own list copy, while the application receives the set
                // itself.
                if (scopes != null && scopes.size() > 0) {
                    oAuthClient.setRegisteredScopes(new LinkedList<String>(
                            scopes));
                    application.setRegisteredScopes(scopes);
                }
                oAuthClient.setScopeAuthorizer(scopeAuthorizer);
            }
            // set the grants.
            List<String> grantTypes = authProvider
                    .getSupportedGrantTypes(application);
            // The same grant list object is given to both the client and the application.
            oAuthClient.setAllowedGrantTypes(grantTypes);
            application.setAllowedGrantTypes(grantTypes);
            // set the approval manager of the auth provider.
            oAuthClient.setApprovalManager(authProvider
                    .getApprovalManager(oAuthClient));
            oAuthClient.setAuthProvider(authProvider);
            // Called last, once the client carries its authenticator, scopes, grants, approval
            // manager and provider. loadApplication stores the client in the map only after this
            // returns.
            authProvider.loadApplication(subscriptionPair.subscriptions,
                    oAuthClient);
            return oAuthClient;

        }
        return null;
    }

    /**
     * Copies the identity fields. A null callback leaves the redirect URIs unset; otherwise
     * exactly one URI is registered.
     */
    private OAuth2Client getBasicClient(ApiUserApplication application) {
        OAuth2Client oauthClient = new OAuth2Client();
        oauthClient.setClientId(application.getClientId());
        oauthClient.setClientSecret(application.getClientSecret());
        oauthClient.setApplicationName(application.getName());
        oauthClient.setApplicationDescription(application.getDescription());
        if (application.getCallback() != null) {
            oauthClient.setRedirectUris(Collections.singletonList(application
                    .getCallback()));
        }
        // Clients built by this provider are always public, never confidential.
        oauthClient.setConfidential(false); // public client.
        return oauthClient;
    }

    /**
     * A live view of the map's values: it reflects later loads and removals and does not support
     * adding.
     */
    public Collection<OAuth2Client> getClients() {
        return oAuthClients.values();
    }

    @Override
    public void setClient(OAuth2Client client) {
        // The map changes only through notify and loading; direct writes are refused.
        throw new UnsupportedOperationException();

    }

    @Override
    public OAuth2Client removeClient(String clientId) {
        throw new UnsupportedOperationException();
    }

}
