/*
 * Builds and runs the embedded HTTP(S) server. Two servlet deployments are set up: Jersey REST
 * resources under /pms, and a root deployment that serves the index page. Static files are served
 * from the web root. The expected call order is setShutdownListener, then configure, then
 * startContainer, with stopContainer last. configure fills the shared path field that
 * startContainer wraps in gzip encoding and a catch-all error handler. The port, host and choice
 * of HTTPS come from the config service at start time.
 */
package com.adobe.pms;

import com.adobe.pms.bean.SSLConfig;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.SecurityUtils;
import com.adobe.pms.shutdown.ShutdownListener;
import com.wordnik.swagger.jersey.config.JerseyJaxrsConfig;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.predicate.Predicates;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.encoding.ContentEncodingRepository;
import io.undertow.server.handlers.encoding.EncodingHandler;
import io.undertow.server.handlers.encoding.GzipEncodingProvider;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.ServletInfo;
import io.undertow.servlet.api.ServletSessionConfig;

import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.servlet.ServletContainer;

public class UndertowServer {
	final static String PMS_CONTEXT_PATH = "/pms";
	final static String JERSEY_SERVLET = "jerseyServlet";
	final static String JERSEY_APP_CLASS = "javax.ws.rs.Application";
	final static String CORS_FILTER = "CorsFilter";
	final static String GZIP_FILTER = "GzipFilter";
	final static String SECURITY_FILTER = "SecurityFilter";
	final static String DEPLOYMENT_NAME = "pms.war";
	final static String DEFAULT_FILE_SERVED = "index.html";
	final static String PMS_SESSION_COOKIE_NAME = "PMS_SESSION_COOKIE";
	/**
	 * Static, so stopContainer stops whichever server the last startContainer call built; it stays
	 * null until then.
	 */
	private static Undertow server = null;
	DeploymentInfo restServletBuilder;
	DeploymentInfo indexHtmlBuilder;
	PathHandler path;
	ServletInfo restServletInfo;
	ServletInfo indexHtmlServletInfo;
	/**
	 * Needs to be set before stopContainer runs, because stopContainer calls it without a null
	 * check.
	 */
	ShutdownListener listener = null;
	Logger LOG = LogManager.getLogger(UndertowServer.class);
	
	public UndertowServer() {
		this.restServletBuilder = Servlets.deployment();
		this.indexHtmlBuilder = Servlets.deployment();
	}
	
	public void setShutdownListener(ShutdownListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Both DeploymentInfo builders must be complete here, because addDeployment hands them to the
	 * container. Filters and URL mappings from addFilters and addFilterUrlMappings must therefore
	 * be added before this call.
	 */
	public void configure() throws ServletException {

		this.setClassLoader(UndertowServer.class, restServletBuilder);
		this.setContextPath(PMS_CONTEXT_PATH, restServletBuilder);
		this.setDeploymentName(DEPLOYMENT_NAME, restServletBuilder);

		// The REST servlet maps every path under its /pms context and loads at startup with order
		// 1, so Jersey scans its provider packages when the deployment starts rather than on the
		// first request.
		this.restServletInfo = constructServletInfo(JERSEY_SERVLET, "/*", 1);
		
		this.setClassLoader(UndertowServer.class, indexHtmlBuilder);
		this.setContextPath("/", indexHtmlBuilder);
		this.setDeploymentName("indexhtml.war", indexHtmlBuilder);
        // Unlike the REST servlet, this Jersey servlet scans the indexHtml package and also
        // registers ClickjackFilter as a provider class, so that filter covers only the root
        // deployment.
        this.indexHtmlServletInfo = new ServletInfo("indexHtmlServlet", ServletContainer.class);
        this.indexHtmlServletInfo.addInitParam("jersey.config.server.provider.packages",
				"com.wordnik.swagger.jaxrs.json, com.wordnik.swagger.jersey.listing,com.adobe.pms.indexHtml");
        this.indexHtmlServletInfo.addInitParam("jersey.config.server.provider.classnames", "com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider, com.adobe.pms.filter.ClickjackFilter");
        this.indexHtmlServletInfo.addMapping("/*");
        this.indexHtmlServletInfo.setLoadOnStartup(1);		
		this.addServlets(this.indexHtmlServletInfo, this.indexHtmlBuilder);
		this.addServlets(this.restServletInfo, this.restServletBuilder);		
		// The named HttpOnly session cookie applies only to the REST deployment; the root
		// deployment keeps the container's default session settings.
		ServletSessionConfig sessionconfig = this.createServletSessionConfig();
		this.setSessionCookieConfig(sessionconfig, this.restServletBuilder);
		// deploy must run before start, because start returns the HttpHandler that the path
		// routing below needs.
		DeploymentManager manager = Servlets.defaultContainer().addDeployment(this.restServletBuilder);
		manager.deploy();
		DeploymentManager indexHtmlManager = Servlets.defaultContainer().addDeployment(this.indexHtmlBuilder);
		indexHtmlManager.deploy();

		// Undertow's PathHandler checks exact matches before prefixes, and among prefixes the
		// longest one wins. So a request for "/" is served index.html from the web root, "/pms/x"
		// goes to the REST servlet, "/assets/app.js" is read from web root/assets, and any other
		// path such as "/foo" goes to the root Jersey deployment.
		path = Handlers.path().addPrefixPath(PMS_CONTEXT_PATH, manager.start())
				.addPrefixPath("/assets", Handlers.resource(
						new PathResourceManager(Paths.get(Constants.WEBROOT, "assets"), 1000000000L, false)))
				.addPrefixPath("/", indexHtmlManager.start())
				.addExactPath("/", Handlers.resource(new PathResourceManager(Paths.get(Constants.WEBROOT)))
						.addWelcomeFiles(DEFAULT_FILE_SERVED));

	}
	
	/**
	 * Stops the shutdown listener first, then the server. Calling this before startContainer or
	 * setShutdownListener leaves server or listener null.
	 */
	public void stopContainer() {
		listener.stopShutdownListner();
		server.stop();
		LOG.info(Messages.getString("UndertowServer.server_stopped"));
	}

	/**
	 * Requires configure to have run first. Otherwise path is still null when it becomes the next
	 * handler after gzip encoding.
	 */
	public void startContainer() {
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		SSLConfig sslConfig = ServiceFactory.getConfigService().getSSLConfig();
		        
		// Offers gzip with priority 50 to clients that accept it, but only for exchanges that
		// match the parsed predicate; other responses pass through to the path handler
		// uncompressed.
		EncodingHandler encodingHandler = new EncodingHandler(new ContentEncodingRepository()
                    .addEncodingHandler("gzip", new GzipEncodingProvider(), 50, Predicates.parse("exists(%%{0,Transfer-encoding}) or max-content-size(5000000)")))
                    .setNext(path);
                
        // Sits outside the encoding and routing handlers, so any Throwable thrown further down
        // becomes a 500 response whose body is the localized internal-error message.
        HttpHandler exceptionHandler = Handlers.exceptionHandler(encodingHandler).addExceptionHandler(Throwable.class,
				new HttpHandler() {
					@Override
					public void handleRequest(HttpServerExchange exchange) throws Exception {
						exchange.setStatusCode(500);
						exchange.getResponseSender().send(ByteBuffer.wrap(Messages.getString("UndertowServer.aps_internal_exception").getBytes()));
					}
				});

		Undertow.Builder serverBuilder = null;
		serverBuilder = Undertow.builder();
		// HTTPS is used only when an SSL config exists, HTTPS is enabled and an SSLContext is
		// built. A null context falls back to plain HTTP on the same host and port. An exception
		// while loading the key store ends the process when HTTPS is enabled, and otherwise falls
		// back to plain HTTP.
		if (sslConfig != null) {
			try {
                SSLContext sslContext = SecurityUtils.createSSLContext(SecurityUtils.loadKeyStore(sslConfig), sslConfig);
				if (pmsConfig.isHttpsEnabled()) {
					if (sslContext != null) {
						serverBuilder.addHttpsListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost(),
                                SecurityUtils.createSSLContext(SecurityUtils.loadKeyStore(sslConfig), sslConfig))
								.setHandler(exceptionHandler);
						LOG.info(Messages.getString("UndertowServer.using_https"));
						ServiceFactory.getConfigService().setSSLEnabled(true);
					} else {
						serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost())
								.setHandler(exceptionHandler);
					}
				} else {
					serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost())
							.setHandler(exceptionHandler);
				}
			} catch (Exception ex) {
				LOG.error(Messages.getString("UndertowServer.sslcontext_exception"),ex); 
				if (pmsConfig.isHttpsEnabled()) {
					System.exit(1);
				}
				serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost())
						.setHandler(exceptionHandler);
			}
		} else {
			serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost())
					.setHandler(exceptionHandler);
		}
		// A start failure, such as the port already being in use (logged with its own bind
		// message), ends the process with status 1 instead of leaving it running without a
		// listener.
		server = serverBuilder.build();
		try {
			server.start();		
		} catch (Exception e) {
			if(e instanceof BindException){
				LOG.error(Messages.getString("UndertowServer.bind_exception")); //NO I18N
			}				
			LOG.error(e);
			System.exit(1);
		}   	
		LOG.debug(Messages.getString("UndertowServer.server_startup")); //NO I18N
	}

	/**
	 * Targets the REST deployment only, and only takes effect if called before configure.
	 */
	public void addFilterUrlMappings(String filtername, String mapping, DispatcherType type) {
		this.restServletBuilder.addFilterUrlMapping(filtername, mapping, type);
	}

	/**
	 * Load order 2 places this servlet after servlets registered with order 1. The base path is
	 * built from a fixed host and port plus /pms, not from the configured listener values.
	 */
	public ServletInfo constructSwaggerServletInfo() {
		ServletInfo servlet = new ServletInfo("JerseyJaxrsConfig", JerseyJaxrsConfig.class);
		servlet.addInitParam("api.version", "1.0.0");
		servlet.addInitParam("swagger.api.basepath", "http://localhost:9101" + PMS_CONTEXT_PATH);
		servlet.setLoadOnStartup(2);
		return servlet;
	}

	public void addServlets(ServletInfo servlet, DeploymentInfo info) {
		info.addServlet(servlet);
	}

	public void setSessionCookieConfig(ServletSessionConfig config, DeploymentInfo info) {
		info.setServletSessionConfig(config);
	}

	/**
	 * The cookie is HttpOnly, so scripts cannot read it, and its path "/" sends it with every
	 * request to this host, not only those under /pms.
	 */
	public ServletSessionConfig createServletSessionConfig() {
		ServletSessionConfig config = new ServletSessionConfig();
		config.setName(PMS_SESSION_COOKIE_NAME);
		config.setHttpOnly(true).setPath("/");
		return config;
	}

	public void addFilters(FilterInfo filterInfo) {
		this.restServletBuilder.addFilter(filterInfo);
	}

	public void setDeploymentName(String deploymentName, DeploymentInfo info) {
		info.setDeploymentName(deploymentName);
	}

	public void setClassLoader(Class<?> c, DeploymentInfo info) {
		info.setClassLoader(c.getClassLoader());
	}

	public void setContextPath(String path, DeploymentInfo info) {
		info.setContextPath(path);
	}

	public ServletInfo constructServletInfo(String servletName, String mapping, int startupOrder) {
		ServletInfo servlet = new ServletInfo(servletName, ServletContainer.class);
		servlet.addInitParam("jersey.config.server.provider.packages",
				"com.wordnik.swagger.jaxrs.json, com.wordnik.swagger.jersey.listing,com.adobe.pms.service, com.adobe.pms.filter");
		servlet.addInitParam("jersey.config.server.provider.classnames", "com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider");
		servlet.addMapping(mapping);
		servlet.setLoadOnStartup(startupOrder);
		return servlet;
	}

}
