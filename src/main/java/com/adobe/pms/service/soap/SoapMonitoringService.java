/*
 * Contract for the SOAP overview query: ids and time bounds arrive as strings, the answer is a
 * JSON tree, and refusals throw PMTGenericException.
 */
package com.adobe.pms.service.soap;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

public interface SoapMonitoringService {

	public JsonNode getSoapOverview(String clusterId, String groupId, String instanceId, String minTime,
			String maxTime, String timeInterval, String slowRequestCount) throws PMTGenericException;
}
