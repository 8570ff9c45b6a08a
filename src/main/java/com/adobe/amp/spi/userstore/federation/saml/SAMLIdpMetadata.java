package com.adobe.amp.spi.userstore.federation.saml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the metadata of an identity provider says about it, shown to the admin before the
 * provider is added.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SAMLIdpMetadata {

	private String entityId;
	private String ssoURL;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	/**
	 * Where the identity provider takes sign-in requests.
	 */
	public String getSsoURL() {
		return ssoURL;
	}

	public void setSsoURL(String ssoURL) {
		this.ssoURL = ssoURL;
	}
}
