package com.adobe.amp.services.admin;

import com.adobe.amp.SecurityFilter;
import com.adobe.amp.spi.portal.AdminPortalService;
import com.adobe.amp.spi.portal.ServiceConstants;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.annotation.Priority;
import javax.ws.rs.ext.Provider;

/**
 * The session and role checks of the admin REST, as PortalSecurityFilter does them for the portal
 * REST: the admin servlet scans only this package.
 */
@Provider
@Priority(1000)
public class AdminSecurityFilter extends SecurityFilter {
    public AdminSecurityFilter() {
        super(Collections.singletonMap(AdminPortalServiceImpl.class,
                Utils.findPublicMethods(AdminPortalService.class, AdminPortalServiceImpl.class)),
                new HashSet<String>(Arrays.asList(ServiceConstants.ADMIN_ROLE, ServiceConstants.ORG_ADMIN_ROLE)));
    }

    @Override
    public AMPSessionManager getSessionManager() {
        return getSecurityService().getPortalSessionManager();
    }

    @Override
    public String getResourcePackageName() {
        return "com.adobe.amp.services.admin";
    }
}
