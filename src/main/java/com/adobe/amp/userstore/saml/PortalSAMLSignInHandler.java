/*
 * Completes a SAML sign-in. It builds a portal account from the assertion's NameID and the
 * organization in the request path, passes it for enrollment, opens a portal session for it, sets
 * that session as cookies and redirects to the portal home. The organization is read with
 * OrganizationFederationMetadata.getOrganization, so the request path must contain "/alias/<org>"
 * or "/saml/login/<org>" for one to be set.
 */
package com.adobe.amp.userstore.saml;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * Signs a user an identity provider of an organization vouched for in to the portal, as a
 * subscriber of that organization, and goes on to the portal.
 */
public class PortalSAMLSignInHandler implements AuthenticationSuccessHandler {

    @Autowired
    private SecurityService securityService;

    @Autowired
    private ResourceConfigService resourceConfigService;

    @Autowired
    private ConfigService configService;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        // The cast requires that the authentication came from SAML; any other credentials throw
        // ClassCastException.
        SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
        PortalUserAccount account = new PortalUserAccount();
        account.setUserName(credential.getNameID().getValue());
        account.setOrganizationName(OrganizationFederationMetadata.getOrganization(request.getRequestURI()));
        account.setAccountEnabled(true);
        // Every user signed in this way gets just the subscriber role.
        account.setRoles(Collections.singletonList("subscriber"));
        resourceConfigService.enrollUserIfNot(account);
        AMPSession session = securityService.getPortalSessionManager().getNewSession(account);

        // the paths of the portal's session cookies, as its own sign-in sets them
        String contextPath = configService.getCoreConfig().getPortalContextPath();
        // Null or blank gives "/", and a missing trailing slash is added: "/amp" becomes "/amp/",
        // so cookies go to "/amp/analytics" and so on.
        contextPath = contextPath == null || contextPath.trim().isEmpty() ? "/" : contextPath.endsWith("/") ? contextPath : contextPath + "/";
        // One cookie per portal path, each with the same session ID; each is secure only when the
        // request was.
        for (String path : new String[] { "analytics", "amp", "portal", "admin" }) {
            Cookie cookie = new Cookie("AMPSESSIONID", session.getId());
            cookie.setPath(contextPath + path);
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
        }
        response.sendRedirect(contextPath + "portal/");
    }
}
