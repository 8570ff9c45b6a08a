/*
 * Handles clients whose subscribed APIs all name one user store for OAuth2; loadApplication
 * records that store on the client. Later, the OAuth2 filter calls authenticate for requests
 * without a session. It shows a sign-in form that posts back to the same request URL and checks a
 * posted user name and password against the store. On success it opens a session, sets its cookie
 * and redirects to the same request, which the filter then lets through.
 */
package com.adobe.amp.oauth2.auth.userstore;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.OAuth2Constants;
import com.adobe.amp.oauth2.auth.ApiScopeAuthorizer;
import com.adobe.amp.oauth2.auth.OAuth2ApprovalManager;
import com.adobe.amp.oauth2.auth.OAuth2AuthProvider;
import com.adobe.amp.oauth2.auth.OAuth2AuthenticationFilter;
import com.adobe.amp.oauth2.auth.OAuth2Authenticator;
import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;
import com.adobe.amp.security.util.Utils;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Signs the users of a client in with the user name and password of the user store that its
 * APIs name for OAuth2, on the sign-in page.
 */
public class UserStoreAuthProvider implements OAuth2AuthProvider, OAuth2Authenticator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Unlike the SAML provider, this one also offers client_credentials.
     */
    private static final List<String> GRANT_TYPES = Arrays.asList("authorization_code", "implicit",
            "client_credentials", "refresh_token");

    @Autowired
    private ResourceConfigService resourceConfigService;

    @Autowired
    private SecurityService securityService;

    /**
     * Used only for the context path of the session cookie.
     */
    @Autowired
    private HttpServletRequest servletRequest;

    /**
     * All the APIs must name one and the same user store.
     */
    @Override
    public boolean canAuthenticate(List<ApiUserSubscription> subscriptions, ApiUserApplication application) {
        return getStoreId(subscriptions) != null;
    }

    @Override
    public OAuth2Authenticator getAuthenticator(OAuth2Client client) {
        return this;
    }

    @Override
    public OAuth2ScopeAuthorizer getScopeAuthorizer(OAuth2Client client) {
        // A new authorizer per client, so each client's loaded scopes stay apart.
        return new ApiScopeAuthorizer(resourceConfigService);
    }

    @Override
    public List<String> getSupportedGrantTypes(ApiUserApplication application) {
        return new LinkedList<>(GRANT_TYPES);
    }

    @Override
    public OAuth2ApprovalManager getApprovalManager(OAuth2Client client) {
        // The cast holds because getScopeAuthorizer returns an ApiScopeAuthorizer, which is also
        // the approval manager; the scope authorizer must be set on the client first.
        return (OAuth2ApprovalManager) client.getScopeAuthorizer();
    }

    /**
     * The client must prove itself with its secret for the grants that ask for it.
     */
    @Override
    public void loadApplication(List<ApiUserSubscription> subscriptions, OAuth2Client client) {
        client.getProperties().put(OAuth2Constants.USER_STORE_NAME, getStoreId(subscriptions));
        // Confidential when any allowed grant type is in Utils.confidetialGrantTypes, so the
        // allowed grant types must be set before this call; an empty list makes the client public.
        client.setConfidential(!Collections.disjoint(client.getAllowedGrantTypes(), Utils.confidetialGrantTypes));
    }

    /**
     * The sign-in page, or after a good user name and password the request again, now in a new
     * session.
     */
    @Override
    public Response authenticate(ContainerRequestContext request, MultivaluedMap<String, String> form, OAuth2Client client) {
        // The page's form posts back to the very request URL, query included, so the client id and
        // OAuth2 parameters come back with the sign-in.
        Form page = new Form("action", request.getUriInfo().getRequestUri().toString());
        // No user name means a first visit: only the page is returned, with no error.
        String userName = form.getFirst("username");
        if (userName != null) {
            ReadOnlyUserStore store = securityService.getUserStore(Utils.getStoreId(client));
            try {
                // A missing or disabled store gives no user id, so the sign-in fails like a wrong
                // password.
                String uid = store != null && !store.isDisabled() ? store.AuthenticateUser(userName, form.getFirst("password")) : null;
                if (uid != null) {
                    AMPSession session = OAuth2AuthenticationFilter.signIn(securityService, store.getUser(uid, true), client.getClientId());
                    SecurityConfig config = securityService.getSecurityConfig();
                    // A 303 back to the same URL; the next request carries the cookie and passes
                    // the filter. The cookie has path /oauth2 under the context, no domain and max
                    // age -1, so it lasts for the browser session.
                    return Response.seeOther(request.getUriInfo().getRequestUri())
                            .cookie(new NewCookie(config.getoAuthSessionCookieName(), session.getId(), servletRequest.getContextPath() + "/oauth2", null, null,
                                    -1, config.isoAuthCookieIsSecure(), config.isoAuthCookieIsHttpOnly()))
                            .build();
                }
            } catch (UserAccountException | UserStoreServiceException e) {
                // Store failures are logged only at debug level and answered with the same error
                // as a bad password.
                LOGGER.debug(e);
            }
            // The user name is kept for the page; the password is not sent back.
            page.param("username", userName).param("error", "The user name or password is wrong.");
        }
        return Response.ok(page, MediaType.TEXT_HTML_TYPE).build();
    }

    private String getStoreId(List<ApiUserSubscription> subscriptions) {
        String storeId = null;
        for (ApiUserSubscription subscription : subscriptions) {
            ApiMetadata api = resourceConfigService.getApiMetaData(subscription.getTargetOrganization(),
                    subscription.getApiname(), subscription.getVersion());
            String apiStore = api != null ? api.getOauthuserstoreselected() : null;
            // Null when any API is missing, names no store, or names a store other than the
            // earlier ones; e.g. stores s1, s1 give s1, but s1, s2 give null. An empty list also
            // gives null.
            if (apiStore == null || storeId != null && !storeId.equals(apiStore)) {
                return null;
            }
            storeId = apiStore;
        }
        return storeId;
    }
}
