/*
 * An immutable triple of key store path, password and type. ConfigService.getSSLConfig builds it,
 * resolving the path against PMS_HOME and defaulting the type to PKCS12 and the password to empty.
 */
package com.adobe.pms.bean;

/**
 * The key store the HTTPS listener uses.
 */
public class SSLConfig {
	private final String keyStore;
	private final String keyStorePassword;
	private final String keyStoreType;

	public SSLConfig(String keyStore, String keyStorePassword, String keyStoreType) {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}
}
