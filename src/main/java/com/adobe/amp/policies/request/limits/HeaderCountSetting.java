/*
 * Limits how many headers a request or response carries, failing with HEADER_TOO_LARGE when the
 * count exceeds the configured value. Requests are checked through their header name enumeration.
 * Responses are checked through the dispatcher response when one exists.
 */
package com.adobe.amp.policies.request.limits;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.api.StatusCode;
import com.adobe.amp.spi.policies.PolicyResult;
import com.adobe.amp.spi.util.EnumerationUtils;

import java.util.OptionalInt;

import org.apache.http.HttpResponse;

/**
 * Defines limit for max number of headers a message may be allowed.
 * 
 */
class HeaderCountSetting extends AbstractHTTPMessageSetting {
	public HeaderCountSetting(OptionalInt value) {
		super(value);
	}

	@Override
	public PolicyResult applySetting(APIRequest apiRequest) {

		
		if (EnumerationUtils.isCountExceeded(apiRequest.getHeaderNames(),
				value.getAsInt())) {
			return PolicyResult.fail(StatusCode.HEADER_TOO_LARGE,
					"TooManyRequestHeaders", Messages.getString(
							"HTTPMessageLimitsPolicy.HeaderCountSetting.req.Exceeded",
							value.getAsInt()));
		}

		return PolicyResult.next();
	}

	@Override
	public PolicyResult applySetting(APIResponse response) {
		
		// If a dispatcher response is set, it is measured instead of the APIResponse wrapper.
		Object responseToApplyTo = response.getDispatcherResponse() != null ? response.getDispatcherResponse() : response;
		int numberOfHeaders = 0;
		// An HttpResponse counts every header entry, so a repeated name counts more than once; an
		// APIResponse counts its header names; any other type leaves the count at 0 and passes.
		if (responseToApplyTo instanceof HttpResponse) {
			numberOfHeaders = ((HttpResponse) responseToApplyTo).getAllHeaders().length;
		} else if (responseToApplyTo instanceof APIResponse) {
			numberOfHeaders = ((APIResponse) responseToApplyTo).getHeaderNames().size();
		}
		// Strictly greater fails: a limit of 10 allows exactly 10 headers.
		if (numberOfHeaders > value.getAsInt()) {
			return PolicyResult.fail(StatusCode.HEADER_TOO_LARGE,
					"TooManyResponseHeaders", Messages.getString(
							"HTTPMessageLimitsPolicy.HeaderCountSetting.resp.Exceeded",
							value.getAsInt()));
		}

		return PolicyResult.next();
	}
}
