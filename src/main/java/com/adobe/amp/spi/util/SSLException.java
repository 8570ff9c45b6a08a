package com.adobe.amp.spi.util;

/**
 * A listener or client SSL set-up that cannot be completed.
 */
public class SSLException extends Exception {

	private static final long serialVersionUID = 1L;

	public SSLException(String message) {
		super(message);
	}

	public SSLException(String message, Throwable cause) {
		super(message, cause);
	}
}
