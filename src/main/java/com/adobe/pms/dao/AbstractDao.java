/*
 * Gives the DAO subclasses their Elasticsearch calls through the ElasticSearchClient singleton:
 * template searches parsed into a JsonNode, gets, and partial updates of documents in the
 * configuration index. getIndex turns a time range into the daily request indices a search must
 * cover. updateBaseline builds a doc/doc_as_upsert body and passes it to updateConfiguration,
 * whose raw response toJson reads. toResponse instead maps a response to a JAX-RS status.
 */
package com.adobe.pms.dao;

import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.utils.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.http.util.EntityUtils;

/**
 * Shared Elasticsearch access of the DAOs.
 */
public abstract class AbstractDao {
	/**
	 * One day in milliseconds, the step between daily indices.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	protected JsonNode makeQuery(String index, String type, String query, String filterPath) {
		return JSONConverter.INSTANCE.toJson(_makeQuery(index, type, query, filterPath));
	}

	protected String _makeQuery(String index, String type, String query, String filterPath) {
		return ElasticSearchClient.INSTANCE.query(index, type, query, filterPath);
	}

	/**
	 * The daily request indices from minTime to maxTime (epoch milliseconds), comma separated; all
	 * of them when either is missing.
	 */
	protected String getIndex(String minTime, String maxTime) {
		if (CommonUtil.isStringEmpty(minTime) || CommonUtil.isStringEmpty(maxTime)) {
			return CommonUtil.REQUEST_INDEX_PREFIX + "*";
		}
		// Non-numeric text throws NumberFormatException here.
		long max = Long.parseLong(maxTime);
		List<String> indices = new ArrayList<>();
		// Stepping a day at a time and clamping to max makes sure maxTime's own day is included
		// when the range is not a whole number of days. For example, minTime 0 and maxTime 36
		// hours visit 0, 24 and 48 hours, and the last is clamped to 36.
		for (long day = Long.parseLong(minTime); day < max + DAY_MILLIS; day += DAY_MILLIS) {
			String index = CommonUtil.getDayIndex(Math.min(day, max));
			// The clamped last step can name a day already listed, so repeats are dropped.
			if (!indices.contains(index)) {
				indices.add(index);
			}
		}
		return String.join(",", indices);
	}

	protected String _getRequest(String index, String type, String id) {
		return ElasticSearchClient.INSTANCE.get(index, type, id);
	}

	protected String _getRequest(String index, String type, String id, List<String> paramNames,
			List<String> paramValues) {
		return ElasticSearchClient.INSTANCE.get(index, type, id, paramNames, paramValues);
	}

	/**
	 * Sets the baseline and, when given, the health settings of configuration/type/id.
	 */
	protected JsonNode updateBaseline(String type, String id, long baseline, String healthConfig) {
		Map<String, Object> doc = new HashMap<>();
		doc.put("art_baseline", baseline);
		if (healthConfig != null && !healthConfig.isEmpty()) {
			// Parsed into a JSON node so the settings are stored as an object, not as a quoted
			// string.
			doc.put("health_config", JSONConverter.INSTANCE.toJson(healthConfig));
		}
		Map<String, Object> body = new HashMap<>();
		body.put("doc", doc);
		// The document is created from doc when the id does not exist yet.
		body.put("doc_as_upsert", true);
		return updateConfiguration(type, id, JSONConverter.INSTANCE.toJsonString(body));
	}

	protected JsonNode updateConfiguration(String type, String id, String body) {
		return toJson(ElasticSearchClient.INSTANCE.updateDocument("configuration", type, id, body));
	}

	protected JsonNode toJson(org.elasticsearch.client.Response response) {
		try {
			// A null response gives null, and so does an IOException while reading the entity. An
			// empty body gives a missing node.
			return response == null ? null : JSONConverter.INSTANCE.toJson(EntityUtils.toString(response.getEntity()));
		} catch (IOException e) {
			return null;
		}
	}

	protected Response toResponse(org.elasticsearch.client.Response response) {
		if (response == null) {
			// No response at all is reported as 500.
			return Response.serverError().build();
		}
		// Passes the datastore's own HTTP status on, with no body.
		return Response.status(response.getStatusLine().getStatusCode()).build();
	}
}
