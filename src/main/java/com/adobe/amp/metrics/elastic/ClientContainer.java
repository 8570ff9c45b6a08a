/*
 * Holds an Elasticsearch client together with the HTTP host, HTTP port and timeouts its users
 * connect with. close releases the client, and a subclass may extend close to release more, as the
 * node-backed container built by ElasticClientFactory does.
 */
package com.adobe.amp.metrics.elastic;

import org.elasticsearch.client.Client;

public class ClientContainer {

    private Client client;
    private String host;
    private int port;
    private long socketTimeOut;
    private long connectionTimeOut;

    public ClientContainer(Client client, String host, int port, long socketTimeOut, long connectionTimeOut) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.socketTimeOut = socketTimeOut;
        this.connectionTimeOut = connectionTimeOut;
    }

    public Client getClient() {
        return this.client;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public long getSocketTimeOut() {
        return this.socketTimeOut;
    }

    public long getConnectionTimeOut() {
        return this.connectionTimeOut;
    }

    public void close() {
        client.close();
    }

}
