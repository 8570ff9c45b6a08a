package com.adobe.pms.es.client;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON reading and writing for the monitor, over one Jackson mapper.
 */
public enum JSONConverter {
	INSTANCE;

	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public ObjectMapper getMapper() {
		return mapper;
	}

	public JsonNode getNode(String key, Object value) {
		ObjectNode node = mapper.createObjectNode();
		node.set(key, mapper.valueToTree(value));
		return node;
	}

	public String toJsonString(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A missing node for null or empty text. */
	public JsonNode toJson(String json) {
		if (json == null || json.isEmpty()) {
			return MissingNode.getInstance();
		}
		try {
			return mapper.readTree(json);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The node at path (field names and array indices) in json, or null.
	 */
	public JsonNode getJsonNode(String json, List<Object> path) {
		JsonNode node = toJson(json);
		for (Object part : path) {
			node = part instanceof Integer ? node.get((Integer) part) : node.get(String.valueOf(part));
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	public <T> T getOneNode(JsonNode node, Class<T> type) {
		if (node == null || node.isMissingNode() || node.isNull()) {
			return null;
		}
		try {
			return mapper.treeToValue(node, type);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Each element of the array node as type; with a field name, that field of each element.
	 */
	public <T> List<T> getAllNodes(JsonNode node, String field, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (JsonNode element : node) {
			list.add(getOneNode(field == null ? element : element.get(field), type));
		}
		return list;
	}

	/** The notification in the _source of a search hit. */
	public Notification toNotification(JsonNode hit) {
		return getOneNode(hit.get("_source"), Notification.class);
	}

	/** The user in the _source of a get response. */
	public User toUserObject(String response) {
		return getOneNode(toJson(response).get("_source"), User.class);
	}
}
