/*
 * Turns bytes into lower-case hexadecimal text, high half of each byte first.
 */
package com.adobe.amp.spi.util;

public class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension of the signed byte: 0xAF shifted right stays
			// negative, but masked gives 10, so "a", then "f".
			chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
