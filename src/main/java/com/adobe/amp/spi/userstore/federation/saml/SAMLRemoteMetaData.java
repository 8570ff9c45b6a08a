package com.adobe.amp.spi.userstore.federation.saml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where to read the metadata of an identity provider from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SAMLRemoteMetaData {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
