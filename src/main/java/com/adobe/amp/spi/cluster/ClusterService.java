package com.adobe.amp.spi.cluster;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.cluster.models.ClusterNode;

import java.util.List;

/**
 * Keeps track of the nodes that share this server's Redis.
 */
public interface ClusterService extends Service {

    /**
     * The known nodes; with checkStatus set, each node's live flag is checked first.
     */
    List<ClusterNode> getClusterNodes(boolean checkStatus);

    boolean isClusterEnabled();

    void setClusterEnabled(boolean enabled);

    void removeNodes(List<ClusterNode> nodes);
}
