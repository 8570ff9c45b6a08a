/*
 * Logs the result of each request after every later link of the chain has run.
 */
package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the status each proxied request got back.
 */
public class ResponseSniffingFilter extends AbstractProxyFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	public ResponseSniffingFilter(ProxyFilter next) {
		super(next);
	}

	@Override
	public void pre(ProxyContext context) {
	}

	@Override
	public void post(ProxyContext context) {
		// This runs in post, after the next links have returned, so it logs the status they set,
		// including the error status of a refused request.
		LOGGER.debug("{} {}: {}", context.getRequest().getMethod(), context.getRequest().getPathInfo(),
				context.getResponse().getStatus());
	}
}
