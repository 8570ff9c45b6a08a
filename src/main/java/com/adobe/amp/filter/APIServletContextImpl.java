/*
 * Per-request state shared by the filters: the wrapped request and response, metrics, start time,
 * resolved resource, credentials, policy resolver, extra response headers and the flow state. A
 * static map from filter class to FlowState.State lets each filter record where the request is
 * through setCurrentFilter. hasBody picks request-side or response-side checks from the current
 * flow. The header list and the dispatcher-tracing flag are created or computed on first use and
 * then kept for the life of this context.
 */
package com.adobe.amp.filter;

import com.adobe.amp.spi.ServiceRepository;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResponseHeader;
import com.adobe.amp.spi.core.ResponseHeaderModification;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyResolver;
import com.adobe.amp.spi.security.CredentialSource;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the context which flows through the {@link com.adobe.amp.filter.APIFilter} chain.
 */
public class APIServletContextImpl implements APIContext{
	
	private ServletContext servletContext;
	private MetricCollector metricCollector = new MetricCollector();
	private long reqStartTimeInNano;
	private ResolvedResourceMetadata resolvedService;
	private List<ResponseHeader> responseHeaders;
	private CredentialSource credentialSource;
	private APIHttpServletRequest apiHttpServletRequest;
	private APIHttpServletResponse apiHttpServletResponse;
	private PolicyResolver policyResolver;
	/**
	 * Starts in the REQUEST flow with no state.
	 */
	private FlowState flowState = new FlowState(FlowState.Flow.REQUEST, null);
	/**
	 * Static, so one map serves every context. It is filled once in the static block below and
	 * only read afterwards.
	 */
	private static Map<Class<?> , FlowState.State> filterStates = new ConcurrentHashMap<Class<?> , FlowState.State>();
	private Boolean isDispatcherTracingEnabled;
	
	static {
		// The map starts empty, so putIfAbsent acts as a plain put. Only these six filter classes
		// are mapped.
		filterStates.putIfAbsent(ServiceResolverFilter.class, FlowState.State.SERVICERESOLVER);
		filterStates.putIfAbsent(CORSFilter.class, FlowState.State.CORSFILTER);
		filterStates.putIfAbsent(SecurityFilter.class, FlowState.State.SECURITYFILTER);
		filterStates.putIfAbsent(ThrottlingFilter.class, FlowState.State.THROTTLINGFILTER);
		filterStates.putIfAbsent(CompressionFilter.class, FlowState.State.COMPRESSIONFILTER);
		filterStates.putIfAbsent(ServiceDispatcherFilter.class, FlowState.State.SERVICEDISPATCHER);
	}
	
	
	/**
	 * Wraps the request and response the same way setServletObjects does.
	 */
	public APIServletContextImpl(ServletContext servletContext, HttpServletRequest req,	HttpServletResponse resp) {
		this.servletContext = servletContext;
		apiHttpServletRequest = new APIHttpServletRequest(req);
		apiHttpServletResponse = new APIHttpServletResponse(resp);	
	}
	
	@Override
	public APIRequest getRequest() {
		return apiHttpServletRequest;
	}

	@Override
	public APIResponse getResponse() {
		return apiHttpServletResponse;
	}

	@Override
	public MetricCollector getMetricCollector() {
		return metricCollector;
	}

	@Override
	public void setStartTime(long reqStartTimeInNano) {
		this.reqStartTimeInNano = reqStartTimeInNano;
		
	}

	@Override
	public long getStartTime() {
		return reqStartTimeInNano;
	}

	@Override
	public void setResolvedResourceMetadata(ResolvedResourceMetadata resolvedService) {
		this.resolvedService = resolvedService;
	}

	@Override
	public ResolvedResourceMetadata getResolvedResourceMetadata() {
		return resolvedService;
	}

	@Override
	public List<ResponseHeader> getResponseHeaders() {
		if(responseHeaders==null) {
			// Created on first use. A LinkedList keeps the headers in the order addResponseHeader
			// added them.
			responseHeaders = new LinkedList<>();
		}
		return responseHeaders;
	}

	@Override
	public boolean addResponseHeader(String headerName, String value, ResponseHeaderModification modificationType) {
		return getResponseHeaders().add(new ResponseHeader(headerName, value, modificationType)); 
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public void setServletObjects(ServletContext servletContext, HttpServletRequest bufferedRequest, HttpServletResponse response) {
		this.servletContext = servletContext;
		// New wrappers are built, so anything cached in the old ones is not carried over: a read
		// body, a set payload or a content type.
		apiHttpServletRequest = new APIHttpServletRequest(bufferedRequest);
		apiHttpServletResponse = new APIHttpServletResponse(response);	
	}

	@Override
	public FlowState getFlowState() {
		return flowState;
	}
	
	@Override
	public PolicyResolver getPolicyResolver() {
		return policyResolver;
	}

	@Override
	public void setPolicyResolver(PolicyResolver policyResolver) {
		this.policyResolver = policyResolver;
	}
	
	@Override
	public void setCurrentFilter(Class<?> filterClass) {
		// A class missing from the map, such as ExceptionFilter or LoggingFilter, sets the state
		// to null.
		flowState.setState(filterStates.get(filterClass));
	}

	@Override
	public boolean hasBody() throws IOException {
		if(getFlowState().getFlow() == FlowState.Flow.REQUEST) {
			// getContentLengthLong is -1 when the length is unknown. So a request that has no
			// Content-Length and is not chunked counts as having no body.
			return getRequest().isChunkedRequest() || getRequest().getContentLengthLong() > 0;
		} 
		else 
			return getResponse().getContentLength() > 0;
	}

	@Override
	public void setCredentialSource(CredentialSource credentialSource) {
		this.credentialSource = credentialSource;
	}

	@Override
	public CredentialSource getCredentialSource() {
		return credentialSource;
	}
	
	@Override
	public boolean isDispatcherTracingEnabled() {
		if (isDispatcherTracingEnabled == null) {
			// Requires a ServiceRepository under the "Groot_Repository" context attribute. The
			// flag is cached at the first call: if the resolved resource is not set by then, only
			// the global debug setting counts for the rest of this context.
			isDispatcherTracingEnabled=((ServiceRepository)servletContext.getAttribute("Groot_Repository")).getLogService().isDispatcherDebugEnabled() || (resolvedService!=null && resolvedService.isDispatcherTracingEnabled());
		}

		return isDispatcherTracingEnabled.booleanValue();
	}


}
