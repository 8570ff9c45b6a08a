package com.adobe.amp.spi.userstore.federation.saml;

/**
 * SAML metadata that cannot be read.
 */
public class InvalidSAMLMetadataException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSAMLMetadataException(String message) {
		super(message);
	}
}
