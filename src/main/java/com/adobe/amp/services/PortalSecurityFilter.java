/*
 * Configures the inherited security filter for the portal services, registered as a JAX-RS
 * provider at priority 1000. The constructor builds the method map and the role set once and hands
 * both to the superclass. The session manager is looked up from the security service on each call.
 * The method list holds those that Utils.findPublicMethods selects from the portal and key store
 * interfaces.
 */
package com.adobe.amp.services;

import com.adobe.amp.SecurityFilter;
import com.adobe.amp.spi.portal.KeyStoreService;
import com.adobe.amp.spi.portal.PortalService;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Priority;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(1000)
public class PortalSecurityFilter extends SecurityFilter {
    public PortalSecurityFilter() {
        super(getPublicResources(), getAllowedRoles());      
    }
    @Override
    public AMPSessionManager getSessionManager() {
        return getSecurityService().getPortalSessionManager();
    }

    /**
     * Both interfaces are matched against PortalServiceImpl and their methods are merged into one
     * list, returned under that single class key; addAll requires the first list to be mutable.
     */
    public static Map<Class<?>, List<Method>> getPublicResources() {
        List<Method> methods = Utils.findPublicMethods(PortalService.class, PortalServiceImpl.class);
        methods.addAll(Utils.findPublicMethods(KeyStoreService.class, PortalServiceImpl.class));
        return Collections.singletonMap(PortalServiceImpl.class, methods);
    }


    /**
     * The administrator role is not in this set; only the publisher and subscriber names are
     * passed to the superclass.
     */
    public static Set<String> getAllowedRoles() {
        return new HashSet<String>(Arrays.asList(ServiceConstants.PUBLISHER_ROLE, ServiceConstants.SUBSCRIBER_ROLE));
    }

    @Override
    public String getResourcePackageName() {
        return "com.adobe.amp.services";
    }
}
