package com.adobe.amp.userstore.impl.util;

import java.util.Locale;

public class LocaleUtil {

	private LocaleUtil() {
	}

	/**
	 * The locale of a file name suffix: "" gives the root locale, "_fr" French, "_fr_CA" French
	 * (Canada).
	 */
	public static Locale fromLocaleString(String localeString) {
		String[] parts = localeString.startsWith("_") ? localeString.substring(1).split("_", 3) : new String[] { "" };
		switch (parts.length) {
		case 1:
			return new Locale(parts[0]);
		case 2:
			return new Locale(parts[0], parts[1]);
		default:
			return new Locale(parts[0], parts[1], parts[2]);
		}
	}
}
