package com.adobe.amp.spi.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

/**
 * Status is a raw int, so StatusCode values must be unwrapped with getStatus before passing them
 * to setStatus.
 */
public interface APIResponse {

    /**
     * Sets the status code for the API Response.
     *
     * @param statusCode
     */
    void setStatus(int statusCode);

    /**
     * Sets the header for the API response.
     *
     * @param name  : name of the header.
     * @param value : value of the header.
     */
    void setHeader(String name, String value);

    void setStringPayload(String payload) throws IOException;

    /**
     * Returns the mime-type of the response content.
     */
    ContentType getContentType();

    /**
     * Sets the mime-type of the response content.
     */
    void setContentType(ContentType contentType);

    int getStatus();

    void addHeader(String name, String value);

    void setStreamPayload(InputStream in) throws IOException;

    InputStream getPayloadAsStream() throws IOException;

    String getStringPayload() throws IOException;

    HttpServletResponse getHttpResponse();

    void setHttpResponse(HttpServletResponse servletResponse);

    long getContentLength() throws IOException;

    Set<String> getHeaderNames();

    void setStringPayload(String payload, String encoding) throws IOException;

    /**
     * Typed as Object, so callers must know the concrete dispatcher response type and cast it.
     */
    void setDispatcherResponse(Object object);
    
    Object getDispatcherResponse();

    void setDispatcherResponseContentLength(long length);

    void cacheResponse();

}
