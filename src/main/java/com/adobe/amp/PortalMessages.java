/*
 * Looks up portal texts in the com.adobe.amp.portalmessages bundle, and returns a missing key as
 * !key! instead of throwing.
 */
package com.adobe.amp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PortalMessages {
	private static final String BUNDLE_NAME = "com.adobe.amp.portalmessages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, when the class is first used.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private PortalMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
