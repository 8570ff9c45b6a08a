/*
 * Compares a message's declared content length with the configured byte limit. When it is larger,
 * it fails with PAYLOAD_TOO_LARGE and a message showing the limit in human-readable form.
 */
package com.adobe.amp.policies.request.limits;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.api.StatusCode;
import com.adobe.amp.spi.policies.PolicyResult;
import com.adobe.amp.spi.util.Utils;

import java.io.IOException;
import java.util.OptionalInt;

/**
 * Defines limit for how large the entire message's(input and response) body maybe,
 * checked against the message's content length.
 *
 */
class BodySizeSetting extends AbstractHTTPMessageSetting {
	public BodySizeSetting(OptionalInt value) {
		super(value);
	}

	
	@Override
	public PolicyResult applySetting(APIRequest apiRequest) {
		
		// Only a strictly larger length fails: with a limit of 1024, a length of 1024 passes and
		// 1025 fails.
		if (apiRequest.getContentLengthLong() > value.getAsInt()) {
			return PolicyResult.fail(StatusCode.PAYLOAD_TOO_LARGE,
					"LargeRequestBodySize", Messages.getString(
							"HTTPMessageLimitsPolicy.BodySizeSetting.req.Exceeded",
							Utils.humanReadableByteCount(value.getAsInt(),
									false)));
		}

		return PolicyResult.next();
	}

	@Override
	public PolicyResult applySetting(APIResponse response) {
		
		// getContentLength on the response can throw IOException, which becomes a SERVER_ERROR
		// failure coded SystemError with an empty message.
		try {
			if (response.getContentLength() > value.getAsInt()) {
				return PolicyResult.fail(StatusCode.PAYLOAD_TOO_LARGE,
						"LargeResponseBodySize", Messages.getString(
								"HTTPMessageLimitsPolicy.BodySizeSetting.resp.Exceeded",
								Utils.humanReadableByteCount(value.getAsInt(),
										false)));
			}
		} catch (IOException e) {

			return PolicyResult.fail(StatusCode.SERVER_ERROR,
					"SystemError", "", e);
		}

		return PolicyResult.next();
	}
}
