/*
 * Adds two browser security headers to every response that passes this filter, then hands the
 * request on.
 */
package com.adobe.amp.oauth2;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the sign-in and consent pages out of other sites' frames.
 */
public class SecurityHeadersFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Assumes an HTTP exchange; the cast fails for any other kind of response.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // Both headers are set before the chain runs, so they are in place before the page is
        // written and the response committed.
        httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
        httpResponse.setHeader("X-Content-Type-Options", "nosniff");
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
