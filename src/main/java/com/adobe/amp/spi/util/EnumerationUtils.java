package com.adobe.amp.spi.util;

import java.util.Enumeration;

public class EnumerationUtils {

	private EnumerationUtils() {
	}

	/**
	 * True when the enumeration holds more than limit elements. It stops reading as soon as the
	 * limit is passed.
	 */
	public static boolean isCountExceeded(Enumeration<String> enumeration, int limit) {
		int count = 0;
		while (enumeration != null && enumeration.hasMoreElements()) {
			enumeration.nextElement();
			if (++count > limit) {
				return true;
			}
		}
		return false;
	}
}
