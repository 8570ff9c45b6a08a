package com.adobe.amp.spi.security;

/**
 * A failed check on an incoming API request. The status code is the HTTP status the gateway
 * answers with; a plain message means 401.
 */
public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public SecurityException(String message) {
		this(401, message);
	}

	public SecurityException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public static SecurityException getServerError() {
		return new SecurityException(500, "Internal server error");
	}

	public static SecurityException getBadRequestError() {
		return new SecurityException(400, "Bad request");
	}

	public int getStatusCode() {
		return statusCode;
	}
}
