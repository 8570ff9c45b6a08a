/*
 * Builds a TLS context from the keystore an SSLConfig points at: loadKeyStore reads the file into
 * a KeyStore, and createSSLContext turns that store into key managers. Call them in that order
 * with the same config, since both read its keystore password.
 */
package com.adobe.pms.security;

import com.adobe.pms.bean.SSLConfig;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SecurityUtils {

	private SecurityUtils() {
	}

	public static KeyStore loadKeyStore(SSLConfig sslConfig) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(sslConfig.getKeyStoreType());
		try (InputStream in = Files.newInputStream(Paths.get(sslConfig.getKeyStore()))) {
			keyStore.load(in, sslConfig.getKeyStorePassword().toCharArray());
		}
		return keyStore;
	}

	public static SSLContext createSSLContext(KeyStore keyStore, SSLConfig sslConfig) throws Exception {
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The store password also unlocks the private keys, so every key entry must share it or
		// init fails.
		keyManagerFactory.init(keyStore, sslConfig.getKeyStorePassword().toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext;
	}
}
