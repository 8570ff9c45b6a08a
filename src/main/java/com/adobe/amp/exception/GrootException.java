package com.adobe.amp.exception;

/**
 * Fails an API call with an HTTP status (500 unless given) and a message. The exception filter
 * writes both, and the detail when there is one, in the format the client accepts.
 */
public class GrootException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final Object detail;

	public GrootException(String message) {
		this(500, message);
	}

	public GrootException(Throwable cause) {
		this(500, cause);
	}

	public GrootException(int statusCode, String message) {
		this(statusCode, message, null);
	}

	public GrootException(int statusCode, Throwable cause) {
		super(cause);
		this.statusCode = statusCode;
		this.detail = null;
	}

	public GrootException(int statusCode, String message, Object detail) {
		super(message);
		this.statusCode = statusCode;
		this.detail = detail;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * More about the failure, such as the resource that was not found; null when there is none.
	 */
	public Object getDetail() {
		return detail;
	}
}
