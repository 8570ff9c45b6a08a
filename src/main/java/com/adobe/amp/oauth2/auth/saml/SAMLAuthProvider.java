package com.adobe.amp.oauth2.auth.saml;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.auth.ApiScopeAuthorizer;
import com.adobe.amp.oauth2.auth.OAuth2ApprovalManager;
import com.adobe.amp.oauth2.auth.OAuth2AuthProvider;
import com.adobe.amp.oauth2.auth.OAuth2Authenticator;
import com.adobe.amp.oauth2.auth.OAuth2ScopeAuthorizer;
import com.adobe.amp.saml.SAMLUtils;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.models.user.ApiUserSubscription;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Signs the users of a client in through the SAML identity provider of its application, whose
 * metadata the application holds. The client's users come back from it to the request they
 * started from, in a new session.
 */
public class SAMLAuthProvider implements OAuth2AuthProvider, OAuth2Authenticator {

    /**
     * The session attribute that keeps the request to go back to.
     */
    public static final String RETURN_URL = "com.adobe.amp.oauth2.saml.return";

    private static final List<String> GRANT_TYPES = Arrays.asList("authorization_code", "implicit", "refresh_token");

    @Autowired
    private ResourceConfigService resourceConfigService;

    @Autowired
    private HttpServletRequest request;

    @Override
    public boolean canAuthenticate(List<ApiUserSubscription> subscriptions, ApiUserApplication application) {
        return isSet(application.getMetadataraw()) || isSet(application.getMetadataurl());
    }

    @Override
    public OAuth2Authenticator getAuthenticator(OAuth2Client client) {
        return this;
    }

    @Override
    public OAuth2ScopeAuthorizer getScopeAuthorizer(OAuth2Client client) {
        return new ApiScopeAuthorizer(resourceConfigService);
    }

    @Override
    public List<String> getSupportedGrantTypes(ApiUserApplication application) {
        return new LinkedList<>(GRANT_TYPES);
    }

    @Override
    public OAuth2ApprovalManager getApprovalManager(OAuth2Client client) {
        return (OAuth2ApprovalManager) client.getScopeAuthorizer();
    }

    /**
     * The client proves itself with its secret at the token endpoint.
     */
    @Override
    public void loadApplication(List<ApiUserSubscription> subscriptions, OAuth2Client client) {
        client.setConfidential(true);
    }

    /**
     * Off to the SAML sign-in of the client's service provider.
     */
    @Override
    public Response authenticate(ContainerRequestContext context, MultivaluedMap<String, String> form, OAuth2Client client) {
        request.getSession().setAttribute(RETURN_URL, context.getUriInfo().getRequestUri().toString());
        return Response.seeOther(URI.create(request.getContextPath() + "/oauth2/saml/login" + SAMLUtils.ALIAS
                + client.getClientId())).build();
    }

    private static boolean isSet(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
