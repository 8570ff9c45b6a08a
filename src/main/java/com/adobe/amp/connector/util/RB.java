package com.adobe.amp.connector.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message lookup for the connector installer. Each package has its own bundle, messages.properties,
 * found through the class (or the class of the instance) passed in. A missing key throws
 * MissingResourceException: the usage printout stops on it.
 */
public final class RB {

	private RB() {
	}

	public static String getString(Object classOrInstance, String key, Object... args) {
		Class c = classOrInstance instanceof Class ? (Class) classOrInstance : classOrInstance.getClass();
		ResourceBundle bundle = ResourceBundle.getBundle(c.getPackageName() + ".messages");
		String text = bundle.getString(key);
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
