/*
 * Adds X-Frame-Options: SAMEORIGIN to every response passing this filter, so browsers refuse to
 * show the pages inside frames from other origins.
 */
package com.adobe.pms.filter;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Forbids other sites to frame the monitor's pages.
 */
public class ClickjackFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// putSingle replaces any value already set.
		responseContext.getHeaders().putSingle("X-Frame-Options", "SAMEORIGIN");
	}
}
