/*
 * Reports a JSON object entry name longer than the configured limit, with the limit in the
 * message, the location appended and FORBIDDEN status.
 */
package com.adobe.amp.policies.json.exception;

import com.adobe.amp.policies.Messages;
import com.fasterxml.jackson.core.JsonLocation;

public class JSONObjectEntryNameLengthExceededException extends JSONException {
	private static final long serialVersionUID = 1L;
	public JSONObjectEntryNameLengthExceededException(int limit, JsonLocation location) {
		super("JSONObjectEntryNameLengthExceeded", Messages.getString("JSONStructuralLimitsPolicy.JSONObjectEntryNameLengthExceeded", limit), location);
	}
}
