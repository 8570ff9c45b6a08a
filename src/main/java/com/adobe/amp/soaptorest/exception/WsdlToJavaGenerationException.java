package com.adobe.amp.soaptorest.exception;

/**
 * Raised when the REST classes of a WSDL cannot be generated or compiled.
 */
public class WsdlToJavaGenerationException extends Exception {

	private static final long serialVersionUID = 1L;

	public WsdlToJavaGenerationException(String message) {
		super(message);
	}

	public WsdlToJavaGenerationException(Throwable cause) {
		super(cause);
	}
}
