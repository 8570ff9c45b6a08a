/*
 * Authenticates and authorizes JAX-RS requests against the HTTP session. Requests to
 * non-whitelisted paths that are not OPTIONS must meet two conditions. The PMS_COOKIE cookie and
 * the X-XSRF-Header header must equal the session values stored under the same names. If the
 * resource method carries RolesAllowed, a user_details session object must hold every listed role.
 * Any failed check aborts with 401 and a message, and passing requests continue unchanged.
 */
package com.adobe.pms.filter;

import com.adobe.pms.bean.User;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.security.RolesAllowed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.model.AnnotatedMethod;

@Provider
public class SecurityFilter implements ContainerRequestFilter {

    final String PMS_COOKIE_NAME = "PMS_COOKIE";

    /**
     * Compared against whole path segments, not substrings: "/api/login" matches, "/api/loginx"
     * does not.
     */
    final List<String> whiteListedUris = new ArrayList<String>(
            Arrays.asList(new String[] { "login", "logout", "thread-dump-export", "export-result" }));

    @Context
    private ResourceInfo resourceInfo;

    @Context
    HttpServletRequest httpServletRequest;

    @Context
    HttpServletResponse httpServletResponse;

    private static final String CSRF_HEADER_NAME = "X-XSRF-Header";

    public SecurityFilter() {

    }

    /**
     * Check that the PMS_COOKIE cookie matches the value stored in the session
     * 
     * @return true if the cookie is present and matches
     */
    public boolean checkPMSCookie(HttpServletRequest httpServletRequest) {
        boolean isCookieValid = true;
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies == null) {
            // No cookies.
            return false;
        }

        // Every cookie is checked, so a PMS_COOKIE with a wrong value does not end the loop, and a
        // later PMS_COOKIE with the right value still passes.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(PMS_COOKIE_NAME)) {
                // Check if value is same
                String pmsCookieValue = (String) httpServletRequest.getSession().getAttribute(PMS_COOKIE_NAME);
                // getSession() creates a session if none exists; a fresh session holds no stored
                // value, so the check fails.
                if (pmsCookieValue != null && Objects.equals(cookie.getValue(), new String(pmsCookieValue))) {
                    return isCookieValid;
                }
            }
        }

        return false;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {

        if (!isWhiteListedRequest()) {

            boolean checkPMSCookie = checkPMSCookie(httpServletRequest);

            // The cookie and the CSRF header must both match. If either fails, control goes to the
            // 401 in the else branch.
            if (checkPMSCookie && checkCSRFHeader(httpServletRequest)) {

                AnnotatedMethod annotatedMethod = new AnnotatedMethod(resourceInfo.getResourceMethod());
                // Roles are checked only on methods carrying RolesAllowed; other requests that
                // passed the cookie and header checks go through without one.
                if (annotatedMethod.isAnnotationPresent(RolesAllowed.class)) {
                    RolesAllowed annotation = annotatedMethod.getAnnotation(RolesAllowed.class);
                    String[] rolesAllowedForMethod = annotation.value();

                    User user_details = (User) httpServletRequest.getSession().getAttribute("user_details");

                    if (user_details == null) {
                        requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(JSONConverter.INSTANCE
                                .getNode("message", Messages.getString("SecurityFilter.unauthorized"))).build());
                        return;
                    }

                    List<String> rolesAllowedForUser = user_details.getRolesAllowed();

                    // The user must hold every role listed on the method, not just one: a method
                    // allowing "admin" and "viewer" rejects a user who has only "viewer".
                    for (String role : rolesAllowedForMethod) {
                        if (!rolesAllowedForUser.contains(role)) {
                            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(JSONConverter.INSTANCE
                                    .getNode("message", Messages.getString("SecurityFilter.UnauthorziedForAction"))).build());
                            return;
                        }
                    }

                }

            } else {
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity(JSONConverter.INSTANCE
                        .getNode("message", Messages.getString("SecurityFilter.unauthorized"))).build());
            }

        }
    }

    private boolean isWhiteListedRequest() {
        String requestUri = httpServletRequest.getRequestURI();
        if (requestUri != null) {
            for (String segment : requestUri.split("/")) {
                // Matrix parameters after ';' are stripped from each segment, so
                // "/login;jsessionid=x" still matches "login".
                int paramStart = segment.indexOf(';');
                String segmentName = paramStart == -1 ? segment : segment.substring(0, paramStart);
                if (whiteListedUris.contains(segmentName)) {
                    return true;
                }
            }
        }

        // Any method name containing OPTIONS passes without cookie, header or role checks.
        if (httpServletRequest.getMethod().indexOf("OPTIONS") != -1) {
            return true;
        }

        return false;
    }

    public boolean checkCSRFHeader(HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();

        // The same name is used for the request header and the session attribute. A missing header
        // or a missing session value fails; otherwise the two strings must be exactly equal.
        String CSRF_HEADER = httpServletRequest.getHeader(CSRF_HEADER_NAME);

        if (CSRF_HEADER == null) {
            return false;
        }
        String headerValue = (String) session.getAttribute(CSRF_HEADER_NAME);

        if (headerValue == null) {
            return false;
        }

        if (headerValue.equals(CSRF_HEADER)) {
            return true;
        } else {
            return false;
        }

    }

}
