/*
 * Loads the settings of two listener servers, proxy and portal, plus host and shutdown values from
 * a ConfigurationNode tree, and exposes them through getters and setters. The constructor picks
 * the server child nodes by their name attribute and copies each into a ListenerServerDetails. It
 * then resolves a host address and publishes host:portal-http-port as the node.name system
 * property. The server setters update both the in-memory details and the matching configuration
 * node so the two stay in step, and they need that node to have been found at construction. Of the
 * setters, only setHost and the two setXxxServerDetails methods also save.
 */
package com.adobe.amp.spi.web;

import com.adobe.amp.spi.config.ConfigurationException;
import com.adobe.amp.spi.config.ConfigurationNode;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class CoreConfig {
    //servers
    private static final String PORT = "port";
    /**
     * Keys into the configuration tree; depending on the call, each is used as a child element
     * name or as an attribute name.
     */
    private static final String SSL = "ssl";
    private static final String HTTPS = "https";
    private static final String SERVER = "server";
    private static final String PROXY = "proxy";
    private static final String PORTAL = "portal";
    private static final String HTTP_PORT = "http-port";
    private static final String AJP_PORT = "ajp-port";
    private static final String CONTEXT_PATH = "context-path";
    private static final String ENABLED = "enabled";
    private static final String NAME = "name";
    private static final String WORKER_THREAD = "worker-thread";
    private static final String ACCEPTOR_THREAD = "acceptor-thread";
    private static final String DOMAIN_URL = "domain-url";

    // service settings
    private static final String HOST = "host";
    public static final Integer DEFAULT_PORT = 9100;

    private static final String SHUTDOWN = "shutdown";
    private static final String SHUTDOWN_PORT = "port";
    private static final String SHUTDOWN_MSG = "message";

    /**
     * Per-server connection keys; setListenerServerDetails applies each one only when it holds a
     * positive integer.
     */
    private static final String MAX_CONNECTIONS = "max-connections";
    private static final String MAX_DEFAULT_CONNECTIONS_PER_ROUTE = "max-default-connections-per-route";
    private static final String CONNECTION_REQUEST_TIMEOUT = "connection-request-timeout";
    private static final String CONNECT_TIMEOUT = "connect-timeout";
    private static final String SOCKET_TIMEOUT = "socket-timeout";
    private static final String LOGIN_STRATEGY = "login-strategy";
    // httpServer
    private ListenerServerDetails proxyServerDetails = new ListenerServerDetails();
    private ListenerServerDetails portalServerDetails = new ListenerServerDetails();

    private String nodename;
    /**
     * Raw value of the host key, possibly null; kept apart from resolvedHost.
     */
    private String host;

    //Service config stores the restfull service config
    private ConfigurationNode serviceConfig;
    //Proxy server config node to store http and ajpPort for httpServer
    private ConfigurationNode proxyServer;
    //Portal server config for http and ajp port for portalHttpServer
    private ConfigurationNode portalServer;
    /**
     * These defaults hold unless a shutdown node exists, in which case its port and message
     * attributes both replace them.
     */
    private int shutdown_port = 9009;
    private String shutdown_msg = "SHUTDOWN";

    /**
     * Holds host, or, when host is null or localhost, the first IPv4 address of a non-loopback
     * interface, falling back to the literal localhost.
     */
    private String resolvedHost;

    /**
     * Order matters: settings must be parsed before the host is resolved and the portal port is
     * read, because both feed nodename.
     */
    public CoreConfig(ConfigurationNode serviceConfig) {
        this.serviceConfig = serviceConfig;
        initiliazeSetting(serviceConfig);
        setResolvedHost(host);
        //node name
        if(getResolvedHost() == null || getResolvedHost().equalsIgnoreCase("localhost")) {
            // Seeds the fallback; the loop below runs only while the value is still localhost, so
            // the first IPv4 address found ends it.
            setResolvedHost("localhost");
            try {
                for(Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements() && (getResolvedHost() == null || "localhost".equalsIgnoreCase(getResolvedHost()));) {
                    NetworkInterface ni = nis.nextElement();
                    // Loopback interfaces are skipped; on every other interface the first
                    // Inet4Address wins and IPv6 addresses are passed over.
                    if(!ni.isLoopback()) {
                        for(Enumeration<InetAddress> addrs = ni.getInetAddresses(); addrs.hasMoreElements(); /*do nothing*/) {
                            InetAddress addr = addrs.nextElement();
                            if(addr instanceof Inet4Address) {
                                setResolvedHost(addr.getHostAddress());
                                // Leaves the address loop; the outer loop condition then sees a
                                // value other than localhost and stops.
                                break;
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                // we can't do anything, and we'll use localhost
            }
        }
        // An int boxed into Integer, so it is never null; with no portal node it is 0, giving for
        // example localhost:0.
        Integer port = getPortalHttpPort();
        setNodename(getResolvedHost() + ":" + port.toString());
        // Published as a JVM-wide system property; later changes to nodename are not reflected
        // there.
        System.setProperty("node.name",getNodename());
    }

    public Integer getProxyHttpPort() {
        return proxyServerDetails.getHttpPort();
    }

    /**
     * Writes the port as a string child value of the proxy node without saving; proxyServer must
     * be non-null.
     */
    public void setProxyHttpPortPort(Integer port) {
        proxyServerDetails.setHttpPort(port);
        proxyServer.set(HTTP_PORT, port.toString());
    }

    public Integer getProxyAjpPort() {
        return proxyServerDetails.getAjpPort();
    }

    public void setProxyAjpPortPort(Integer port) {
        proxyServerDetails.setAjpPort(port);
        proxyServer.set(AJP_PORT, port.toString());
    }

    public Integer getProxyWorkerThread() {
        return proxyServerDetails.getWorkerThread();
    }

    public void setProxyWorkerThread(Integer workerThread) {
        proxyServerDetails.setWorkerThread(workerThread);
        proxyServer.set(WORKER_THREAD, workerThread.toString());
    }

    public Integer getProxyAcceptorThread() {
        return proxyServerDetails.getAcceptorThread();
    }

    public void setProxyAcceptorThread(Integer connectorThread) {
        proxyServerDetails.setAcceptorThread(connectorThread);
        proxyServer.set(ACCEPTOR_THREAD, connectorThread.toString());
    }

    public Integer getPortalHttpPort() {
        return portalServerDetails.getHttpPort();
    }

    public void setPortalHttpPort(Integer portalPort) {
        this.portalServerDetails.setHttpPort(portalPort);
        portalServer.set(HTTP_PORT, portalPort.toString());
    }

    public String getDomainUrl() {
        return proxyServerDetails.getDomainUrl();
    }

    public void setDomainUrl(String domainUrl) {
        proxyServerDetails.setDomainUrl(domainUrl);
        proxyServer.set(DOMAIN_URL, domainUrl);
    }

    public String getNodename() {
        return nodename;
    }

    public void setNodename(String nodename) {
        this.nodename = nodename;
    }

    public Integer getPortalAjpPort() {
        return portalServerDetails.getAjpPort();
    }

    /**
     * Despite the name, this targets the portal server's AJP port.
     */
    public void setAjpPort(Integer ajpPort) {
        portalServerDetails.setAjpPort(ajpPort);
        portalServer.set(AJP_PORT, ajpPort.toString());
    }

    public Integer getPortalWorkerThread() {
        return portalServerDetails.getWorkerThread();
    }

    public void setPortalWorkerThread(Integer workerThread) {
        portalServerDetails.setWorkerThread(workerThread);
        portalServer.set(WORKER_THREAD, workerThread.toString());
    }

    public Integer getPortalAcceptorThread() {
        return portalServerDetails.getAcceptorThread();
    }

    public void setPortalAcceptorThread(Integer acceptorThread) {
        portalServerDetails.setAcceptorThread(acceptorThread);
        portalServer.set(ACCEPTOR_THREAD, acceptorThread.toString());
    }

    public boolean isProxyHttpEnabled() {
        return proxyServerDetails.isHttpPortEnabled();
    }

    /**
     * The enabled flag is stored as an attribute on the http-port child, which must already exist.
     */
    public void setProxyHttpEnabled(boolean proxyHttpEnabled) {
        proxyServerDetails.enableHttpPort(proxyHttpEnabled);
        setAttributeForNode(proxyServer, HTTP_PORT, ENABLED, proxyHttpEnabled);
    }

    public boolean isProxyAjpEnabled() {
        return proxyServerDetails.isAjpPortEnabled();
    }

    public void setProxyAjpEnabled(boolean proxyAjpEnabled) {
        proxyServerDetails.enableAjpPort(proxyAjpEnabled);
        setAttributeForNode(proxyServer, AJP_PORT, ENABLED, proxyAjpEnabled);
    }

    public boolean isPortalHttpEnabled() {
        return portalServerDetails.isHttpPortEnabled();
    }

    public void setPortalHttpEnabled(boolean portalHttpEnabled) {
        portalServerDetails.enableHttpPort(portalHttpEnabled);
        setAttributeForNode(portalServer, HTTP_PORT, ENABLED, portalHttpEnabled);
    }

    public boolean isPortalAjpEnabled() {
        return portalServerDetails.isAjpPortEnabled();
    }

    public void setPortalAjpEnabled(boolean portalAjpEnabled) {
        portalServerDetails.enableAjpPort(portalAjpEnabled);
        setAttributeForNode(portalServer, AJP_PORT, ENABLED, portalAjpEnabled);
    }

    public String getHost() {
        return host;
    }

    /**
     * Saves the whole service configuration immediately but leaves resolvedHost, nodename and
     * node.name unchanged.
     */
    public void setHost(String host) {
        this.host = host;
        setNodeValue(HOST, host);
    }

    /**
     * The login strategy named by core/login-strategy; null when none is configured.
     */
    public String getCurrentLoginStartegy() {
        return serviceConfig == null ? null : serviceConfig.getString(LOGIN_STRATEGY);
    }

    public int getShutdownPort() {
        return shutdown_port;
    }

    public String getShutdownMessage() {
        return shutdown_msg;
    }

    public String getProxyContextPath() {
        return proxyServerDetails.getContextPath();
    }

    public void setProxyContextPath(String contextPath){
        proxyServerDetails.setContextPath(contextPath);
        proxyServer.set(CONTEXT_PATH, contextPath);
    }

    public String getPortalContextPath() {
        return portalServerDetails.getContextPath();
    }

    public void setPortalContextPath(String contextPath){
        portalServerDetails.setContextPath(contextPath);
        portalServer.set(CONTEXT_PATH, contextPath);
    }

    /**
     * Sets a direct child of the service config and saves. A ConfigurationException is printed and
     * swallowed, so the in-memory and node values stay changed even if the save fails.
     */
    private void setNodeValue(String nodeName, String portal_path) {
        serviceConfig.set(nodeName, portal_path);
        try {
            serviceConfig.save();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null config leaves every default in place. Names are matched on the name attribute without
     * regard to case. If two nodes share a name, the later one wins; any other name is only
     * reported on standard output.
     */
    private void initiliazeSetting(ConfigurationNode serviceConfig) {
        if(serviceConfig != null){
            List<ConfigurationNode> serverNodes = serviceConfig.getList(SERVER);
            for(ConfigurationNode serverNode : serverNodes){
                String serverType = serverNode.getStringAttribute(NAME);
                if(PROXY.equalsIgnoreCase(serverType)){
                    proxyServer = serverNode;
                } else if(PORTAL.equalsIgnoreCase(serverType)){
                    portalServer = serverNode;
                } else {
                    System.out.println("Wrong server node.");
                }
            }

            if (proxyServer != null) {
                setListenerServerDetails(proxyServerDetails, proxyServer);
            }
            if (portalServer != null) {
                setListenerServerDetails(portalServerDetails, portalServer);
            }
            this.host = serviceConfig.getString(HOST);
            ConfigurationNode shutdownNode = serviceConfig.get(SHUTDOWN);
            if (shutdownNode != null) {
                this.shutdown_port = shutdownNode.getIntegerAttribute(SHUTDOWN_PORT);
                this.shutdown_msg = shutdownNode.getStringAttribute(SHUTDOWN_MSG);
            }
        }
    }

    /**
     * Returns null when the child element is missing; otherwise returns whatever
     * getBooleanAttribute reads.
     */
    private Object getBooleanAttributeForNode(ConfigurationNode parent, String nodeName, String attributeName) {
        ConfigurationNode node = parent.get(nodeName);
        if (node == null) {
            return null;
        }
        return node.getBooleanAttribute(attributeName);
    }

    /**
     * The child element must exist, because no node is created here.
     */
    private void setAttributeForNode(ConfigurationNode parent, String nodeName, String attributeName, Object value) {
        ConfigurationNode node = parent.get(nodeName);
        node.setAttribute(attributeName, value);
    }

    public ListenerServerDetails getProxyServerDetails() {
        return proxyServerDetails;
    }

    /**
     * Replaces the held details, copies the ports, domain URL, context path and the two enable
     * flags into the proxy node, then saves; thread and connection limits are not written back.
     */
    public void setProxyServerDetails(ListenerServerDetails proxyServerDetails) {
        this.proxyServerDetails = proxyServerDetails;
        proxyServer.set(HTTP_PORT, proxyServerDetails.getHttpPort());
        proxyServer.set(AJP_PORT, proxyServerDetails.getAjpPort());
        proxyServer.set(DOMAIN_URL, proxyServerDetails.getDomainUrl());
        proxyServer.set(CONTEXT_PATH, proxyServerDetails.getContextPath());
        setAttributeForNode(proxyServer, HTTP_PORT, ENABLED, proxyServerDetails.isHttpPortEnabled());
        setAttributeForNode(proxyServer, AJP_PORT, ENABLED, proxyServerDetails.isAjpPortEnabled());
        proxyServer.save();
    }

    public ListenerServerDetails getPortalServerDetails() {
        return portalServerDetails;
    }

    /**
     * Works like setProxyServerDetails but also writes the thread counts and the https child's
     * enabled flag and port, so that child must exist; the domain URL is not written here.
     */
    public void setPortalServerDetails(ListenerServerDetails portalServerDetails) {
        this.portalServerDetails = portalServerDetails;
        portalServer.set(HTTP_PORT, portalServerDetails.getHttpPort());
        portalServer.set(AJP_PORT, portalServerDetails.getAjpPort());
        portalServer.set(CONTEXT_PATH, portalServerDetails.getContextPath());
        portalServer.set(WORKER_THREAD, portalServerDetails.getWorkerThread());
        portalServer.set(ACCEPTOR_THREAD, portalServerDetails.getAcceptorThread());
        setAttributeForNode(portalServer, HTTP_PORT, ENABLED, portalServerDetails.isHttpPortEnabled());
        setAttributeForNode(portalServer, AJP_PORT, ENABLED, portalServerDetails.isAjpPortEnabled());
        setAttributeForNode(portalServer, HTTPS, ENABLED, portalServerDetails.isHttpsPortEnabled());
        portalServer.get(HTTPS).set(PORT, portalServerDetails.getHttpsPort());
        portalServer.save();
    }

    /**
     * Copies one server node into the details; initiliazeSetting calls it only for nodes that were
     * found.
     */
    private void setListenerServerDetails(ListenerServerDetails serverDetails, ConfigurationNode node) {
        // Ports go into int setters. If getInteger returns null for a missing http-port or
        // ajp-port, the unboxing throws.
        serverDetails.setHttpPort(node.getInteger(HTTP_PORT));
        serverDetails.setAjpPort(node.getInteger(AJP_PORT));
        serverDetails.setContextPath(node.getString(CONTEXT_PATH));
        serverDetails.setDomainUrl(node.getString(DOMAIN_URL));
        // A missing child makes getBooleanAttributeForNode return null, and unboxing that into the
        // boolean parameter throws, so both the http-port and ajp-port children are needed.
        serverDetails.enableHttpPort((Boolean) getBooleanAttributeForNode(node, HTTP_PORT, ENABLED));
        serverDetails.enableAjpPort((Boolean) getBooleanAttributeForNode(node, AJP_PORT, ENABLED));
        // Thread and connection values are applied only when present and above zero. For example,
        // worker-thread 0 or -1 leaves workerThread null, so zero never means unlimited here.
        Integer worker_thread = node.getInteger(WORKER_THREAD);
        if (worker_thread != null && worker_thread > 0) {
            serverDetails.setWorkerThread(worker_thread);
        }
        Integer acceptor_thread = node.getInteger(ACCEPTOR_THREAD);
        if (acceptor_thread != null && acceptor_thread > 0) {
            serverDetails.setAcceptorThread(acceptor_thread);
        }
        Integer maxConnections = node.getInteger(MAX_CONNECTIONS);
        if (maxConnections != null && maxConnections > 0) {
            serverDetails.setMaxConnections(maxConnections);
        }

        Integer maxDefaultConnectionsPerRoute = node.getInteger(MAX_DEFAULT_CONNECTIONS_PER_ROUTE);
        if (maxDefaultConnectionsPerRoute != null && maxDefaultConnectionsPerRoute > 0) {
            serverDetails.setMaxDefaultConnectionsPerRoute(maxDefaultConnectionsPerRoute);
        }

        Integer connectionRequestTimeout = node.getInteger(CONNECTION_REQUEST_TIMEOUT);
        if (connectionRequestTimeout != null && connectionRequestTimeout > 0) {
            serverDetails.setConnectionRequestTimeout(connectionRequestTimeout);
        }

        Integer connectTimeout = node.getInteger(CONNECT_TIMEOUT);
        if (connectTimeout != null && connectTimeout > 0) {
            serverDetails.setConnectTimeout(connectTimeout);
        }

        Integer socketTimeout = node.getInteger(SOCKET_TIMEOUT);
        if (socketTimeout != null && socketTimeout > 0) {
            serverDetails.setSocketTimeout(socketTimeout);
        }
        // Runs last and acts only if an https child exists.
        initializeSSLConfig(serverDetails, node);
    }

    public Integer getProxyMaxConnections() {
        return proxyServerDetails.getMaxConnections();
    }

    public void setProxyMaxConnections(Integer maxConnections) {
        proxyServerDetails.setMaxConnections(maxConnections);
        proxyServer.set(MAX_CONNECTIONS, maxConnections.toString());
    }

    /**
     * Despite the generic name, this reads the proxy server's value; the portal's parsed timeouts
     * have no accessor in this class.
     */
    public Integer getConnectionRequestTimeout() {
        return proxyServerDetails.getConnectionRequestTimeout();
    }

    public void setConnectionRequestTimeout(Integer connectionRequestTimeout) {
        proxyServerDetails.setConnectionRequestTimeout(connectionRequestTimeout);
        proxyServer.set(CONNECTION_REQUEST_TIMEOUT, connectionRequestTimeout.toString());
    }

    public Integer getConnectTimeout() {
        return proxyServerDetails.getConnectTimeout();
    }

    public void setConnectTimeout(Integer connectTimeout) {
        proxyServerDetails.setConnectTimeout(connectTimeout);
        proxyServer.set(CONNECT_TIMEOUT, connectTimeout.toString());
    }

    public Integer getSocketTimeout() {
        return proxyServerDetails.getSocketTimeout();
    }

    public void setSocketTimeout(Integer socketTimeout) {
        proxyServerDetails.setSocketTimeout(socketTimeout);
        proxyServer.set(SOCKET_TIMEOUT, socketTimeout.toString());
    }

    public Integer getProxyMaxDefaultConnectionsPerRoute() {
        return proxyServerDetails.getMaxDefaultConnectionsPerRoute();
    }

    public void setProxyMaxDefaultConnectionsPerRoute(Integer maxDefaultConnectionsPerRoute) {
        proxyServerDetails.setMaxDefaultConnectionsPerRoute(maxDefaultConnectionsPerRoute);
        proxyServer.set(MAX_DEFAULT_CONNECTIONS_PER_ROUTE, maxDefaultConnectionsPerRoute.toString());
    }

    public String getResolvedHost() {
        return resolvedHost;
    }

    public void setResolvedHost(String resolvedHost) {
        this.resolvedHost = resolvedHost;
    }

    /**
     * Unlike the thread limits, an https port of 0 is accepted because the check is >= 0. The
     * SSLConfig is built from whatever get returns for the ssl child.
     */
    private void initializeSSLConfig(ListenerServerDetails serverDetails, ConfigurationNode serverNode) {
        ConfigurationNode httpsNode = serverNode.get(HTTPS);
        if (httpsNode != null) {
            boolean enabled = httpsNode.getBooleanAttribute(ENABLED);
            serverDetails.setHttpsPortEnabled(enabled);
            Integer httpsPort = httpsNode.getInteger(PORT);
            if (httpsPort != null && httpsPort >= 0) {
                serverDetails.setHttpsPort(httpsPort);
            }
            serverDetails.setSslConfig(new SSLConfig(httpsNode.get(SSL)));
        }
    }

    /**
     * True when any of the three listeners is enabled; for example, https alone is enough.
     */
    public boolean isProxyServerEnabled() {
        return isProxyHttpEnabled() ||
            isProxyAjpEnabled() ||
            getProxyServerDetails().isHttpsPortEnabled();
    }

    public boolean isPortalServerEnabled() {
        return isPortalHttpEnabled() ||
                isPortalAjpEnabled() ||
                getPortalServerDetails().isHttpsPortEnabled();
    }
}
