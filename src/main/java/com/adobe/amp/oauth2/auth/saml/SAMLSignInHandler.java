/*
 * Runs after Spring Security SAML accepts an identity provider's response. It builds a user
 * account from the assertion's name id and role attribute and opens an OAuth2 session for the
 * client through OAuth2AuthenticationFilter.signIn. It then sets the session cookie for the OAuth2
 * paths and redirects back to the saved request, where the filter now finds the session.
 */
package com.adobe.amp.oauth2.auth.saml;

import com.adobe.amp.oauth2.auth.OAuth2AuthenticationFilter;
import com.adobe.amp.saml.SAMLUtils;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.user.ApiUserApplication;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * Opens the OAuth2 session of a user the identity provider of a client signed in, with the roles
 * its assertion gives in the application's role attribute, and goes back to the authorization
 * request the user started from.
 */
public class SAMLSignInHandler implements AuthenticationSuccessHandler {

    @Autowired
    private SecurityService securityService;

    @Autowired
    private ResourceConfigService resourceConfigService;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        // The credential that Spring Security SAML attaches to a successful SAML sign-in.
        SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
        String clientId = SAMLUtils.getClientId(request);
        ApiUserApplication application = resourceConfigService.getApplication(clientId);

        UserAccount account = new UserAccount();
        account.setUserName(credential.getNameID().getValue());
        account.setAccountEnabled(true);
        account.setOrganizationName(application.getOrganization());
        List<String> roles = new LinkedList<>();
        // No role key on the application, or no such attribute in the assertion, leaves the user
        // without roles.
        String[] values = application.getRolekey() != null ? credential.getAttributeAsStringArray(application.getRolekey()) : null;
        for (String value : values != null ? values : new String[0]) {
            // Each attribute value is split on the delimiter, taken literally through
            // Pattern.quote; e.g. "admin|ops" with delimiter "|" gives admin and ops, where an
            // unquoted | would split between every character. Without a delimiter, each value is
            // one role.
            roles.addAll(application.getRoleDelimiter() != null && !application.getRoleDelimiter().isEmpty()
                    ? Arrays.asList(value.split(java.util.regex.Pattern.quote(application.getRoleDelimiter())))
                    : Arrays.asList(value));
        }
        account.setRoles(roles);

        AMPSession session = OAuth2AuthenticationFilter.signIn(securityService, account, clientId);
        SecurityConfig config = securityService.getSecurityConfig();
        Cookie cookie = new Cookie(config.getoAuthSessionCookieName(), session.getId());
        // The cookie is sent only to the OAuth2 paths, the same path the user store sign-in uses.
        cookie.setPath(request.getContextPath() + "/oauth2");
        cookie.setSecure(config.isoAuthCookieIsSecure());
        cookie.setHttpOnly(config.isoAuthCookieIsHttpOnly());
        response.addCookie(cookie);
        // Set by SAMLAuthProvider.authenticate in the same HTTP session; without it the user lands
        // on the OAuth2 root.
        Object returnUrl = request.getSession().getAttribute(SAMLAuthProvider.RETURN_URL);
        response.sendRedirect(returnUrl != null ? returnUrl.toString() : request.getContextPath() + "/oauth2/");
    }
}
