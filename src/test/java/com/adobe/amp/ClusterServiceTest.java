package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.cluster.ClusterService;
import com.adobe.amp.spi.cluster.ClusterServiceProvider;
import com.adobe.amp.spi.cluster.models.ClusterNode;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClusterServiceTest {

	/**
	 * Each node has a config service of its own; the second listens on another portal port and
	 * both beat every second.
	 */
	private static ClusterService startNode(Integer portalPort) throws Exception {
		ConfigService config = new ConfigServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		config.start();
		if (portalPort != null) {
			config.getCoreConfig().setPortalHttpPort(portalPort);
		}
		config.getClusterNode().setAttribute("heartbeat", 1, false);
		ClusterService cluster = new ClusterServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		cluster.start();
		return cluster;
	}

	private static ClusterNode find(List<ClusterNode> nodes, int portalPort) {
		return nodes.stream().filter(n -> n.getPortalHttpPort() == portalPort).findFirst().orElse(null);
	}

	@Test
	void nodesListEachOtherGoDownWithoutHeartbeatAndCanBeRemoved() throws Exception {
		ClusterService a = startNode(null);
		int portA = ServiceRepositoryImpl.getInstance().getConfigService().getCoreConfig().getPortalHttpPort();
		ClusterService b = startNode(23501);
		ClusterNode nodeA = find(b.getClusterNodes(true), portA);
		try {
			ClusterNode nodeB = find(a.getClusterNodes(true), 23501);
			assertTrue(nodeA.isLive());
			assertTrue(nodeB.isLive());

			b.stop();
			Thread.sleep(4000);
			List<ClusterNode> nodes = a.getClusterNodes(true);
			assertTrue(find(nodes, portA).isLive());
			assertFalse(find(nodes, 23501).isLive());

			a.removeNodes(Collections.singletonList(nodeB));
			assertEquals(null, find(a.getClusterNodes(false), 23501));
		} finally {
			a.removeNodes(Collections.singletonList(nodeA));
			a.stop();
		}
	}
}
