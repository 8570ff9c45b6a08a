/*
 * Wraps an incoming HTTP request: servlet-style accessors for the method, URI, headers, parameters
 * and connection details, plus the payload as a stream, a string or multipart parts. It also has
 * setters for the content type and string payload, and getHttpRequest exposes the underlying
 * servlet request.
 */
package com.adobe.amp.spi.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public interface APIRequest {
    String getMethod();

    ContentType getContentType();

    void setContentType(ContentType contentType);

    /**
     * Returns a long, so lengths beyond the int range can be expressed.
     */
    long getContentLengthLong();

    String getRequestURI();

    String getHeader(String name);

    String getScheme();

    String getServerName();

    int getServerPort();

    String getParameter(String key);

    String getRequestURL();

    String getQueryString();

    Enumeration<String> getParameterNames();

    String[] getParameterValues(String key);

    InputStream getStreamPayload() throws IOException;

    InputStream getStreamPayload(boolean preserveInputStream) throws IOException;

    Enumeration<String> getHeaderNames();

    Enumeration<String> getHeaders(String name);

    String getStringPayload() throws IOException;

    String getRemoteAddress();

    boolean isSecure();

    HttpServletRequest getHttpRequest();
    
    public Collection<Part> getParts() throws IOException;

    void setStringPayload(String content) throws IOException ;
    
    boolean isChunkedRequest();
}
