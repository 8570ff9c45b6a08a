package com.adobe.amp.spi.soapproxy;

import java.util.HashMap;
import java.util.Map;

/**
 * An operation of the proxied WSDL with a sample request for each binding protocol.
 */
public class Operation {

	private String operationName;
	private final Map<String, RequestMessageSnippet> requestMessages = new HashMap<>();

	private Operation() {
	}

	public Operation(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}

	public Map<String, RequestMessageSnippet> getRequestMessages() {
		return requestMessages;
	}
}
