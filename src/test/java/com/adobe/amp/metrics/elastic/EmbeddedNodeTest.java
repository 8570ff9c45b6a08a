package com.adobe.amp.metrics.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthStatus;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.jupiter.api.Test;

class EmbeddedNodeTest {

	@Test
	void devNodeStartsOnJdk17() throws Exception {
		if (System.getProperty("apim.home") == null) {
			System.setProperty("apim.home", Files.createTempDirectory("apim").toString());
		}
		// As ElasticClientFactory starts it in dev mode; elasticsearch.yml keeps it on loopback ports.
		Node node = new NodeBuilder().clusterName("metrics-test").client(false)
				.settings(ImmutableSettings.builder().put("script.inline", "on").put("script.indexed", "on").build())
				.local(false).build();
		node.start();
		try {
			assertEquals(ClusterHealthStatus.GREEN,
					node.client().admin().cluster().prepareHealth().setWaitForGreenStatus().get().getStatus());
		} finally {
			node.close();
		}
	}
}
