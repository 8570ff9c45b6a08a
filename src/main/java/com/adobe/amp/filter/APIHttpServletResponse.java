/*
 * Adapts a servlet response to APIResponse: status and headers go straight to the wrapped
 * response, while the body is held here until writePayload is called. The body is either a byte
 * array or an InputStream, and setting one clears the other. readPayload turns a stream into bytes
 * when the content has to be inspected. cacheResponse swaps the delegate for a
 * ContentCachingResponseWrapper and takes that wrapper's content stream as the body, which
 * writePayload then emits through the wrapper.
 */
package com.adobe.amp.filter;

import com.adobe.amp.spi.api.APIResponse;
import com.adobe.amp.spi.api.ContentType;
import com.adobe.amp.util.ContentCachingResponseWrapper;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class APIHttpServletResponse implements APIResponse {
	
	private HttpServletResponse delegate;
	/**
	 * Once the setters have run, at most one of payload and stream is non-null.
	 */
	private byte[] payload;
	private ContentType contentType;
	private Object dispatcherResponse;
	private InputStream stream;
	/**
	 * -1 means unknown. getContentLength uses this value only while payload is null.
	 */
	private long dispatcherResponseContentLength = -1l;
	
	public APIHttpServletResponse(HttpServletResponse resp) {
		this.delegate = resp;
	}

	// Wrapper to HttpServletResponse provided for consumers of API SDK 
	@Override
	public void setStatus(int statusCode) {
		delegate.setStatus(statusCode);
	}
	
	@Override
	public void setHeader(String headerName, String headerValue) {
		delegate.setHeader(headerName, headerValue);
	}

	@Override
	public void setStringPayload(String payload) throws IOException {
		// Encodes with the platform default charset, and clears any stream so that these bytes
		// win.
		this.payload = payload.getBytes();
		this.stream = null;
	}
	
	@Override
	public void setStringPayload(String payload, String encode) throws IOException {
		// A null encoding falls back to the platform default charset; an unknown name throws
		// UnsupportedEncodingException.
		if(encode!=null)
			this.payload = payload.getBytes(encode);
		else
			this.payload = payload.getBytes();		
		this.stream = null;
	}
	
	@Override
	public ContentType getContentType() {
		if(null == contentType)
			contentType = new ContentType(delegate.getContentType());
		return contentType;
	}

	@Override
	public int getStatus() {
		return delegate.getStatus();
	}

	@Override
	public void addHeader(String name, String value) {
		delegate.addHeader(name, value);
	}

	@Override
	public void setStreamPayload(InputStream inStream) throws IOException {
		this.stream = inStream;
		this.payload = null;
	}
	
	public long writePayload() throws IOException {
		// Returns the number of body bytes written, which is 0 when no body was set.
		if (stream == null && payload == null) {
			return 0;
		};

		if (delegate instanceof CompressionResponseWrapper){
			// Before writing through a CompressionResponseWrapper, any content-length header set
			// earlier is removed.
			delegate.setHeader("content-length", null);
		} 

		if(payload!=null) {
			delegate.getOutputStream().write(payload);
			return payload.length;
		} else {
			// Here the stream came from cacheResponse, so the wrapper copies its own cached body
			// out and reports that body's size.
			if(delegate instanceof ContentCachingResponseWrapper) {
				ContentCachingResponseWrapper wrapper = (ContentCachingResponseWrapper)delegate;
				wrapper.copyBodyToResponse();
				return wrapper.getContentSize();
			} else {
				// Returns the count of bytes copied from the stream.
				return ByteStreams.copy(stream, delegate.getOutputStream());
			}
		}
	}

	@Override
	public HttpServletResponse getHttpResponse() {
		return delegate;
	}

	@Override
	public InputStream getPayloadAsStream() throws IOException {
		InputStream inputStream = new ByteArrayInputStream(readPayload());
		return inputStream;
	}

	@Override
	public void setHttpResponse(HttpServletResponse response) {
		this.delegate = response;	
	}

	@Override
	public String getStringPayload() throws IOException {
		return new String(readPayload());
	}

	@Override
	public long getContentLength() throws IOException {
		// Example: with no bytes and a dispatcher length of 512, the result is 512 and the stream
		// is left untouched. With -1, readPayload drains the stream into payload, and its length
		// is returned.
		if(payload==null) {
			if(dispatcherResponseContentLength>-1)
				return dispatcherResponseContentLength;
			else
				readPayload();
		}
		return payload!=null ? payload.length : 0;
	}
	
	@Override
	public Set<String> getHeaderNames() {
		return (Set<String>)delegate.getHeaderNames();
	}

	@Override
	public void setContentType(ContentType contentType) {
		delegate.setContentType(contentType.toString());
	}

	@Override
	public void setDispatcherResponse(Object response) {
		dispatcherResponse = response;
	}
	
	@Override
	public Object getDispatcherResponse() {
		return dispatcherResponse;
	}
	
	protected byte[] readPayload() throws IOException {
		// Drains the stream once and then drops it, so repeated calls return the same bytes. The
		// result is empty when neither bytes nor stream were set.
		if(payload==null && stream!=null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ByteStreams.copy(stream, byteStream);
			payload = byteStream.toByteArray();
			stream = null;
		}
		return payload != null ? payload : new byte[0];
	}

	@Override
	public void setDispatcherResponseContentLength(long dispatcherResponseContentLength) {
		this.dispatcherResponseContentLength = dispatcherResponseContentLength;
	}

	@Override
	public void cacheResponse() {
		// The delegate is replaced first so that later writes are captured by the caching wrapper;
		// its content stream then becomes the body.
		delegate = new ContentCachingResponseWrapper(delegate);
		stream = ((ContentCachingResponseWrapper)delegate).getContentInputStream();
	}
	
	
}
