package com.adobe.amp.connector.util;

import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Decodes %XX escapes of a URL path. Unlike URLDecoder alone, a '+' stays a '+'.
 */
public final class GeneralizedURLDecoder {

	private GeneralizedURLDecoder() {
	}

	public static String decode(String s, String enc) {
		return URLDecoder.decode(s.replace("+", "%2B"), Charset.forName(enc));
	}
}
