/*
 * Serves REST endpoints generated from SOAP stubs by sending each request to a Jersey container
 * chosen by the first segment of the path info. Containers are built at startup from locators read
 * through the Redis-backed persistence. They are also built on demand from
 * SoaptoRestResourceConfig.getRestImplMap when a request names an endpoint not yet loaded.
 * Building one patches a stub class file with Javassist and opens a class loader over the stub
 * directory and a runtime library directory. It then loads the implementation classes, registers
 * Jackson providers and an exception mapper, and runs the stub's CustomJerseyConfig before
 * initializing the container.
 */
package com.adobe.amp.soaptorest.servlet;

import com.adobe.amp.soaptorest.GrootSoapToRestConstants;
import com.adobe.amp.soaptorest.WsdlUtil;
import com.adobe.amp.soaptorest.exception.GenericExceptionMapper;
import com.adobe.amp.soaptorest.generators.ElementAdapter;
import com.adobe.amp.soaptorest.persistence.SoapToRestPersistenceIntf;
import com.adobe.amp.soaptorest.persistence.SoapToRestPersistenceRedisImpl;
import com.adobe.amp.soaptorest.service.SoaptoRestResourceConfig;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.soaptorest.RestImplClassLocator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.cfg.Annotations;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.fasterxml.jackson.jaxrs.xml.JacksonXMLProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class WsdlServlet extends HttpServlet {
	/**
	 * Built containers keyed by endpoint name; init fills it from persistence and service adds to
	 * it on first use.
	 */
	Map<String, ServletContainer> containers = SoaptoRestResourceConfig.getContainers();
	private static final long serialVersionUID = -6213353272292320391L;
	/**
	 * Directory of jars and class files placed on every stub class loader ahead of the stub output
	 * directory.
	 */
	private static final String swaggerRuntimeLib = WsdlUtil.getGrootHome() + "soaptorest/swaggerRuntimeLib";
	private static final Logger log = LogManager.getLogger(WsdlServlet.class.getName());
	private RedisService redisService;
	private SoapToRestPersistenceIntf persistence;
	private static final String TEMP_LOC = WsdlUtil.getGrootHome() + "soaptorest/";
	private static HttpServlet wsdlServlet;

	/**
	 * Keeps a static reference to this instance for getwsdlServlet, then loads every persisted
	 * locator. No request exists at this point, so the persisted rest path is passed in. A
	 * container that cannot be built is logged and skipped so the other endpoints still start.
	 */
	public void init(ServletConfig config) throws ServletException {
		log.debug(DebugMarkers.SYSTEM, Messages.getString("WsdlServlet.Debug1"));
		super.init(config);
		wsdlServlet = this;
		redisService = getRedisService(this.getServletContext());
		persistence = new SoapToRestPersistenceRedisImpl(redisService);
		Map<String, RestImplClassLocator> restImplMap = persistence.readFromPersistence();
		// Load all the containers from Redis

		for (String restPath : restImplMap.keySet()) {
			try {
				ServletContainer container = createContainer(restImplMap.get(restPath), null, null, restPath);
				containers.put(restPath, container);
			} catch (Exception e) {
				log.error(Messages.getString("WsdlServlet.Error1"), e); // Logging the error and continuing
			}
		}
	}
	public static HttpServlet getwsdlServlet() {
		return wsdlServlet;
	}
	
	/**
	 * A path info of /orders/items selects the endpoint orders. Requests for swagger api-docs get
	 * open CORS headers before dispatch. A missing endpoint raises ServletException, an unknown
	 * one gets 404, and a known but unloaded one is built once and cached.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	
		String serviceName = getServiceEnpoint(request); 
		//Call for fetching swagger spec
		if(request.getPathInfo() != null && request.getPathInfo().contains("api-docs")){
			//addheaders here:
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Headers", "if-modified-since, pragma, cache-control");
		}
		
		if (serviceName == null) {
			log.error(Messages.getString("WsdlServlet.Error2"));
			throw new ServletException(Messages.getString("WsdlServlet.Error2"));
		}
		
		ServletContainer container = containers.get(serviceName);
		if (container != null) { //Container is already loaded
			container.service(request, response);
		} else {
			//Load the container from cache
			 Map<String, RestImplClassLocator> restImplMap =
			 SoaptoRestResourceConfig.getRestImplMap();
			
			 if (restImplMap != null && restImplMap.containsKey(serviceName)) {
				 //Create the container and save it
				 try {
					// The map is checked again under the lock so that two concurrent first
					// requests for one endpoint do not both build a container.
					synchronized (this) {
						container = containers.get(serviceName);
						if (container == null) {
							container = createContainer(restImplMap.get(serviceName), request, response, null);
							containers.put(serviceName, container);
						}
					}
					container.service(request, response);
				} catch (Exception e) {
					log.error(Messages.getString("WsdlServlet.Error1") + e.getMessage(),e);
					throw new ServletException(e.getMessage(),e);
				}

			 } else {
				 response.sendError(HttpServletResponse.SC_NOT_FOUND);
			 }
		}
	}

	/**
	 * Fetches the service once from the Groot_Repository context attribute and reuses it
	 * afterwards; that attribute must be present.
	 */
	private RedisService getRedisService(ServletContext servletContext) {
		if (null == redisService) {
			ServiceRepository repository = (ServiceRepository) servletContext.getAttribute("Groot_Repository");
			redisService = repository.getRedisService();
		}
		return redisService;
	}

	private WsdlRestContainer createContainer(RestImplClassLocator locator, HttpServletRequest request,
			HttpServletResponse response, String restPath) throws Exception {
		log.debug(DebugMarkers.RUNTIME_SOAP_REST, Messages.getString("WsdlServlet.Debug2"));
		String location = locator.getLocation();
		// The location must contain soapToRestStubs: for /data/x/soapToRestStubs/orders this gives
		// TEMP_LOC followed by soapToRestStubs/orders. The class file is patched before the loader
		// is created, so the class that loader reads already carries the added annotations.
		String actualLocation = TEMP_LOC + location.substring(location.lastIndexOf("soapToRestStubs"));
		addAdapterAnnotaion("soap.Document", actualLocation);
		URLClassLoader loader = getClassLoader(actualLocation);
		if (restPath == null || restPath.isEmpty()) {
			restPath = getServiceEnpoint(request);
		}

		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Jersey and the providers are set up with the stub loader as the context class loader
			// so they can see the stub classes; the finally block restores the previous loader on
			// every path.
			Thread.currentThread().setContextClassLoader(loader);
			ResourceConfig config = new ResourceConfig(this.loadClasses(locator, loader));
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("jersey.config.server.provider.classnames",
					"org.glassfish.jersey.media.multipart.MultiPartFeature,"
							+ "com.adobe.amp.soaptorest.servlet.ParamConverterProviderImpl,"
							+ "org.glassfish.jersey.filter.LoggingFilter,,"
							+ "com.wordnik.swagger.jersey.listing.ApiListingResourceJSON,"
							+ "com.wordnik.swagger.jersey.listing.JerseyApiDeclarationProvider,"
							+ "com.wordnik.swagger.jersey.listing.JerseyResourceListingProvider");
			properties.put("jersey.config.server.disableMoxyJson", "true");
			config.addProperties(properties);

			JacksonXMLProvider xmlProvider = new JacksonXMLProvider();
			Annotations[] annaAnnotations = { Annotations.JACKSON, Annotations.JAXB };
			ObjectMapper objectMapper = new ObjectMapper();
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			objectMapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
			objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
			JacksonJsonProvider jsonProvider = new JacksonJsonProvider(objectMapper, annaAnnotations);

			// ISO-8601 in any case disables timestamps, and MILLISECOND or null keeps the mapper
			// default. Any other value, such as yyyy-MM-dd, becomes a SimpleDateFormat for
			// Calendar and XMLGregorianCalendar on both the JSON and XML mappers. An invalid
			// pattern throws here and fails the whole container.
			if (locator.getDateFormat() != null
					&& locator.getDateFormat().equalsIgnoreCase(GrootSoapToRestConstants.DEFAULTDATEFORMAT)) {
				jsonProvider.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
				xmlProvider.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
			} else if (locator.getDateFormat() != null
					&& !locator.getDateFormat().equalsIgnoreCase(GrootSoapToRestConstants.MILLISECONDDATEFORMAT)) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(locator.getDateFormat());
				jsonProvider.locateMapper(Calendar.class, MediaType.APPLICATION_JSON_TYPE).setDateFormat(dateFormat);
				jsonProvider.locateMapper(XMLGregorianCalendar.class, MediaType.APPLICATION_JSON_TYPE)
						.setDateFormat(dateFormat);
				xmlProvider.locateMapper(Calendar.class, MediaType.APPLICATION_XML_TYPE)
						.setDateFormat(dateFormat);
				xmlProvider.locateMapper(XMLGregorianCalendar.class, MediaType.APPLICATION_XML_TYPE)
						.setDateFormat(dateFormat);
			}
			config.register(xmlProvider);
			config.register(jsonProvider);
			config.register(GenericExceptionMapper.class);

			// CustomJerseyConfig is resolved through the stub loader, so the copy on that loader's
			// path is the one initialized with the servlet config and the endpoint's base path.
			Class loadedClass = loader.loadClass("com.adobe.amp.soaptorest.servlet.CustomJerseyConfig");
			Object newInstance = loadedClass.newInstance();
			Method method = loadedClass.getMethod("init", ServletConfig.class, String.class);

			String hostUrl = "";
			if (request != null) {
				hostUrl = request.getRequestURL().substring(0, request.getRequestURL()
						.lastIndexOf(request.getServletPath()) + request.getServletPath().length()) + "/";
			}
			method.invoke(newInstance, this.getServletConfig(), hostUrl + restPath);

			WsdlRestContainer container = new WsdlRestContainer(config, this.getServletConfig(), restPath);
			container.init();
			return container;

		} catch (Exception e) {
			log.error("Error registering the Rest Endpoint", e);
			// No container will use the loader after a failure, so it is closed; a close error is
			// ignored so that the original cause is the one rethrown.
			try {
				loader.close();
			} catch (IOException ioe) {
			}
			throw new ServletException(Messages.getString("WsdlServlet.Error3"), e);
		} finally {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
	}

	private void addAdapterAnnotaion(String className, String actualLocation)
			throws CannotCompileException, IOException, ClassNotFoundException {
		// The default pool is shared, so the stub directory is put on its search path before the
		// lookup; defrost lets a class frozen by an earlier writeFile in this pool be changed
		// again.
		ClassPool pool = ClassPool.getDefault();

		try {
			pool.insertClassPath(actualLocation);
			CtClass cc = pool.getCtClass(className);
			cc.defrost();
			// Adds XmlJavaTypeAdapter with ElementAdapter and XmlAnyElement with lax true to the
			// field named any, then writes the class back into the stub directory.
			// NotFoundException for a missing class or field is ignored, so such stubs load
			// unchanged.
			CtField ctField = cc.getField("any");
			ClassFile ccFile = cc.getClassFile();
			ConstPool constpool = ccFile.getConstPool();
			AnnotationsAttribute attr = new AnnotationsAttribute(constpool, AnnotationsAttribute.visibleTag);
			Annotation adapterAnnot = new Annotation(XmlJavaTypeAdapter.class.getName(), constpool);
			adapterAnnot.addMemberValue("value",
					new ClassMemberValue(ElementAdapter.class.getName(), constpool));
			attr.addAnnotation(adapterAnnot);
			Annotation anyAnnot = new Annotation(XmlAnyElement.class.getName(), constpool);
			anyAnnot.addMemberValue("lax", new BooleanMemberValue(true, constpool));
			attr.addAnnotation(anyAnnot);
			ctField.getFieldInfo().addAttribute(attr);
			cc.writeFile(actualLocation);
			log.debug(DebugMarkers.RUNTIME_SOAP_REST, Messages.getString("WsdlServlet.Debug3"));
		} catch (NotFoundException nfe) {
		}
	}

	/**
	 * Implementation names arrive as a comma-separated list of fully qualified class names. Each
	 * is loaded through the stub loader, and a name listed twice yields one class in the set.
	 */
	private Set<Class<?>> loadClasses(RestImplClassLocator locator, URLClassLoader loader)
			throws PrivilegedActionException, ClassNotFoundException {
		String impls = locator.getQualifiedImplNames();
		String[] implementations = impls.split(",");
		Set<Class<?>> classSet = new HashSet<Class<?>>();
		for (String impl : implementations) {
			@SuppressWarnings("rawtypes")
			Class cl = loader.loadClass(impl);
			classSet.add(cl);
		}
		return classSet;
	}

	private final URLClassLoader getClassLoader(final String outPutDir) throws PrivilegedActionException {
		// The parent is the current context class loader, or the loader of this action class when
		// there is none; the new loader calls registerAsParallelCapable in its instance
		// initializer.
		URLClassLoader loader = (URLClassLoader) AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				ClassLoader parent = Thread.currentThread().getContextClassLoader();
				if (parent == null) {
					parent = getClass().getClassLoader();
				}

				return new URLClassLoader(initialize(WsdlServlet.swaggerRuntimeLib, new File(outPutDir).toURL()),
						parent) {
					{
						registerAsParallelCapable();
					}
				};
			}
		});
		return loader;
	}

	/**
	 * libDir must be an existing directory, since listFiles returns null otherwise. Only top-level
	 * files ending in .jar or .class are taken, and url is appended last, so those libraries are
	 * searched before the stub directory.
	 */
	public static URL[] initialize(final String libDir, URL url) throws Exception {
		File dependencyDirectory = new File(libDir);
		File[] files = dependencyDirectory.listFiles();
		List<URL> urls = new ArrayList<URL>();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".jar") || files[i].getName().endsWith(".class"))
				urls.add(files[i].toURL());
		}
		urls.add(url);
		return (urls.toArray(new URL[urls.size()]));
	}

	/**
	 * Returns the first path segment or null: /orders/items splits to "", orders, items and yields
	 * orders, while / splits to an empty array and yields null.
	 */
	private String getServiceEnpoint(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		String endpoint =null;
		if (pathInfo != null && !pathInfo.isEmpty()) {
			String[] paths = pathInfo.split("/");
			if (paths != null && paths.length >= 2) {
				endpoint = paths[1];
			}
		}
		return endpoint;
	}

}
