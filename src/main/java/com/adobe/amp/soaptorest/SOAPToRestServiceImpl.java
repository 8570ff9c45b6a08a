package com.adobe.amp.soaptorest;

import com.adobe.amp.soaptorest.bean.Implementation;
import com.adobe.amp.soaptorest.bean.PortType;
import com.adobe.amp.soaptorest.persistence.SoapToRestPersistenceRedisImpl;
import com.adobe.amp.soaptorest.rpcencoded.Axis1WsdltoJava;
import com.adobe.amp.soaptorest.service.SoaptoRestResourceConfig;
import com.adobe.amp.soaptorest.servlet.WsdlServlet;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.redis.PubSubConstants;
import com.adobe.amp.spi.redis.RedisPubSubListener;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.soaptorest.RestImplClassLocator;
import com.adobe.amp.spi.soaptorest.SOAPToRestService;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.ServletInfo;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.axis.wsdl.toJava.GeneratedFileInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates REST services from WSDLs (Axis 1 stubs and JAX-RS implementations, compiled under
 * soaptorest/soapToRestStubs of the server home) and serves them through WsdlServlet at
 * soaptoRest/* of the proxy. The services are kept in Redis; the other nodes of a cluster learn of
 * a new one through the soaptorest channel, and build its classes themselves.
 */
public class SOAPToRestServiceImpl extends AbstractService implements SOAPToRestService, RedisPubSubListener {

	private static final Logger log = LogManager.getLogger(SOAPToRestServiceImpl.class.getName());

	private DeploymentService deploymentService;

	private SoapToRestPersistenceRedisImpl persistence;

	@Override
	public void setDeploymentService(DeploymentService deploymentService) {
		this.deploymentService = deploymentService;
	}

	@Override
	public HttpServlet getWsdlServlet() {
		return WsdlServlet.getwsdlServlet();
	}

	@Override
	public void startService() throws ServiceException {
		log.debug(DebugMarkers.SYSTEM, "Starting SOAP to REST service");
		new File(WsdlUtil.getGrootHome() + "soaptorest/swaggerRuntimeLib").mkdirs();
		RedisService redisService = getConfigService().getRedisService();
		persistence = new SoapToRestPersistenceRedisImpl(redisService);
		redisService.subscribe(PubSubConstants.SOAPTOREST_CHANNEL, this);
		for (Map.Entry<String, RestImplClassLocator> service : persistence.readFromPersistence().entrySet()) {
			serve(service.getKey(), build(service.getKey(), service.getValue()));
		}
		deploymentService.addServlet(ServletInfo.newPortalServlet(WsdlServlet.class).setAppName("runtime")
				.name("soap-to-rest").loadOnStartup(1).mapping("/soaptoRest/*").build());
	}

	@Override
	public void stopService() throws ServiceException {
	}

	@Override
	public void generateRestService(String restPath, String wsdlUrl, String portTypesJson, String dateFormat)
			throws ServiceException {
		try {
			String outputDir = WsdlUtil.getGrootHome() + "soaptorest/soapToRestStubs/" + restPath + "/"
					+ System.currentTimeMillis();
			RestImplClassLocator locator = new RestImplClassLocator();
			locator.setLocation(outputDir + File.separator + "target");
			locator.setQualifiedImplNames(generate(wsdlUrl, portTypesJson, outputDir));
			locator.setDateFormat(dateFormat);
			locator.setPortTypes(portTypesJson);
			persistence.save(restPath, wsdlUrl, locator);
			serve(restPath, locator);
			getConfigService().getRedisService().publish(PubSubConstants.SOAPTOREST_CHANNEL,
					PubSubConstants.SOAP_TO_REST_REFRESH_MESSAGE, restPath);
		} catch (Exception e) {
			log.error("Could not generate the REST service " + restPath + " of " + wsdlUrl, e);
			throw new ServiceException("Could not generate the REST service " + restPath + " of " + wsdlUrl, e);
		}
	}

	/**
	 * Runs WSDL2Java on the WSDL into outputDir and compiles the classes into its target folder: the
	 * implementations served, comma-separated.
	 */
	private String generate(String wsdlUrl, String portTypesJson, String outputDir) throws Exception {
		Map<String, PortType> portTypes = new JsonToPortTypeGenerator().getJsonToPortTypeMap(portTypesJson);
		Axis1WsdltoJava wsdlToJava = new Axis1WsdltoJava(portTypes);
		wsdlToJava.createStub(new String[] { "-o", outputDir, wsdlUrl });

		StringBuilder implNames = new StringBuilder();
		for (Object entry : wsdlToJava.getEmitter().getGeneratedFileInfo().findType("restService")) {
			String className = ((GeneratedFileInfo.Entry) entry).className;
			if (isServed(portTypes, className.substring(className.lastIndexOf('.') + 1))) {
				implNames.append(implNames.length() == 0 ? "" : ",").append(className);
			}
		}
		return implNames.toString();
	}

	/**
	 * A REST service generated on another node.
	 */
	@Override
	public void processMessage(int type, String restPath) {
		if (type == PubSubConstants.SOAP_TO_REST_REFRESH_MESSAGE) {
			serve(restPath, build(restPath, persistence.read(restPath)));
		}
	}

	/**
	 * A service whose classes this node has not got, as when another node generated it, gets them
	 * built from what Redis keeps of it, in the folder of this node's home where WsdlServlet looks.
	 */
	private RestImplClassLocator build(String restPath, RestImplClassLocator locator) {
		String location = locator.getLocation();
		File classes = new File(WsdlUtil.getGrootHome() + "soaptorest/"
				+ location.substring(location.lastIndexOf("soapToRestStubs")));
		if (!classes.exists()) {
			try {
				generate(persistence.readWsdlUrl(restPath), locator.getPortTypes(), classes.getParent());
			} catch (Exception e) {
				log.error("Could not build the classes of the REST service " + restPath, e);
			}
		}
		return locator;
	}

	private void serve(String restPath, RestImplClassLocator locator) {
		SoaptoRestResourceConfig.getRestImplMap().put(restPath, locator);
		SoaptoRestResourceConfig.getContainers().remove(restPath);
	}

	/**
	 * Whether a generated implementation is the selected one of a selected port type, as
	 * JavaRestServiceImplWriter gives only those their REST paths.
	 */
	private boolean isServed(Map<String, PortType> portTypes, String implName) {
		for (PortType portType : portTypes.values()) {
			if (portType.isSelected() && portType.getImplementations() != null) {
				for (Implementation implementation : portType.getImplementations()) {
					if (implementation.isSelected() && implName.equals(implementation.getImplementationName())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
