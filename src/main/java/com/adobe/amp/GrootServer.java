/*
 * Boots the API Manager server: start() wraps the standard streams, checks the apim.home property,
 * verifies the license, publishes the singleton service repository through SvcRepoHolder, then
 * brings up the services in a fixed dependency order. Only after all of that succeeds does it
 * register a JVM shutdown hook and start a shutdown listener. Every service comes from a provider
 * built over the shared repository: initializeService asks the provider for the instance,
 * startService starts it, and initializeAndStartService chains the two. stop() is guarded by a
 * flag so that the hook, the listener and any direct caller shut services down only once. The
 * static isInVM flag, set by startAPIMasInVM, decides whether a start failure exits the JVM or
 * only returns false.
 */
package com.adobe.amp;

import com.adobe.amp.lic.LicenseValidate;
import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceProvider;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.cluster.ClusterService;
import com.adobe.amp.spi.cluster.ClusterServiceProvider;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.log.LogService;
import com.adobe.amp.spi.log.LogServiceProvider;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.metrics.MetricServiceProvider;
import com.adobe.amp.spi.notification.NotificationServiceProvider;
import com.adobe.amp.spi.portal.PortalRegistrationServiceProvider;
import com.adobe.amp.spi.scripting.ScriptServiceProvider;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.security.SecurityServiceProvider;
import com.adobe.amp.spi.soapproxy.SoapProxyProvider;
import com.adobe.amp.spi.soaptorest.SOAPToRestServiceProvider;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GrootServer {

    private static final Logger log = LogManager
            .getLogger(GrootServer.class.getName());

    private static final String CONFIG_SERVICE = "Config service";
    private static final String DEPLOYMENT_SERVICE = "Deployment service";
    private static final String LOGGING_SERVICE = "Logging service";
    private static final String METRICS_SERVICE = "Metrics service";
    private static final String CLUSTER_SERVICE = "Cluster service";
    private static final String NOTIFICATION_MAIL_SERVICE = "Notification/Mail service";
    private static final String PORTAL_REGISTRATION_SERVICE = "Portal registration service";
    private static final String CORE_SERVICE = "Core service";
    private static final String SECURITY_SERVICE = "Security service";
    private static final String SOAP_TO_REST_SERVICE = "SOAP2REST service";
    private static final String SOAP_PROXY_SERVICE = "Soap Proxy service";
	private static final String SCRIPT_SERVICE = "Scripting Service";

	private static final int _evalDays = 30;
	private static final long MAGIC = 0xCAFEBABE;

	/**
	 * Marks the process as embedded before starting, so a service failure makes start() return
	 * false instead of calling System.exit(1); the flag is static, so it stays set for every later
	 * start in this JVM.
	 */
	public boolean startAPIMasInVM() {
		isInVM = true;
		return start();
	}

	public static boolean isInVM(){
		return isInVM;
	}
	/**
	 * Read from the lib.dir system property in initialize(); stays null when that property is
	 * absent.
	 */
	String libDir;

    /**
     * Set once under the instance lock in stop(); any later stop call sees true and returns at
     * once.
     */
    private boolean stopped = false;

    private ShutdownHook shutdownHook = null;
    private ShutdownListner shutdownListner = null;
    /**
     * Shared by all instances and reported to other code through isInVM().
     */
    private static boolean isInVM = false;
    /**
     * Assigned in start() only after license verification succeeds, so it is null if start()
     * returned early or was never called.
     */
    ServiceRepository serviceRepository;

	public boolean start() {

		// Wraps the standard streams first, so every console message from the later steps passes
		// through the wrappers.
		setupLogger();

        long startTime = System.currentTimeMillis();

        // Throws a RuntimeException when apim.home is unset or empty; start() does not catch it,
        // so it reaches the caller instead of producing a false result.
        initialize();

		//License validation
		if (!LicenseValidate.VerifyLicense()) {
			return false;
		}

		// The repository is a process-wide singleton; publishing it through SvcRepoHolder before
		// any provider runs lets other code reach it during startup.
		this.serviceRepository = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(this.serviceRepository);

		try {
			startAllServices();
		} catch (ServiceException e) {
			// ServiceException messages built below are already readable (for example "Unable to
			// start Logging service. ..."), so they are printed as they are; outside an embedding
			// VM the process exits with status 1.
			System.out.println(e.getMessage());
			log.error(e.getMessage(), e);
			if (!isInVM) {
				System.exit(1);
			}
			return false;
		} catch (Exception e) {
			// Any other failure gets a generic console line, with the detail going only to the
			// log.
			System.out.println("An error has occurred while starting API Manager. Please refer apim-exception.log for more details.");
			log.error(e.getMessage(), e);
			if (!isInVM) {
				System.exit(1);
			}
			return false;
		}

		long startedTime = System.currentTimeMillis();

		// Covers initialize, the license check and service startup but not setupLogger; for
		// example 1000 and 3500 give 2500ms.
		long startUpTime = (startedTime - startTime);

		System.out.println("Server started successfully in " + startUpTime + "ms...");

		// The hook and listener are registered only after a fully successful start, so a failed
		// start leaves neither in place.
		shutdownHook = new ShutdownHook(this);

		Runtime.getRuntime().addShutdownHook(shutdownHook);

		shutdownListner = new ShutdownListner(this);

		shutdownListner.start();

		return true;
	}

	/**
	 * Starts services in dependency order and aborts at the first one that comes back null, naming
	 * it in the exception. The deployment and core services are only initialized early and started
	 * later: core waits until the security service has been handed to it and to the metric
	 * service, and deployment starts last.
	 */
	private void startAllServices() throws ServiceException {
		// {0} is replaced by the service label, so for the config service the message reads
		// "Unable to start Config service. Please refer apimanager-exception.log for more
		// details."
		String failedMessage = "Unable to start {0}. Please refer apimanager-exception.log for more details.";

		// A null result means provide() returned no instance, because the provider passed in is
		// never null; failures inside provide() or start() throw a ServiceException instead.
		ConfigService configService = (ConfigService) startConfigService();

		if (configService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, CONFIG_SERVICE));
		}

		// Created now but not started until the end of this method.
		DeploymentService deploymentService = (DeploymentService) initializeDeploymentService();

		if (deploymentService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, DEPLOYMENT_SERVICE));
		}

		LogService logService = (LogService) startLogService();

		if (logService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, LOGGING_SERVICE));
		}

		Service scriptService = startScriptService();
		if (scriptService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, SCRIPT_SERVICE));
		}

		MetricService metricService = (MetricService) startMetricService();

		if (metricService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, METRICS_SERVICE));
		}
		// The log service receives the metric service as soon as it is running, before the cluster
		// and later services start.
		logService.setElasticSearchService(metricService);

		ClusterService clusterService = (ClusterService) startClusterService();

		if(clusterService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, CLUSTER_SERVICE));
		}

		Service notificationMailService = startNotificationMailService();

		if(notificationMailService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, NOTIFICATION_MAIL_SERVICE));
		}

		Service portalRegistrationService = startPortalRegistrationService();

		if(portalRegistrationService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, PORTAL_REGISTRATION_SERVICE));
		}


		// Only initialized here; it is started after it has received the security service.
		ResourceConfigService coreService = (ResourceConfigService) initializeCoreService();

		if(coreService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, CORE_SERVICE));
		}

		SecurityService securityService = (SecurityService) startSecurityService();
		if(securityService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, SECURITY_SERVICE));
		}

		// Both setters must run before startCoreService, so the core service already holds its
		// security service when it starts.
		metricService.setSecurityService(securityService);
		coreService.setSecurityService(securityService);

		startCoreService(coreService);

		// Runs after the core service has started and before the SOAP services and deployment
		// start.
		securityService.migrateEncryptionKeys();

		Service soapToRestService = startSoapToRestService();
		if (soapToRestService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, SOAP_TO_REST_SERVICE));
		}

		Service soapProxyService = startSoapProxyService();
		if (soapProxyService == null) {
			throw new ServiceException(MessageFormat.format(failedMessage, SOAP_PROXY_SERVICE));
		}

		// Deployment is started last, after every other service in this method is running.
		startDeploymentService(deploymentService);

	}

	private void startDeploymentService(DeploymentService deploymentService) throws ServiceException {

		startService(deploymentService, DEPLOYMENT_SERVICE);
	}


	private Service initializeDeploymentService() throws ServiceException {

		return initializeService(new DeploymentServiceProvider(this.serviceRepository), DEPLOYMENT_SERVICE);
	}


	private Service startSoapProxyService() throws ServiceException {

		return initializeAndStartService(new SoapProxyProvider(this.serviceRepository), SOAP_PROXY_SERVICE);
	}

	private Service startSoapToRestService() throws ServiceException {

		return initializeAndStartService(new SOAPToRestServiceProvider(this.serviceRepository), SOAP_TO_REST_SERVICE);
	}


	private void startCoreService(ResourceConfigService coreService) throws ServiceException {

		startService(coreService, CORE_SERVICE);
	}

	private Service initializeCoreService() throws ServiceException {

		return initializeService(new ResourceConfigServiceProvider(this.serviceRepository), CORE_SERVICE);
	}

	private Service startScriptService() throws ServiceException {

		return initializeAndStartService(new ScriptServiceProvider(this.serviceRepository), SCRIPT_SERVICE);
	}

	private Service startSecurityService() throws ServiceException {

		return initializeAndStartService(new SecurityServiceProvider(this.serviceRepository), SECURITY_SERVICE);
	}


	private Service startPortalRegistrationService() throws ServiceException {

		return initializeAndStartService(new PortalRegistrationServiceProvider(this.serviceRepository),
				PORTAL_REGISTRATION_SERVICE);
	}


	private Service startNotificationMailService() throws ServiceException {

		return initializeAndStartService(new NotificationServiceProvider(this.serviceRepository),
				NOTIFICATION_MAIL_SERVICE);
	}


	private Service startClusterService() throws ServiceException {

		return initializeAndStartService(new ClusterServiceProvider(this.serviceRepository), CLUSTER_SERVICE);
	}

	private Service startMetricService() throws ServiceException {

		return initializeAndStartService(new MetricServiceProvider(this.serviceRepository), METRICS_SERVICE);
	}

	private Service startLogService() throws ServiceException {

		return initializeAndStartService(new LogServiceProvider(this.serviceRepository), LOGGING_SERVICE);
	}

	private Service startConfigService() throws ServiceException {

		return initializeAndStartService(new ConfigServiceProvider(this.serviceRepository), CONFIG_SERVICE);
	}

	/**
	 * Returns null only for a null provider; otherwise returns whatever provide() gives, which may
	 * itself be null. A ServiceException from the provider is rethrown with an "Unable to
	 * initialize" message naming the service, keeping the original as its cause.
	 */
	private Service initializeService(ServiceProvider serviceProvider, String serviceName)
			throws ServiceException {

		if (serviceProvider == null) {
			return null;
		}

		try {
			return serviceProvider.provide();
		} catch (ServiceException e) {
			String message = "Unable to initialize " + serviceName
					+ ". Please refer apimanager-exception.log for more details.";
			throw new ServiceException(message, e);
		}
	}

	/**
	 * Does nothing for a null service. Prints a "Starting <name>" console line when a name is
	 * given, then wraps any ServiceException from start() in one that names the service.
	 */
	private void startService(Service service, String serviceName) throws ServiceException {

		if (service == null) {
			return;
		}

		if (serviceName != null) {
			System.out.println("Starting " + serviceName);
		}

		try {
			service.start();
		} catch (ServiceException e) {

			String message = "Unable to start " + serviceName
					+ ". Please refer apimanager-exception.log for more details.";
			throw new ServiceException(message, e);
		}
	}

	/**
	 * Returns null without starting anything when initialization yields no instance, which lets
	 * startAllServices report the failing service by name.
	 */
	private Service initializeAndStartService(ServiceProvider serviceProvider,
			String serviceName) throws ServiceException {

		Service service = null;
		service = initializeService(serviceProvider, serviceName);

		if (service == null) {
			return null;
		}

		startService(service, serviceName);

		return service;
	}

	/**
	 * Requires the apim.home system property to be non-empty, otherwise it prints a hint and
	 * throws a RuntimeException with a localized message; lib.dir is optional and is copied into
	 * libDir as it is.
	 */
	public void initialize() {

		String grootHome = System.getProperty("apim.home");

		if (grootHome == null || grootHome.length() == 0) {
			System.out.println("Please set API Manager Home...");
			throw new RuntimeException(Messages.getString("API_home_not_set"));
		}

		System.out.println("API Manager Home : " + grootHome);

		libDir = System.getProperty("lib.dir");



	}

	/**
	 * The check-and-set of stopped happens under the instance lock, so when the shutdown hook, the
	 * listener or another caller run stop concurrently, only one of them proceeds.
	 */
	public void stop() throws Exception {

		synchronized (GrootServer.this) {

			if(stopped) {
				return;
			}

			stopped = true;
		}

		// When stop runs from the shutdown hook the JVM is already shutting down, so
		// removeShutdownHook throws IllegalStateException; that error is ignored, as is any other,
		// such as a null hook when start never finished.
		try {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (Exception e) {
		}

		// Errors are ignored so that a listener problem does not keep the services below from
		// being stopped.
		try {
			shutdownListner.stopShutdownListner();
		} catch (Exception e) {
		}

		// Services are stopped in this fixed sequence inside one try block; if any stop throws,
		// the services after it are not stopped and the error is printed and logged.
		try {

			this.serviceRepository.getDeploymentService().stop();
			this.serviceRepository.getNotificationService().stop();
			this.serviceRepository.getSoapToRestService().stop();
			this.serviceRepository.getMetricService().stop();
			this.serviceRepository.getSecurityService().stop();
			this.serviceRepository.getResourceConfigService().stop();
			this.serviceRepository.getPortalRegsitrationService().stop();
			this.serviceRepository.getClusterService().stop();
			// The Redis service is reached through the config service, so it is stopped before the
			// config service itself.
			this.serviceRepository.getRedisService().stop();
			this.serviceRepository.getConfigService().stop();
			this.serviceRepository.getLogService().stop();

		} catch (Exception e) {
			System.err.println("Error in stopping server: "+e.toString());
			// If logging itself fails during shutdown, the stack trace goes to the error stream
			// instead.
			try {
				log.error("Error description: ",e);
			} catch (Exception logEx) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The result of start() is ignored: on a service failure start() has already exited the JVM,
	 * while a failed license check lets main simply return.
	 */
	public static void main(String[] args) throws Exception {

        GrootServer server = new GrootServer();
        server.start();
    }

	/**
	 * Registered with the JVM by start(); at shutdown it calls stop() and swallows every
	 * Throwable, so an error here does not interrupt JVM shutdown.
	 */
	private static class ShutdownHook extends Thread {

        private GrootServer server;

        public ShutdownHook(GrootServer grootServer) {
            this.server = grootServer;
        }

        @Override
        public void run() {

            try {
                if(this.server != null) {
                    this.server.stop();
                }
            } catch (Throwable e) {
            }
        }
    }

	/**
	 * Replaces System.out and System.err with logger wrappers built around the current streams.
	 */
	private void setupLogger() {
		System.setOut(new OutLogger(System.out));
		System.setErr(new ErrorLogger(System.err));
	}
}
