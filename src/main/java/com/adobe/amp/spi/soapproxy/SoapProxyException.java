package com.adobe.amp.spi.soapproxy;

/**
 * Raised when a SOAP proxy cannot be built, stored or removed.
 */
public class SoapProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Status {
		INTERNAL_SERVER_ERROR
	}

	private final Status status;

	public SoapProxyException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
