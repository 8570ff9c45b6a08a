package com.adobe.amp.spi.userstore.federation.saml;

/**
 * An identity provider offered on the portal's sign-in page, with the URL that starts the SAML
 * sign-in through it.
 */
public class SAMLIdpLoginInfo {

	private final String name;
	private final String ssoURL;

	public SAMLIdpLoginInfo(SAMLIdpConfiguration idpConfiguration, String ssoURL) {
		this.name = idpConfiguration.getName();
		this.ssoURL = ssoURL;
	}

	public String getName() {
		return name;
	}

	public String getSsoURL() {
		return ssoURL;
	}
}
