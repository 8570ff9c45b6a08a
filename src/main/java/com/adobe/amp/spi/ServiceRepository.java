/*
 * Registry of services. add and get work on string keys for any Service type, while the typed
 * getters return each core service directly. AbstractServiceProvider reads the config and script
 * services from it, then adds the finished service under its name.
 */
package com.adobe.amp.spi;

import com.adobe.amp.spi.cluster.ClusterService;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.developerportal.DeveloperPortalService;
import com.adobe.amp.spi.log.LogService;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.portal.PortalRegistrationService;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.soapproxy.SoapProxyService;
import com.adobe.amp.spi.soaptorest.SOAPToRestService;
import com.adobe.amp.spi.web.DeploymentService;

public interface ServiceRepository {
    
	public abstract <T extends Service> void add(String key, T service);

    /**
     * The signature ties T only to the caller's target type, so the key alone decides which
     * service comes back, and nothing here checks its type.
     */
    public abstract <T extends Service> T get(String key) throws ServiceNotAvailableException;

    ConfigService getConfigService();

    RedisService getRedisService();

    DeploymentService getDeploymentService();

    SecurityService getSecurityService();

    ResourceConfigService getResourceConfigService();

    ClusterService getClusterService();

    MetricService getMetricService();

    LogService getLogService();

    SOAPToRestService getSoapToRestService();

    NotificationService getNotificationService();

    PortalRegistrationService getPortalRegsitrationService();

    SoapProxyService getSoapProxyService();

    DeveloperPortalService getDeveloperPortalService();

    ScriptService getScriptService();
}
