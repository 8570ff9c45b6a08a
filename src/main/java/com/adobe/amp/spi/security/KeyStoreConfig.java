package com.adobe.amp.spi.security;

/**
 * The server keystore of the security node, and the alias and key password of the SAML service
 * provider's key in it.
 */
public class KeyStoreConfig {

	private String keyStorePath;
	private String keyStorePassword;
	private String keyStoreType;
	private String samlSPAlias;
	private String samlSPPassword;

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getSamlSPAlias() {
		return samlSPAlias;
	}

	public void setSamlSPAlias(String samlSPAlias) {
		this.samlSPAlias = samlSPAlias;
	}

	public String getSamlSPPassword() {
		return samlSPPassword;
	}

	public void setSamlSPPassword(String samlSPPassword) {
		this.samlSPPassword = samlSPPassword;
	}
}
