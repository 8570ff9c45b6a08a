/*
 * A Jersey container for one generated REST service, run by WsdlServlet. It reports WsdlServlet's
 * configuration as its own and recomputes the base URI so resource paths are matched relative to
 * the service's REST path.
 */
package com.adobe.amp.soaptorest.servlet;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The Jersey container of one generated REST service. It runs inside WsdlServlet, with that
 * servlet's configuration, and its resources are relative to the service's REST path, e.g.
 * /soaptoRest/<restPath>/.
 */
public class WsdlRestContainer extends ServletContainer {

	private static final long serialVersionUID = 1L;

	private final ServletConfig servletConfig;

	private final String restPath;

	public WsdlRestContainer(ResourceConfig config, ServletConfig servletConfig, String restPath) {
		super(config);
		this.servletConfig = servletConfig;
		this.restPath = restPath;
	}

	@Override
	public ServletConfig getServletConfig() {
		// The container is built in code, not deployed, so it reports the configuration it was
		// given.
		return servletConfig;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The appended slash lets a request for the service root itself, /soaptoRest/orders, still
		// contain "/orders/".
		String path = request.getRequestURI() + "/";
		String servicePath = "/" + restPath + "/";
		URI requestUri = URI.create(request.getRequestURL()
				+ (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
		// Example: for /soaptoRest/orders/items/1 with restPath orders, the first "/orders/" is at
		// index 11, so the base is /soaptoRest/orders/ and Jersey matches items/1.
		URI baseUri = requestUri.resolve(path.substring(0, path.indexOf(servicePath) + servicePath.length()));
		service(baseUri, requestUri, request, response);
	}
}
