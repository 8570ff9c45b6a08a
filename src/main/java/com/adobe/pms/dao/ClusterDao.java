package com.adobe.pms.dao;

import com.adobe.pms.es.client.QueryBuilder;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

/**
 * Clusters and what is tracked per cluster or instance (applications, datasources), and the SOAP
 * request analytics.
 */
public class ClusterDao extends AbstractDao {
	private static ClusterDao instance;

	private ClusterDao() {
	}

	public static synchronized ClusterDao getInstance() {
		if (instance == null) {
			instance = new ClusterDao();
		}
		return instance;
	}

	public JsonNode updateCluster(String clusterId, long baseline, String healthConfig) {
		return updateBaseline("cluster", clusterId, baseline, healthConfig);
	}

	/** globalFilter is the cluster or instance the application runs on. */
	public JsonNode updateApplication(String globalFilter, String appName, long baseline, String healthConfig) {
		return updateBaseline("application", globalFilter + ":" + appName, baseline, healthConfig);
	}

	public JsonNode updateDatasource(String globalFilter, String dataSourceName, String json) {
		return updateConfiguration("datasource", globalFilter + ":" + dataSourceName, json);
	}

	/**
	 * Count, response times and the slowest SOAP requests of a cluster, group or instance, over
	 * time buckets of timeInterval.
	 */
	public JsonNode getSoapOverview(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval, String slowRequestCount) {
		String query = QueryBuilder._getQuery("soap-overview",
				Arrays.asList("cluster_id", "group_id", "instance_id", "min_time", "max_time", "time_interval",
						"slow_request_count"),
				Arrays.asList(clusterId, groupId, instanceId, Long.parseLong(minTime), Long.parseLong(maxTime),
						timeInterval, Integer.parseInt(slowRequestCount)));
		return makeQuery(getIndex(minTime, maxTime), "request", query, "aggregations");
	}
}
