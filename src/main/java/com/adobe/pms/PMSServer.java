/*
 * Starts the monitor in a set order. It reads the configuration and configures the web container.
 * It checks the Elasticsearch version and creates the indices and search templates before the
 * container starts. Then it starts multicast discovery, the datastore stat poller and, if a
 * shutdown port is set, the shutdown listener. stop reverses multicast, the container and the
 * client in that order and then exits the JVM.
 */
package com.adobe.pms;

import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.eshealth.ESNodeStatPoller;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.shutdown.ShutdownListener;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the monitor server from its home folder (system property pms.home): its web container,
 * its Elasticsearch indices and search templates, the multicast discovery of nodes and the
 * datastore health checks.
 */
public class PMSServer {
	static final Logger LOG = LogManager.getLogger(PMSServer.class);
	private static UndertowServer server;

	public static void main(String[] args) throws Exception {
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		server = new UndertowServer();
		// The listener is created before configure so the server holds it, but it only listens
		// after start at the end, and only when shutdown.port is above its default of 0.
		ShutdownListener listener = new ShutdownListener(pmsConfig.getShutdownPort(), PMSServer::stop);
		server.setShutdownListener(listener);
		server.configure();

		Properties props = pmsConfig.getProperties();
		ElasticSearchClient.INSTANCE.checkESVersion(props);
		ElasticSearchClient.INSTANCE.setupElasticSearchIndices(props);
		ElasticSearchClient.INSTANCE.writeSearchQueryTemplatesToES();

		server.startContainer();
		try {
			ServiceFactory.getMultiCastService().startMulticastService();
		} catch (PMTGenericException e) {
			LOG.error(e.getMessage());
		}
		new ESNodeStatPoller().start();
		if (pmsConfig.getShutdownPort() > 0) {
			listener.start();
		}
	}

	static void stop() {
		ServiceFactory.getMultiCastService().stopMulticastService();
		server.stopContainer();
		ElasticSearchClient.INSTANCE.stop();
		// Ends the JVM with status 0 once the services have been stopped.
		System.exit(0);
	}
}
