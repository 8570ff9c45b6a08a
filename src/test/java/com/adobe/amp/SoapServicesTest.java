/*
 * Starts a local HTTP backend that serves an rpc/encoded calculator WSDL, the schema that WSDL
 * imports, and SOAP answers for add and reset. It then starts one gateway node in this JVM and a
 * second node in a child JVM that runs on a copied home. The tests call the portal's wsdlinfo and
 * soapproxy endpoints and the proxy port. They check that the stored WSDL points at the gateway,
 * that SOAP calls reach the backend, and that a generated REST service turns JSON into SOAP calls
 * on both nodes. Every field is static: start fills them before any test, and stop tears them down
 * and removes the Redis entries and APIs the tests create.
 */
package com.adobe.amp;

import static com.adobe.amp.TestSupport.freePort;
import static com.adobe.amp.TestSupport.standIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResourceConfigServiceProvider;
import com.adobe.amp.spi.log.LogServiceProvider;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.ApiOperation;
import com.adobe.amp.spi.models.api.ApiResource;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.api.Apis;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.soapproxy.ServicePort;
import com.adobe.amp.spi.soapproxy.SoapProxyBean;
import com.adobe.amp.spi.soapproxy.SoapProxyProvider;
import com.adobe.amp.spi.soapproxy.SoapProxyService;
import com.adobe.amp.spi.soaptorest.SOAPToRestService;
import com.adobe.amp.spi.soaptorest.SOAPToRestServiceProvider;
import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.DeploymentServiceProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SOAP proxy and the SOAP-to-REST service, as the server starts them, in front of a small
 * rpc/encoded SOAP backend on this machine whose WSDL imports a schema.
 */
class SoapServicesTest {

	/**
	 * The API name is unique for each run because it is built from nanoTime in base 36, so the
	 * APIs and Redis entries of different runs do not collide.
	 */
	private static final String API = "soap" + Long.toString(System.nanoTime(), 36);
	/**
	 * The REST service name is derived from API, and stop deletes both of them.
	 */
	private static final String REST = API + "rest";
	/**
	 * This is the SOAP 1.1 encoding style URI. Both the WSDL's binding bodies and the backend's
	 * envelopes carry it, which makes the backend rpc/encoded throughout.
	 */
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	/**
	 * Counts the reset requests the backend has received. It is atomic because the backend handler
	 * and the test thread both touch it.
	 */
	private static final AtomicInteger resets = new AtomicInteger();
	private static HttpServer backend;
	private static String wsdl;
	private static int proxyPort;
	private static int portalPort;
	private static ConfigService config;
	private static DeploymentService deployment;
	private static ResourceConfigService runtime;
	private static SoapProxyService soapProxy;
	private static SOAPToRestService soapToRest;
	/**
	 * The process is kept so that stop can end it. secondNode is the proxy port that the child
	 * prints once it has started.
	 */
	private static Process secondNodeProcess;
	private static int secondNode;

	@BeforeAll
	static void start() throws Exception {
		// The backend port is searched from 25500. The single /calc context answers GET with the
		// WSDL and any other method as a SOAP call.
		int backendPort = freePort(25500);
		wsdl = "http://127.0.0.1:" + backendPort + "/calc?wsdl";
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", backendPort), 0);
		backend.createContext("/calc", exchange -> {
			String answer;
			if (exchange.getRequestMethod().equals("GET")) {
				// The WSDL is built with the backend's own port, so its soap:address sends calls
				// back to /calc.
				answer = wsdl(backendPort);
			} else {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// Any body that contains "reset" gets an empty resetResponse. Every other body is
				// treated as add, for example a=2 and b=3 give a sum element of 5. The xsi and xsd
				// prefixes used here are declared by envelope.
				answer = request.contains("reset") ? envelope("<ns1:resetResponse xmlns:ns1=\"urn:calc\"/>")
						: envelope("<ns1:addResponse xmlns:ns1=\"urn:calc\"><sum xsi:type=\"xsd:int\">"
								+ (number(request, "a") + number(request, "b")) + "</sum></ns1:addResponse>");
				if (request.contains("reset")) {
					resets.incrementAndGet();
				}
			}
			send(exchange, answer);
		});
		// The WSDL imports this schema through a relative schemaLocation, which resolves to this
		// context beside /calc. It defines Pair, the type of add's only part.
		backend.createContext("/calc-types.xsd", exchange -> send(exchange,
				"<xsd:schema targetNamespace=\"urn:calc:types\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
						+ "<xsd:complexType name=\"Pair\"><xsd:sequence><xsd:element name=\"a\" type=\"xsd:int\"/>"
						+ "<xsd:element name=\"b\" type=\"xsd:int\"/></xsd:sequence></xsd:complexType></xsd:schema>"));
		// The backend starts before either node because generating services fetches the WSDL. The
		// second node starts only after this node is fully up.
		backend.start();
		startNode();
		secondNode = startSecondNode();
	}

	/** A node of the gateway with the SOAP services, on the home apim.home names and free ports. */
	private static void startNode() throws Exception {
		// The portal port is searched from proxyPort + 1 because nothing listens on proxyPort
		// until deployment starts, so searching from the same port would return it twice.
		proxyPort = freePort(25600);
		portalPort = freePort(proxyPort + 1);
		// the generated classes compile against this JVM's class path
		System.setProperty("groot.test", "true");

		ServiceRepository repository = ServiceRepositoryImpl.getInstance();
		SvcRepoHolder.set(repository);
		// standIn is given null as its answer, so these proxies return null from every call.
		repository.add("NotificationService", standIn(NotificationService.class, null));
		repository.add("MetricService", standIn(MetricService.class, null));
		config = new ConfigServiceProvider(repository).provide();
		config.start();
		// The ports and domain URL are set after config.start and before deployment starts, so
		// they override what config.xml gave. The domain URL is the proxy's address, and wsdlinfo
		// builds the rewritten port address from it.
		config.getCoreConfig().setProxyHttpPortPort(proxyPort);
		config.getCoreConfig().setPortalHttpPort(portalPort);
		config.getCoreConfig().setDomainUrl("http://127.0.0.1:" + proxyPort);
		new LogServiceProvider(repository).provide().start();
		deployment = new DeploymentServiceProvider(repository).provide();
		runtime = new ResourceConfigServiceProvider(repository).provide();
		// Any call on users whose declared return type accepts an ArrayList returns this empty
		// list. Any call on security whose return type accepts users returns users, and every
		// other call returns null.
		PortalUserStore users = standIn(PortalUserStore.class, new ArrayList<>());
		SecurityService security = standIn(SecurityService.class, users);
		repository.add("SecurityService", security);
		runtime.setSecurityService(security);
		runtime.start();
		soapToRest = new SOAPToRestServiceProvider(repository).provide();
		soapToRest.start();
		soapProxy = new SoapProxyProvider(repository).provide();
		soapProxy.start();
		// The web server starts last, once every service above is started.
		deployment.start();
	}

	/**
	 * The second node of a cluster: run in a JVM of its own by startSecondNode, on a home of its own,
	 * it prints its proxy port once started.
	 */
	public static void main(String[] args) throws Exception {
		// The child searches from 25600 again. The first node's ports are already taken by then,
		// so freePort skips them.
		startNode();
		// startSecondNode matches this exact text, so the two must change together.
		System.out.println("proxy port " + proxyPort);
	}

	/** Runs main on a copy of the home's settings, without the classes generated here: its proxy port. */
	private static int startSecondNode() throws Exception {
		// Needs the apim.home property. The copy goes beside the home under a fresh temporary
		// name.
		Path home = Paths.get(System.getProperty("apim.home"));
		Path secondHome = Files.createTempDirectory(home.getParent(), "second-home");
		// Only conf, lib and wwwroot are copied, so the second node has to build the REST
		// service's classes itself. Files.walk lists each directory before its contents, so
		// copying a directory creates it empty before its files land in it.
		for (String folder : new String[] { "conf", "lib", "wwwroot" }) {
			try (Stream<Path> files = Files.walk(home.resolve(folder))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, secondHome.resolve(home.relativize(file)));
				}
			}
		}
		Path out = secondHome.resolve("node.out");
		// The child runs with the same java binary and class path, with this class as its main
		// class and the copied home as apim.home. Its stdout and stderr go together into node.out.
		secondNodeProcess = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dapim.home=" + secondHome, "-Dlog4j.configurationFile=" + secondHome.resolve("conf/log4j2.xml"),
				"-cp", System.getProperty("java.class.path"), SoapServicesTest.class.getName())
				.redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// Polls node.out every 100 ms. After 600 tries, about 60 seconds, assertTrue fails with
		// the file's contents as its message. The redirect creates the file when start returns, so
		// reading it does not fail.
		for (int i = 0;; i++) {
			Matcher started = Pattern.compile("proxy port (\\d+)").matcher(new String(Files.readAllBytes(out)));
			if (started.find()) {
				return Integer.parseInt(started.group(1));
			}
			assertTrue(i < 600, new String(Files.readAllBytes(out)));
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// waitFor ensures the child has exited before the shared Redis hashes and APIs are
		// deleted.
		secondNodeProcess.destroy();
		secondNodeProcess.waitFor();
		config.getRedisService().deleteHashFields(RedisKeyRegistry.SOAP_TO_REST_SERVICE_SET, REST);
		config.getRedisService().deleteHashFields(RedisKeyRegistry.SOAP_TO_REST_SERVICE_WSDLS, REST);
		runtime.deleteApi("default", API, "v1", true);
		runtime.deleteApi("default", REST, "v1", true);
		// The services stop roughly in the reverse order of their start, with Redis before config.
		// The backend stops last, without waiting for open exchanges.
		deployment.stop();
		runtime.stop();
		config.getRedisService().stop();
		config.stop();
		backend.stop(0);
	}

	@Test
	void aProxiedWsdlPointsAtTheGatewayAndASoapCallThroughTheGatewayReachesTheBackend() throws Exception {
		// wsdlinfo takes the API name, the version and the URL-encoded WSDL address, and answers
		// with JSON that maps onto SoapProxyBean.
		HttpURLConnection info = get("http://127.0.0.1:" + portalPort + "/amp/soap/wsdlinfo?apiName=" + API
				+ "&apiVersion=v1&wsdlurl=" + URLEncoder.encode(wsdl, "UTF-8"));
		assertEquals(200, info.getResponseCode());
		SoapProxyBean bean = new ObjectMapper().readValue(body(info), SoapProxyBean.class);
		String gateway = "http://127.0.0.1:" + proxyPort + "/" + API + "/v1";
		ServicePort port = bean.getServicePorts().iterator().next();
		// The gateway address is the domain URL followed by the API name, v1 and /SOAP11 for the
		// one service port.
		assertEquals(gateway + "/SOAP11", port.getProxyPortAddressLocation());
		// The binding declares soapAction urn:calc#add, and the bean must map it back to the add
		// operation.
		assertEquals("add", bean.getSoapActionToOperation().get("urn:calc#add"));

		// saving the API stores the rewritten WSDL and its schema
		soapProxy.getSoapProxyInfo(wsdl, API, "v1", null, null, new URL("http://127.0.0.1:" + portalPort + "/"), true, bean);
		String stored = body(get("http://127.0.0.1:" + portalPort + "/amp/soapproxy/" + API + "/v1?wsdl"));
		// its port's address is the one wsdlinfo gives, which a client built from it calls below
		Matcher address = Pattern.compile("<soap:address location=\"([^\"]+)\"").matcher(stored);
		assertTrue(address.find(), stored);
		assertEquals(port.getProxyPortAddressLocation(), address.group(1));
		// Resolved against the stored WSDL's path /amp/soapproxy/API/v1, the rewritten import
		// "../API/v1?xsd=1" gives /amp/soapproxy/API/v1?xsd=1, which the next line fetches.
		assertTrue(stored.contains("schemaLocation=\"../" + API + "/v1?xsd=1\""), stored);
		assertTrue(body(get("http://127.0.0.1:" + portalPort + "/amp/soapproxy/" + API + "/v1?xsd=1")).contains("name=\"Pair\""));

		// as the publisher portal saves a SOAP proxy: a POST resource per service port
		ApiMetadata api = api(API, wsdl.replace("?wsdl", ""), "/SOAP11", "/SOAP11");
		api.setSoapProxy(true);
		api.setSoapProxyBean(bean);
		runtime.saveApiMetadata(API, api);
		// The client calls the address read from the stored WSDL, which is the gateway, and not
		// the backend directly.
		HttpURLConnection call = (HttpURLConnection) new URL(address.group(1)).openConnection();
		call.setRequestMethod("POST");
		call.setRequestProperty("Content-Type", "text/xml");
		call.setRequestProperty("SOAPAction", "urn:calc#add");
		call.setDoOutput(true);
		try (OutputStream out = call.getOutputStream()) {
			out.write(envelope("<ns1:add xmlns:ns1=\"urn:calc\"><pair><a>2</a><b>3</b></pair></ns1:add>")
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, call.getResponseCode());
		// The backend adds 2 and 3, so the answer passed back through the gateway must carry 5 as
		// the sum.
		assertTrue(body(call).contains(">5</sum>"));
	}

	@Test
	void aGeneratedRestServiceCallsTheSoapBackendWithJsonArgumentsAlsoThroughTheGateway() throws Exception {
		// Port type Calculator is exposed under calculator/ and add takes a single Pair argument
		// named pair. The service is then served on the proxy port under /soaptoRest/REST.
		soapToRest.generateRestService(REST, wsdl, selection("[{\"arg_name\":\"pair\",\"arg_type\":\"Pair\"}]"), "ISO-8601");
		String service = "http://127.0.0.1:" + proxyPort + "/soaptoRest/" + REST;

		HttpURLConnection add = post(service + "/calculator/add", "{\"a\":2,\"b\":3}");
		assertEquals(200, add.getResponseCode());
		// The JSON fields a and b fill the Pair, and the int result comes back as the bare body
		// "5".
		assertEquals("5", body(add));

		// the second node builds the service's classes itself, and serves it too
		String onSecondNode = "http://127.0.0.1:" + secondNode + "/soaptoRest/" + REST + "/calculator/add";
		// Retries every 100 ms for up to 600 tries until the second node answers "5". The repeated
		// call after the loop turns a timeout into a failed equality.
		for (int i = 0; i < 600 && !"5".equals(body(post(onSecondNode, "{\"a\":2,\"b\":3}"))); i++) {
			Thread.sleep(100);
		}
		assertEquals("5", body(post(onSecondNode, "{\"a\":2,\"b\":3}")));

		int before = resets.get();
		// reset returns void, so the service answers 204. post with null sends an empty body. The
		// counter must rise by exactly one, which shows a single SOAP call.
		assertEquals(204, post(service + "/calculator/reset", null).getResponseCode());
		assertEquals(before + 1, resets.get());

		// published as an API of its own, of type soaptorest, whose context is the REST path
		ApiMetadata api = api(REST, service, "/calculator", "/calculator/add");
		api.setType("soaptorest");
		runtime.saveApiMetadata(REST, api);
		HttpURLConnection call = post("http://127.0.0.1:" + proxyPort + "/" + REST + "/v1/calculator/add", "{\"a\":4,\"b\":5}");
		assertEquals(200, call.getResponseCode());
		assertEquals("9", body(call));
	}

	@Test
	void aWsdlThatDoesNotAnswerOrASelectionThatDoesNotCompileGivesTheServicesError() throws Exception {
		// freePort returns a port nothing listens on, so fetching that WSDL fails. selection("[]")
		// gives add no arguments.
		String down = "http://127.0.0.1:" + freePort(25700) + "/down?wsdl";
		assertThrows(ServiceException.class, () -> soapToRest.generateRestService(API + "down", down, selection("[]"), null));
		// two arguments for the one part of add: the generated class does not compile
		String twoArguments = "[{\"arg_name\":\"a\",\"arg_type\":\"int\"},{\"arg_name\":\"b\",\"arg_type\":\"int\"}]";
		assertThrows(ServiceException.class, () -> soapToRest.generateRestService(API + "bad", wsdl, selection(twoArguments), null));
	}

	/** The publisher's choice: port type Calculator at calculator/, add with the given arguments, reset. */
	private static String selection(String addArguments) {
		// addArguments is spliced in verbatim and must be a JSON array. reset has no consumes or
		// produces and returns void.
		return "{\"portTypes\":[{\"portType\":\"Calculator\",\"selected\":\"true\",\"rest_path\":\"calculator\","
				+ "\"implementations\":[{\"impl\":\"CalculatorBindingRestImpl\",\"selected\":\"true\"}],\"methods\":["
				+ "{\"method_name\":\"add\",\"ret_type\":{\"ret_type_type\":\"int\"},\"rest_path\":\"add\",\"httpmethod\":\"POST\","
				+ "\"consumes\":\"application/json\",\"produces\":\"application/json\",\"arguments\":" + addArguments + "},"
				+ "{\"method_name\":\"reset\",\"ret_type\":{\"ret_type_type\":\"void\"},\"rest_path\":\"reset\",\"httpmethod\":\"POST\"}]}]}";
	}

	/** An API as the publisher portal saves it, with one POST operation at path in the resource. */
	private static ApiMetadata api(String name, String endpoint, String resourcePath, String path) {
		// The context equals the name, which makes gateway paths /name/v1/... as the tests use
		// them. The single POST operation has authentication "none" and no tiers, and the tests
		// call it without credentials.
		ApiMetadata api = new ApiMetadata();
		api.setName(name);
		api.setApiVersion("v1");
		api.setContext(name);
		api.setOwnerid(API + "owner");
		api.setLifecycle("published");
		ApiTier tier = new ApiTier();
		tier.setName("public");
		tier.setSelected(true);
		api.setTiers(Arrays.asList(tier));
		api.setEndpoints(new ArrayList<>(Arrays.asList(new ApiEndpoint(endpoint))));
		api.setHttpendpointtype("failover");
		ApiOperation operation = new ApiOperation();
		operation.setMethod("post");
		operation.setAuthenticationselected("none");
		operation.setTiers(new ArrayList<>());
		Apis apis = new Apis();
		apis.setPath(path);
		apis.setOperations(Arrays.asList(operation));
		ApiResource resource = new ApiResource();
		resource.setResourcePath(resourcePath);
		resource.setApis(Arrays.asList(apis));
		api.setResources(Arrays.asList(resource));
		return api;
	}

	private static String wsdl(int port) {
		String body = "<soap:body use=\"encoded\" namespace=\"urn:calc\" encodingStyle=\"" + ENC + "\"/>";
		String operations = "";
		// Both operations share one encoded body for input and output. Each gets soapAction
		// urn:calc#name, which wsdlinfo reads back.
		for (String operation : new String[] { "add", "reset" }) {
			operations += "<operation name=\"" + operation + "\"><soap:operation soapAction=\"urn:calc#" + operation + "\"/>"
					+ "<input>" + body + "</input><output>" + body + "</output></operation>";
		}
		// Types only imports urn:calc:types from calc-types.xsd. add takes one part pair of
		// types:Pair and returns an int sum, reset's messages are empty, and the binding is rpc
		// over HTTP.
		return "<definitions name=\"Calculator\" targetNamespace=\"urn:calc\" xmlns:tns=\"urn:calc\" xmlns:types=\"urn:calc:types\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns=\"http://schemas.xmlsoap.org/wsdl/\">"
				+ "<types><xsd:schema targetNamespace=\"urn:calc\">"
				+ "<xsd:import namespace=\"urn:calc:types\" schemaLocation=\"calc-types.xsd\"/></xsd:schema></types>"
				+ "<message name=\"addRequest\"><part name=\"pair\" type=\"types:Pair\"/></message>"
				+ "<message name=\"addResponse\"><part name=\"sum\" type=\"xsd:int\"/></message>"
				+ "<message name=\"resetRequest\"/><message name=\"resetResponse\"/>"
				+ "<portType name=\"Calculator\">"
				+ "<operation name=\"add\"><input message=\"tns:addRequest\"/><output message=\"tns:addResponse\"/></operation>"
				+ "<operation name=\"reset\"><input message=\"tns:resetRequest\"/><output message=\"tns:resetResponse\"/></operation>"
				+ "</portType>"
				+ "<binding name=\"CalculatorBinding\" type=\"tns:Calculator\">"
				+ "<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + operations + "</binding>"
				+ "<service name=\"CalculatorService\"><port name=\"CalculatorPort\" binding=\"tns:CalculatorBinding\">"
				+ "<soap:address location=\"http://127.0.0.1:" + port + "/calc\"/></port></service></definitions>";
	}

	private static String envelope(String body) {
		// The envelope declares xsd and xsi so that bodies can use xsi:type="xsd:int", and the
		// Body carries the encoding style.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<soapenv:Body soapenv:encodingStyle=\"" + ENC + "\">" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	/** The value of an element of a request, also where Axis sends it as a multi-reference. */
	private static int number(String request, String element) {
		// A match is either the element with href="#id" and no content, which puts the id in group
		// 1, or the element followed by digits, which puts the digits in group 2. For example, a 2
		// element gives 2 directly, while href="#id0" leads on to the element with id="id0" and
		// its digits. A request without the element gives 0.
		Matcher matcher = Pattern.compile("<" + element + "(?: href=\"#([^\"]+)\"/>|[^>]*>(\\d+)<)").matcher(request);
		if (!matcher.find()) {
			return 0;
		}
		if (matcher.group(2) != null) {
			return Integer.parseInt(matcher.group(2));
		}
		Matcher reference = Pattern.compile("id=\"" + matcher.group(1) + "\"[^>]*>(\\d+)<").matcher(request);
		return reference.find() ? Integer.parseInt(reference.group(1)) : 0;
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, String answer) throws IOException {
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		// The length is the count of UTF-8 bytes, not characters. Every answer is sent with status
		// 200.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static HttpURLConnection get(String url) throws IOException {
		// Nothing is sent until the caller asks for the response code or body, and the method
		// defaults to GET.
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static HttpURLConnection post(String url, String json) throws IOException {
		HttpURLConnection call = (HttpURLConnection) new URL(url).openConnection();
		call.setRequestMethod("POST");
		call.setRequestProperty("Content-Type", "application/json");
		call.setDoOutput(true);
		// The output stream is opened even when json is null, so the POST goes out with an empty
		// body.
		try (OutputStream out = call.getOutputStream()) {
			if (json != null) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return call;
	}

	private static String body(HttpURLConnection call) throws IOException {
		// For status 400 and above the error stream is read, so callers get the error text instead
		// of an IOException from getInputStream.
		try (InputStream in = call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

}
