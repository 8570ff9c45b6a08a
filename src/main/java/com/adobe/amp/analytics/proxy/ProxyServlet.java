package com.adobe.amp.analytics.proxy;

import com.adobe.amp.analytics.filters.PreventModificationFilter;
import com.adobe.amp.analytics.filters.ProxyFilter;
import com.adobe.amp.analytics.filters.RequestDispatchFilter;
import com.adobe.amp.analytics.filters.RequestSniffingFilter;
import com.adobe.amp.analytics.filters.ResponseSniffingFilter;
import com.adobe.amp.analytics.filters.SecurityFilter;
import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.security.SecurityService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is a proxy servlet which will sniff the request and response,
 * dispatch requests to elastic search or rejects it if modification / security
 * constraints are not met.
 *
 */
public class ProxyServlet extends HttpServlet {
	private static final long serialVersionUID = -1849574171573315375L;

	private MetricService metricService;
	private SecurityService securityService;

	/**
	 * This is the first request filter which is invoked to handle so that we can
	 * sniff / read the request. Subsequent chain can be constructed based on the
	 * first filter.
	 */
	private ProxyFilter filterChain;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext servletContext = config.getServletContext();
		// The ServiceRepository has to be stored under "Groot_Repository" in the servlet context
		// before init runs.
		ServiceRepository sr = (ServiceRepository) servletContext.getAttribute("Groot_Repository");

		this.metricService = sr.getMetricService();
		// securityService must be assigned before createFilterChain, which passes it to
		// SecurityFilter.
		this.securityService = sr.getSecurityService();

		// All four init parameters are required. A missing or non-numeric port or timeout makes
		// parseInt/parseLong throw, and init fails.
		filterChain = createFilterChain(config.getInitParameter("elastic.ip"),
				Integer.parseInt(config.getInitParameter("elastic.http.port")),
				Long.parseLong(config.getInitParameter("elastic.socket.timeout")),
				Long.parseLong(config.getInitParameter("elastic.connection.timeout")));
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Each request gets its own context, while the single filterChain is shared by all request
		// threads.
		ProxyContext ctx = new ProxyContext(req, resp);

		filterChain.invoke(ctx);
	}

	/**
	 * The chain is built inside-out. After wrapping, the outermost filter is SecurityFilter, then
	 * PreventModificationFilter, RequestSniffingFilter, ResponseSniffingFilter and finally
	 * RequestDispatchFilter.
	 */
	private ProxyFilter createFilterChain(String elasticIp, int elasticHttpPort, long elasticSocketTimeOut,
			long elasticConnectionTimeOut) {

		ProxyFilter filter = new ResponseSniffingFilter(new RequestDispatchFilter(elasticIp, elasticHttpPort, elasticSocketTimeOut, elasticConnectionTimeOut));
		
		filter = new RequestSniffingFilter(filter);

		filter = new PreventModificationFilter(filter);

		filter = new SecurityFilter(filter, this.securityService);

		return filter;
	}
}
