/*
 * Builds the outgoing request for HTTP methods that carry a body. The subclass creates the request
 * for the target URL, and this class then reads the client's whole body and attaches it.
 */
package com.adobe.amp.analytics.commands;

import com.google.common.io.ByteStreams;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the commands whose request carries the client's body on.
 */
public abstract class BodyRequestCommand extends RequestForwardCommand {

	@Override
	public HttpRequest getUnirestRequest(String targetURL, HttpServletRequest request) {
		HttpRequestWithBody unirestRequest = newRequest(targetURL);
		try {
			// The body is read completely into memory, so an empty body gives an empty array.
			unirestRequest.body(ByteStreams.toByteArray(request.getInputStream()));
		} catch (IOException e) {
			// The override cannot throw a checked exception, so a read failure is wrapped in an
			// unchecked one.
			throw new UncheckedIOException(e);
		}
		return unirestRequest;
	}

	protected abstract HttpRequestWithBody newRequest(String targetURL);
}
