/*
 * Reports a JSON object with more entries than the configured limit; the parent constructor adds
 * the location to the message and sets FORBIDDEN status.
 */
package com.adobe.amp.policies.json.exception;

import com.adobe.amp.policies.Messages;
import com.fasterxml.jackson.core.JsonLocation;

public class JSONObjectEntryCountExceededException extends JSONException {
	private static final long serialVersionUID = 1L;

	public JSONObjectEntryCountExceededException(int limit, JsonLocation location) {
		super("JSONObjectEntryCountExceeded", Messages.getString(
				"JSONStructuralLimitsPolicy.JSONObjectEntryCountExceeded", limit),
				location);
	}
}
