/*
 * Holds the listener settings of one server as plain mutable fields with getters and setters.
 * CoreConfig fills one instance per proxy or portal node and reads it back through its own
 * accessors. Ports are primitive ints, so an unset port reads as 0 and an unset flag as false.
 * Thread, connection and timeout limits are Integers that stay null until set.
 */
package com.adobe.amp.spi.web;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Listener settings of one server: ports, context path, thread and connection limits.
 *
 */
public class ListenerServerDetails {

    private String host;

    /**
     * Reads 0 until set; CoreConfig unboxes the configured value into this field.
     */
    private int httpPort;

    private boolean httpPortEnabled;

    private int bufferSize;

    private String contextPath;

    private int ajpPort;

    private boolean ajpPortEnabled;

    private int httpsPort;

    private boolean httpsPortEnabled;

    /**
     * Excluded from Jackson's JSON handling, so serialized details carry no SSL settings.
     */
    @JsonIgnore
    private SSLConfig sslConfig;

    private String domainUrl;

    /**
     * Null means not configured; CoreConfig's loader stores only values above zero, though the
     * setters accept any value.
     */
    private Integer workerThread;

    private Integer acceptorThread;

    private Integer maxConnections;

    private Integer maxDefaultConnectionsPerRoute;

    private Integer connectionRequestTimeout;

    private Integer connectTimeout;

    private Integer socketTimeout;

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getHttpPort() {

        return httpPort;
    }

    public void setHttpPort(int port) {

        this.httpPort = port;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public int getAjpPort() {
        return ajpPort;
    }

    public void setAjpPort(int ajpPort) {
        this.ajpPort = ajpPort;
    }

    public boolean isHttpPortEnabled() {
        return httpPortEnabled;
    }

    /**
     * Takes the flag itself, so passing false disables the port.
     */
    public void enableHttpPort(boolean httpPortEnabled) {
        this.httpPortEnabled = httpPortEnabled;
    }

    public boolean isAjpPortEnabled() {
        return ajpPortEnabled;
    }

    public void enableAjpPort(boolean ajpPortEnabled) {
        this.ajpPortEnabled = ajpPortEnabled;
    }

    public Integer getWorkerThread() {
        return workerThread;
    }

    public void setWorkerThread(Integer workerThread) {
        this.workerThread = workerThread;
    }

    public Integer getAcceptorThread() {
        return acceptorThread;
    }

    public void setAcceptorThread(Integer acceptorThread) {
        this.acceptorThread = acceptorThread;
    }

    public Integer getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    public Integer getMaxDefaultConnectionsPerRoute() {
        return maxDefaultConnectionsPerRoute;
    }

    public void setMaxDefaultConnectionsPerRoute(Integer maxDefaultConnectionsPerRoute) {
        this.maxDefaultConnectionsPerRoute = maxDefaultConnectionsPerRoute;
    }

    public Integer getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(Integer connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Integer socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    /**
     * Accepts any int; CoreConfig's loader passes only values of 0 or more.
     */
    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public boolean isHttpsPortEnabled() {
        return httpsPortEnabled;
    }

    /**
     * Set from the https child's enabled attribute when that child exists; otherwise it stays
     * false.
     */
    public void setHttpsPortEnabled(boolean httpsPortEnabled) {
        this.httpsPortEnabled = httpsPortEnabled;
    }

    public SSLConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SSLConfig sslConfig) {
        this.sslConfig = sslConfig;
    }
}
