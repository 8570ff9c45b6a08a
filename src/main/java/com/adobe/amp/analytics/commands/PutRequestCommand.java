/*
 * Forwards PUT requests, sending on the client's body as BodyRequestCommand reads it.
 */
package com.adobe.amp.analytics.commands;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequestWithBody;

public class PutRequestCommand extends BodyRequestCommand {

	@Override
	protected HttpRequestWithBody newRequest(String targetURL) {
		return Unirest.put(targetURL);
	}
}
