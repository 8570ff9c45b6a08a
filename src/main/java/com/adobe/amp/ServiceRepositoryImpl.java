/*
 * Process-wide registry mapping service names to Service instances, created eagerly as a single
 * instance and handed out by the package-private getInstance. Entries are added under a name and
 * looked up with an unchecked generic cast; a missing name raises ServiceNotAvailableException
 * rather than returning null. Each typed getter looks up a fixed name, except the Redis getter,
 * which goes through the config service.
 */
package com.adobe.amp;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceNotAvailableException;
import com.adobe.amp.spi.ServiceRepository;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groot service repository implementation.
 *
 */
public class ServiceRepositoryImpl implements ServiceRepository {

	/** The single instance for groot service repository. */
	private static final ServiceRepositoryImpl INSTANCE = new ServiceRepositoryImpl();
	/** The map which stores all service implementation. */
	private final Map<String, Service> services;

	/**
	 * Constructs a ServiceRepositoryImpl object.
	 */
	private ServiceRepositoryImpl() {
		// A concurrent map lets services register and be looked up from different threads; it
		// rejects a null name or service with NullPointerException.
		services = new ConcurrentHashMap<String, Service>();
	}

	/**
	 * @see com.adobe.amp.spi.ServiceRepository#add(java.lang.String,
	 *      com.adobe.amp.spi.Service)
	 */
	public <T extends Service> void add(String name, T service) {

		// A second add under the same name replaces the earlier service.
		services.put(name, service);
	}

	/**
	 * @see com.adobe.amp.spi.ServiceRepository#get(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T get(String name) throws ServiceNotAvailableException {

		// The cast is unchecked, so a stored service of the wrong type fails with
		// ClassCastException where the caller assigns the result.
		T service = (T) services.get(name);

		if (null == service) {
			throw new ServiceNotAvailableException(name);
		}

		return service;
	}

	/**
	 * Retrieves the groot service repository.
	 *
	 * @return the groot service repository instance.
	 */
	static ServiceRepository getInstance() {
		return INSTANCE;
	}

	@Override
	public ConfigService getConfigService() {

		return get("Config");
	}

	@Override
	public SecurityService getSecurityService() {

		return get("SecurityService");
	}

	@Override
	public RedisService getRedisService() {

		// Throws ServiceNotAvailableException when no service is registered under "Config".
		return getConfigService().getRedisService();
	}

	@Override
	public DeploymentService getDeploymentService() {

		return get("DeploymentService");
	}

	@Override
	public ResourceConfigService getResourceConfigService() {

		return get("ResourceConfigService");
	}

	@Override
	public ClusterService getClusterService() {

		return get("ClusterService");
	}

	@Override
	public MetricService getMetricService() {

		return get("MetricService");
	}

	@Override
	public LogService getLogService() {

		return get("LogService");
	}

	@Override
	public SOAPToRestService getSoapToRestService() {

		return get("SOAPToRestService");
	}

	@Override
	public NotificationService getNotificationService() {

		return get("NotificationService");
	}

	@Override
	public PortalRegistrationService getPortalRegsitrationService() {

		return get("PortalRegisrationService");
	}

	@Override
	public SoapProxyService getSoapProxyService() {

		return get("SOAPProxyService");
	}

	@Override
	public DeveloperPortalService getDeveloperPortalService() {

		return get("DeveloperPortalService");
	}


	@Override
	public ScriptService getScriptService() {
		return get("ScriptService");
	}

}
