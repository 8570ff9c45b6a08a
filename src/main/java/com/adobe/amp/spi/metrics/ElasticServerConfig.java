package com.adobe.amp.spi.metrics;

/**
 * A remote Elasticsearch server of the transport client: host, HTTP port and cluster (transport)
 * port.
 */
public class ElasticServerConfig {

    private String host;
    private Integer httpPort;
    private Integer clusterPort;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
        this.httpPort = httpPort;
    }

    public Integer getClusterPort() {
        return clusterPort;
    }

    public void setClusterPort(Integer clusterPort) {
        this.clusterPort = clusterPort;
    }
}
