/*
 * Contract for template details within a time range, one JSON node per result; a refusal throws
 * PMTGenericException, which becomes HTTP 400.
 */
package com.adobe.pms.service.template;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public interface TemplateService {

	public List<JsonNode> getTemplateDetails(String templateId, String minTime, String maxTime, String timeStamp)
			throws PMTGenericException;
}
