/*
 * Sorts requests into reads and writes by method and path. It checks writes against the index that
 * was originally targeted, not the rewritten name.
 */
package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;
import com.adobe.amp.utils.ProxyUtil;

import javax.servlet.http.HttpServletResponse;

/**
 * Refuses requests that would change data, except in the user's own analytics UI index. Reads,
 * and searches sent by POST, pass.
 */
public class PreventModificationFilter extends AbstractProxyFilter {

	public PreventModificationFilter(ProxyFilter next) {
		super(next);
	}

	@Override
	public void pre(ProxyContext context) {
		// A request an earlier link has already refused is skipped, so its error response is not
		// sent a second time.
		if (!context.isForwardable()) {
			return;
		}
		String method = context.getRequest().getMethod();
		String path = context.getRequest().getPathInfo() == null ? "" : context.getRequest().getPathInfo();
		// A POST counts as a read only when its path ends in a search endpoint:
		// "/all-groot-metrics/_search" matches, but "/all-groot-metrics/_doc" does not.
		boolean read = "GET".equals(method) || "HEAD".equals(method)
				|| "POST".equals(method) && path.matches(".*/(_search|_msearch|_count|_mget)/?");
		String index = context.getTargetedIndex();
		// An endpoint path such as "/_bulk" has a null index and equals neither name, so any write
		// to it is refused.
		if (!read && !ProxyUtil.KIBANA_INDEX.equals(index)
				&& !ProxyUtil.getIndexNameForUser(context.getUserName(), context.getRole()).equals(index)) {
			context.refuse(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	@Override
	public void post(ProxyContext context) {
	}
}
