/*
 * Forwards HEAD requests to the target URL. The client's input stream is never read, so no body is
 * sent.
 */
package com.adobe.amp.analytics.commands;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;

import javax.servlet.http.HttpServletRequest;

public class HeadRequestCommand extends RequestForwardCommand {

	@Override
	public HttpRequest getUnirestRequest(String targetURL, HttpServletRequest request) {
		return Unirest.head(targetURL);
	}
}
