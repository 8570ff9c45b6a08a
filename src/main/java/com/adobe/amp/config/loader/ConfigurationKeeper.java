package com.adobe.amp.config.loader;

import org.apache.commons.configuration.Configuration;

/**
 * Holds a loaded configuration file. The nodes built from it report their changes here by key,
 * and save() writes them back.
 */
public interface ConfigurationKeeper {

	/**
	 * The value under the key, with its placeholders filled in; null when the key is absent.
	 */
	String getInterpolatedValue(String key);

	/**
	 * Records a changed value; a null value removes the key.
	 */
	void valueModified(String key, Object value);

	Configuration getConfiguration();

	/**
	 * Writes every recorded change to the files.
	 */
	void saveValues();
}
