/*
 * A request-side filter. When the resolved resource has compression on and Accept-Encoding
 * mentions gzip, it replaces the response's HTTP response with a CompressionResponseWrapper before
 * later filters run. The response step does nothing.
 */
package com.adobe.amp.filter;

import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIResponse;

/**
 * Sends the response gzip-compressed when the resource has compression on and the client
 * accepts gzip.
 */
public class CompressionFilter extends AbstractAPIFilter {

	public CompressionFilter(APIFilter next) {
		super(next);
	}

	@Override
	public boolean pre(APIContext context) {
		String acceptEncoding = context.getRequest().getHeader("Accept-Encoding");
		if (context.getResolvedResourceMetadata().isCompressionEnabled() && acceptEncoding != null
				&& acceptEncoding.toLowerCase().contains("gzip")) {
			APIResponse response = context.getResponse();
			response.setHttpResponse(new CompressionResponseWrapper(response.getHttpResponse()));
		}
		// Always true, so the rest of the chain and post always run.
		return true;
	}

	@Override
	public void post(APIContext context) {
	}
}
