/*
 * A plain bean holding a service provider's name and enabled flag, which Jackson reads and writes
 * while skipping unknown JSON properties.
 */
package com.adobe.amp.spi.userstore.federation.saml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A SAML service provider the gateway acts as.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SAMLSpConfiguration {

	private String name;
	/**
	 * Defaults to false until set.
	 */
	private boolean enabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
