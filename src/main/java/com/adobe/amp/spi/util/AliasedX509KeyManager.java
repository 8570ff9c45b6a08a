/*
 * Wraps an X509KeyManager so that every alias choice, for client or server and by socket or
 * engine, returns the alias fixed at construction, whatever the key type or issuers. Alias
 * listing, certificate chains and private keys come from the wrapped manager, so the fixed alias
 * must exist there for the handshake to find its certificate and key.
 */
package com.adobe.amp.spi.util;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Wraps a key manager so that the one given alias is always chosen, whichever keys the keystore
 * holds. Everything else goes to the wrapped manager.
 */
public class AliasedX509KeyManager extends X509ExtendedKeyManager {

	private final X509KeyManager delegate;
	private final String alias;

	public AliasedX509KeyManager(X509KeyManager delegate, String alias) {
		this.delegate = delegate;
		this.alias = alias;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return delegate.getClientAliases(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return delegate.getServerAliases(keyType, issuers);
	}

	/**
	 * Looks up whatever alias is passed, which during a handshake is the fixed one chosen above;
	 * this parameter shadows the field.
	 */
	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}
}
