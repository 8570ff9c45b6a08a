/*
 * Maps each scope name that a client's subscriptions carry to the ApiScope its API defines. It
 * then uses that map to describe scopes on the consent page and to drop approved scopes whose
 * roles the user lacks. loadScopes must run first; before it, every scope is unknown, shown by its
 * own name and let through.
 */
package com.adobe.amp.oauth2.auth;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiScope;
import com.adobe.amp.spi.models.user.ApiUserSubscription;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cxf.rs.security.oauth2.common.UserSubject;

/**
 * The scopes of a client are those of its subscriptions that name a scope of their API, as
 * "&lt;api&gt;_&lt;scope&gt;". A scope that names roles is granted only to a user who holds them
 * all.
 */
public class ApiScopeAuthorizer implements OAuth2ScopeAuthorizer, OAuth2ApprovalManager {

    private final ResourceConfigService resourceConfigService;
    /**
     * Scope name to API scope, in the order first loaded; it grows with each loadScopes call and
     * is never cleared.
     */
    private final Map<String, ApiScope> scopes = new LinkedHashMap<>();

    public ApiScopeAuthorizer(ResourceConfigService resourceConfigService) {
        this.resourceConfigService = resourceConfigService;
    }

    @Override
    public Set<String> loadScopes(List<ApiUserSubscription> subscriptions) {
        for (ApiUserSubscription subscription : subscriptions) {
            ApiMetadata api = resourceConfigService.getApiMetaData(subscription.getTargetOrganization(),
                    subscription.getApiname(), subscription.getVersion());
            // A subscription whose API is not found, or that lists no scopes, adds nothing.
            if (api != null && subscription.getScopesList() != null) {
                for (String scope : subscription.getScopesList()) {
                    ApiScope apiScope = api.getScopeForSubscription(scope);
                    if (apiScope != null) {
                        // A name found again replaces the earlier API scope but keeps its place in
                        // the order.
                        scopes.put(scope, apiScope);
                    }
                }
            }
        }
        return new LinkedHashSet<>(scopes.keySet());
    }

    @Override
    public String getScopeDescription(String scope) {
        ApiScope apiScope = scopes.get(scope);
        return apiScope != null ? apiScope.getName() : scope;
    }

    @Override
    public List<String> getApprovedScopes(OAuth2Client client, UserSubject subject, List<String> approved) {
        return approved.stream().filter(scope -> {
            ApiScope apiScope = scopes.get(scope);
            // Scopes this authorizer never loaded, and scopes without roles, pass unchanged.
            if (apiScope == null || apiScope.getRoles() == null || apiScope.getRoles().isEmpty()) {
                return true;
            }
            // Example: a scope with roles admin and ops is kept for a user whose roles hold both
            // role ids, and dropped for one who has only admin or no roles.
            return subject != null && subject.getRoles() != null
                    && subject.getRoles().containsAll(Utils.getRoleIds(apiScope.getRoles()));
        }).collect(Collectors.toList());
    }
}
