package com.adobe.amp.config.loader;

import com.adobe.amp.spi.config.ConfigurationNode;

/**
 * Reads a configuration file into a keeper, and builds the node tree of one of its top-level
 * elements.
 */
public interface ConfigurationLoader {

	/**
	 * Reads the XML file, without placeholder values.
	 */
	ConfigurationKeeper configure(String xmlPath);

	/**
	 * Reads the XML file; ${name} placeholders in its values are filled from the properties file.
	 */
	ConfigurationKeeper configure(String xmlPath, String placeholderPropertiesPath);

	/**
	 * Builds the tree of the element with this name under the root element, or null when there is
	 * none.
	 */
	ConfigurationNode load(ConfigurationKeeper keeper, String nodeName);
}
