package com.adobe.amp.analytics.filters;

import com.adobe.amp.analytics.proxy.ProxyContext;
import com.adobe.amp.spi.metrics.models.Role;
import com.mashape.unirest.http.Unirest;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a filter which sits at the end of the chain and forwards the request to elastic search instance.
 *
 */
public class RequestDispatchFilter extends AbstractProxyFilter {
	private String elasticIp;
	private int elasticHTTPPort;
	
	/**
	 * Public entry point. This filter is always built with no next filter, so it ends the chain.
	 */
	public RequestDispatchFilter(String elasticIp, int elasticHTTPPort, long socketTimeOut, long connectionTimeOut) {
		this(null, elasticIp, elasticHTTPPort, socketTimeOut, connectionTimeOut);
	}
	
	private RequestDispatchFilter(ProxyFilter nextFilter, String elasticIp, int elasticHTTPPort, long socketTimeOut, long connectionTimeOut) {
		super(nextFilter);
		this.elasticIp = elasticIp;
		this.elasticHTTPPort = elasticHTTPPort;
		// Unirest timeouts are static, process-wide settings (connection first, then socket). The
		// filter built last sets them for every Unirest call.
		Unirest.setTimeouts(connectionTimeOut, socketTimeOut);
	}
	
	@Override
	public void pre(ProxyContext context) {
		// A request that is not forwardable gets no upstream call, and this filter leaves the
		// response untouched.
		if(!context.isForwardable()) {
			return;
		}
		
		HttpServletRequest request = context.getRequest();
		
		String targetUrl = getTargetURL(context);
		
		//Modify elastic query if required
		modifyRequestBody(request, context);
		
		//Forward request to elastic search
		context.getRequestCommand().forward(targetUrl, request, context.getResponse());
	}
	
	/**
	 * Hook for modifying the body of modifiable requests; currently leaves the request unchanged.
	 * @param request
	 * @param context
	 */
	private void modifyRequestBody(HttpServletRequest request, ProxyContext context) {
		if(!context.isModifiable()) {
			return;
		}
	}
	
	/**
	 * Get the url where elastic instance is running
	 * @param context
	 * @return
	 */
	private String getTargetURL(ProxyContext context) {
		StringBuilder builder = new StringBuilder();

		// For metric service, get elastic Ip and port from config file.
		builder.append("http://" + elasticIp + ":" + elasticHTTPPort); //$NON-NLS-1$ //$NON-NLS-2$

		// Add rest of the url with query from request.
		String pathInfo = context.getRequest().getPathInfo();

		// The index is rewritten only for modifiable requests from these four roles. replaceFirst
		// reads the targeted index as a regular expression and replaces only its first occurrence.
		if (context.isModifiable() && (context.getRole() == Role.publisher || context.getRole() == Role.subscriber
				|| context.getRole() == Role.administrator || context.getRole() == Role.orgadmin)) {
			pathInfo = context.getRequest().getPathInfo().replaceFirst(context.getTargetedIndex(),
					context.getIndexName());
		}

		// Drops the leading combined index. Example: "/all-groot-metrics,x_subscriber/_search"
		// becomes "/x_subscriber/_search".
		if (Pattern.matches("/+all-groot-metrics,.+_subscriber.*", pathInfo)) {
			pathInfo = pathInfo.replaceFirst("all-groot-metrics,", "");
		}

		// Drops the trailing combined index. Example: "/x_subscriber,all-groot-metrics/_search"
		// becomes "/x_subscriber/_search".
		if (Pattern.matches(".+_subscriber,all-groot-metrics.*", pathInfo)) {
			pathInfo = pathInfo.replaceFirst(",all-groot-metrics", "");
		}

		
		builder.append(pathInfo);

		// Add query parameter if any.
		String queryString = context.getRequest().getQueryString();

		// "?" is appended only when the client sent a query string, so plain paths get no trailing
		// "?".
		if (null != queryString) {
			builder.append("?"); //$NON-NLS-1$

			builder.append(queryString);
		}

		return builder.toString();
	}

	@Override
	public void post(ProxyContext context) {
		if (!context.isModifiable()) {
			return;
		}
	}
}
