/*
 * Forwards POST requests, sending on the client's body as BodyRequestCommand reads it.
 */
package com.adobe.amp.analytics.commands;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequestWithBody;

public class PostRequestCommand extends BodyRequestCommand {

	@Override
	protected HttpRequestWithBody newRequest(String targetURL) {
		return Unirest.post(targetURL);
	}
}
