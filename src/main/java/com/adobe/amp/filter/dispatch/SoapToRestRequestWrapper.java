package com.adobe.amp.filter.dispatch;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Presents a call to the SOAP-to-REST servlet as a call to the target URL of the resolved
 * operation.
 */
public class SoapToRestRequestWrapper extends HttpServletRequestWrapper {

	private final StringBuffer targetURL;

	public SoapToRestRequestWrapper(HttpServletRequest request, StringBuffer targetURL) {
		super(request);
		this.targetURL = targetURL;
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(targetURL);
	}

	@Override
	public String getRequestURI() {
		return URI.create(targetURL.toString()).getRawPath();
	}
}
