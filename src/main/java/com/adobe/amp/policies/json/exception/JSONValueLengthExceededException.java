/*
 * Reports a JSON value longer than the configured limit; the message carries the limit and
 * location, and the status is FORBIDDEN.
 */
package com.adobe.amp.policies.json.exception;

import com.adobe.amp.policies.Messages;
import com.fasterxml.jackson.core.JsonLocation;

public class JSONValueLengthExceededException extends JSONException {
	private static final long serialVersionUID = 1L;

	public JSONValueLengthExceededException(int limit, JsonLocation location) {
		super("JSONValueLengthExceeded",
				Messages.getString(
						"JSONStructuralLimitsPolicy.JSONValueLengthExceeded", limit),
				location);
	}
}
