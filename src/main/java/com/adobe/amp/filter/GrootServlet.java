/*
 * Entry-point servlet. init takes the ServiceRepository from the servlet context and builds the
 * filter chain once. Each request then gets a fresh APIServletContextImpl, registered through
 * APIContext.setCurrent, and that context is passed through the chain. After the chain, the
 * buffered payload is written and the buffer flushed, and the finally block records the response
 * time, sends metrics and clears the current context.
 */
package com.adobe.amp.filter;

import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.redis.RedisService;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GrootServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String MESSAGE = "message";

	private APIFilter grootFilterChain;
	private ServletContext servletContext;
	private ServiceRepository repository;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		servletContext = config.getServletContext();
		// The repository must already be stored under this attribute; if it is null,
		// initializeFilterChain fails on its first call.
		repository = (ServiceRepository) servletContext.getAttribute("Groot_Repository");
		grootFilterChain = initializeFilterChain();
		
	}
	
	private APIFilter initializeFilterChain() throws ServletException {
		RedisService redisService = repository.getRedisService();
		// Built from the inside out, each filter wrapping the previous one, so requests pass
		// through Logging, Exception, ServiceResolver, CORS, Security, Compression, Throttling and
		// then ServiceDispatcher.
		APIFilter filter = new ServiceDispatcherFilter(repository.getConfigService(),
				repository.getConfigService().getCoreConfig(), repository.getSoapToRestService(),repository.getResourceConfigService());
		filter = new ThrottlingFilter(filter, redisService, repository.getNotificationService(), repository.getMetricService(), repository.getResourceConfigService(), repository.getConfigService());
		filter = new CompressionFilter(filter);
		filter = new SecurityFilter(filter, repository.getSecurityService(), repository.getResourceConfigService());
		filter = new CORSFilter(filter);
		filter = new ServiceResolverFilter(filter, repository.getResourceConfigService());
		filter = new ExceptionFilter(filter);
		// Logging sits outside ExceptionFilter, so failures below it reach logging already turned
		// into error responses.
		filter = new LoggingFilter(filter, repository.getConfigService().getCoreConfig().getNodename());
		return filter;	
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		APIContext apiContext= new APIServletContextImpl(servletContext,req,resp);
		APIContext.setCurrent(apiContext);
		// The policy resolver must be set before the chain runs.
		apiContext.setPolicyResolver(repository.getResourceConfigService().getPolicyResolver());
		try{
		grootFilterChain.invoke(apiContext);
		// The cast holds because the context built above always wraps the response in
		// APIHttpServletResponse; writePayload is not part of APIResponse.
		long responseSize = ((APIHttpServletResponse)apiContext.getResponse()).writePayload();
		// Ends a compressed body.
		apiContext.getResponse().getHttpResponse().flushBuffer();
		apiContext.getMetricCollector().setDataOut(responseSize);
		} catch (Exception e){
			// Exceptions that escape the chain or the write produce a 500, while other Throwables
			// are only printed.
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (Throwable e){
			e.printStackTrace();
		} finally {
			MetricCollector metricCollector = apiContext.getMetricCollector();
			// Response time is measured from whatever start time was stored in the context through
			// setStartTime.
			metricCollector.setResponseTime(System.nanoTime()-apiContext.getStartTime());
			repository.getMetricService().sendMetric("1", metricCollector);
			// Cleared in finally, even when the request fails, so that no context outlives its
			// request.
			APIContext.setCurrent(null);
		}
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Every HTTP method already goes through the overridden service above, so this and doPost
		// run only when called directly.
		service(req, resp);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		service(req, resp);
	}

}
