/*
 * Declares operations on a user's named keystores. They cover creating a keystore with a password,
 * importing certificates or whole keystores by alias, and checking for keystores, aliases and key
 * entries. They also cover reading passwords, entries and KeystoreData, and removing single
 * aliases, whole keystores or all of them, with a removeAll overload that takes a save flag.
 */
package com.adobe.amp.spi.models.user;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface KeyManager {


	boolean addKeystore(String keystoreName, String keyStorePassword) throws GeneralSecurityException, IOException;
	boolean importCertificate(String keystoreName, X509Certificate cert, String alias) throws GeneralSecurityException;
	boolean importKeystore(String keystoreName, String keyStorePassword, KeyStore keyStore, List<String> aliases, List<String> keyAliases) throws GeneralSecurityException, IOException;

	boolean isKeystoreExists(String keystoreName);
	
	boolean remove(String keystoreName, String alias) throws GeneralSecurityException;
	boolean remove(String keystoreName);
	void removeAll();

	void removeAll(boolean save);
	void reloadKeystore(String keystoreName);
	
	Set<String> getKeystoreNames();
	String getKeyStorePassword(String keystoreName);
	boolean isAliasExists(String keystoreName, String alias);
	boolean isKeyEntry(String keystoreName, String alias);
	KeystoreData getKeyStore(String keystoreName);
	Map<String,KeystoreData> getAllKeyStores();
	KeyStore.Entry getKeyStoreEntry(String keystoreName, String alias) throws GeneralSecurityException;
	/**
	 * Both alias queries declare KeyStoreException, so callers must handle it.
	 */
	Set<String> getKeyAliases(String keystoreName) throws KeyStoreException;
	Set<String> getAliases(String keystoreName) throws KeyStoreException;
	
	void resaveAll();
	
}
