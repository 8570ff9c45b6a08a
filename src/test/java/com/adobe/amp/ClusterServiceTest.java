/*
 * Checks clustering with two nodes in one VM: startNode gives each node its own config and cluster
 * service, told apart by portal port. One test stops a node, expects the other to mark it down,
 * then removes it; the other checks that the cluster flag survives a reload of config.xml and
 * restores that file afterwards.
 */
package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.cluster.ClusterService;
import com.adobe.amp.spi.cluster.ClusterServiceProvider;
import com.adobe.amp.spi.cluster.models.ClusterNode;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ClusterServiceTest {

	/**
	 * Each node has a config service of its own, with a portal port (not opened) of its own, and
	 * beats every second.
	 */
	private static ClusterService startNode(int portalPort) throws Exception {
		ConfigService config = new ConfigServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		config.start();
		config.getCoreConfig().setPortalHttpPort(portalPort);
		config.getClusterNode().setAttribute("heartbeat", 1, false);
		ClusterService cluster = new ClusterServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		cluster.start();
		return cluster;
	}

	private static ClusterNode find(List<ClusterNode> nodes, int portalPort) {
		// Null when no node has that port, so a node that never registered fails the later
		// assertions with NullPointerException.
		return nodes.stream().filter(n -> n.getPortalHttpPort() == portalPort).findFirst().orElse(null);
	}

	@Test
	void nodesListEachOtherGoDownWithoutHeartbeatAndCanBeRemoved() throws Exception {
		// A random base from 23500 to 23749, with B 250 higher at 23750 to 23999, so the two never
		// clash with each other or with the 23499 of the other test.
		int portA = 23500 + new Random().nextInt(250);
		int portB = portA + 250;
		ClusterService a = startNode(portA);
		ClusterService b = startNode(portB);
		// Looked up before the try so the finally block can remove node A from the list.
		ClusterNode nodeA = find(b.getClusterNodes(true), portA);
		try {
			ClusterNode nodeB = find(a.getClusterNodes(true), portB);
			assertTrue(nodeA.isLive());
			assertTrue(nodeB.isLive());

			b.stop();
			// Four seconds is four missed one-second heartbeats before B must show as down.
			Thread.sleep(4000);
			List<ClusterNode> nodes = a.getClusterNodes(true);
			assertTrue(find(nodes, portA).isLive());
			assertFalse(find(nodes, portB).isLive());

			a.removeNodes(Collections.singletonList(nodeB));
			assertEquals(null, find(a.getClusterNodes(false), portB));
		} finally {
			a.removeNodes(Collections.singletonList(nodeA));
			a.stop();
		}
	}

	@Test
	void theClusterFlagIsKeptInConfigXml() throws Exception {
		Path configXml = Paths.get(System.getProperty("apim.home"), "conf", "config.xml");
		byte[] original = Files.readAllBytes(configXml);
		ClusterService cluster = startNode(23499);
		try {
			cluster.setClusterEnabled(true);
			// A freshly started config service rereads config.xml, so this passes only if the flag
			// was written to the file.
			ConfigService reloaded = new ConfigServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
			reloaded.start();
			assertEquals("true", String.valueOf(reloaded.getClusterNode().getBooleanAttribute("enabled")));
			reloaded.stop();
		} finally {
			cluster.setClusterEnabled(false);
			cluster.removeNodes(cluster.getClusterNodes(false).stream().filter(n -> n.getPortalHttpPort() == 23499).toList());
			cluster.stop();
			// the save wrote this node's settings into the shared test home: put the file back for the other tests
			Files.write(configXml, original);
		}
	}
}
