/*
 * Wraps a KeyStore and its password for storage. The password and data, the keystore as a Base64
 * string, carry the Encrypted annotation, while Jackson skips the live KeyStore. Setting either
 * the data or the password rebuilds a PKCS12 KeyStore, and getData re-encodes the live KeyStore on
 * every call.
 */
package com.adobe.amp.spi.models.user;

import com.adobe.amp.spi.security.Encrypted;
import com.adobe.amp.spi.util.Base64;
import com.adobe.amp.spi.util.KeyStoreUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

@Encrypted
public class KeystoreData {

	
	@Encrypted
	private String data;
	
	@Encrypted
	private String keyStorePassword;
	
	@JsonIgnore
	private KeyStore keyStore;
	
	public KeystoreData(KeyStore keyStore, String keyStorePassword) throws KeyStoreException {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword;
	}
	
	public KeystoreData() {
		
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) throws KeyStoreException, NoSuchProviderException {
		this.keyStorePassword = keyStorePassword;
		initKeyStore();
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getData() throws KeyStoreException {
		if(this.keyStore != null) {
			this.data = Base64.encode(KeyStoreUtils.getBytes(this.keyStore, this.keyStorePassword.toCharArray()));
		}
		return this.data;
	}

	public void setData(String encodedKeystore) throws KeyStoreException, NoSuchProviderException {
		this.data = encodedKeystore;
		initKeyStore();
	}
	
	/**
	 * Does nothing until a password is present; with a password but no data, null bytes are passed
	 * to KeyStoreUtils, so once both are set, the later setter's rebuild uses the stored data.
	 */
	private void initKeyStore() throws KeyStoreException, NoSuchProviderException {

		if(this.keyStorePassword != null) {
			byte[] encodedBytes = null;
			if(data != null) {
				encodedBytes = Base64.decode(data);	
			}
			this.keyStore = KeyStoreUtils.getKeyStore(encodedBytes, this.keyStorePassword.toCharArray(), "PKCS12");
		}
		
	}
		
}
