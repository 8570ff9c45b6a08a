/*
 * Runs before resource matching on requests to the OAuth2 services. It reads the client id from
 * the query or the posted form, then looks for an OAuth2 session cookie whose session was opened
 * for that same client. If there is one, the session's user becomes the CXF security context;
 * otherwise the client's authenticator answers in place of the service. signIn opens those
 * sessions and tags them with the client id that this check reads.
 */
package com.adobe.amp.oauth2.auth;

import com.adobe.amp.oauth2.OAuth2Client;
import com.adobe.amp.oauth2.OAuth2ClientProvider;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.common.security.SimplePrincipal;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.rs.security.oauth2.utils.OAuthConstants;
import org.apache.cxf.security.LoginSecurityContext;
import org.apache.cxf.security.SecurityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Lets an authorization request through with the user of its OAuth2 session (as the CXF security
 * context the grant services read), when that session was opened for the client of the request;
 * otherwise the client's authenticator answers it.
 */
@PreMatching
public class OAuth2AuthenticationFilter implements ContainerRequestFilter {

    @Autowired
    private OAuth2ClientProvider clientProvider;

    @Autowired
    private SecurityService securityService;

    @Override
    public void filter(ContainerRequestContext request) throws IOException {
        // The form is read before anything else, since the client id may be only there.
        MultivaluedMap<String, String> form = readForm(request);
        // A client id in the query wins over one in the form.
        String clientId = request.getUriInfo().getQueryParameters().getFirst(OAuthConstants.CLIENT_ID);
        if (clientId == null) {
            clientId = form.getFirst(OAuthConstants.CLIENT_ID);
        }
        // An unknown client is answered by the grant service.
        OAuth2Client client = clientId == null ? null : clientProvider.getClient(clientId);
        // No security context is set here, so the service sees no user.
        if (client == null) {
            return;
        }
        Cookie cookie = request.getCookies().get(securityService.getSecurityConfig().getoAuthSessionCookieName());
        AMPSession session = cookie == null ? null : securityService.getOAuthSessionManager().getSession(cookie.getValue());
        // A session opened for another client is not reused: its account must carry this request's
        // client id, as signIn stored it.
        if (session != null && clientId.equals(session.getAccount().getAttribtues().get(OAuthConstants.CLIENT_ID))) {
            // Put on the current CXF message, where the grant services look for the user.
            JAXRSUtils.getCurrentMessage().put(SecurityContext.class, new SessionSecurityContext(session));
        } else if (client.getAuthenticator() != null) {
            // The authenticator's response, a page or a redirect, goes back in place of the
            // service's. A client with neither an authenticator nor a matching session goes on
            // with no user.
            request.abortWith(client.getAuthenticator().authenticate(request, form, client));
        }
    }

    /**
     * Opens an OAuth2 session for the user signed in to the client.
     */
    public static AMPSession signIn(SecurityService securityService, UserAccount account, String clientId) {
        // Stored before the session is made, because the filter compares this attribute with the
        // client id of later requests.
        account.getAttribtues().put(OAuthConstants.CLIENT_ID, clientId);
        return securityService.getOAuthSessionManager().getNewSession(account);
    }

    /**
     * The form posted with the request, which stays readable for the service.
     */
    private static MultivaluedMap<String, String> readForm(ContainerRequestContext request) throws IOException {
        // Only a form-encoded POST has a form; any other request gets an empty map.
        if (!"POST".equals(request.getMethod())
                || !MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(request.getMediaType())) {
            return new MetadataMap<>();
        }
        byte[] body = IOUtils.readBytesFromStream(request.getEntityStream());
        // The body stream can be read only once, so the bytes read are put back as a new stream
        // for the service.
        request.setEntityStream(new ByteArrayInputStream(body));
        // Splits on & and decodes percent escapes and plus signs; e.g. client_id=my+app gives "my
        // app".
        return JAXRSUtils.getStructuredParams(new String(body, StandardCharsets.UTF_8), "&", true, true);
    }

    /**
     * The session's user, with its roles, which go into the user subject of a grant.
     */
    private static class SessionSecurityContext implements LoginSecurityContext {

        private final AMPSession session;

        SessionSecurityContext(AMPSession session) {
            this.session = session;
        }

        @Override
        public Principal getUserPrincipal() {
            return new SimplePrincipal(session.getAccount().getUserName());
        }

        @Override
        public boolean isUserInRole(String role) {
            return session.hasRole(role);
        }

        @Override
        public Subject getSubject() {
            // No JAAS subject; the roles come from getUserRoles instead.
            return null;
        }

        @Override
        public Set<Principal> getUserRoles() {
            Set<Principal> roles = new HashSet<>();
            // A session without roles gives an empty set rather than null.
            for (String role : session.getUserRoles() != null ? session.getUserRoles() : Collections.<String>emptyList()) {
                roles.add(new SimplePrincipal(role));
            }
            return roles;
        }
    }
}
