package com.adobe.pms;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the bundle named after a class, e.g. com/adobe/pms/Version.properties.
 */
public class RB {

	private RB() {
	}

	/** Null when the bundle or the key is missing. */
	public static String getString(Class<?> c, String key) {
		try {
			return ResourceBundle.getBundle(c.getName()).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
