/*
 * Builds the Elasticsearch client used by the metrics code from a MetricConfig, logging each
 * chosen setting under the SYSTEM debug marker. createClientContainer either makes a transport
 * client joined to the configured remote servers or starts a node inside this JVM. In both cases
 * the client is wrapped with an HTTP host and port and the configured timeouts in a
 * ClientContainer. The caller owns the returned container and releases everything through its
 * close.
 */
package com.adobe.amp.metrics.elastic;

import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.ClientType;
import com.adobe.amp.spi.metrics.MetricConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class ElasticClientFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String CLUSTER_NAME = "cluster.name";
    private static final String CLIENT_TRANSPORT_SNIFF = "client.transport.sniff";

    /**
     * Only the static factory method is used; no instances are made.
     */
    private ElasticClientFactory() {
    }

    /**
     * Builds a TransportClient when that type is configured. Otherwise it starts an embedded node,
     * which is client-only unless the "dev" system property is true and which the container closes
     * with its client.
     */
    public static ClientContainer createClientContainer(MetricConfig config) {
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("ElasticClientFactory.ElasticSearchStart"));
        ClientType clientType = config.getClientType();
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("ElasticClientFactory.ElasticClientType"), clientType);
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("ElasticClientFactory.ElasticClusterName"), config.getClusterName());

        if (clientType == ClientType.TRANSPORT_CLIENT) {

            // The cluster name must match the remote cluster's. Sniffing lets the client find
            // further nodes from the ones it is given.
            Settings settings = ImmutableSettings.builder().put(CLUSTER_NAME, config.getClusterName())
                    .put(CLIENT_TRANSPORT_SNIFF, config.isSniff()).build();
            LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("ElasticClientFactory.ElasticSniff"), config.isSniff());
            TransportClient transportClient = new TransportClient(settings);

            LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("ElasticClientFactory.ElasticRemoteServers"), config.getRemoteServers());
            // Each server is added on its cluster (transport) port, while the container records
            // only the first server's host and HTTP port, so at least one remote server must be
            // configured.
            config.getRemoteServers()
                    .forEach(t -> transportClient.addTransportAddress(new InetSocketTransportAddress(t.getHost(), t.getClusterPort())));

            return new ClientContainer(transportClient, config.getRemoteServers().get(0).getHost(), 
                    config.getRemoteServers().get(0).getHttpPort(), config.getSocketTimeOut(), config.getConnetctionTimeOut());
        }

        NodeBuilder builder = new NodeBuilder();
        builder.clusterName(config.getClusterName());

        // With the property absent the default is "false". Boolean.valueOf treats anything but a
        // case-insensitive "true" as false, so "yes" still gives a client-only node.
        String dev = System.getProperty("dev", "false");
        Boolean isDevEnvironment = Boolean.valueOf(dev);

        if (!isDevEnvironment) {
            builder.client(true);

        } else {
            LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("ElasticClientFactory.NodeClientStart"));
            builder.client(false);
            // In dev the node holds data itself and allows inline and indexed scripts.
            Settings settings = ImmutableSettings.builder()
                    .put("script.inline", "on")
                    .put("script.indexed", "on").build();
            builder.settings(settings);
        }
        // The node joins its cluster over the network rather than through JVM-local discovery.
        builder.local(false);
        Node node = builder.build();
        node.start();
        // In node mode the HTTP port is the one the node bound, as its settings (elasticsearch.yml) give it.
        InetSocketTransportAddress http = (InetSocketTransportAddress) node.client().admin().cluster().prepareNodesInfo("_local")
                .setHttp(true).get().getNodes()[0].getHttp().address().publishAddress();
        // Host is localhost because the node runs in this JVM. close is overridden because closing
        // the client alone would leave the started node running.
        return new ClientContainer(node.client(), "localhost", http.address().getPort(), config.getSocketTimeOut(), config.getConnetctionTimeOut()) {
            @Override
            public void close() {
                super.close();
                node.close();
            }
        };
    }

}
