package com.adobe.pms.es.eshealth;

import static com.adobe.pms.PmsTestServer.ES;
import static com.adobe.pms.PmsTestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adobe.pms.PmsTestServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class ESStatCalculatorTest {

	static JsonNode alerts(String name) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		send(client, "POST", ES + "alerts/_refresh", null, null);
		return new ObjectMapper().readTree(send(client, "POST", ES + "alerts/_search", "{\"query\":{\"bool\":{\"filter\":["
				+ "{\"term\":{\"name\":\"" + name + "\"}},{\"match\":{\"p\":\"test-node\"}}]}}}", null).body()).path("hits").path("hits");
	}

	@Test
	void cpuOverThresholdRaisesAnAlertAndRecovers() throws Exception {
		PmsTestServer.start();
		ESNodeStatPoller poller = new ESNodeStatPoller();
		poller.run();
		assertFalse(poller.esNodeLists.isEmpty());

		Map<String, LinkedBlockingQueue<ESNodeStat>> stats = new ConcurrentHashMap<>();
		stats.put("test-node", new LinkedBlockingQueue<>());
		ESStatCalculator calculator = new ESStatCalculator(stats, 30, 6);
		for (int i = 0; i < 6; i++) {
			stats.get("test-node").offer(new ESNodeStat(95, 10, 10, 10));
		}
		calculator.run();
		JsonNode raised = alerts("Datastore unhealthy - CPU");
		assertEquals(1, raised.size());

		for (int i = 0; i < 6; i++) {
			stats.get("test-node").offer(new ESNodeStat(5, 10, 10, 10));
		}
		calculator.run();
		assertEquals(1, alerts("Datastore healthy - CPU").size());
		assertEquals("Inactive", alerts("Datastore unhealthy - CPU").path(0).path("_source").path("alertState").asText());
	}

	@Test
	void memoryPercentileCoversTheSamplesQueuedAfterTheWindow() throws Exception {
		PmsTestServer.start();
		Map<String, LinkedBlockingQueue<ESNodeStat>> stats = new ConcurrentHashMap<>();
		LinkedBlockingQueue<ESNodeStat> queue = new LinkedBlockingQueue<>();
		stats.put("test-node", queue);
		for (int i = 0; i < 6; i++) {
			queue.offer(new ESNodeStat(10, 95, 10, 10));
		}
		queue.offer(new ESNodeStat(10, 5, 10, 10));
		for (int i = 0; i < 6; i++) {
			queue.offer(new ESNodeStat(10, 95, 10, 10));
		}
		new ESStatCalculator(stats, 30, 6).run();
		assertEquals(1, alerts("Datastore unhealthy - Memory").size());
	}
}
