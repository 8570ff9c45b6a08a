package com.adobe.amp.spi.userstore.federation.saml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A SAML identity provider of an organization, and the service provider the gateway signs in to
 * it with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SAMLIdpConfiguration {

	private String name;
	private String organization;
	private String spToUse;
	private boolean enabled;
	private String metadata;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	/**
	 * The name of the service provider to use with this identity provider.
	 */
	public String getSpToUse() {
		return spToUse;
	}

	public void setSpToUse(String spToUse) {
		this.spToUse = spToUse;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The identity provider's SAML metadata document.
	 */
	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
}
