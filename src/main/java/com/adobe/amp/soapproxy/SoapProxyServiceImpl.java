/*
 * Builds and publishes SOAP proxies for WSDL-described back-end services. getSoapProxyInfo parses
 * a WSDL into a SoapProxyBean holding port types, operations, sample requests and gateway endpoint
 * addresses. When asked to persist, it fetches the WSDL and points its port addresses and schema
 * imports at the gateway. It then stores the WSDL and every schema reachable from it in Redis
 * under "/<api>/<version>". startService creates the pooled HTTP client used for those fetches and
 * registers the servlets, and stopService closes it, so fetching only works between the two calls.
 */
package com.adobe.amp.soapproxy;

import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.soapproxy.RequestMessageSnippet;
import com.adobe.amp.spi.soapproxy.ServicePort;
import com.adobe.amp.spi.soapproxy.SoapProxyBean;
import com.adobe.amp.spi.soapproxy.SoapProxyException;
import com.adobe.amp.spi.soapproxy.SoapProxyHeader;
import com.adobe.amp.spi.soapproxy.SoapProxyService;
import com.adobe.amp.spi.soapproxy.UserCredential;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.ServletInfo;
import com.predic8.wsdl.AbstractSOAPBinding;
import com.predic8.wsdl.Binding;
import com.predic8.wsdl.BindingOperation;
import com.predic8.wsdl.Definitions;
import com.predic8.wsdl.Operation;
import com.predic8.wsdl.Port;
import com.predic8.wsdl.PortType;
import com.predic8.wsdl.Service;
import com.predic8.wstool.creator.RequestTemplateCreator;
import com.predic8.wstool.creator.SOARequestCreator;

import groovy.xml.MarkupBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.servlet.ServletContainer;

public class SoapProxyServiceImpl extends AbstractService implements SoapProxyService {
    private DeploymentService deploymentService;
    /**
     * Matches a leading "./<name>?" in a relative path. The dot is unescaped, so any first
     * character matches. Used by getPathWriter to put the API key path in place of the name.
     */
    private static final Pattern relativePathPattern = Pattern.compile("^./[^/?]*\\?");
    private static Logger log = LogManager.getLogger(SoapProxyServiceImpl.class.getName());
    /**
     * Created in startService and set back to null in stopService; getRemoteContent needs it to be
     * non-null.
     */
    private CloseableHttpClient httpClient;


    /**
     * With persist false, or with no bean given, a new bean is built from the parsed WSDL. With
     * persist true, the bean, whether given or just built, is also written to Redis. Any
     * Throwable, including a SoapProxyException from extractSoapOperation, is logged and rethrown
     * as an INTERNAL_SERVER_ERROR whose message ends with the WSDL URL.
     */
    @Override
    public SoapProxyBean getSoapProxyInfo(String wsdlurl, String apiName, String apiVersion,String domainURL, UserCredential credential,
            URL portalUrl, boolean persist,SoapProxyBean soapProxyBean) throws MalformedURLException, SoapProxyException {
        // An empty or null domain falls back to the configured proxy server domain URL, which then
        // feeds both the endpoint rewriting and the Redis "domain" field.
        if(domainURL == null || domainURL.isEmpty())
        domainURL = this.getConfigService().getCoreConfig().getProxyServerDetails().getDomainUrl();

        try {
            if (!persist || soapProxyBean == null) {
                ResolverMap resolverMap = new ResolverMap(credential);
                ApiManagerWsdlParser parser = new ApiManagerWsdlParser();
                // The resolver built from the credential is used when the parser loads the WSDL
                // and the documents it refers to.
                parser.setResourceResolver(resolverMap.toExternalResolver().toExternalResolver());
                Definitions defs = parser.apimWsdlParse(wsdlurl);
                soapProxyBean = new SoapProxyBean(apiName, apiVersion, wsdlurl);
                String portalHost = portalUrl.getHost();
                int portalPort = portalUrl.getPort();
                String portalProtocol = portalUrl.getProtocol();
                // URL.getPort returns -1 when no port is written, so the scheme's default port is
                // filled in explicitly before it goes into the rewritten location.
                if (portalProtocol.equalsIgnoreCase("http") && portalPort == -1) {
                    portalPort = 80;
                } else if (portalProtocol.equalsIgnoreCase("https") && portalPort == -1) {
                    portalPort = 443;
                }
                String domainProtocol = getProtocolForDomainURL(domainURL);
                if (!portalHost.equalsIgnoreCase("localhost") && !portalHost.equalsIgnoreCase("127.0.0.1")
                        && portalProtocol.equalsIgnoreCase("http") && domainProtocol.equalsIgnoreCase("https")) {
                    portalProtocol = domainProtocol;
                    portalPort = 443;
                }

                ApiManagerRelocator.PathRewriter wsdlPathRewriter = getPathWriter("amp/soapproxy/" + soapProxyBean.getApiName(),
                        soapProxyBean.getApiVersion());

                String newlocation = ApiManagerRelocator.getNewLocation(
                        wsdlPathRewriter.rewrite(soapProxyBean.getActualWsdlUrl()), portalProtocol, portalHost,
                        portalPort);
                soapProxyBean.setProxyWsdlUrl(newlocation + "?wsdl");
                // Extract SOAP Operation
                extractSoapOperation(wsdlurl, defs, soapProxyBean);
                // Extract SOAP Proxy Service Endpoint
                extractSoapServiceEndpoint(domainURL, defs, soapProxyBean);
            }

            // Store the rewritten WSDL and its schemas in Redis
            if (persist && soapProxyBean != null) {
                persistWSDLInfo(soapProxyBean, domainURL);
            }
            return soapProxyBean;
        } catch (Throwable e) {
            log.error(Messages.getString("SoapProxyServiceImpl.persistError") + wsdlurl, e);
            throw new SoapProxyException(SoapProxyException.Status.INTERNAL_SERVER_ERROR,
                    Messages.getString("SoapProxyServiceImpl.persistError") + wsdlurl);
        }
    }


    /**
     * Reads the protocol from the core configuration's domain URL, not from the argument. It
     * returns "http" when that URL cannot be parsed.
     */
    private String getProtocolForDomainURL(String domainURL) {
        String domainUrl = this.getConfigService().getCoreConfig().getDomainUrl();
        try {
            URL domainUrlObject = new URL(domainUrl);
            String domain_protocol = domainUrlObject.getProtocol();
            return domain_protocol;
        } catch (MalformedURLException e) {
            return "http";
        }
    }


    /**
     * Builds one ServicePort for each port of each WSDL service and adds it to the bean's set.
     * Each gateway address is the original location moved to "/<api>/<version>" on the domain's
     * protocol, host and port. The binding type is then appended, so a SOAP 1.1 port ends in
     * "/<api>/<version>/SOAP11".
     */
    private void extractSoapServiceEndpoint(String domainURL, Definitions defs, SoapProxyBean soapProxyBean) throws MalformedURLException {
        URL url = new URL(domainURL);
        String httpprotocol=url.getProtocol();
        int httpport = url.getPort();
        if(httpprotocol.equalsIgnoreCase("http") && httpport == -1) {
           httpport = 80;
        } else if (httpprotocol.equalsIgnoreCase("https") && httpport == -1) {
           httpport = 443;
        }

        ApiManagerRelocator.PathRewriter pathWriter = getPathWriter(soapProxyBean.getApiName(), soapProxyBean.getApiVersion());
        for (Service service : defs.getServices()) {
            Set<ServicePort> servicePorts = soapProxyBean.getServicePorts();
            for (Port port : service.getPorts()) {
                ServicePort servicePort = new ServicePort();
                String portname = port.getName();
                String bindingname = port.getBinding().getName();
                Object protocol = port.getBinding().getProtocol();
                String location = port.getAddress().getLocation();
                servicePort.setPortName(portname);
                servicePort.setPortBindingName(bindingname);
                servicePort.setPortbindingType(protocol.toString());
                servicePort.setActualPortAddressLocation(location);

                // Rewrite the location
                String proxyPortLoc = ApiManagerRelocator.getNewLocation(
                        pathWriter.rewrite(servicePort.getActualPortAddressLocation()), url.getProtocol(), url.getHost(), httpport);
                // The binding-type suffix matches the per-type paths that rewriteWSDL writes into
                // the stored WSDL, so the stored WSDL and the bean describe the same gateway
                // addresses.
                servicePort.setProxyPortAddressLocation(proxyPortLoc + "/" + servicePort.getPortbindingType());
                servicePorts.add(servicePort);
            }
        }
    }


    /**
     * For every port type and operation, each binding of that port type adds a
     * RequestMessageSnippet keyed by the binding's protocol string. A second binding with the same
     * protocol for the same operation replaces the first.
     */
    private void extractSoapOperation(String wsdlurl, Definitions defs, SoapProxyBean soapProxyBean)
            throws SoapProxyException {
        for (PortType pt : defs.getPortTypes()) {
            String portTypename = pt.getName();
            com.adobe.amp.spi.soapproxy.PortType portType = new com.adobe.amp.spi.soapproxy.PortType(portTypename);
            soapProxyBean.getPortTypes().put(portTypename, portType);
            for (Operation op : pt.getOperations()) {
                String opname = op.getName();
                com.adobe.amp.spi.soapproxy.Operation operation = new com.adobe.amp.spi.soapproxy.Operation(opname);
                portType.getOperations().put(opname, operation);
                for (Binding bnd : defs.getBindings()) {
                    if (bnd.getPortType().equals(pt)) {
                        try {
                            StringWriter writer = new StringWriter();
                            Object protocol = bnd.getProtocol();
                            // No sample message is generated for plain HTTP bindings, so their
                            // snippet carries an empty sample.
                            if (!"http".equalsIgnoreCase(protocol.toString())) {
                                try {
                                    SOARequestCreator creator = new SOARequestCreator(defs, new RequestTemplateCreator(),
                                            new MarkupBuilder(writer));
                                    creator.createRequest(portTypename, opname, bnd.getName());
                                } catch (Exception e) {
                                    // A failed sample generation is not fatal. The writer is
                                    // replaced so that a partly written request does not leak into
                                    // the snippet, and the sample becomes an empty string.
                                    writer = new StringWriter();
                                }
                            }
                            RequestMessageSnippet requestMessageSnippet = new RequestMessageSnippet(
                                    operation.getOperationName(), protocol.toString());
                            operation.getRequestMessages().put(protocol.toString(), requestMessageSnippet);
                            // SOAP 1.1 snippets get a text/xml content type and SOAP 1.2 snippets
                            // get application/soap+xml. Other protocols get no header list.
                            if ("SOAP11".equalsIgnoreCase(protocol.toString())) {
                                SoapProxyHeader header = new SoapProxyHeader();
                                header.setHeaderName("content-type");
                                header.setHeaderValue("text/xml");
                                List<SoapProxyHeader> soapProxyHeaders = new ArrayList<SoapProxyHeader>();
                                soapProxyHeaders.add(header);
                                requestMessageSnippet.setSoapProxyHeaders(soapProxyHeaders);
                            } else if ("SOAP12".equalsIgnoreCase(protocol.toString())) {
                                SoapProxyHeader header = new SoapProxyHeader();
                                header.setHeaderName("content-type");
                                header.setHeaderValue("application/soap+xml");
                                List<SoapProxyHeader> soapProxyHeaders = new ArrayList<SoapProxyHeader>();
                                soapProxyHeaders.add(header);
                                requestMessageSnippet.setSoapProxyHeaders(soapProxyHeaders);
                            }
                            requestMessageSnippet.setSampleSoapRequestMessage(writer.toString());
                            requestMessageSnippet.setBindingName(bnd.getName());
                            requestMessageSnippet.setBindingPortType(bnd.getPortType().getName());
                            for (BindingOperation bop : bnd.getOperations()) {
                                if (operation.getOperationName().equals(bop.getName())) {
                                    // The body use is read from the first binding element of the
                                    // input. If that list is empty, the resulting exception is
                                    // caught below and reported as a WSDL parsing error.
                                    if (bnd.getBinding() instanceof AbstractSOAPBinding) {
                                        requestMessageSnippet
                                                .setSoapBodyType(bop.getInput().getBindingElements()
                                                        .get(0).getUse());
                                        if(bop.getOperation() != null){
                                            requestMessageSnippet.setSoapAction(bop.getOperation().getSoapAction());
                                            if(bop.getOperation().getSoapAction() != null){
                                                // Maps each non-null SOAP action to its operation
                                                // name. When two operations share an action, the one
                                                // processed last wins.
                                                soapProxyBean.getSoapActionToOperation().put(bop.getOperation().getSoapAction(), opname);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading a binding aborts the whole extraction. The
                            // cause is dropped, and only the WSDL URL is reported.
                            throw new SoapProxyException(SoapProxyException.Status.INTERNAL_SERVER_ERROR,
                                    Messages.getString("SoapProxyServiceImpl.wsdlParsingError") + wsdlurl);
                        }
                    }
                }
            }
        }

    }


    /**
     * The three maps are shared across the whole WSDL and schema walk. paths gives each schema URL
     * a number from 1 upward, paths_reverse maps the URL back to its number, and the queue holds
     * the schemas still to be fetched. The schemas are written to Redis inside rewriteWSDL, before
     * the WSDL itself. The response is closed even when rewriting fails.
     */
    private void persistWSDLInfo(SoapProxyBean soapProxyBean, String domainUrl) throws Exception {
        HashMap<Integer, String> paths = new HashMap<Integer, String>();
        HashMap<String, Integer> paths_reverse = new HashMap<String, Integer>();
        Queue<String> documents_to_process = new LinkedList<String>();
        CloseableHttpResponse response = getRemoteContent(soapProxyBean.getActualWsdlUrl());
        ByteArrayOutputStream stream2;
        try {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            stream2 = rewriteWSDL(soapProxyBean, content, paths, paths_reverse, documents_to_process, domainUrl);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        RedisService redisService = this.getConfigService().getRedisService();
        String apiName_version = "/" + soapProxyBean.getApiName() + "/" + soapProxyBean.getApiVersion();
        // The "/<api>/<version>" key is added to the soapproxy:apis set. Its hash holds the
        // rewritten WSDL under "wsdl", the domain under "domain" and each schema under its number;
        // deleteSoapProxy undoes both.
        redisService.addToSet("soapproxy:apis",new String[] { apiName_version});
        redisService.setHashField(apiName_version, "wsdl", stream2.toString());
        redisService.setHashField(apiName_version, "domain", domainUrl);
    }


    private ByteArrayOutputStream rewriteWSDL(SoapProxyBean soapProxyBean, InputStream content,
            HashMap<Integer, String> paths, HashMap<String, Integer> paths_reverse, Queue<String> documents_to_process, String domainUrl)
            throws Exception, UnsupportedEncodingException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        String keyPath = "/" + soapProxyBean.getApiName() + "/" + soapProxyBean.getApiVersion();
        URL url = new URL(domainUrl);
        String httpprotocol=url.getProtocol();
        int httpport = url.getPort();
        if(httpprotocol.equalsIgnoreCase("http") && httpport == -1) {
           httpport = 80;
        } else if (httpprotocol.equalsIgnoreCase("https") && httpport == -1) {
           httpport = 443;
        }
        // Each kind of port address moves to its ports' gateway address, /<api>/<version>/<binding type>,
        // as extractSoapServiceEndpoint gives it
        String[][] addresses = { { "http://schemas.xmlsoap.org/wsdl/soap/", "SOAP11" },
                { "http://schemas.xmlsoap.org/wsdl/soap12/", "SOAP12" }, { "http://schemas.xmlsoap.org/wsdl/http/", "HTTP" } };
        // The whole document is read into memory so that it can be re-read by each pass.
        byte[] wsdl = content.readAllBytes();
        for (String[] address : addresses) {
            stream = new ByteArrayOutputStream();
            ApiManagerRelocator relocator = new ApiManagerRelocator(new OutputStreamWriter(stream, "UTF-8"), url.getProtocol(), url.getHost(), httpport,
                    getPathWriter(soapProxyBean.getApiName(), soapProxyBean.getApiVersion() + "/" + address[1]));
            relocator.getRelocatingAttributes().put(new QName(address[0], "address"), "location");
            relocator.relocate(new InputStreamReader(new ByteArrayInputStream(wsdl), "UTF-8"));
            wsdl = stream.toByteArray();
        }
        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
        relocateXSD(paths, paths_reverse, documents_to_process, keyPath, soapProxyBean.getActualWsdlUrl(),
                new ByteArrayInputStream(stream.toByteArray()), stream2);
        // Must run after the WSDL's own imports are relocated, because that step is what fills the
        // queue.
        reWriteXsds(soapProxyBean, paths, paths_reverse, documents_to_process);
        return stream2;
    }


    /**
     * Each queued schema is fetched and relocated, and its own imports are appended to the queue.
     * The result is stored in the API's hash under the schema's number. The recursive call empties
     * the rest of the queue, so the outer loop ends after its first pass and every reachable
     * schema is stored once.
     */
    private void reWriteXsds(SoapProxyBean soapProxyBean, HashMap<Integer, String> paths,
            HashMap<String, Integer> paths_reverse, Queue<String> documents_to_process) throws Exception {
        String keyPath = "/" + soapProxyBean.getApiName() + "/" + soapProxyBean.getApiVersion();
        while (documents_to_process.size() > 0) {
            String xsdUrl = documents_to_process.poll();
            CloseableHttpResponse response = getRemoteContent(xsdUrl);
            try {
                HttpEntity entity = response.getEntity();
                InputStream remoteContent = entity.getContent();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                RedisService redisService = this.getConfigService().getRedisService();
                relocateXSD(paths, paths_reverse, documents_to_process, keyPath, xsdUrl, remoteContent, stream);
                Integer integer = paths_reverse.get(xsdUrl);
                // Every queued URL was numbered in paths_reverse when it was enqueued, so this
                // lookup finds the number under which the schema is stored.
                if (integer != null) {
                    redisService.setHashField("/" + soapProxyBean.getApiName() + "/" + soapProxyBean.getApiVersion(), integer.toString(),
                            stream.toString());
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            reWriteXsds(soapProxyBean, paths, paths_reverse, documents_to_process);
        }
    }


    /**
     * Rewrites the schemaLocation of every xsd:import and xsd:include in one document to a gateway
     * reference. The address arguments given to the relocator are not used by the rewriter below,
     * which returns a relative path itself.
     */
    private void relocateXSD(final HashMap<Integer, String> paths, final HashMap<String, Integer> paths_reverse, final Queue<String> documents_to_process,
            final String keyPath, final String xsdUrl, InputStream remoteContent, ByteArrayOutputStream stream)
            throws Exception, UnsupportedEncodingException {
        ApiManagerRelocator relocator = new ApiManagerRelocator(new OutputStreamWriter(stream, "UTF-8"), "http",
                "groot.com", 44, new ApiManagerRelocator.PathRewriter() {
                    @Override
                    public String rewrite(String path) {
                        // Make sure it's an absolute URL
                        if (!path.contains("://") && !path.startsWith("/")) {
                            path = ResolverMap.combine(xsdUrl, path);
                        }

                        // URLs are compared by exact string. A repeat gets its existing number,
                        // which stops import cycles from being fetched again. A new URL gets the
                        // next number: the first is 1 and the second is 2, and each is queued.
                        if (paths_reverse.containsKey(path)) {
                            path = paths_reverse.get(path).toString();
                        } else {
                            int n = paths.size() + 1;
                            paths.put(n, path);
                            paths_reverse.put(path, n);
                            documents_to_process.add(path);
                            path = Integer.toString(n);

                        }
                        // For example, number 2 under api orders, version v1 becomes
                        // "../orders/v1?xsd=2".
                        path = ".." + keyPath + "?xsd=" + path;
                        return path;
                    }
                });
        relocator.getRelocatingAttributes().put(new QName("http://www.w3.org/2001/XMLSchema", "import"),
                "schemaLocation");
        relocator.getRelocatingAttributes().put(new QName("http://www.w3.org/2001/XMLSchema", "include"),
                "schemaLocation");
        relocator.relocate(new InputStreamReader(remoteContent, "UTF-8"));
    }


    /**
     * Each request gets its own context. The caller owns the returned response and must close it
     * to return the connection to the pool.
     */
    private CloseableHttpResponse getRemoteContent(String url) throws IOException, ClientProtocolException {
        HttpGet httpGet = new HttpGet(url);
        // Create HttpContext
        HttpContext context = HttpClientContext.create();
        CloseableHttpResponse response = httpClient.execute(httpGet, context);
        return response;
    }


    private static ApiManagerRelocator.PathRewriter getPathWriter(final String api_name, final String version) {
        final String keyPath = "/" + api_name + "/" + version;
        ApiManagerRelocator.PathRewriter pathRewriter = new ApiManagerRelocator.PathRewriter() {

            @Override
            public String rewrite(String path2) {
                try {
                    if (path2.contains("://")) {
                        path2 = new URL(new URL(path2), keyPath).toString();
                    } else {
                        Matcher m = relativePathPattern.matcher(path2);
                        path2 = m.replaceAll("./" + keyPath + "?");
                    }
                } catch (MalformedURLException e) {
                }
                return path2;
            }
        };
        return pathRewriter;
    }


    /**
     * Must be set before startService, which registers the servlets through it.
     */
    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }


    @Override
    public void startService() throws ServiceException {
        log.debug(DebugMarkers.SYSTEM, "Starting soap proxy service");

        // One pooled client is shared by every WSDL and schema fetch until stopService closes it.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        httpClient = HttpClients.custom().setConnectionManager(cm).build();
        ServletInfo build = ServletInfo.newPortalServlet(ServletContainer.class).name("soap-proxy-rest")
                .addInitParam(
                        "jersey.config.server.provider.classnames",
                        "com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider,org.glassfish.jersey.filter.LoggingFilter,com.adobe.amp.soapproxy.SoapProxyRestServiceImpl")
                .addInitParam("jersey.config.server.disableMoxyJson", "true").mapping("/amp/soap/*")
                .injectServiceRepository(true).build();

        deploymentService.addServlet(build);

        ServletInfo runInfo = ServletInfo.newPortalServlet(SoapProxyServlet.class).name("soap-proxy")
                .loadOnStartup(2).mapping("amp/soapproxy/*").build();
        deploymentService.addServlet(runInfo);

    }


    @Override
    public void stopService() throws ServiceException {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                log.error("Unable to close soap proxy http client", e);
            }
            // Clearing the field makes a second stopService call do nothing.
            httpClient = null;
        }
    }


    /**
     * The hash is deleted only when the key was actually removed from the soapproxy:apis set. An
     * unknown API, or a failed hash delete, is logged and thrown as an error. Any normal return
     * therefore yields true.
     */
    public boolean deleteSoapProxy(String apiName, String apiVersion)
            throws SoapProxyException {
        boolean deleted = false;
        RedisService redisService = this.getConfigService().getRedisService();
        String apiName_version = "/" + apiName + "/" + apiVersion;
        long deleteFromSet = redisService.deleteFromSet("soapproxy:apis",new String[] { apiName_version});
        if(deleteFromSet > 0){
            deleted = redisService.deleteHash(apiName_version);
        }
        if (!deleted) {
        	log.error(Messages.getString("SoapProxyServiceImpl.deleteError"));
            throw new SoapProxyException(SoapProxyException.Status.INTERNAL_SERVER_ERROR,
                    Messages.getString("SoapProxyServiceImpl.deleteError"));
        }
        return deleted;
    }

}
