/*
 * Runs up to two Undertow engines, a proxy and a portal, from a CoreConfig supplied through
 * setConfigService or setConfig. initialize must run first: it reads the apim.home system
 * property, configures each enabled engine and creates its WAR builder. Servlets, filters,
 * listeners and init parameters registered through the DeploymentService methods go into those
 * builders. startService then builds, deploys and starts each module, ending the JVM if startup
 * fails, and stopService stops whichever engines exist.
 */
package com.adobe.amp.web;

import com.adobe.amp.GrootServletListener;
import com.adobe.amp.filter.GrootServlet;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceListener;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.web.CoreConfig;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.FilterInfo;
import com.adobe.amp.spi.web.ListenerServerDetails;
import com.adobe.amp.spi.web.ServletInfo;
import com.adobe.amp.web.undertow.JSPServlet;
import com.adobe.amp.web.undertow.UndertowServer;
import com.adobe.amp.web.undertow.UndertowWARBuilder;

import io.undertow.jsp.HackInstanceManager;
import io.undertow.jsp.JspServletBuilder;
import io.undertow.servlet.api.ServletStackTraces;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebDeploymentServer extends AbstractService implements DeploymentService {

	private CoreConfig coreConfig;
	
	private BaseWebEngine proxyServer;
	private BaseWebEngine portalServer;
	
	/**
	 * Created only in initialize and only for enabled servers, so registrations before that or for
	 * a disabled server find null.
	 */
	private UndertowWARBuilder proxyBuilder;
	private UndertowWARBuilder portalBuilder;
	
	private String WWW_ROOT = "wwwroot";
	private String docRoot;
	
	private String groot_home;
	/**
	 * Set to 4 after the portal starts and to 16 by stopService; it keeps its initial value if
	 * only the proxy runs.
	 */
	private int status;
	
	private static final Logger LOGGER = LogManager.getLogger();

	public CoreConfig getConfig() {
		return coreConfig;
	}

	public void setConfigService(ConfigService service) {
		coreConfig =  service.getCoreConfig();		
	}
	
	public void setConfig(CoreConfig config, boolean restart) {
		coreConfig = config;
	}
	
	@Override
	public boolean addServlet(ServletInfo info) {
		
		// An app name of exactly "runtime" selects the proxy module and any other name the portal
		// module; a missing builder returns false without registering.
		UndertowWARBuilder builder = info.getAppName().equals("runtime") ? proxyBuilder : portalBuilder;
		if (builder != null) {
			return addServletToModule(info, builder);
		}
		
		return false;
	}

	@Override
	public boolean addFilter(FilterInfo info) {
		
		UndertowWARBuilder builder = info.getAppName().equals("runtime") ? proxyBuilder : portalBuilder;
		if (builder != null) {
			return addFilterToModule(info, builder);
		}
		return false;
	}

	public void initialize() {
		
		groot_home = System.getProperty("apim.home"); 
		// Both modules use this wwwroot directory under apim.home as their document root.
		docRoot =  groot_home + File.separator + WWW_ROOT;
		
		if(coreConfig.isProxyServerEnabled()){			
			proxyServer = new UndertowServer();
			
			proxyServer.setHost(coreConfig.getHost());
			
			// Thread counts are applied only when configured; otherwise the engine keeps its own
			// default.
			if(coreConfig.getProxyWorkerThread() != null) {
				proxyServer.setWorkerThread(coreConfig.getProxyWorkerThread());
			}
			
			if(coreConfig.getProxyAcceptorThread() != null) {
				proxyServer.setIOThread(coreConfig.getProxyAcceptorThread());	
			}
			
			if(coreConfig.isProxyHttpEnabled()){
				proxyServer.setHttpPort(coreConfig.getProxyHttpPort());				
			}
			
			if(coreConfig.isProxyAjpEnabled()){	
				proxyServer.setAjpPort(coreConfig.getProxyAjpPort());
			}
			
			// Only the proxy engine is given the domain URL.
			proxyServer.setDomainUrl(coreConfig.getDomainUrl());
			
			setSSLConfig(proxyServer, coreConfig.getProxyServerDetails());

			deployProxyModule();			
		}
		
		if(coreConfig.isPortalServerEnabled()){
			
			portalServer = new UndertowServer();
			
			portalServer.setHost(coreConfig.getHost());
			
			if(coreConfig.getPortalWorkerThread() != null) {
				portalServer.setWorkerThread(coreConfig.getPortalWorkerThread());
			}
			
			if(coreConfig.getPortalAcceptorThread() != null) {
				portalServer.setIOThread(coreConfig.getPortalAcceptorThread());
			}
			
				
			if(coreConfig.isPortalHttpEnabled()){
				portalServer.setHttpPort(coreConfig.getPortalHttpPort());
			}
				
			if(coreConfig.isPortalAjpEnabled()){	
				portalServer.setAjpPort(coreConfig.getPortalAjpPort());
			}
			
			setSSLConfig(portalServer, coreConfig.getPortalServerDetails());
			
			deployPortalModule();
		}
	}
	
	public void startService() {
		if (coreConfig.isProxyServerEnabled()) {
			startProxy();
		}
		
		if (coreConfig.isPortalServerEnabled()) {
			startPortal();
		}
	}

	protected void startProxy() {
		
		// Build and deploy happen outside the try, so only a failure from start reaches the
		// handler below.
		proxyBuilder.build();
		proxyServer.deployApplication(proxyBuilder);
		try {
			proxyServer.start();
		}catch(Exception ex) {
			String errorMessage = ex.getMessage();

			// A port clash is recognised by the BindException class name in the message; every
			// failure, clash or not, logs, prints and ends the JVM with status 1.
			if(errorMessage != null && errorMessage.contains("java.net.BindException")) {
				LOGGER.error(DebugMarkers.SYSTEM, Messages.getString("Proxy_port_not_free"), coreConfig.getProxyHttpPort(),coreConfig.getProxyAjpPort());
				System.out.println("Proxy port(s) are not free. Either http-port{" + coreConfig.getProxyHttpPort() + "} or ajp-port{" + coreConfig.getProxyAjpPort() + "} or both are in use.");
			}
			else {
				LOGGER.error(DebugMarkers.SYSTEM, Messages.getString("Proxy_start_error"));
				System.out.println("Error encountered starting proxy server");
				ex.printStackTrace();				
			}
			
			System.exit(1);
		}
		System.out.println("Proxy server started successfully");
	}

	private void startPortal() {
		
		portalBuilder.build();
		portalServer.deployApplication(portalBuilder);
		try {
			portalServer.start();
		}catch(Exception ex) {
			String errorMessage = ex.getMessage();
			
			if(errorMessage != null && errorMessage.contains("java.net.BindException")) {
				LOGGER.error(DebugMarkers.SYSTEM, Messages.getString("Portal_port_not_free"), coreConfig.getPortalHttpPort(),coreConfig.getPortalAjpPort());
				System.out.println("Portal port(s) are not free. Either http-port{" + coreConfig.getPortalHttpPort() + "} or ajp-port{" + coreConfig.getPortalAjpPort() + "} or both are in use.");
			}
			else {
				LOGGER.error(DebugMarkers.SYSTEM, Messages.getString("Portal_start_error"));
				System.out.println("Error encountered starting portal server");
				ex.printStackTrace();				
			}
			System.exit(1);
		}
		System.out.println("Deploying Publisher and Admin Portal Completed ... ");
		// Only a successful portal start sets this status and prints the access URLs.
		status = 4;
		printConsoleAddresses();
	}

	private void deployProxyModule() {
		
		proxyBuilder = new UndertowWARBuilder();
		// The runtime servlet takes every path under the proxy context and accepts multipart
		// uploads staged in java.io.tmpdir.
		proxyBuilder
				.setContextPath(coreConfig.getProxyContextPath())
				.setDeploymentName("proxy.war")
				.addServlet(
						new io.undertow.servlet.api.ServletInfo(
								"GrootRuntimeServlet", GrootServlet.class)
								.addMapping("/*")
								.setMultipartConfig(
										new MultipartConfigElement(System
												.getProperty("java.io.tmpdir"))))
				.setDocRooot(docRoot).addListener(GrootServletListener.class);

		io.undertow.servlet.api.ServletInfo jspServletInfo = new io.undertow.servlet.api.ServletInfo("JSP Servlet", JSPServlet.class);
		String webinfDir  = groot_home 
				+ File.separator + "conf" 
				+ File.separator + "views";
		
		// The JSP servlet gets conf/views under apim.home as its webinfDir init parameter.
		jspServletInfo.addInitParam("webinfDir", webinfDir);
		proxyBuilder.addServlet(jspServletInfo);
		
		JspServletBuilder.setupDeployment(proxyBuilder.deploymentInfo, new HashMap<>(),
				new HashMap<>(), new HackInstanceManager());
		
		// Servlet stack traces are left out of responses unless the dev system property is true.
		if (!isDev())
			proxyBuilder.deploymentInfo.setServletStackTraces(ServletStackTraces.NONE);
	}

	private void deployPortalModule() {
		
		portalBuilder = new UndertowWARBuilder();
		portalBuilder.setContextPath(coreConfig.getPortalContextPath());
		System.out.println("Deploying Publisher and Admin Portal ... ");
		portalBuilder.
			setDeploymentName("portal.war")
			.setDocRooot(docRoot)
			.addListener(GrootServletListener.class);
		
		if (!isDev())
			portalBuilder.deploymentInfo.setServletStackTraces(ServletStackTraces.NONE);
	}

	
	private void printConsoleAddresses() {
		String ip = "localhost";
		try {
			// Falls back to "localhost" when the local host cannot be resolved.
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			LogManager.getLogger().debug(DebugMarkers.SYSTEM, Messages.getString("IP_resolution_localhost"), e1);
		}
		Integer port = coreConfig.getPortalHttpPort();
		String portalContextPath = coreConfig.getPortalContextPath();
		if (!portalContextPath.endsWith("/")) {
			portalContextPath = portalContextPath + "/";
		}
		if (null == System.getProperty("node.name")) {
			System.setProperty("node.name", ip + "-" + port);
		}
				
		ListenerServerDetails portalServerDetails = coreConfig.getPortalServerDetails();
		
		String protocol = "http://";
		String portStr = portalServerDetails.getHttpPort() != 80 ? ":" + portalServerDetails.getHttpPort() : "";
				
		if(portalServerDetails.isHttpsPortEnabled()) {
			protocol = "https://";
			portStr = portalServerDetails.getHttpsPort() != 443 ? ":" + portalServerDetails.getHttpsPort() : "";
		}

		String adminPortalURL = protocol + ip + portStr + portalContextPath + "admin";
		String portalURL = protocol + ip + portStr + portalContextPath + "portal";

		System.out.println("Admin portal is accessible at " + adminPortalURL);
		System.out.println("Publisher/Subscriber portal is accessible at " + portalURL);
	}
	

	/**
	 * Always returns true; a null mapping registers the servlet without a path.
	 */
	public boolean addServletToModule(ServletInfo info, UndertowWARBuilder builder){
		
		io.undertow.servlet.api.ServletInfo servlet = new io.undertow.servlet.api.ServletInfo(info.getName(), info.getServlet());					
		if (info.getMapping() != null) {
			servlet.addMapping(info.getMapping());
		}
		
		for(Map.Entry<String,String> entry: info.getInitparams().entrySet()) {
			servlet.addInitParam(entry.getKey(), entry.getValue());
		}
		
		// Load-on-startup is copied only when it is 0 or above, so -1 leaves it unset.
		if (info.getLoadOnStartUp() > -1) {
			servlet.setLoadOnStartup(info.getLoadOnStartUp());				
		}
			
		builder.addServlet(servlet);
		
		return true;
	}
	
	public boolean addFilterToModule(FilterInfo info, UndertowWARBuilder builder){
		
		io.undertow.servlet.api.FilterInfo filter = new io.undertow.servlet.api.FilterInfo(info.getFilterName(), info.getFilterClass());
		
		builder.addFilter(filter);
		List<FilterInfo.FilterMapping> mappings = info.getFilterMappings();
		
		if (mappings != null && mappings.size() > 0) {
			for(FilterInfo.FilterMapping mapping: mappings) {
				
				// Mapping types are matched by name: SERVLET selects a servlet-name mapping, and
				// anything else falls back to URL.
				io.undertow.servlet.api.FilterMappingInfo.MappingType mappingType = io.undertow.servlet.api.FilterMappingInfo.MappingType.URL;
				
				if (io.undertow.servlet.api.FilterMappingInfo.MappingType.SERVLET.toString().equals(mapping.getMappingType().toString())) {
					mappingType = io.undertow.servlet.api.FilterMappingInfo.MappingType.SERVLET;
				}
				
				// The dispatch value must name a DispatcherType constant, or valueOf throws
				// IllegalArgumentException.
				io.undertow.servlet.api.FilterMappingInfo filterMapping = 
						new io.undertow.servlet.api.FilterMappingInfo(info.getFilterName(),mappingType, mapping.getTarget(), 
								DispatcherType.valueOf(mapping.getDispatch().toString()));
				
				if (mappingType == io.undertow.servlet.api.FilterMappingInfo.MappingType.URL) {
					builder.addFilterUrlMappings(filterMapping);
				}
				else {
					builder.addFilterServletNameMappings(filterMapping);
				}
			}
		}
		
		return true;
	}
	
	private boolean isDev() {
		// True only when the dev system property is "true", ignoring case.
		return Boolean.getBoolean("dev");
	}

	@Override
	public boolean addListener(Class listenerClass, boolean proxy) {
		
		// Unlike addServlet, a missing builder is ignored and true is still returned.
		UndertowWARBuilder builder = proxy ? proxyBuilder : portalBuilder;
		if (builder != null) {
			builder.addListener(listenerClass);
		}
		return true;
	}

	@Override
	public boolean addInitParameterer(String name, String value, boolean proxy) {
		
		UndertowWARBuilder builder = proxy ? proxyBuilder : portalBuilder;
		if (builder != null) {
			builder.addInitParameter(name, value);
		}
		return true;
	}


	public void stopService() throws ServiceException {
		
		if (proxyServer != null) {
			proxyServer.stop();
		}
		
		if (portalServer != null) {
			portalServer.stop();
		}
		
		// Set even when neither engine was created.
		status = 16;
	}


	public int getStatus() {
		return status;
	}


	public void restart() throws ServiceException {	
		
	}


	public void addServiceListener(ServiceListener listener) {
		
	}
	
	private void setSSLConfig(BaseWebEngine server,	ListenerServerDetails details) {

		// The HTTPS port and SSL settings are applied together, and only when HTTPS is enabled for
		// that listener.
		if (details.isHttpsPortEnabled()) {
			server.setHttpsPort(details.getHttpsPort());
			server.setSSLConfig(details.getSslConfig());
		}
	}

}
