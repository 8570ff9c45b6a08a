/*
 * Relays an incoming servlet request to another URL with Unirest and streams the reply back.
 * forward gets the outbound request from the subclass hook getUnirestRequest and copies the
 * incoming headers onto it. It then sends the request and writes the upstream headers, status and
 * body to the servlet response, in that order. A Unirest or I/O failure is logged, and becomes a
 * 502 if nothing has been committed yet.
 */
package com.adobe.amp.analytics.commands;

import com.google.common.io.ByteStreams;
import com.mashape.unirest.http.Headers;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class RequestForwardCommand {

	private final Logger LOGGER = LogManager.getLogger();

	public void forward(String targetURL, HttpServletRequest request, HttpServletResponse response) {

		HttpRequest unirestRequest = getUnirestRequest(targetURL, request);

		copyRequestHeaders(request, unirestRequest);

		try {
			HttpResponse<InputStream> unirestResponse = unirestRequest.asBinary();
			// Headers and status are set before the body because copying the body can commit the
			// response, after which they can no longer change.
			copyResponseHeaders(response, unirestResponse);
			response.setStatus(unirestResponse.getStatus());

			InputStream body = unirestResponse.getBody();
			
			if(null != body) {
				ByteStreams.copy(body, response.getOutputStream());
				body.close();	
			}

		} catch (UnirestException | IOException e) {
			LOGGER.error(Messages.getString("RequestForwardCommand.ElasticRequestFailed"), e); //$NON-NLS-1$
			// Once bytes have reached the client the status is fixed, so 502 is set only while the
			// response is still uncommitted.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
			}
		}
	}

	private void copyResponseHeaders(HttpServletResponse response, HttpResponse<InputStream> unirestResponse) {
		Headers headers = unirestResponse.getHeaders();

		// Copy headers into response object.
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			for (String headerValue : entry.getValue()) {
				// addHeader rather than setHeader, so every value of a repeated upstream header is
				// kept.
				response.addHeader(entry.getKey(), headerValue);
			}
		}
	}

	private void copyRequestHeaders(HttpServletRequest request, HttpRequest unirestRequest) {
		// Copy all the headers except "content-length" header
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();

			// Content-Length is skipped, so the outbound length is not taken from the incoming
			// request.
			if (("Content-Length").equalsIgnoreCase(headerName)) {
				continue;
			}

			// getHeader yields one value per name, so a repeated request header is forwarded with
			// its first value only.
			unirestRequest.header(headerName, request.getHeader(headerName));
		}
	}

	/**
	 * Subclasses build the outbound request for targetURL, choosing its method and any body;
	 * forward then adds headers to whatever is returned.
	 */
	public abstract HttpRequest getUnirestRequest(String targetURL, HttpServletRequest request);
}
