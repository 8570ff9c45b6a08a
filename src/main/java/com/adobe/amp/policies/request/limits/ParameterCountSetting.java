/*
 * Limits the number of request parameters, failing with PAYLOAD_TOO_LARGE when the count passes
 * the configured value. Responses get the inherited default, which skips.
 */
package com.adobe.amp.policies.request.limits;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.StatusCode;
import com.adobe.amp.spi.policies.PolicyResult;
import com.adobe.amp.spi.util.EnumerationUtils;

import java.util.OptionalInt;

/**
 * Defines limit for max number of parameters a message may be allowed.
 * 
 */
class ParameterCountSetting extends AbstractHTTPMessageSetting {
	
	public ParameterCountSetting(OptionalInt value) {
		super(value);
	}
	
	@Override
	public PolicyResult applySetting(APIRequest apiRequest) {
		// Counting is done on parameter names, not on values, and is delegated to EnumerationUtils
		// with the configured limit.
		boolean isExceeded = EnumerationUtils.isCountExceeded(apiRequest.getParameterNames(), value.getAsInt());

		if (isExceeded) {
			return PolicyResult.fail(StatusCode.PAYLOAD_TOO_LARGE,
					"TooManyParameters", Messages.getString(
							"HTTPMessageLimitsPolicy.ParameterCountSetting.req.Exceeded",
							value.getAsInt()));
		}

		return PolicyResult.next();
	}

}
