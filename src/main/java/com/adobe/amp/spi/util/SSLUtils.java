/*
 * Builds SSLContext objects for outbound TLS from one of two sources: an SSLConfig that names key
 * and trust store files, or an API's client-auth and trust-store settings resolved from the
 * owner's stored key stores. Both paths load stores through KeyStoreUtils, turn them into key and
 * trust managers, and hand those to getSslContext. A null manager array there lets SSLContext.init
 * use its default for that side. getSelectedCipherSuites then narrows a context's suites by the
 * config's include and exclude patterns.
 */
package com.adobe.amp.spi.util;

import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.models.api.EndpointAuthType;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.KeystoreData;
import com.adobe.amp.spi.web.SSLConfig;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLUtils {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns null instead of throwing when no default context exists.
	 */
	public static SSLContext getDefaultSSLContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Either array may be null when no store is configured, and SSLContext then uses its default
	 * for that side.
	 */
	public static SSLContext getSslContext(SSLConfig sslConfig) throws Exception {
		
		KeyManager keyManagers[] = getKeyManagers(sslConfig);
		TrustManager trustManagers[] = getTrustManagers(sslConfig);

		return getSslContext(keyManagers, trustManagers);
	}

	public static SSLContext getSslContext(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustManagers, null);
		return sslContext;
	}

	public static KeyManager[] getKeyManagers(SSLConfig sslConfig) throws Exception {
		KeyStore keyStore = KeyStoreUtils.getKeyStore(sslConfig.getKeyStorePath(), sslConfig.getKeyStoreType(),
				sslConfig.getKeyStorePassword(), sslConfig.getKeyStoreProvider());
		if (keyStore != null) {
			// The alias password is converted only when it is set; otherwise null reaches the key
			// manager factory.
			char[] aliasPassword = sslConfig.getKeyStoreAliasPassword() == null ? null
					: sslConfig.getKeyStoreAliasPassword().toCharArray();
			return getKeyManagers(keyStore, aliasPassword, sslConfig.getKeyStoreAlias());
		}
		return null;
	}

	public static TrustManager[] getTrustManagers(SSLConfig sslConfig) throws Exception {
		KeyStore trustStore = KeyStoreUtils.getKeyStore(sslConfig.getTrustStorePath(), sslConfig.getTrustStoreType(), sslConfig.getTrustStorePassword(), sslConfig.getTrustStoreProvider());
		if (trustStore != null) {
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Custom PKIX parameters are used only when the default algorithm is PKIX and the
			// maximum path length is above 1. Otherwise the store is used with default path
			// checking, so a length of 1 or less ignores the revocation settings too.
			if (TrustManagerFactory.getDefaultAlgorithm().equalsIgnoreCase("pkix") && sslConfig.getMaxCertPathLength() > 1) {
	            PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
	            pkixParams.setMaxPathLength(sslConfig.getMaxCertPathLength());
	            pkixParams.setRevocationEnabled(sslConfig.isEnableCertRevocation());
	            // getRevocationList must be non-null. Its items become an extra Collection cert
	            // store that the path builder can search.
	            if (!sslConfig.getRevocationList().isEmpty()) {
	                pkixParams.addCertStore(CertStore.getInstance("Collection",
	                        new CollectionCertStoreParameters(sslConfig.getRevocationList())));
	            }
				trustFactory.init(new CertPathTrustManagerParameters(pkixParams));
			} else {
				trustFactory.init(trustStore);
			}
			return trustFactory.getTrustManagers();
		}
		return null;
	}
	
	/**
	 * Client-auth key managers are built only when the API uses CLIENTAUTH and names a non-blank
	 * key store and alias that the owner has. The trust side needs only a trust store name that
	 * exists for the owner. The owner is looked up separately for each side. Returns null when
	 * neither side produced managers.
	 */
	public static SSLContext getSSLContext(ApiMetadata api, ResourceConfigService resourceConfigService) throws Exception {
		
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = null;
		
		if (api.getEndpointauthtype() == EndpointAuthType.CLIENTAUTH) {
			String keyStoreName = api.getClientauthkeystorename();
			String keyAlias = api.getClientauthkeyalias();
			if (keyStoreName != null && !keyStoreName.trim().isEmpty() && keyAlias != null
					&& !keyAlias.trim().isEmpty()) {
				ApiUser user = resourceConfigService.getApiUser(api.getOrganization(), api.getOwnerid());
				if (user != null) {
					if (user.getKeyManager().isAliasExists(keyStoreName, keyAlias)) {
						KeystoreData data = user.getKeyManager().getKeyStore(keyStoreName);
						// The key store password also unlocks the alias key, because the factory
						// takes one password for the whole store.
						keyManagers = SSLUtils.getKeyManagers(data.getKeyStore(), data.getKeyStorePassword().toCharArray(),
								keyAlias);
					}
				}
			}
		}
		if (api.getTruststorename() != null) {
			ApiUser user = resourceConfigService.getApiUser(api.getOrganization(), api.getOwnerid());
			if (user != null) {
				if (user.getKeyManager().isKeystoreExists(api.getTruststorename())) {
					KeystoreData data = user.getKeyManager().getKeyStore(api.getTruststorename());
					TrustManagerFactory trustFactory = TrustManagerFactory
							.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// This trust store gets default settings; SSLConfig's path-length and
					// revocation options do not apply here.
					trustFactory.init(data.getKeyStore());
					trustManagers = trustFactory.getTrustManagers();
				}
			}
		}

		if (keyManagers == null && trustManagers == null) {
			return null;
		}
		return SSLUtils.getSslContext(keyManagers, trustManagers);
	}

	/**
	 * 
	 * @param keyStore
	 * @param aliasPassword
	 *            - can be null
	 * @param alias
	 *            - can be null
	 * @throws Exception
	 */
	public static KeyManager[] getKeyManagers(KeyStore keyStore, char[] aliasPassword, String alias) throws Exception {
		// The factory is initialised with a single password, so every key it should use must share
		// aliasPassword. A given alias must be a key entry or SSLException is thrown. Each
		// X509KeyManager is then wrapped in AliasedX509KeyManager with that alias, and other
		// manager kinds stay as they are.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, aliasPassword);

		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		if (alias != null) {
			if (!keyStore.isKeyEntry(alias)) {
				throw new SSLException("No Key Entry with the alias " + alias + "is found in the given keystore.");
			}
			for (int i = 0; i < keyManagers.length; i++) {
				if (keyManagers[i] instanceof X509KeyManager) {
					keyManagers[i] = new AliasedX509KeyManager((X509KeyManager) keyManagers[i], alias);
				}
			}
		}
		return keyManagers;
	}

	/**
	 * With no include patterns, this starts from the engine's enabled suites. Otherwise it
	 * collects each supported suite that a pattern fully matches, as a regular expression ignoring
	 * case. Exclude patterns then remove matches. Example: include .*AES.* and exclude .*CBC.*
	 * keeps the supported AES suites whose names lack CBC.
	 */
	public static List<String> getSelectedCipherSuites(SSLContext sslContext, SSLConfig sslConfig) {
		List<String> selectedCipherSuites = new ArrayList<String>();
		SSLEngine sslEngine = sslContext.createSSLEngine();
		String[] supportedCipherSuites = sslEngine.getSupportedCipherSuites();
		if (sslConfig.getIncludedCipherSuites().isEmpty()) {
			selectedCipherSuites.addAll(Arrays.asList(sslEngine.getEnabledCipherSuites())); // use the engine's enabled cipher suites
		} else {
			for (String includeCipherSuite : sslConfig.getIncludedCipherSuites()) {
				Pattern pattern = Pattern.compile(includeCipherSuite, Pattern.CASE_INSENSITIVE);
				boolean found = false;
				for (String supportedCipherSuite : supportedCipherSuites) {
					Matcher matcher = pattern.matcher(supportedCipherSuite);
					if (matcher.matches()) {
						found = true;
						selectedCipherSuites.add(supportedCipherSuite);
					}
				}
				// A pattern that matches nothing is only logged, not treated as an error.
				if (!found) {
					LOGGER.info("No matching Cipher Suite {} found in the list of the supported cipher suites.",
							includeCipherSuite);
				}
			}
		}
		for (String excludedCipherSuite : sslConfig.getExcludedCipherSuites()) {
			Pattern pattern = Pattern.compile(excludedCipherSuite, Pattern.CASE_INSENSITIVE);
			// Removing through the iterator filters the list in place without
			// ConcurrentModificationException.
			for (Iterator<String> it = selectedCipherSuites.iterator(); it.hasNext();) {
				String selectedCipherSuite = it.next();
				Matcher matcher = pattern.matcher(selectedCipherSuite);
				if (matcher.matches()) {
					it.remove();
				}
			}
		}
		return selectedCipherSuites;
	}

}
