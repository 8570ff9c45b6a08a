/*
 * Reads every instance heartbeat from misc_data/instance-heartbeat and writes an instance's
 * baseline and health settings to configuration/instance/<instanceId>. One shared instance is
 * created on first use.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Application server instances: their heartbeats in misc_data and their settings in configuration.
 */
public class InstanceDao extends AbstractDao {
	private static InstanceDao instance;

	private InstanceDao() {
	}

	public static synchronized InstanceDao getInstance() {
		if (instance == null) {
			instance = new InstanceDao();
		}
		return instance;
	}

	public List<InstanceHeartbeat> getAllCFNodes() {
		// One search with size=10000 and no query body, so at most 10000 heartbeats come back.
		String response = ElasticSearchClient.INSTANCE._callMethod(
				Arrays.asList("misc_data", "instance-heartbeat", "_search"), "?size=10000", null, "GET");
		JsonNode hits = JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("hits", "hits"));
		// Without a hits.hits array the result is an empty list. Otherwise each hit's _source
		// becomes an InstanceHeartbeat, or null where _source is absent.
		return hits == null ? new ArrayList<>() : JSONConverter.INSTANCE.getAllNodes(hits, "_source", InstanceHeartbeat.class);
	}

	public JsonNode updateInstance(String instanceId, long baseline, String healthConfig) {
		return updateBaseline("instance", instanceId, baseline, healthConfig);
	}
}
