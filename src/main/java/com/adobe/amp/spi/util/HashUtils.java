/*
 * Computes SHA-256 digests of strings, always hashing the UTF-8 bytes so the same text gives the
 * same digest on any platform.
 */
package com.adobe.amp.spi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	private static final String SHA_256 = "SHA-256";

	private HashUtils() {
	}

	/**
	 * SHA-256 of the UTF-8 bytes of the value.
	 */
	public static byte[] generateHash(String value) {
		try {
			return MessageDigest.getInstance(SHA_256).digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected; it is rethrown
			// unchecked so callers need no handler.
			throw new IllegalStateException(e);
		}
	}
}
