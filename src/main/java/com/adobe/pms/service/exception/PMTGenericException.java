package com.adobe.pms.service.exception;

/**
 * A request the monitor refuses; PMTExceptionMapper answers it with 400 and the message.
 */
public class PMTGenericException extends Exception {
	private static final long serialVersionUID = 1L;

	public PMTGenericException(String message) {
		super(message);
	}
}
