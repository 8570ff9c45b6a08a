/*
 * Translates between the connector framework and the user-store model in both directions. One map
 * call turns a connector's info into a template of default settings; another turns a stored config
 * back into a framework configuration, converting each value to the declared type. The remaining
 * calls turn fetched connector objects into accounts or roles using an attribute mapping, with
 * getValue reading the first value of an attribute as text.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.PoolingConfig;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.BundleSet;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;
import com.adobe.amp.userstore.impl.util.TypeParserFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.identityconnectors.common.pooling.ObjectPoolConfiguration;
import org.identityconnectors.framework.api.APIConfiguration;
import org.identityconnectors.framework.api.ConfigurationProperties;
import org.identityconnectors.framework.api.ConfigurationProperty;
import org.identityconnectors.framework.api.ConnectorInfo;
import org.identityconnectors.framework.api.ConnectorKey;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationalAttributes;

/**
 * Converts between the user-store model and the connector framework's objects.
 */
public class ObjectMapper {

	private ObjectMapper() {
	}

	/**
	 * The template of a connector: its default settings, the bundle's attribute mapping, forms and
	 * labels.
	 */
	public static UserStoreConfigTemplate map(ConnectorInfo info, BundleSet bundle) throws UserStoreServiceException {
		// Any runtime failure from the connector framework while reading its defaults is reported
		// as a UserStoreServiceException.
		try {
			ConnectorKey key = info.getConnectorKey();
			// The same three parts are used by map(ConnectorIdentifier) to build the key back; the
			// display string is not part of that key.
			ConnectorIdentifier identifier = new ConnectorIdentifier(key.getBundleName(), key.getBundleVersion(),
					key.getConnectorName());
			identifier.setDisplayString(info.getConnectorDisplayName());
			APIConfiguration apiConfig = info.createDefaultAPIConfiguration();

			// Insertion order keeps the properties in the order the connector lists them, which
			// the stored JSON and forms then follow.
			Map<String, ConfigProperty> configProps = new LinkedHashMap<String, ConfigProperty>();
			ConfigurationProperties properties = apiConfig.getConfigurationProperties();
			for (String name : properties.getPropertyNames()) {
				ConfigurationProperty property = properties.getProperty(name);
				// The property name serves as the display name when the connector gives none; the
				// help message falls back to null.
				configProps.put(name, new ConfigPropertyImpl(property.getValue(), property.getType(),
						property.isRequired(), property.isConfidential(), property.getDisplayName(name),
						property.getHelpMessage(null)));
			}
			// The pool defaults are copied field by field from the connector's default pool
			// settings.
			ObjectPoolConfiguration pool = apiConfig.getConnectorPoolConfiguration();
			PoolingConfigImpl poolingConfig = new PoolingConfigImpl();
			poolingConfig.setMaxConnections(pool.getMaxObjects());
			poolingConfig.setMaxIdleConnections(pool.getMaxIdle());
			poolingConfig.setMinIdleConnections(pool.getMinIdle());
			poolingConfig.setMaxWait(pool.getMaxWait());
			poolingConfig.setMinEvictableIdleTimeMillis(pool.getMinEvictableIdleTimeMillis());

			UserStoreConfigImpl defaultConfig = new UserStoreConfigImpl(identifier);
			defaultConfig.setConfigProps(configProps);
			defaultConfig.setPoolingConfiguration(poolingConfig);
			// A new mapping built from the bundle's default, or an empty one when the bundle
			// defines none, so the config never holds a null mapping.
			defaultConfig.setAttributeMapping(bundle.getDefaultAttributeMapping() != null
					? new AttributeMapping(bundle.getDefaultAttributeMapping()) : new AttributeMapping());

			UserStoreConfigTemplateImpl template = new UserStoreConfigTemplateImpl(identifier);
			template.setDefaultConfig(defaultConfig);
			template.setCategory(info.getConnectorCategory());
			template.setFormFiles(bundle.getFormFiles());
			template.setMessages(bundle.getCustomLabels());
			return template;
		} catch (RuntimeException e) {
			throw new UserStoreServiceException(e);
		}
	}

	/**
	 * The display string of the identifier is ignored; only bundle name, version and connector
	 * name form the key.
	 */
	public static ConnectorKey map(ConnectorIdentifier identifier) {
		return new ConnectorKey(identifier.getBundleName(), identifier.getBundleVersion(), identifier.getConnectorName());
	}

	/**
	 * The connector's configuration with the store's settings, each converted to the type the
	 * connector declares.
	 */
	public static APIConfiguration map(UserStoreConfig config, ConnectorInfo info) {
		// Starts from the connector's defaults, so any setting the store leaves unset keeps its
		// default value.
		APIConfiguration apiConfig = info.createDefaultAPIConfiguration();
		ConfigurationProperties properties = apiConfig.getConfigurationProperties();
		if (config.getConfigProps() != null) {
			config.getConfigProps().forEach((name, property) -> {
				// Null values and names the connector does not declare are skipped, so a null
				// never overwrites a default and stale settings are ignored.
				if (property.getValue() != null && properties.getPropertyNames().contains(name)) {
					properties.setPropertyValue(name, toPropertyValue(property.getValue(), properties.getProperty(name).getType()));
				}
			});
		}
		PoolingConfig poolingConfig = config.getPoolingConfiguration();
		// Stored pool values apply only when the connector supports pooling; otherwise they are
		// ignored.
		if (poolingConfig != null && apiConfig.isConnectorPoolingSupported()) {
			ObjectPoolConfiguration pool = apiConfig.getConnectorPoolConfiguration();
			pool.setMaxObjects(poolingConfig.getMaxConnections());
			pool.setMaxIdle(poolingConfig.getMaxIdleConnections());
			pool.setMinIdle(poolingConfig.getMinIdleConnections());
			pool.setMaxWait(poolingConfig.getMaxWait());
			pool.setMinEvictableIdleTimeMillis(poolingConfig.getMinEvictableIdleTimeMillis());
		}
		return apiConfig;
	}

	/**
	 * A setting as kept in JSON (a number, a text, a list) converted to the given type.
	 */
	private static Object toPropertyValue(Object value, Class<?> type) {
		// A primitive type never matches here: the Integer 5 for int.class goes on as {"5"} and is
		// parsed; a list [1, 2] becomes {"1", "2"}.
		if (value == null || type.isInstance(value)) {
			return value;
		}
		String[] values = value instanceof Collection
				? ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new)
				: new String[] { value.toString() };
		return TypeParserFactory.parseValue(values, type);
	}

	/**
	 * A UserAccount for an account, a UserRole for any other object.
	 */
	public static Object map(ConnectorObject connObj, AttributeMapping mapping) {
		if (connObj == null) {
			return null;
		}
		// Only the framework's account class gives a UserAccount; every other object class is
		// treated as a role.
		if (ObjectClass.ACCOUNT.equals(connObj.getObjectClass())) {
			UserAccount account = new UserAccount();
			map(connObj, mapping, account);
			return account;
		}
		UserRole role = new UserRole();
		// The role name comes from the mapped role-name attribute, falling back to the connector's
		// own Name.
		role.setUniqueId(connObj.getUid().getUidValue());
		String name = getValue(connObj, mapping.getRoleName());
		role.setName(name != null ? name : connObj.getName().getNameValue());
		role.setDescription(getValue(connObj, mapping.getRoleDescription()));
		return role;
	}

	public static void map(ConnectorObject connObj, AttributeMapping mapping, UserAccount account) {
		account.setUniqueId(connObj.getUid().getUidValue());
		String userName = getValue(connObj, mapping.getUserName());
		// A missing or null user-name attribute falls back to the connector's Name, so the user
		// name is set whenever the object has one.
		account.setUserName(userName != null ? userName : connObj.getName().getNameValue());
		account.setFirstName(getValue(connObj, mapping.getFirstName()));
		account.setLastName(getValue(connObj, mapping.getLastName()));
		account.setEmail(getValue(connObj, mapping.getEmail()));
		account.setTelephone(getValue(connObj, mapping.getTelephone()));
		account.setMobile(getValue(connObj, mapping.getMobile()));
		// Looked up by the generic mapping key "createdAt", unlike the other fields, which have
		// dedicated getters.
		account.setCreatedAt(getValue(connObj, mapping.getMapping("createdAt")));
		account.setLastLoggedInAt(getValue(connObj, mapping.getLastLoggedInAt()));
		// The mapped flag, else the framework's own; an account with neither is enabled.
		String enabled = getValue(connObj, mapping.getAccountEnabled());
		if (enabled == null) {
			enabled = getValue(connObj, OperationalAttributes.ENABLE_NAME);
		}
		// Parsing ignores case: "TRUE" gives enabled, while "no" or "0" give disabled; only a
		// missing value defaults to enabled.
		account.setAccountEnabled(enabled == null || Boolean.parseBoolean(enabled));
	}

	/**
	 * The first value of the attribute, as text; null when it has none.
	 */
	public static String getValue(Attribute attribute) {
		// Only the first value counts: ["a", "b"] gives "a"; an empty list or a null first value
		// gives null.
		if (attribute != null) {
			List<Object> values = attribute.getValue();
			if (values != null && !values.isEmpty() && values.get(0) != null) {
				return values.get(0).toString();
			}
		}
		return null;
	}

	public static String getValue(ConnectorObject connObj, String attributeName) {
		// A null attribute name yields null without a lookup; an attribute the object lacks also
		// ends as null in getValue(Attribute).
		return attributeName != null ? getValue(connObj.getAttributeByName(attributeName)) : null;
	}
}
