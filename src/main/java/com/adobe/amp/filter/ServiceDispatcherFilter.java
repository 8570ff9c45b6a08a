/*
 * Forwards a resolved API request to its configured backend and copies the backend's answer into
 * the gateway response. pre picks the endpoint by the endpoint type: a failover list, a
 * load-balanced endpoint or the sandbox endpoint. It then calls dispatchRequest, which either
 * invokes an in-VM REST or SOAP-to-REST servlet through reflection, or builds an HttpClient
 * request. That request has the configured credential taken out, the incoming headers copied, a
 * forced Host header and extra forward headers. The result is stored on the APIResponse, and post
 * reads it back through handleResponse, or sets 504 when it is null. Two pooled clients built once
 * in initialize serve every call, and the static thread-local cacheHit carries the cache outcome
 * from pre to post, so both must run on the same thread.
 */
package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.filter.dispatch.ApiSSLAuthFactory;
import com.adobe.amp.filter.dispatch.CFRequestWrapper;
import com.adobe.amp.filter.dispatch.RedisHttpCacheStorage;
import com.adobe.amp.filter.dispatch.SoapToRestRequestWrapper;
import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.core.ResponseHeader;
import com.adobe.amp.spi.core.ResponseHeaderModification;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.models.CachingConfig;
import com.adobe.amp.spi.models.api.ApiEndpoint;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.EndpointAuthType;
import com.adobe.amp.spi.security.CredentialSource;
import com.adobe.amp.spi.soapproxy.ServicePort;
import com.adobe.amp.spi.soaptorest.SOAPToRestService;
import com.adobe.amp.spi.web.CoreConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.cache.CacheResponseStatus;
import org.apache.http.client.cache.HttpCacheContext;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API Filter to dispatch the API request to target service. After dispatching
 * the request to the target service it stores the response from the target
 * service as the dispatcher response of the APIResponse object
 *
 */
public class ServiceDispatcherFilter extends AbstractAPIFilter {
    /**
     * In-VM REST servlet taken from the discovery config. When it is null, the in-VM route returns
     * null and post answers 504.
     */
    private Object restServlet;
    /**
     * Found by name and parameter types, so the servlet object can be of any class. It stays null
     * when the lookup throws, because those exceptions are swallowed in initialize.
     */
    private Method serviceMethod;
    private ConfigService configService;
    /**
     * Plain pooled client for resources without caching. It is set once in initialize and used by
     * every non-cached HTTP dispatch.
     */
    private HttpClient httpClient = null;
    /**
     * Statuses that make a failover endpoint count as failed: 404, 408, 502, 503 and 504. Any
     * other status, including 500, is returned to the caller without trying the next endpoint.
     */
    private List<Integer> failOverStatuses = new ArrayList<Integer>(Arrays.asList(404, 408, 502, 503, 504));
    /**
     * Client wrapped in an HTTP cache; getHttpClient picks it only for resources with caching
     * enabled.
     */
    private CloseableHttpClient cachedHttpClient;
    private static final Logger LOGGER = LogManager.getLogger();
    private SOAPToRestService soapService;
    /**
     * service(ServletRequest, ServletResponse) of the WSDL servlet. It stays null when the servlet
     * is absent or the lookup fails.
     */
    private Method soapToRestServiceMethod;
    private ResourceConfigService resourceConfigService;
	/**
	 * Written only when dispatcher tracing is enabled on the context, with one line for each
	 * endpoint the request is forwarded to.
	 */
	private final Log wirelog = LogFactory.getLog("com.adobe.dispatcher.wire");

    /**
     * Concurrent map of target URL string to parsed URI, so lookups and puts from several threads
     * need no locking. The third argument is only a concurrency-level sizing hint.
     */
    private Map<String, URI> uriMap = new ConcurrentHashMap<>(64, 0.75f, 32);

    /**
     * Set to false as each call starts dispatching, and to true when the response cache answers
     * it.
     */
    public static ThreadLocal<Boolean> cacheHit = new ThreadLocal<Boolean>() {
        // A thread that has never called pre reads false on its first get, so post on such a
        // thread records a miss.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Builds all long-lived state from config: the reflective servlet handles and the two HTTP
     * clients. It runs inside the constructor, after the fields it reads (configService,
     * soapService, resourceConfigService) have been assigned. A ServiceException from the config
     * service is rethrown as GrootException, so construction fails.
     */
    private void initialize(CoreConfig coreConfig) {
        CachingConfig cachingConfig = null;
        try {
            // Read first because the cache config built below depends on its size limit and
            // timeout.
            cachingConfig = configService.getCachingConfig();
            restServlet = configService.getDiscoveryConfig().getRestServlet();
            if (restServlet != null) {
                serviceMethod = restServlet.getClass().getMethod("service",
                        Class.forName("javax.servlet.ServletRequest"), Class.forName("javax.servlet.ServletResponse"));
            }
        } catch (ServiceException e) {
            throw new GrootException(e);
        } catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {

        }

        // The WSDL servlet is optional; without it soapToRestServiceMethod stays null and the
        // SOAP-to-REST route is never taken for lack of a servlet.
        HttpServlet wsdlServlet = soapService.getWsdlServlet();
        if (wsdlServlet != null) {
            try {
                soapToRestServiceMethod = wsdlServlet.getClass().getMethod("service",
                        Class.forName("javax.servlet.ServletRequest"), Class.forName("javax.servlet.ServletResponse"));
            } catch (NoSuchMethodException | SecurityException | ClassNotFoundException e) {

            }
        }

        // Objects larger than the configured maximum are not stored. With heuristic caching on,
        // responses without explicit expiry may still be cached, using the cache timeout as the
        // default lifetime.
        CacheConfig cacheConfig = CacheConfig.custom()
                .setMaxObjectSize(cachingConfig.getMaxCachedResponseSize()).setHeuristicCachingEnabled(true)
                .setHeuristicDefaultLifetime(cachingConfig.getCacheTimeout()).build();

        // Both clients share these three timeouts, taken unchanged from CoreConfig.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(coreConfig.getConnectionRequestTimeout())
                .setConnectTimeout(coreConfig.getConnectTimeout())
                .setSocketTimeout(coreConfig.getSocketTimeout()).build();

        // When unset, the defaults are 20 connections in total and 2 per route. Each of the two
        // pools gets these limits, so with defaults the process can hold up to 40 backend
        // connections.
        int maxTotal = coreConfig.getProxyMaxConnections() == null ? 20
                : coreConfig.getProxyMaxConnections().intValue();
        int maxPerRoute = coreConfig.getProxyMaxDefaultConnectionsPerRoute() == null ? 2
                : coreConfig.getProxyMaxDefaultConnectionsPerRoute().intValue();
        // A single SSL factory instance handles https for both pools and is also given to each
        // builder as its SSL socket factory.
        ApiSSLAuthFactory factory = new ApiSSLAuthFactory(resourceConfigService);
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", factory).build();
        // Each client owns its own pool over the same registry, so cached and uncached traffic do
        // not draw from the same connection limit.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry,
                ManagedHttpClientConnectionFactory.INSTANCE);
        connManager.setMaxTotal(maxTotal);
        connManager.setDefaultMaxPerRoute(maxPerRoute);
        httpClient = HttpClientBuilder.create().setConnectionManager(connManager)
                .setDefaultRequestConfig(requestConfig).setSSLSocketFactory(factory).build();

        PoolingHttpClientConnectionManager cachedConnManager = new PoolingHttpClientConnectionManager(
                socketFactoryRegistry, ManagedHttpClientConnectionFactory.INSTANCE);

        cachedConnManager.setMaxTotal(maxTotal);
        cachedConnManager.setDefaultMaxPerRoute(maxPerRoute);
        // Cached responses are stored through RedisHttpCacheStorage, which is backed by the config
        // service's Redis service rather than by local memory.
        cachedHttpClient = CachingHttpClients.custom().setCacheConfig(cacheConfig)
                .setHttpCacheStorage(new RedisHttpCacheStorage(configService.getRedisService()))
                .setDefaultRequestConfig(requestConfig).setConnectionManager(cachedConnManager)
                .setSSLSocketFactory(factory).build();
    }

    /**
     * Assigns the collaborators before calling initialize, which reads them. next is handed to the
     * parent filter.
     */
    public ServiceDispatcherFilter(APIFilter next, ConfigService configService, CoreConfig coreConfig,
            SOAPToRestService soapService, ResourceConfigService resourceConfigService) {
        super(next);
        this.configService = configService;
        this.soapService = soapService;
        this.resourceConfigService = resourceConfigService;

        initialize(coreConfig);

    }

    /**
     * Same as the main constructor with a null next filter.
     */
    public ServiceDispatcherFilter(ConfigService configService, CoreConfig coreConfig,
            SOAPToRestService soapService, ResourceConfigService resourceConfigService) {
        this(null, configService, coreConfig, soapService, resourceConfigService);

    }

    /**
     * Chooses where to send the request and stores the raw result for post. It always returns
     * true. A type matching none of the three branches leaves response null, which post turns into
     * a 504.
     */
    @Override
    public boolean pre(APIContext context) {
        // Reset at the start of every call because the value stays on the thread after a request
        // ends. Only the HTTP route of dispatchRequest sets it back to true.
        cacheHit.set(false);
        ResolvedResourceMetadata metadata = context.getResolvedResourceMetadata();
        LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                Messages.getString("ServiceDispatchFilter.DispatcherStart"), metadata.getName(),
                metadata.getApplicationName());

        // get the target URL to be forwarded to
        String endPointType = metadata.getServiceMetadata().getHttpendpointtype();
        if (metadata.isSandBox()) {
            endPointType = "sandbox";
        }
        Object response = null;
        // failover and loadbalancer are matched case-insensitively, while sandbox is matched
        // exactly. The sandbox value is the one this method assigns above.
        if (endPointType.equalsIgnoreCase("failover")) // if failover type then
                                                       // try the next endpoint
                                                       // while the previous one
                                                       // gave no usable response
        {
            // Endpoints are tried in list order, one dispatch per endpoint, until a usable result
            // or the end of the list.
            List<ApiEndpoint> endPoints = metadata.getServiceMetadata().getEndpoints();
            int endPointIndex = 0;
            while (endPointIndex < endPoints.size()) {
                ApiEndpoint endPoint = endPoints.get(endPointIndex);
                if (context.isDispatcherTracingEnabled()) {
					wirelog.debug(MessageFormat.format(Messages.getString("ServiceDispatchFilter.ForwardRequestLog"),
							Messages.getString("ServiceDispatchFilter.Production"), endPoint.getUrl()));
                }
                response = dispatchRequest(context, endPoint);

                // response can be Response or httpresponse. make it generic
                if (response != null && (endPointIndex >= endPoints.size() - 1 || !failOverRequired(response))) {
                    break;
                } else {
                    // Reached for a null result or a failover status. A null from the last
                    // endpoint also lands here, and the loop then ends with response null.
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.FailOverEndPointCheck"),
                            metadata.getName(), metadata.getApplicationName());
                }
                endPointIndex++;
            }

        } else if (endPointType.equalsIgnoreCase("loadbalancer")) // if loadbalancer
                                                                  // type then use the
                                                                  // load balanced
                                                                  // target endpoint
        {
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                    Messages.getString("ServiceDispatchFilter.LoadBalancedEndPointCheck"),
                    metadata.getName(), metadata.getApplicationName());

            // The metadata chooses the endpoint; this filter only dispatches to it, with no retry
            // on failure.
            ApiEndpoint targetEndPoint = metadata.getLoadBalancedTargetEndPoint();
            if (context.isDispatcherTracingEnabled()) {
				wirelog.debug(MessageFormat.format(Messages.getString("ServiceDispatchFilter.ForwardRequestLog"),
						Messages.getString("ServiceDispatchFilter.Production"), targetEndPoint.getUrl()));
            }
            response = dispatchRequest(context, targetEndPoint);

        } else if (endPointType.equals("sandbox")) {
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                    Messages.getString("ServiceDispatchFilter.SandboxEndPointCheck"), metadata.getName(),
                    metadata.getApplicationName());

            // A missing sandbox endpoint is raised as an error rather than becoming a 504.
            ApiEndpoint sandboxApiEndpoint = metadata.getServiceMetadata().getSandboxApiEndPoint();
            if (sandboxApiEndpoint == null) {
                throw new GrootException("No sandbox endpoint is configured.");
            }
            if (context.isDispatcherTracingEnabled()) {
				wirelog.debug(MessageFormat.format(Messages.getString("ServiceDispatchFilter.ForwardRequestLog"),
						Messages.getString("ServiceDispatchFilter.Sandbox"), sandboxApiEndpoint.getUrl()));
            }
            response = dispatchRequest(context, sandboxApiEndpoint);
        }
        // Stored as Object: an APIResponse for the servlet routes, an HttpResponse for HTTP calls,
        // or null when nothing usable came back.
        context.getResponse().setDispatcherResponse(response);
        return true;
    }

    @Override
    public void post(APIContext context) {
        // Turns the stored dispatcher result into the gateway response and records cache hit or
        // miss on the metric collector.
        boolean endPointRequestSuccess = false;
        Object response = context.getResponse().getDispatcherResponse();
        ResolvedResourceMetadata metadata = context.getResolvedResourceMetadata();
        // A null result means every endpoint failed with IOException, the needed servlet was
        // absent, the verb was unknown or no branch in pre matched.
        if (response != null) {
            handleResponse(context, response);
            endPointRequestSuccess = true;
        }

        if (!endPointRequestSuccess) {
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                    Messages.getString("ServiceDispatchFilter.NoResponse"), metadata.getName(),
                    metadata.getApplicationName());
            context.getResponse().setStatus(HttpServletResponse.SC_GATEWAY_TIMEOUT);
        }
        MetricCollector metricCollector = context.getMetricCollector();
        // Read here but set during pre, so the metric matches this request only when pre and post
        // ran on the same thread.
        if (ServiceDispatcherFilter.cacheHit.get()) {
            metricCollector.setCached("hit");
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                    Messages.getString("ServiceDispatchFilter.CacheHit"), metadata.getName(),
                    metadata.getApplicationName());
        } else {
            metricCollector.setCached("miss");
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                    Messages.getString("ServiceDispatchFilter.CacheMiss"), metadata.getName(),
                    metadata.getApplicationName());

        }

    }

    /**
     * Replaces the protocol, host and port of the given URL with those of the
     * domain URL set in {@link CoreConfig}, keeping its path and query.
     *
     * @param sourceURL
     * @return update URL
     */
    private String modifyDomainURLWithContext(String sourceURL) {
        // The domain URL comes from the live core config on each call, not from the CoreConfig
        // given to the constructor.
        String domainUrl = configService.getCoreConfig().getDomainUrl();
        try {
            URL domainUrlObject = new URL(domainUrl);
            String protocol = domainUrlObject.getProtocol();
            int port = domainUrlObject.getPort();
            String host = domainUrlObject.getHost();
            // in cases where the port is specified but it is default 80/443,
            // still want to remove it.
            if ("http".equals(protocol) && port == 80) {
                port = -1;
            }
            if ("https".equals(protocol) && port == 443) {
                port = -1;
            }

            // getFile keeps both path and query. Dropping an explicit default port lets the result
            // equal a proxy address written without one. Example: domain with protocol https, host
            // G and port 443, and a source with path /svc/P, give protocol https, host G, no port
            // and file /svc/P.
            URL sourceUrlObject = new URL(sourceURL);

            return new URL(protocol, host, port, sourceUrlObject.getFile()).toString();
        } catch (MalformedURLException e) {
            // if the source URL or environment URL is invalid, just return the
            // original string.
            return sourceURL;
        }
    }

    /**
     * Sends one request to one endpoint and returns an APIResponse, an HttpResponse or null; pre
     * decides whether to try another endpoint. Servlet failures and ServiceException are thrown as
     * GrootException, while an IOException from the HTTP call is logged and returned as null so
     * that failover can move on.
     */
    private Object dispatchRequest(APIContext context, ApiEndpoint targetEndpoint)
            throws GrootException {

        APIRequest request = context.getRequest();
        ResolvedResourceMetadata metadata = context.getResolvedResourceMetadata();
        // Starts from the metadata's URL for this endpoint; SOAP proxy matching below may replace
        // it.
        String targetURL = metadata.getTargetURL(targetEndpoint);
        LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                Messages.getString("ServiceDispatchFilter.Dispatching"), metadata.getName(),
                metadata.getApplicationName(), targetURL);

        // for SOAP proxies, map the request URL to the actual port address
        // of the matching service port.
        ApiMetadata serviceMetadata = metadata.getServiceMetadata();
        if (serviceMetadata.isSoapProxy()) {
            // Rewritten to the configured domain before matching, because proxy port addresses are
            // compared by exact string equality. The first matching port wins, and a URL that
            // matches none keeps the endpoint's target URL.
            String sourceURL = request.getRequestURL().toString();
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER, "Source URL: " + sourceURL);
            sourceURL = modifyDomainURLWithContext(sourceURL);
            LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER, "Modified Source URL with domain: " + sourceURL);
            Set<ServicePort> servicePorts = serviceMetadata.getSoapProxyBean().getServicePorts();
            for (ServicePort servicePort : servicePorts) {
                if (servicePort.getProxyPortAddressLocation() != null
                        && servicePort.getProxyPortAddressLocation().equals(sourceURL)) {
                    targetURL = servicePort.getActualPortAddressLocation();
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            "Matched Target URL: " + servicePort.getActualPortAddressLocation());
                    break;
                }
            }
        }

        String serviceType = serviceMetadata.getType();
        // A soaptorest service takes the servlet route even when the resource is not in-VM; any
        // other type goes to the servlet only when in-VM.
        if (metadata.isInVM() || (serviceType != null && serviceType.equalsIgnoreCase("soaptorest"))) {
            if ((serviceType != null && serviceType.equalsIgnoreCase("soaptorest"))) {
                // SOAP to REST
                try {
                    if (soapService.getWsdlServlet() == null)
                        return null;
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.SoapToRestrequestStarted"),
                            metadata.getName(), metadata.getApplicationName());

                    // The wrapper presents the incoming request with the target URL as its request
                    // URL, and the servlet writes straight into the gateway's HTTP response.
                    SoapToRestRequestWrapper wrapper = new SoapToRestRequestWrapper(request.getHttpRequest(),
                            new StringBuffer(targetURL));
                    context.getResponse().cacheResponse();
                    soapToRestServiceMethod.invoke(soapService.getWsdlServlet(), wrapper, context.getResponse().getHttpResponse());
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.SoapToRestResponseReceived"),
                            metadata.getName(), metadata.getApplicationName());
                    // Returning the APIResponse itself makes handleResponse take its
                    // non-HttpResponse branch, which only reads Content-Length.
                    return context.getResponse();
                } catch (Exception e) {
                    // Method.invoke wraps anything the servlet throws in
                    // InvocationTargetException, and this catch also covers reflection errors; all
                    // of them become GrootException.
                    throw new GrootException(e);
                }

            } else {
                // InVM REST
                try {
                    if (restServlet == null)
                        return null;
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.InVMRequestStarted"),
                            metadata.getName(), metadata.getApplicationName());
                    // Unlike the SOAP-to-REST wrapper, this one also carries the forward headers
                    // from getAdditionalHeaders.
                    CFRequestWrapper wrapper = new CFRequestWrapper(request.getHttpRequest(),
                            new StringBuffer(targetURL), getAdditionalHeaders(metadata));
                    context.getResponse().cacheResponse();
                    serviceMethod.invoke(restServlet, wrapper, context.getResponse().getHttpResponse());
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.InVMResponseReceived"),
                            metadata.getName(), metadata.getApplicationName());
                    return context.getResponse();
                } catch (Exception e) {
                    throw new GrootException(e);
                }

            }

        } else {
            Object o = null;
            // The verb comes from resource metadata, not from the incoming request. It is
            // lowercased so that the switch matches any case.
            String targetMethod = metadata.getMethodName();
            targetMethod = targetMethod.toLowerCase();
            String queryString = request.getQueryString();

            CredentialSource credentialSource = context.getCredentialSource();
            // if credential source is null, authentication is not done on
            // API level and the credentials are sent to the target without
            // removing them from the request
            boolean credentialSourceHandled = false;
            if (credentialSource == null) {
                credentialSourceHandled = true;
            }
            // credentialSourceHandled true means no later step needs to remove the credential. A
            // header credential counts as handled only when that header is present; it is then
            // removed after the headers are copied.
            boolean credentialInHeader = false;
            if (!credentialSourceHandled && credentialSource.isHeader()) {
                if (request.getHeader(credentialSource.getName()) != null) {
                    credentialSourceHandled = true;
                    credentialInHeader = true;
                }
            }
            // Any non-null query string marks a query credential as handled, whether or not the
            // name occurs in it.
            if (!credentialSourceHandled && credentialSource.isQuery() && queryString != null) {
                credentialSourceHandled = true;
                StringBuilder queryStrBuilder = new StringBuilder(queryString);
                int beginIndex = queryStrBuilder.indexOf(credentialSource.getName() + "=");
                // Skips matches inside longer names. For name key and query monkey=x&key=y, the
                // first hit at index 3 follows 'n', so the search resumes and finds index 9, which
                // follows '&'. A hit at index 0 is accepted as is.
                while (beginIndex > 0 && queryStrBuilder.charAt(beginIndex - 1) != '&') {
                    beginIndex = queryStrBuilder.indexOf(credentialSource.getName() + "=", beginIndex + 1);
                }
                if (beginIndex != -1) {
                    int endIndex = queryStrBuilder.indexOf("&", beginIndex);
                    if (endIndex == -1) { // this credential is at the end of the
                                          // query string
                        queryStrBuilder.setLength(beginIndex);
                    } else {
                        // Deletes the pair together with its trailing '&'. For a=1&key=abc&b=2 the
                        // pair starts at 4 and the next '&' is at 11, so delete(4, 12) leaves
                        // a=1&b=2.
                        queryStrBuilder.delete(beginIndex, endIndex + 1);
                    }
                    queryString = queryStrBuilder.toString();
                }

            }

            // No '?' is appended when the query is absent or became empty after removal.
            if (queryString != null && !"".equals(queryString)) {
                targetURL = targetURL + "?" + queryString;
            }

            // Parsed after the query is appended, so each distinct query string becomes its own
            // entry in uriMap.
            URI targetUri = getTargetURI(targetURL);
            boolean isChunkedEncodingAllowed = metadata.isChunkedEncodingAllowed(targetEndpoint);
            // Verbs outside these seven leave o null, so the method skips the request block and
            // returns null.
            switch (targetMethod) {
                case "get":
                    o = new HttpGet(targetUri);
                    break;
                case "post":
                    o = new HttpPost(targetUri);
                    // A body is copied only when the incoming method is the same verb, so a POST
                    // target reached by an incoming GET sends no entity. A form credential is
                    // handled only on this path.
                    if (request.getMethod().equalsIgnoreCase("post")) {
                        credentialSourceHandled = copyRequestBody((HttpRequestBase) o, isChunkedEncodingAllowed, request,
                                credentialSourceHandled, credentialSource);
                    }
                    break;
                case "put":
                    o = new HttpPut(targetUri);
                    if (request.getMethod().equalsIgnoreCase("put")) {
                        credentialSourceHandled = copyRequestBody((HttpRequestBase) o, isChunkedEncodingAllowed, request,
                                credentialSourceHandled, credentialSource);
                    }
                    break;
                case "delete":
                    o = new HttpDelete(targetUri);
                    break;
                case "head":
                    o = new HttpHead(targetUri);
                    break;
                case "options":
                    o = new HttpOptions(targetUri);
                    break;
                case "patch":
                    o = new HttpPatch(targetUri);
                    if (request.getMethod().equalsIgnoreCase("patch")) {
                        credentialSourceHandled = copyRequestBody((HttpRequestBase) o, isChunkedEncodingAllowed, request,
                                credentialSourceHandled, credentialSource);
                    }
                    break;
            }

            if (o != null) {
                // copy the request headers except length, cache control and
                // transfer encoding
                Enumeration<String> headerNames = request.getHeaderNames();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    // Content-Length and Transfer-Encoding are left to HttpClient, which derives
                    // them from the entity set above. Incoming Cache-Control is dropped, and a
                    // max-age is added below only for caching-enabled resources.
                    if (!"Content-Length".equalsIgnoreCase(headerName) && !"Cache-Control".equalsIgnoreCase(headerName)
                            && !"Transfer-Encoding".equalsIgnoreCase(headerName)) {
                        Enumeration<String> headerValues = request.getHeaders(headerName);
                        while (headerValues.hasMoreElements()) {
                            String headerValue = headerValues.nextElement();
                            ((HttpRequestBase) o).addHeader(headerName, headerValue);
                        }
                    }
                }

                // Removal has to come after the copy loop, which adds every incoming header, the
                // credential header included.
                if (credentialInHeader) {
                    ((HttpRequestBase) o).removeHeaders(credentialSource.getName());
                }

                // force the HTTP Host header to the target host
                if (targetUri.getPort() != -1 && targetUri.getPort() != 80 && targetUri.getPort() != 443) {
                    ((HttpRequestBase) o).setHeader("Host", targetUri.getHost() + ":" + targetUri.getPort());
                } else {
                    ((HttpRequestBase) o).setHeader("Host", targetUri.getHost());
                }

                // Remove credentials from the request if exists
                if (!credentialSourceHandled && credentialSource.isHeader()) {
                    ((HttpRequestBase) o).removeHeaders(credentialSource.getName());
                }

                // Used only when no Content-Type header was copied, so a copied header takes
                // precedence.
                if (request.getContentType() != null && ((HttpRequestBase) o).getFirstHeader("Content-Type") == null) {
                    ((HttpRequestBase) o).addHeader("Content-Type", request.getContentType().toString());
                }
                // Set additional forward headers to the request
                Map<String, String> additionalHeaders = getAdditionalHeaders(metadata);
                // setHeader replaces any copied header with the same name, so these values take
                // precedence over what the caller sent.
                for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                    ((HttpRequestBase) o).setHeader(entry.getKey(), entry.getValue());
                }
                try {
                    HttpResponse response = null;
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.RequestStarted"),
                            metadata.getName(), metadata.getApplicationName());
                    // The per-resource timeout wins when it is positive. With a global timeout of
                    // 300 and a resource timeout of 60 the header is max-age=60; with a resource
                    // timeout of 0 it is max-age=300.
                    if (metadata.isCachingEnabled()) {
                        long timeout = configService.getCachingConfig().getCacheTimeout();
                        if (metadata.getCacheTimeout() > 0) {
                            timeout = metadata.getCacheTimeout();
                        }
                        ((HttpRequestBase) o).addHeader("Cache-Control", "max-age=" + timeout);
                    }
                    // An empty BasicHttpContext is used when getContext returns null, so the cache
                    // status check below always has a context to read.
                    HttpContext httpContext = getContext(serviceMetadata);
                    if (httpContext == null) {
                        httpContext = new BasicHttpContext();
                    }
                    response = getHttpClient(metadata.isCachingEnabled()).execute((HttpUriRequest) o,
                            httpContext);
                    // The caching client records its cache status in the context. A hit means the
                    // response came from the Redis-backed store instead of the backend.
                    if (HttpCacheContext.adapt(httpContext).getCacheResponseStatus() == CacheResponseStatus.CACHE_HIT) {
                        cacheHit.set(true);
                    }
                    LOGGER.debug(DebugMarkers.RUNTIME_DISPATCHER,
                            Messages.getString("ServiceDispatchFilter.ResponseReceived"),
                            metadata.getName(), metadata.getApplicationName());
                    return response;
                } catch (IOException e) {
                    // Connect, read and timeout failures end here; returning null lets pre try the
                    // next failover endpoint.
                    LOGGER.error("API " + metadata.getName() + " , Application " + metadata.getApplicationName(), e);
                    return null;
                } catch (ServiceException e) {
                    // ServiceException comes from reading the caching config above.
                    throw new GrootException(e);
                }
            }
        }
        return null;
    }

    /**
     * Converts target url into a URI object. Use the uriMap so that duplicate
     * URIs do not need to be instantiated.
     * @param targetURL
     * @return
     */
    private URI getTargetURI(String targetURL) {
        // URI.create throws IllegalArgumentException for a malformed URL, and nothing here catches
        // it. Once 10,000 entries exist, new URLs are parsed on every call and not stored; entries
        // are never removed.
        URI uri = uriMap.get(targetURL);
        if (null == uri) {
            uri = URI.create(targetURL);
            // bound the cache size to prevent unbounded memory growth
            if (uriMap.size() < 10000) {
                uriMap.put(targetURL, uri);
            }
        }
        return uri;
    }

    /**
     * As the Caching acts at the apache level and the caching is enabled by
     * reading the cache header from response, we need to have different clients
     * for the same proxy request based on whether caching is enabled or not
     * without this, clients which has caching enabled will affect clients which
     * has no caching
     *
     * @param isCachedResource
     * @return
     */
    private HttpClient getHttpClient(boolean isCachedResource) {
        if (isCachedResource) {
            return cachedHttpClient;
        }
        return httpClient;
    }

    /**
     * Only HttpResponse results can fail over; an APIResponse from a servlet route never does.
     */
    private boolean failOverRequired(Object responseObj) {
        if (!(responseObj instanceof HttpResponse)) {
            return false;
        }
        HttpResponse response = (HttpResponse) responseObj;
        StatusLine statusLine = response.getStatusLine();
        if (statusLine != null && failOverStatuses.contains(statusLine.getStatusCode())) {
            // consume the response
            EntityUtils.consumeQuietly(response.getEntity());

            return true;
        }
        return false;
    }

    /**
     * Copies a dispatcher result into the gateway response. An APIResponse was already written by
     * the servlet, so only its Content-Length is recorded for the size and dataOut metrics. A
     * missing, empty or non-numeric value records nothing.
     */
    private void handleResponse(APIContext context, Object responseObj) {

        if (!(responseObj instanceof HttpResponse)) {
            if (responseObj instanceof APIResponse) {
                HttpServletResponse servletresponse = ((APIResponse) responseObj).getHttpResponse();
                String contentLength = servletresponse.getHeader("Content-Length");
                if (contentLength != null && !contentLength.isEmpty()) {
                    try {
                        long conentSize = Long.parseLong(contentLength);
                        context.getResponse().setDispatcherResponseContentLength(conentSize);
                        context.getMetricCollector().setDataOut(conentSize);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else {
            HttpResponse response = (HttpResponse) responseObj;
            Header[] respHeaders = response.getAllHeaders();
            // Transfer-Encoding and Content-Length are not copied because the body is sent on as a
            // stream by the gateway response; the length is kept separately below.
            for (Header header : respHeaders) {
                if (!header.getName().equalsIgnoreCase("Transfer-Encoding")
                        && !header.getName().equalsIgnoreCase("Content-Length")) {
                    context.getResponse().addHeader(header.getName(), header.getValue());
                }
            }
            // On API level We might have additional Response header Modifications, apply those here
            List<ResponseHeader> responseHeaders = context.getResponseHeaders();
            if (responseHeaders != null) {
                for (ResponseHeader header : responseHeaders) {
                    // Runs after the backend headers are copied, so OVERRIDE replaces a backend
                    // value while ADD appends beside it. Other modification types are ignored.
                    if (header.getModifyType() == ResponseHeaderModification.OVERRIDE)
                        context.getResponse().setHeader(header.getName(), header.getValue());
                    else if (header.getModifyType() == ResponseHeaderModification.ADD)
                        context.getResponse().addHeader(header.getName(), header.getValue());
                }

            }

            // Without a status line, the gateway response keeps whatever status it already had.
            if (response.getStatusLine() != null) {
                context.getResponse().setStatus(response.getStatusLine().getStatusCode());
            }

            // Recorded only as the dispatcher content length; no Content-Length header is set on
            // the gateway response here.
            Header contentLengthHeader = response.getFirstHeader("Content-Length");

            if (contentLengthHeader != null) {
                long cLength = Long.parseLong(contentLengthHeader.getValue());
                context.getResponse().setDispatcherResponseContentLength(cLength);
            }

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    // The live content stream is handed over without being read, so the backend
                    // connection stays in use until the stream payload is consumed or closed.
                    InputStream inStream = entity.getContent();
                    context.getResponse().setStreamPayload(inStream);
                } catch (IOException e) {
                    throw new GrootException(e);
                }
            }

        }
    }

    /**
     *
     * Copy request body if the usecase is applicable
     *
     * @param forwardingRequest
     * @param isChunkedEncodingAllowed
     * @param request
     * @param credentialSourceHandled
     * @param credentialSource
     * @return whether the credential source has been handled
     */
    private boolean copyRequestBody(HttpRequestBase forwardingRequest, boolean isChunkedEncodingAllowed,
            APIRequest request, boolean credentialSourceHandled, CredentialSource credentialSource) {
        // Sets the entity on a POST, PUT or PATCH request and returns the updated handled flag.
        // credentialSource is dereferenced only when the flag is false, which never happens for a
        // null source. IO and servlet errors become GrootException.
        try {

            if (!credentialSourceHandled && credentialSource.isForm()) {
                credentialSourceHandled = true;
                removeCredentialAndCopyRequestBody(forwardingRequest, isChunkedEncodingAllowed, request,
                        credentialSource);
            } else {
                ((HttpEntityEnclosingRequestBase) forwardingRequest).setEntity(
                        getEntity(isChunkedEncodingAllowed, request));
            }
        } catch (IOException | ServletException e1) {
            throw new GrootException(e1);
        }
        return credentialSourceHandled;
    }

    private void removeCredentialAndCopyRequestBody(HttpRequestBase forwardingRequest, boolean isChunkedEncodingAllowed,
            APIRequest request, CredentialSource credentialSource) throws IOException, ServletException {
        // Sending form data to target after removing the credential part
        String contentType = request.getContentType() != null ? request.getContentType().toString() : "";
        // Multipart bodies are rebuilt from the parsed parts, leaving out any part whose name
        // equals the credential name, ignoring case. Other content types go through getEntity.
        if (contentType.startsWith("multipart/form-data")) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // Reuses the incoming boundary, taken after the '=' that follows "boundary". For
            // multipart/form-data; boundary=AbC it is AbC, so the Content-Type header copied from
            // the incoming request still matches the rebuilt body.
            builder.setBoundary(contentType.substring(contentType.indexOf("=", contentType.indexOf("boundary")) + 1));
            InputStream in;

            Collection<Part> parts = request.getParts();
            for (Part part : parts) {
                // Each remaining part is added as a binary body under its own name, read from its
                // input stream.
                if (!part.getName().equalsIgnoreCase(credentialSource.getName())) {
                    in = part.getInputStream();
                    builder.addBinaryBody(part.getName(), in);
                }
            }
            ((HttpEntityEnclosingRequestBase) forwardingRequest).setEntity(builder.build());
        } else {
            ((HttpEntityEnclosingRequestBase) forwardingRequest).setEntity(getEntity(isChunkedEncodingAllowed, request));
        }
    }

    private AbstractHttpEntity getEntity(boolean isChunkedEncodingAllowed, APIRequest request) throws IOException {
        // The stream entity has no declared length, so HttpClient sends it chunked. The string
        // entity has a fixed length, and its media type and charset come from the incoming
        // Content-Type when there is one.
        if (isChunkedEncodingAllowed) {
            // No length is known for this entity, which is what makes HttpClient send it chunked.
            InputStream in = request.getStreamPayload(true);
            return new InputStreamEntity(in);
        } else {
            if (request.getContentType() == null) {
                // Without an incoming Content-Type, the entity is given no content type of its
                // own.
                return new StringEntity(request.getStringPayload(), (ContentType) null);
            }
            return new StringEntity(request.getStringPayload(), request.getContentType().getMediaType(), request
                    .getContentType().getCharset());

        }

    }

    /**
     * A context carrying the API metadata under "api" is built only for CLIENTAUTH or when a
     * truststore name is set. Otherwise null is returned, and execute gets an empty context.
     */
    protected HttpContext getContext(ApiMetadata metadata) {
        // Any auth type other than CLIENTAUTH with no truststore name gets no context from here.
        if (metadata.getEndpointauthtype() != EndpointAuthType.CLIENTAUTH && metadata.getTruststorename() == null) {
            return null;
        }
        HttpContext context = new BasicHttpContext();
        context.setAttribute("api", metadata);
        return context;
    }

    protected Map<String, String> getAdditionalHeaders(ResolvedResourceMetadata metadata) {
        // Collects forward headers for both the HTTP route and the in-VM wrapper; the header names
        // come from the service metadata. Each entry is added only when its flag is set and its
        // value is non-null, and if two entries share a header name the later put wins.
        Map<String, String> additionalHeaders = new HashMap<String, String>(8);
        ApiMetadata serviceMetadata = metadata.getServiceMetadata();
        // The secret header is sent only for the SECRET auth type and only when a token is
        // configured.
        if (serviceMetadata.getEndpointauthtype() == EndpointAuthType.SECRET
                && serviceMetadata.getEndpointsecrettoken() != null) {
            additionalHeaders.put(serviceMetadata.getEndpointsecretheader(), serviceMetadata.getEndpointsecrettoken());
        }
        if (metadata.isForwardApiKey()) {
            if (metadata.getApiKey() != null) {
                additionalHeaders.put(serviceMetadata.getForwardApiKeyHeader(), metadata.getApiKey());
            }
        }
        if (metadata.getCurrentConsumer() != null) {
            // The name header is put before serialization, so if serialization fails the error is
            // logged and only the name is forwarded.
            additionalHeaders.put(serviceMetadata.getConsumerNameHeader(), metadata.getCurrentConsumer().getUserName());
            try {
                // send a serialized copy of the current consumer to the target server
                additionalHeaders.put(
                        serviceMetadata.getConsumerInfoHeader(),
                        JsonSerializer.serializeObject(metadata.getCurrentConsumer().clone()));
            } catch (JsonProcessingException e) {
                LOGGER.error(e);
            }
        }
        // The user name, OAuth2 token and token info below follow the same rule: flag on and value
        // non-null.
        if (metadata.isForwardUserName()) {
            if (metadata.getCurrentUserName() != null) {
                additionalHeaders
                        .put(serviceMetadata.getForwardUserNameHeader(), metadata.getCurrentUserName());
            }
        }
        if (metadata.isForwardOAuth2Token()) {
            if (metadata.getOauth2Token() != null) {
                additionalHeaders
                        .put(serviceMetadata.getOauth2ForwardAccessTokenHeader(), metadata.getOauth2Token());
            }
        }
        if (metadata.isForwardOAuth2TokenInfo()) {
            if (metadata.getOauth2TokenInfo() != null) {
                additionalHeaders
                        .put(serviceMetadata.getOauth2ForwardTokenInfoHeader(), metadata.getOauth2TokenInfo());
            }
        }
        return additionalHeaders;
    }

}
