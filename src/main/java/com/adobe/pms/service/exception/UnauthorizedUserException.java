package com.adobe.pms.service.exception;

/**
 * A failed sign-in; PMTExceptionMapper answers it with 401.
 */
public class UnauthorizedUserException extends PMTGenericException {
	private static final long serialVersionUID = 1L;

	public UnauthorizedUserException(String message) {
		super(message);
	}
}
