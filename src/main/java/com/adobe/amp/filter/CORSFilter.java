package com.adobe.amp.filter;

import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.core.ResponseHeaderModification;
import com.adobe.amp.spi.models.api.ApiCORSConfig;
import com.adobe.amp.spi.models.api.ApiMetadata;

/**
 * Answers CORS preflight requests itself, with the API's CORS settings when it has CORS on and
 * the origin is allowed (without them otherwise, so the browser refuses). Other calls from an
 * allowed origin get the allow-origin, credentials and expose headers on their response.
 */
public class CORSFilter extends AbstractAPIFilter {

	public CORSFilter(APIFilter next) {
		super(next);
	}

	/**
	 * An OPTIONS request with an Origin and an Access-Control-Request-Method header.
	 */
	static boolean isPreflight(APIRequest request) {
		return "OPTIONS".equalsIgnoreCase(request.getMethod()) && request.getHeader("Origin") != null
				&& request.getHeader("Access-Control-Request-Method") != null;
	}

	@Override
	public boolean pre(APIContext context) {
		APIRequest request = context.getRequest();
		ApiMetadata api = context.getResolvedResourceMetadata().getServiceMetadata();
		String origin = request.getHeader("Origin");
		ApiCORSConfig cors = api.getCorsheaders();
		boolean allowed = origin != null && api.isCorsEnabled() && cors != null
				&& (cors.isAnyOriginAllowed() || cors.getAllowedOrigins().contains(origin));
		String allowOrigin = cors != null && cors.isAnyOriginAllowed() && !cors.isWithCredentials() ? "*" : origin;
		if (isPreflight(request)) {
			APIResponse response = context.getResponse();
			response.setStatus(200);
			if (allowed) {
				response.setHeader("Access-Control-Allow-Origin", allowOrigin);
				if (cors.getAllowedHttpMethods() != null) {
					response.setHeader("Access-Control-Allow-Methods", String.join(",", cors.getAllowedHttpMethods()));
				}
				if (cors.getAllowedHttpHeaders() != null) {
					response.setHeader("Access-Control-Allow-Headers", String.join(",", cors.getAllowedHttpHeaders()));
				}
				response.setHeader("Access-Control-Max-Age", String.valueOf(cors.getPreflightMaxAge()));
				if (cors.isWithCredentials()) {
					response.setHeader("Access-Control-Allow-Credentials", "true");
				}
			}
			return false;
		}
		if (allowed) {
			context.addResponseHeader("Access-Control-Allow-Origin", allowOrigin, ResponseHeaderModification.OVERRIDE);
			if (cors.isWithCredentials()) {
				context.addResponseHeader("Access-Control-Allow-Credentials", "true", ResponseHeaderModification.OVERRIDE);
			}
			if (cors.getAllowedExposeResponseHeader() != null) {
				context.getResponseHeaders().add(cors.getAllowedExposeResponseHeader());
			}
		}
		return true;
	}

	@Override
	public void post(APIContext context) {
	}
}
