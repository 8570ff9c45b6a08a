package com.adobe.amp.spi.web;

import com.adobe.amp.spi.Service;

import java.util.EventListener;

/**
 * Deploys the proxy (runtime) and the portal web applications. Services add their servlets,
 * filters, listeners and context parameters before it starts; "proxy" true, or the application
 * name "runtime", picks the proxy application, anything else the portal.
 */
public interface DeploymentService extends Service {

    /**
     * Creates the servers and applications from the core settings. Runs once the config service
     * is set, before anything is added.
     */
    void initialize();

    boolean addServlet(ServletInfo info);

    boolean addFilter(FilterInfo info);

    boolean addListener(Class<? extends EventListener> listenerClass, boolean proxy);

    boolean addInitParameterer(String name, String value, boolean proxy);

    CoreConfig getConfig();
}
