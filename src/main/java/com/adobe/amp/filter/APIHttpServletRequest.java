/*
 * Adapts a servlet request to the APIRequest interface, forwarding most getters unchanged to the
 * wrapped request and adding three values that are computed on first use and then kept. The body
 * is read from the servlet input stream the first time a payload is asked for and is kept as a
 * byte array, so later string and stream reads, and any replaced payload, all see the same bytes.
 * The content type and the chunked flag are each worked out once, and setContentType overrides the
 * value taken from the header.
 */
package com.adobe.amp.filter;

import com.adobe.amp.spi.api.APIRequest;
import com.adobe.amp.spi.api.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

public class APIHttpServletRequest implements APIRequest { 
	
	private HttpServletRequest delegate;
	/**
	 * Body bytes: null until the first buffered read or setStringPayload, after which the
	 * delegate's input stream is not read again through these methods.
	 */
	private byte[] requestContents;	
	private ContentType contentType;
	/**
	 * Boxed so that null can mean "not yet computed", as distinct from false.
	 */
	private Boolean isChunked;
	/**
	 * Needed because contentType can stay null when the request has no Content-Type header;
	 * without the flag the header would be parsed again on every call.
	 */
	private Boolean isContentTypeSet = false;  

	public APIHttpServletRequest(HttpServletRequest delegate) {
		this.delegate = delegate;
	}

	// Wrapper to HttpServletRequest provided for consumers of API SDK
	@Override
	public String getMethod() {
		return delegate.getMethod();
	}

	@Override
	public long getContentLengthLong() {
		return delegate.getContentLengthLong();
	}

	@Override
	public String getRequestURI() {
		return delegate.getRequestURI();
	}
	
	@Override
	public String getHeader(String headerName) {
		return delegate.getHeader(headerName);
	}
	
	@Override
	public String getScheme() {
		return delegate.getScheme();
	}

	@Override
	public String getServerName() {
		return delegate.getServerName();
	}

	@Override
	public int getServerPort() {
		return delegate.getServerPort();
	}
	@Override
	public String getParameter(String paramName) {
		return delegate.getParameter(paramName);
	}

	@Override
	public String getRequestURL() {
		return delegate.getRequestURL().toString();
	}

	@Override
	public String getQueryString() {
		return delegate.getQueryString();
	}
	
	@Override
	public Enumeration<String> getParameterNames() {
		return delegate.getParameterNames();
	}
	
	@Override
	public String[] getParameterValues(String paramName) {
		return delegate.getParameterValues(paramName);
	}
	
	
	@Override
	public InputStream getStreamPayload(boolean forDispatcher) throws IOException {
		// For the dispatcher, a body not yet buffered is handed over as the live servlet stream;
		// the bytes read from it are not captured in requestContents.
		if(forDispatcher) {
			if(requestContents==null)
				return delegate.getInputStream();
			else
				return new ByteArrayInputStream(requestContents);
		} else {
			return getStreamPayload();
		}
	}
	
	@Override
	public InputStream getStreamPayload() throws IOException {
		if(null == requestContents) {
    		try (ServletInputStream inputStream = delegate.getInputStream()) {
    			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    			// Copies the whole body into memory, and try-with-resources then closes the
    			// servlet stream.
    			IOUtils.copy(inputStream, byteStream);  
    			requestContents = byteStream.toByteArray();
    		}
    	}
		return new ByteArrayInputStream(requestContents);
	}
	
	@Override
	public void setStringPayload(String payload) throws IOException {
		// Replaces the body for later reads. getBytes() with no argument encodes with the platform
		// default charset, not the request's character encoding.
		requestContents = payload.getBytes();
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return delegate.getHeaderNames();
	}
	
	@Override
	public Enumeration<String> getHeaders(String headerName) {
		return delegate.getHeaders(headerName);
	}

	@Override
	public HttpServletRequest getHttpRequest() {
		return delegate;
	}
	
	@Override
	public Collection<Part> getParts() throws IOException {
		try {
			return delegate.getParts();
		} catch (ServletException e) {
			// Wraps ServletException so that callers deal with a single checked exception type.
			throw new IOException(e);
		}
	}

	@Override
	public ContentType getContentType() {
		if(!isContentTypeSet) {
			String type = delegate.getContentType();
			if (type != null) {
				contentType = new ContentType(type);
			}
			// Set even when the header is absent, so a missing Content-Type is cached as null.
			isContentTypeSet = true;
		}
		return contentType;
	}

	@Override
	public void setContentType(ContentType contentType) {
		this.contentType = contentType;	
		// Marking it as set stops a later getContentType call from replacing this value with the
		// header's.
		isContentTypeSet = true;
	}

	@Override 
	public String getStringPayload() throws IOException {
		if(null == requestContents) {		
    		try (ServletInputStream inputStream = delegate.getInputStream()) {
    			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    			IOUtils.copy(inputStream, byteStream);  
    			requestContents = byteStream.toByteArray();
    		}
    	}
		String charEncoding = delegate.getCharacterEncoding();
		// A missing encoding, or one named "binary" in any case, decodes with the platform default
		// charset. An unknown name makes the String constructor throw
		// UnsupportedEncodingException, which is an IOException.
		if(charEncoding!=null && !charEncoding.equalsIgnoreCase("binary"))
			return new String(requestContents, charEncoding);
		else
			return new String(requestContents);
	}

	@Override
	public String getRemoteAddress() {
		return delegate.getRemoteAddr();
	}

	@Override
	public boolean isSecure() {
		return delegate.isSecure();
	}
	
	@Override
    public boolean isChunkedRequest() {
		if(isChunked==null) {
			String value = delegate.getHeader("transfer-encoding");
			// Substring match: a value such as "gzip, chunked" counts as chunked.
			isChunked = (value!=null && value.contains("chunked"));
		}
        return isChunked;
    }
	
	
}
