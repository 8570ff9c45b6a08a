package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;
import com.adobe.amp.utils.ProxyUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads what a forwardable request targets. The shared names all-groot-metrics and .kibana make it
 * modifiable: they are rewritten to the user's own alias and analytics UI index.
 */
public class RequestSniffingFilter extends AbstractProxyFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	public RequestSniffingFilter(ProxyFilter next) {
		super(next);
	}

	@Override
	public void pre(ProxyContext context) {
		if (!context.isForwardable()) {
			return;
		}
		String index = context.getTargetedIndex();
		if ("all-groot-metrics".equals(index)) {
			context.setIndexName(ProxyUtil.getAliasNameForUser(context.getUserName(), context.getRole()));
		} else if (ProxyUtil.KIBANA_INDEX.equals(index)) {
			context.setIndexName(ProxyUtil.getIndexNameForUser(context.getUserName(), context.getRole()));
		}
		LOGGER.debug("{} {} by {} as {}, to {}", context.getRequest().getMethod(), context.getRequest().getPathInfo(),
				context.getUserName(), context.getRole(), context.isModifiable() ? context.getIndexName() : index);
	}

	@Override
	public void post(ProxyContext context) {
	}
}
