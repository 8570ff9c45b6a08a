package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;

/**
 * One link of the analytics proxy's filter chain.
 */
public interface ProxyFilter {

	void invoke(ProxyContext context);
}
