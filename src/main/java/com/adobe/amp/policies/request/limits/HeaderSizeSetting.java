/*
 * Limits the total byte size of a message's headers, summing name plus value lengths from
 * getLength and failing with HEADER_TOO_LARGE above the configured value. Requests are measured by
 * header name, using the value getHeader returns for each name. Responses are measured only when
 * the dispatcher response, or the response itself if there is none, is an HttpResponse.
 */
package com.adobe.amp.policies.request.limits;

import com.adobe.amp.policies.Messages;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.api.StatusCode;
import com.adobe.amp.spi.policies.PolicyResult;
import com.adobe.amp.spi.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.OptionalInt;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Defines limit for how large the entire message's header maybe.
 * 
 */
class HeaderSizeSetting extends AbstractHTTPMessageSetting {
		public HeaderSizeSetting(OptionalInt value) {
			super(value);
		}

	@Override
	public PolicyResult applySetting(APIRequest apiRequest) {
		Enumeration<String> headerNames = apiRequest.getHeaderNames();
		long totalHeaderSize = 0;
		while (headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			String value = apiRequest.getHeader(name);
			// Separators are not counted: a header Host with value example.org adds 4 + 11 = 15
			// bytes.
			totalHeaderSize += getLength(name, value);
		}
		boolean isExceeded = totalHeaderSize > value.getAsInt();

		if (isExceeded) {
			return PolicyResult
					.fail(StatusCode.HEADER_TOO_LARGE,
							"LargeRequestHeaderSize", Messages
									.getString(
											"HTTPMessageLimitsPolicy.HeaderSizeSetting.req.Exceeded",
											Utils.humanReadableByteCount(
													value.getAsInt(), false)));
		}
		return PolicyResult.next();
	}

	@Override
	public PolicyResult applySetting(APIResponse response) {
		Object responseToApplyTo = response.getDispatcherResponse() != null ? response.getDispatcherResponse() : response;
		long totalHeaderSize = 0;
		if (responseToApplyTo instanceof HttpResponse) {
			Header[] headers = ((HttpResponse) responseToApplyTo).getAllHeaders();
			// Each header entry is summed separately, so a repeated name adds its length once per
			// entry.
			totalHeaderSize = Arrays.stream(headers).mapToLong(header -> getLength(header.getName(), header.getValue())).sum();
			boolean isExceeded = totalHeaderSize > value.getAsInt();
			if (isExceeded) {
				return PolicyResult
						.fail(StatusCode.HEADER_TOO_LARGE,
								"LargeResponseHeaderSize", Messages
										.getString(
												"HTTPMessageLimitsPolicy.HeaderSizeSetting.resp.Exceeded",
												Utils.humanReadableByteCount(
														value.getAsInt(),
														false)));
			}
			return PolicyResult.next();
		} else {
			// Responses that are not an HttpResponse are not measured and always pass.
			return PolicyResult.next();
		}
	}

	/*
	 * Header names are counted as ASCII, values as ISO-8859-1.
	 */
	protected long getLength(String name, String value) {
		// Both charsets use one byte per character, and a null value adds 0.
		try {
			return name.getBytes("US-ASCII").length
			                + (value != null ? value.getBytes("ISO-8859-1").length : 0);
		} catch (UnsupportedEncodingException e) {
			// If a charset is unavailable, both strings fall back to the platform default
			// encoding.
			return name.getBytes().length +
					(value != null ? value.getBytes().length : 0);
		}
	}
}
