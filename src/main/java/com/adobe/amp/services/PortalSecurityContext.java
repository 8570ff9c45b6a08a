/*
 * Adapts a portal session to the JAX-RS SecurityContext. The principal comes from the session's
 * account, role checks go to the session, and the scheme name is fixed.
 */
package com.adobe.amp.services;

import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * Security context of a REST call made with a portal session.
 */
public class PortalSecurityContext implements SecurityContext {
    private final AMPSession session;

    public PortalSecurityContext(AMPSession session) {
        this.session = session;
    }

    @Override
    public Principal getUserPrincipal() {
        UserAccount account = session.getAccount();
        // A session with no account gives a null principal. Otherwise a new principal is built on
        // each call.
        return account == null ? null : new OrganizationUserPrincipal(account.getUserName(), account.getOrganizationName());
    }

    @Override
    public boolean isUserInRole(String role) {
        return session.hasRole(role);
    }

    @Override
    public boolean isSecure() {
        // Fixed at false, whatever transport carried the call.
        return false;
    }

    @Override
    public String getAuthenticationScheme() {
        return "AMPSESSIONID";
    }
}
