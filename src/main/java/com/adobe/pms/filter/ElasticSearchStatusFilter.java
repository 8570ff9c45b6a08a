/*
 * Rejects JAX-RS requests while the datastore is not usable, except whitelisted URIs and OPTIONS
 * requests. When GlobalConfig reports the datastore down, filter asks ElasticSearchClient
 * directly. It answers 412 if the datastore is still reachable and 417 if it is not. When the
 * datastore is up but isOwnElasticSearchConnected is false, it also answers 412. Requests passing
 * every check continue unchanged.
 */
package com.adobe.pms.filter;

import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.settings.GlobalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ElasticSearchStatusFilter implements ContainerRequestFilter {

    /**
     * Matched as substrings of the full request URI, so any path containing one of these words
     * anywhere skips the datastore checks.
     */
    final List<String> whiteListedUris = new ArrayList<String>(
            Arrays.asList(new String[] { "login", "status", "reset-pmt" }));

    @Context
    private ResourceInfo resourceInfo;

    @Context
    HttpServletRequest httpServletRequest;

    @Context
    HttpServletResponse httpServletResponse;

    public ElasticSearchStatusFilter() {
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {

        // OPTIONS is tested here on the JAX-RS method and again in isWhiteListedRequest on the
        // servlet request; matching either one skips the checks.
        if (!isWhiteListedRequest() && !(requestContext.getMethod().indexOf("OPTIONS") > -1)) {
            // Check ES is up
            if (!GlobalConfig.INSTANCE.isElasticSearchUp()) {
                // ES reachable but not usable vs. ES down
                if (ElasticSearchClient.INSTANCE.isElasticSearchUp()) {
                    requestContext.abortWith(Response.status(Response.Status.PRECONDITION_FAILED).entity(JSONConverter.INSTANCE
                            .getNode("message", Messages.getString("ElasticSearchStatusFilter.invalid_datastore_exception"))).build());
                } else {
                    requestContext.abortWith(Response.status(Response.Status.EXPECTATION_FAILED).entity(JSONConverter.INSTANCE
                            .getNode("message", Messages.getString("ElasticSearchStatusFilter.datastore_down_exception"))).build());
                }
                // The return ends filtering after the abort; the last branch below needs none
                // because nothing follows it.
                return;
            } else if (!GlobalConfig.INSTANCE.isOwnElasticSearchConnected()) {
                requestContext.abortWith(Response.status(Response.Status.PRECONDITION_FAILED).entity(JSONConverter.INSTANCE
                        .getNode("message", Messages.getString("ElasticSearchStatusFilter.invalid_datastore_exception"))).build());
            }
        }
    }

    private boolean isWhiteListedRequest() {
        for (String url : whiteListedUris) {
            if (httpServletRequest.getRequestURI().indexOf(url) != -1) {
                return true;
            }
        }

        if (httpServletRequest.getMethod().indexOf("OPTIONS") != -1) {
            return true;
        }

        return false;
    }

}
