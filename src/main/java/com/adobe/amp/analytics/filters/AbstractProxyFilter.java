package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;

/**
 * Runs pre, then the next filter if there is one, then post. A filter that refuses a request
 * marks the context not forwardable; the chain still runs, and the later filters leave it alone.
 */
public abstract class AbstractProxyFilter implements ProxyFilter {

	private final ProxyFilter next;

	public AbstractProxyFilter(ProxyFilter next) {
		this.next = next;
	}

	@Override
	public void invoke(ProxyContext context) {
		pre(context);
		if (next != null) {
			next.invoke(context);
		}
		post(context);
	}

	public abstract void pre(ProxyContext context);

	public abstract void post(ProxyContext context);
}
