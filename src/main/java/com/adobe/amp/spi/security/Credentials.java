package com.adobe.amp.spi.security;

/**
 * The credential read from a request, and the application identifier that some auth types read
 * from a second source.
 */
public class Credentials {

	private final String credential;
	private String applicationIdentifier;

	public Credentials(String credential) {
		this.credential = credential;
	}

	public String getCredential() {
		return credential;
	}

	public String getApplicationIdentifier() {
		return applicationIdentifier;
	}

	public void setApplicationIdentifier(String applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier;
	}
}
