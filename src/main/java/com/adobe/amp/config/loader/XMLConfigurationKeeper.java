package com.adobe.amp.config.loader;

import com.adobe.amp.spi.config.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertyConverter;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Keeps an XML file and, optionally, the properties file that fills its ${name} placeholders.
 * Properties files that single nodes refer to are kept too, so that saveValues writes them.
 */
public class XMLConfigurationKeeper implements ConfigurationKeeper {

	private final XMLConfiguration configuration = new XMLConfiguration();
	private PropertiesConfiguration placeholders;
	private final List<PropertiesConfiguration> nodeProperties = new ArrayList<PropertiesConfiguration>();

	XMLConfigurationKeeper(String xmlPath, String placeholderPropertiesPath) {
		try {
			// Values are taken whole: commas in them are no list separators.
			configuration.setDelimiterParsingDisabled(true);
			configuration.setAttributeSplittingDisabled(true);
			configuration.setFile(new File(xmlPath));
			configuration.load();
			if (placeholderPropertiesPath != null && new File(placeholderPropertiesPath).isFile()) {
				placeholders = new PropertiesConfiguration();
				placeholders.setDelimiterParsingDisabled(true);
				placeholders.load(new File(placeholderPropertiesPath));
			}
		} catch (org.apache.commons.configuration.ConfigurationException e) {
			throw new ConfigurationException(Messages.getString("XMLConfigurationKeeper.LoadError") + xmlPath, e); //$NON-NLS-1$
		}
	}

	/**
	 * Loads the properties file a node refers to, relative to the XML file's folder. A missing
	 * file gives an empty configuration, created on save.
	 */
	PropertiesConfiguration loadNodeProperties(String path) {
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(configuration.getFile().getParentFile(), path);
		try {
			PropertiesConfiguration properties = new PropertiesConfiguration();
			properties.setDelimiterParsingDisabled(true);
			properties.setFile(file);
			if (file.isFile())
				properties.load();
			nodeProperties.add(properties);
			return properties;
		} catch (org.apache.commons.configuration.ConfigurationException e) {
			throw new ConfigurationException(Messages.getString("XMLConfigurationKeeper.LoadError") + file, e); //$NON-NLS-1$
		}
	}

	public String getInterpolatedValue(String key) {
		return interpolate(configuration.getProperty(key));
	}

	public String getInterpolatedValue(PropertiesConfiguration propConfig, String name) {
		return interpolate(propConfig.getProperty(name));
	}

	/**
	 * The value to store for a property: while the stored placeholder still gives this value, the
	 * placeholder is kept.
	 */
	public String getInterpolatedValueToSet(PropertiesConfiguration propConfig, String name,
			XMLConfigurationNode node, String value) {
		Object stored = propConfig.getProperty(name);
		if (stored != null && value != null && value.equals(interpolate(stored)))
			return stored.toString();
		return value;
	}

	private String interpolate(Object value) {
		if (value == null)
			return null;
		AbstractConfiguration source = placeholders != null ? placeholders : configuration;
		return String.valueOf(PropertyConverter.interpolate(value.toString(), source));
	}

	public void valueModified(String key, Object value) {
		if (value == null) {
			configuration.clearTree(key);
			return;
		}
		Object stored = configuration.getProperty(key);
		if (stored != null && value.toString().equals(interpolate(stored)))
			return;
		configuration.setProperty(key, value);
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void saveValues() {
		try {
			configuration.save();
			for (PropertiesConfiguration properties : nodeProperties)
				properties.save();
		} catch (org.apache.commons.configuration.ConfigurationException e) {
			throw new ConfigurationException(Messages.getString("XMLConfigurationKeeper.SaveError") + configuration.getFileName(), e); //$NON-NLS-1$
		}
	}
}
