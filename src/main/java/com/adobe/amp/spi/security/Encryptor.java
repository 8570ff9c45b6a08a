package com.adobe.amp.spi.security;

import com.adobe.amp.spi.util.Base64;
import com.adobe.amp.spi.util.HashUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets with AES-GCM under a key derived from the encryption seed. The text
 * form is Base64 of the random IV followed by the ciphertext.
 *
 * While the seed changes, the encryptor holds the new seed and the old one: it always encrypts
 * with the new seed, and in fail-safe mode a value the new seed cannot decrypt is decrypted with
 * the old seed, so that stored data can be read and saved again under the new seed.
 */
public class Encryptor {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKey key;
	private final SecretKey oldKey;
	private boolean failSafeMode;

	public Encryptor(String seed) {
		this(seed, null);
	}

	public Encryptor(String newSeed, String oldSeed) {
		this.key = toKey(newSeed);
		this.oldKey = oldSeed == null ? null : toKey(oldSeed);
	}

	private static SecretKey toKey(String seed) {
		return new SecretKeySpec(HashUtils.generateHash(seed.trim()), "AES");
	}

	public void setFailSafeMode(boolean failSafeMode) {
		this.failSafeMode = failSafeMode;
	}

	/**
	 * Null stays null.
	 */
	public String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.encode(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Unable to encrypt the value", e);
		}
	}

	/**
	 * Null stays null.
	 * 
	 * @throws CryptoException when the value was not encrypted under this encryptor's seed (or,
	 *             in fail-safe mode, the old seed)
	 */
	public String decrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			return decrypt(value, key);
		} catch (CryptoException e) {
			if (failSafeMode && oldKey != null) {
				return decrypt(value, oldKey);
			}
			throw e;
		}
	}

	private static String decrypt(String value, SecretKey secretKey) {
		try {
			byte[] data = Base64.decode(value);
			if (data.length <= IV_LENGTH) {
				throw new CryptoException("Not an encrypted value", null);
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("Unable to decrypt the value", e);
		}
	}

	public static class CryptoException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public CryptoException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
