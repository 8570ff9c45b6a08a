/*
 * Gives JAX-RS resources access to a ServiceRepository stored under the SERVICE_REPOSITORY
 * attribute of the injected ServletContext; the repository is resolved lazily, and each service
 * getter goes through it. The injected SecurityContext supplies the current user name and
 * organization, which isUserAllowed and getFederationProviderService combine with the security
 * service. getOrganizationForLogin delegates to a login strategy chosen from the core config, and
 * getDomainUrlFromRequest joins the request scheme with a host header value.
 */
package com.adobe.amp;

import com.adobe.amp.services.OrganizationUserPrincipal;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.cluster.ClusterService;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.developerportal.DeveloperPortalService;
import com.adobe.amp.spi.log.LogService;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.multitenancy.MultitenancyConstants;
import com.adobe.amp.spi.multitenancy.exception.MultiTenancyException;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.soapproxy.SoapProxyService;
import com.adobe.amp.spi.userstore.federation.FederationProviderSevice;
import com.adobe.amp.spi.web.DeploymentService;

import javax.servlet.ServletContext;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * Base class for REST services; gives access to the services held by the {@link ServiceRepository}
 * stored in the {@link ServletContext}.
 */
public class AbstractRestService {
    /**
     * The name of the attribute in {@link ServletContext} that contains an instance of {@link ServiceRepository}
     */
    public static final String SERVICE_REPOSITORY = "Groot_Repository";

    /**
     * Instance that provides access to the services, resolved lazily from the {@link ServletContext}.
     */
    private ServiceRepository serviceRepository;

    /**
     * {@link ServletContext} of the application.
     */
    @Context
    ServletContext servletContext;

    /**
     * Information about the current request URI.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Security context of the current request.
     */
    @Context
    private SecurityContext context;

    public SecurityService getSecurityService() {
        return getServiceRepository().getSecurityService();
    }

    public ResourceConfigService getResourceConfigService() {
        return getServiceRepository().getResourceConfigService();
    }

    public RedisService getRedisService() {
        return getServiceRepository().getRedisService();
    }
    
    public ClusterService getClusterService() {
        return getServiceRepository().getClusterService();
    }
    
    public DeploymentService getDeploymentService() {
        return getServiceRepository().getDeploymentService();
    }

    public NotificationService getNotificationService() {
        return getServiceRepository().getNotificationService();
    }

    public MetricService getMetricService() {
        return getServiceRepository().getMetricService();
    }

    public LogService getLogService() {
        return getServiceRepository().getLogService();
    }

    public ConfigService getConfigService() {
        return getServiceRepository().getConfigService();
    }

    public SoapProxyService getSoapProxyService() {
        return getServiceRepository().getSoapProxyService();
    }

    public DeveloperPortalService getDeveloperPortalService() {
        return getServiceRepository().getDeveloperPortalService();
    }

    public FederationProviderSevice getFederationProviderService() {
    		// The provider is looked up per organization, so the result depends on the caller's
    		// principal; with no principal a null organization is passed.
    		return getSecurityService().getFederationProviderService(getUserOrganization());
    }

    /**
     * Resolves the repository once per instance with a check, lock, check sequence. The lock is
     * the class object, so concurrent first calls from all instances run one at a time. When the
     * attribute is absent, ServiceUnavailableException (HTTP 503) is thrown and nothing is cached,
     * so the next call tries again.
     */
    public ServiceRepository getServiceRepository() {
        if (this.serviceRepository == null) {
            synchronized (AbstractRestService.class) {
                if (this.serviceRepository == null) {
                    ServiceRepository serviceRepository = (ServiceRepository) servletContext
                            .getAttribute(SERVICE_REPOSITORY);
                    if (serviceRepository == null) {
                        throw new ServiceUnavailableException();
                    }
                    this.serviceRepository = serviceRepository;
                }
            }
        }
        return this.serviceRepository;
    }
    
    /**
     * Null when there is no SecurityContext or no authenticated principal.
     */
    protected String getUser() {
        if (null != context && null != context.getUserPrincipal()) {
            return context.getUserPrincipal().getName();
        }
        return null;
        
    }
    
    /**
     * Requires the principal to be an OrganizationUserPrincipal; any other principal type makes
     * the cast throw ClassCastException. Returns null when there is no principal.
     */
    protected String getUserOrganization() {
        if (null != context && null != context.getUserPrincipal()) {
            String organization = ((OrganizationUserPrincipal)context.getUserPrincipal()).getOrganization();
            return organization;
        }
        return null;
    }
    
    /**
     * Grants access when the given organization matches the caller's, ignoring case, or when the
     * caller is in the default organization and is the default admin, also compared ignoring case.
     * The caller's organization is dereferenced directly, so an authenticated principal is
     * required.
     */
    protected boolean isUserAllowed(String organization) {
        return getUserOrganization().equalsIgnoreCase(organization) ||
            (MultitenancyConstants.isDefaultOrganization(getUserOrganization()) 
                && getSecurityService().getDefaultAdmin().equalsIgnoreCase(getUser()));
    }
    
    protected String getOrganizationForLogin(String organization){
        // The strategy is chosen on each call from the login strategy name in the core config, and
        // it maps the supplied value to an organization.
        UserLoginStrategy loginStrategy = 
            UserLoginStrategyFactory.getLoginStrategy(getConfigService().getCoreConfig().getCurrentLoginStartegy(),getResourceConfigService());
        return loginStrategy.getOrganizationFromCredential(organization);
    }
    
    protected String getDomainUrlFromRequest(String hostHeader) throws MultiTenancyException {
        String scheme = uriInfo.getRequestUri().getScheme();
        String domainURL = scheme + "://" + hostHeader;
        return domainURL;
    }
}
