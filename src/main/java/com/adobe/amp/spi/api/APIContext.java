/*
 * Per-request state for an API call: the request and response, start time, flow state, metrics,
 * policy resolver, resolved resource metadata, response headers, credential source and servlet
 * objects. The thread-bound current context lets code reach it without passing it along.
 */
package com.adobe.amp.spi.api;

import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResponseHeader;
import com.adobe.amp.spi.core.ResponseHeaderModification;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.policies.FlowState;
import com.adobe.amp.spi.policies.PolicyResolver;
import com.adobe.amp.spi.security.CredentialSource;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface APIContext {

    /**
     * Interface fields are static, so one ThreadLocal serves every implementation. Each thread
     * sees only the context set on it, and null before setCurrent.
     */
    ThreadLocal<APIContext> current = new ThreadLocal<>();

    APIRequest getRequest();

    APIResponse getResponse();

    void setStartTime(long time);

    long getStartTime();

    public FlowState getFlowState();

    public MetricCollector getMetricCollector();

    public PolicyResolver getPolicyResolver();

    public void setPolicyResolver(PolicyResolver resolver);

    void setResolvedResourceMetadata(ResolvedResourceMetadata metadata);

    ResolvedResourceMetadata getResolvedResourceMetadata();

    List<ResponseHeader> getResponseHeaders();

    boolean addResponseHeader(String name, String value, ResponseHeaderModification modificationType);

    void setCredentialSource(CredentialSource source);

    CredentialSource getCredentialSource();

    ServletContext getServletContext();

    void setServletObjects(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response);

    void setCurrentFilter(Class<?> filter);

    boolean hasBody() throws IOException;

    static APIContext getCurrent() {
        return current.get();
    }

    /**
     * Nothing shown here clears the value, so a thread keeps the last context set on it until
     * another setCurrent call replaces it.
     */
    static void setCurrent(APIContext context) {
        current.set(context);
    }
    
    boolean isDispatcherTracingEnabled();
}
