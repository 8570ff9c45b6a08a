/*
 * Reports JSON nesting deeper than the configured limit, with a message naming the limit and
 * location, and the FORBIDDEN status set by the parent constructor.
 */
package com.adobe.amp.policies.json.exception;

import com.adobe.amp.policies.Messages;
import com.fasterxml.jackson.core.JsonLocation;

public class JSONNestedDepthExceededException extends JSONException {
	private static final long serialVersionUID = 1L;
	
	public JSONNestedDepthExceededException(int limit, JsonLocation location) {
		super("JSONNestedDepthExceeded", Messages.getString("JSONStructuralLimitsPolicy.JSONNestedDepthExceeded", limit), location);
	}
}
