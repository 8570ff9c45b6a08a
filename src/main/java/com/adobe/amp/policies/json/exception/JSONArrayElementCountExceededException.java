/*
 * Reports that a JSON array has more elements than the configured limit, as a FORBIDDEN error
 * whose localized message names the limit and the location.
 */
package com.adobe.amp.policies.json.exception;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.spi.api.StatusCode;
import com.fasterxml.jackson.core.JsonLocation;

public class JSONArrayElementCountExceededException extends JSONException {
	private static final long serialVersionUID = 1L;

	public JSONArrayElementCountExceededException(int limit, JsonLocation location) {
		super(
				"JSONArrayElementCountExceeded",
				Messages.getString(
						"JSONStructuralLimitsPolicy.JSONArrayElementCountExceeded",
						limit), location, StatusCode.FORBIDDEN);
	}
}
