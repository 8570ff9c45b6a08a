/*
 * An immutable result that callers get only through the static factories. next and skip return
 * shared constants with every detail null. Each fail overload builds a new instance with the
 * status FAIL and whatever details it was given.
 */
package com.adobe.amp.spi.policies;

import com.adobe.amp.spi.api.StatusCode;

/**
 * The outcome of applying a policy. A failure carries an error code, a message, and the HTTP
 * status to answer with; without one the gateway answers 500.
 */
public class PolicyResult {

	/**
	 * These can be shared because they carry no per-call data, so every next() call returns this
	 * very object.
	 */
	private static final PolicyResult NEXT = new PolicyResult(PolicyResultStatus.NEXT, null, null, null, null);
	private static final PolicyResult SKIP = new PolicyResult(PolicyResultStatus.SKIP, null, null, null, null);

	private final PolicyResultStatus resultStatus;
	private final StatusCode statusCode;
	private final String errorCode;
	private final String message;
	private final Throwable cause;

	/**
	 * Private, so a result can only come from a factory. Any detail a factory does not pass stays
	 * null.
	 */
	private PolicyResult(PolicyResultStatus resultStatus, StatusCode statusCode, String errorCode, String message,
			Throwable cause) {
		this.resultStatus = resultStatus;
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.message = message;
		this.cause = cause;
	}

	public static PolicyResult next() {
		return NEXT;
	}

	public static PolicyResult skip() {
		return SKIP;
	}

	/**
	 * Gives a failure without a cause, so getCause returns null.
	 */
	public static PolicyResult fail(StatusCode statusCode, String errorCode, String message) {
		return new PolicyResult(PolicyResultStatus.FAIL, statusCode, errorCode, message, null);
	}

	public static PolicyResult fail(StatusCode statusCode, String errorCode, String message, Throwable cause) {
		return new PolicyResult(PolicyResultStatus.FAIL, statusCode, errorCode, message, cause);
	}

	/**
	 * The only overload that leaves the status code null, which is the case getStatusCode
	 * documents.
	 */
	public static PolicyResult fail(String errorCode, String message, Throwable cause) {
		return new PolicyResult(PolicyResultStatus.FAIL, null, errorCode, message, cause);
	}

	public PolicyResultStatus getResultStatus() {
		return resultStatus;
	}

	/**
	 * Null when the failure gave no status.
	 */
	public StatusCode getStatusCode() {
		return statusCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}
}
