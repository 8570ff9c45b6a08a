package com.adobe.amp.spi.util;

/**
 * Standard Base64 (RFC 4648) text for binary values kept in Redis or sent in headers.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Line breaks and other MIME whitespace in the input are skipped.
	 */
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
