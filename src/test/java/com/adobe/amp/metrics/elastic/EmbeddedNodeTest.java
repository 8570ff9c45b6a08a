package com.adobe.amp.metrics.elastic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.metrics.MetricConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class EmbeddedNodeTest {

	@Test
	void devModeStartsADataNodeAndReportsItsHttpPort() throws Exception {
		System.setProperty("dev", "true");
		MetricConfig config = new MetricConfig();
		config.setClusterName("metrics-node-test");
		ClientContainer container = ElasticClientFactory.createClientContainer(config);
		try {
			// elasticsearch.yml keeps the node off 9200: the proxy servlet must be told the port it took.
			assertTrue(container.getPort() >= 18600 && container.getPort() < 18620);
			String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://" + container.getHost() + ":" + container.getPort() + "/")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(body.contains("\"cluster_name\" : \"metrics-node-test\""), body);
		} finally {
			container.close();
			System.clearProperty("dev");
		}
	}
}
