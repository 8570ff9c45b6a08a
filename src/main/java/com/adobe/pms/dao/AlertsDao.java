/*
 * Writes alert notifications to alerts/notification, keyed by alert id, through the
 * ElasticSearchClient and JSONConverter singletons. raiseAlert indexes a whole notification, and
 * one updateAlert upserts it. Another updateAlert changes only read and alertState.
 * updateAllAlertNotification runs a painless script over a set of ids in one update-by-query.
 * Every method except raiseAlert returns the datastore's status through toResponse.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Alerts, stored as alerts/notification/<alertId>.
 */
public class AlertsDao extends AbstractDao {
	private static final String INDEX = "alerts";
	private static final String TYPE = "notification";
	/**
	 * Sets source field params.flag to flagValue. Then, on each action whose name equals
	 * params.type ignoring case, it sets success to typeValue and field params.messageKey to
	 * messageValue. A document without actions only gets the flag.
	 */
	private static final String UPDATE_ACTIONS = "ctx._source[params.flag] = params.flagValue;"
			+ " if (ctx._source.actions != null) { for (a in ctx._source.actions) {"
			+ " if (params.type.equalsIgnoreCase(a.name)) { a.success = params.typeValue;"
			+ " a[params.messageKey] = params.messageValue; } } }";
	/**
	 * Created lazily by the synchronized getInstance, so one instance is shared.
	 */
	private static AlertsDao instance;

	private AlertsDao() {
	}

	public static synchronized AlertsDao getInstance() {
		if (instance == null) {
			instance = new AlertsDao();
		}
		return instance;
	}

	public void raiseAlert(Notification notification) {
		// getAlertId must be non-null because its text is the document id. Indexing the same id
		// again replaces the stored notification.
		ElasticSearchClient.INSTANCE.index(JSONConverter.INSTANCE.toJsonString(notification), INDEX, TYPE,
				notification.getAlertId().toString());
	}

	public Response updateAlert(Notification notification) {
		return toResponse(ElasticSearchClient.INSTANCE.upsert(INDEX, TYPE, notification.getAlertId().toString(),
				JSONConverter.INSTANCE.toJsonString(notification)));
	}

	/**
	 * Sets the read flag and the state of one alert; null leaves a field as it is.
	 */
	public Response updateAlert(String alertId, Boolean read, String alertState) {
		// With both arguments null, the partial doc is empty and the update sends {"doc":{}}.
		Map<String, Object> doc = new HashMap<>();
		if (read != null) {
			doc.put("read", read);
		}
		if (alertState != null) {
			doc.put("alertState", alertState);
		}
		return toResponse(ElasticSearchClient.INSTANCE.updateDocument(INDEX, TYPE, alertId,
				JSONConverter.INSTANCE.toJsonString(JSONConverter.INSTANCE.getNode("doc", doc))));
	}

	/**
	 * Sets flag to flagValue on the listed alerts, and success and messageKey on their action named
	 * type.
	 */
	public Response updateAllAlertNotification(String flag, String flagValue, List<String> alertIds, String type,
			String typeValue, String messageKey, String messageValue) {
		Map<String, Object> params = new HashMap<>();
		params.put("flag", flag);
		params.put("flagValue", flagValue);
		params.put("type", type);
		params.put("typeValue", typeValue);
		params.put("messageKey", messageKey);
		params.put("messageValue", messageValue);
		Map<String, Object> script = new HashMap<>();
		script.put("lang", "painless");
		script.put("inline", UPDATE_ACTIONS);
		script.put("params", params);
		Map<String, Object> body = new HashMap<>();
		// An ids query, so only documents whose id is in alertIds are updated.
		body.put("query", JSONConverter.INSTANCE.getNode("ids", JSONConverter.INSTANCE.getNode("values", alertIds)));
		body.put("script", script);
		return toResponse(ElasticSearchClient.INSTANCE.updateByQuery(INDEX, TYPE, JSONConverter.INSTANCE.toJsonString(body)));
	}
}
