/*
 * Samples every datastore node's CPU, memory, heap and disk use from _nodes/stats and queues the
 * samples by node name in esNodeLists, a map it shares with an ESStatCalculator. start schedules
 * both on one single-thread executor. Polling starts at once and repeats every 10 seconds; the
 * calculator runs first at 60 seconds and then every 60, so each run meets about six new samples
 * per node. Because one thread runs both tasks, a poll and a calculation never overlap.
 */
package com.adobe.pms.es.eshealth;

import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the datastore's node stats every POLL_SECONDS into a queue per node, and runs
 * ESStatCalculator over the queues once a window of samples has come in.
 */
public class ESNodeStatPoller implements Runnable {
	static final int POLL_SECONDS = 10;
	static final int BUCKET_SIZE = 30;
	static final int SLIDE_WINDOW_SIZE = 6;
	static final Logger LOG = LogManager.getLogger(ESNodeStatPoller.class);
	/**
	 * One unbounded queue per node name. The same map instance is handed to ESStatCalculator.
	 */
	final Map<String, LinkedBlockingQueue<ESNodeStat>> esNodeLists = new ConcurrentHashMap<>();

	public void start() {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(this, 0, POLL_SECONDS, TimeUnit.SECONDS);
		executor.scheduleAtFixedRate(new ESStatCalculator(esNodeLists, BUCKET_SIZE, SLIDE_WINDOW_SIZE),
				POLL_SECONDS * SLIDE_WINDOW_SIZE, POLL_SECONDS * SLIDE_WINDOW_SIZE, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		String stats = ElasticSearchClient.INSTANCE._callMethod(Arrays.asList("_nodes", "stats", "os,jvm,fs"), null,
				null, "GET");
		// A null response skips this tick without adding any sample.
		if (stats == null) {
			return;
		}
		// Catching here keeps polling alive, because an exception escaping run would stop
		// scheduleAtFixedRate from running it again.
		try {
			for (JsonNode node : JSONConverter.INSTANCE.toJson(stats).path("nodes")) {
				JsonNode disk = node.path("fs").path("total");
				double total = disk.path("total_in_bytes").asDouble();
				// Disk use is 100 × (total − available) / total; e.g. total 200 and available 50
				// bytes give 75. Missing fields read as 0, and a zero total reports 0 instead of
				// dividing by zero.
				double diskUsed = total == 0 ? 0 : 100 * (total - disk.path("available_in_bytes").asDouble()) / total;
				// A node name seen for the first time gets a new queue.
				esNodeLists.computeIfAbsent(node.path("name").asText(), name -> new LinkedBlockingQueue<>())
						.offer(new ESNodeStat(node.path("os").path("cpu").path("percent").asDouble(),
								node.path("os").path("mem").path("used_percent").asDouble(),
								node.path("jvm").path("mem").path("heap_used_percent").asDouble(), diskUsed));
			}
		} catch (RuntimeException e) {
			LOG.error("cannot read the datastore node stats", e);
		}
	}
}
