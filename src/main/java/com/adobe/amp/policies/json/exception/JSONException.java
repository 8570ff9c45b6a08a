/*
 * Base error for JSON structural limit violations, carried as a PolicyException with an error code
 * and a message. The constructors that take a JsonLocation append the owner notice and the line
 * and column to the message. The constructor without a location keeps the message as given.
 */
package com.adobe.amp.policies.json.exception;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.spi.api.StatusCode;
import com.adobe.amp.spi.policies.PolicyException;
import com.fasterxml.jackson.core.JsonLocation;

import java.text.MessageFormat;

public class JSONException extends PolicyException {
	private static final String SET_BY_OWNER = Messages
			.getString("Policy.SetByOwner");
	private static final String LINE_COLUMN_MSG = Messages
			.getString("JSONStructuralLimitsPolicy.lineColumnNumbers");

	private static final long serialVersionUID = 1L;

	public JSONException(String erroCode, String msg, JsonLocation location,
			Throwable e) {
		super(erroCode, addLineColumnNumbers(msg, location), e);
	}

	public JSONException(String erroCode, String msg, JsonLocation location) {
		super(erroCode, addLineColumnNumbers(msg, location), null,
				StatusCode.FORBIDDEN);
	}

	public JSONException(String erroCode, String msg, JsonLocation location,
			StatusCode code) {
		super(erroCode, addLineColumnNumbers(msg, location), null, code);
	}

	public JSONException(String erroCode, String msg, Throwable cause) {
		super(erroCode, msg, cause);
	}

	/**
	 * Builds msg, a space, the owner notice, a space, the formatted line and column, then a
	 * period; location must not be null.
	 */
	public static String addLineColumnNumbers(String msg, JsonLocation location) {
		return msg
				+ " "
				+ SET_BY_OWNER
				+ " "
				+ MessageFormat.format(LINE_COLUMN_MSG, location.getLineNr(),
						location.getColumnNr()) + ".";
	}

}
