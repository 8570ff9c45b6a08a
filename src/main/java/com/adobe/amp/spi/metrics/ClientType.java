package com.adobe.amp.spi.metrics;

/**
 * How the metric service reaches Elasticsearch: as a node of the cluster, or as a transport client
 * of remote servers.
 */
public enum ClientType {
    NODE_CLIENT, TRANSPORT_CLIENT
}
