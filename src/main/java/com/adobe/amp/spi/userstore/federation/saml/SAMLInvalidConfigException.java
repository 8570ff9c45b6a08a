package com.adobe.amp.spi.userstore.federation.saml;

/**
 * A SAML provider configuration that is incomplete or conflicts with another.
 */
public class SAMLInvalidConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public SAMLInvalidConfigException(String message) {
		super(message);
	}
}
