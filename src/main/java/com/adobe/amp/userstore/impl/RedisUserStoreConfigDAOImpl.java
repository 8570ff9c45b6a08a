/*
 * Stores and loads user-store configs as JSON, one Redis hash per organization with the store id
 * as field. Saving writes a fixed set of fields and encrypts confidential settings; loading starts
 * from the connector's template, overlays the stored values and decrypts confidential ones. Both
 * directions need the security config's encryptor, reached through the user-store service, and
 * loading also needs the connector's template.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.Encryptor;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStoreConfigDAO;
import com.adobe.amp.spi.userstore.UserStoreConfigTemplate;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps each organization's user-store settings as JSON in one Redis hash, by store id.
 * Confidential settings are kept encrypted with the security settings' seed. A stored store is
 * read back onto its connector's template, so settings the connector no longer has are dropped.
 */
public class RedisUserStoreConfigDAOImpl implements UserStoreConfigDAO {

	private static final Logger log = LogManager.getLogger(RedisUserStoreConfigDAOImpl.class.getName());
	/**
	 * The hash key is this prefix followed by the organization name.
	 */
	private static final String KEY_PREFIX = RedisKeyRegistry.getRedisPrefix(RedisKeyRegistry.USERSTORECONFIG);

	private final RedisService redisService;
	private final UserStoreService userStoreService;

	public RedisUserStoreConfigDAOImpl(RedisService redisService, UserStoreService userStoreService) {
		this.redisService = redisService;
		this.userStoreService = userStoreService;
	}

	@Override
	public Map<String, UserStoreConfig> getAllUserStoreConfigs() {
		Map<String, UserStoreConfig> configs = new LinkedHashMap<String, UserStoreConfig>();
		// Each key found is one organization's hash; the text after the prefix is the organization
		// name used in the log.
		for (String key : redisService.getKeys(KEY_PREFIX + "*")) {
			redisService.getHash(key).forEach((storeId, json) -> {
				// A store whose connector is gone is left out, so that the others still load.
				try {
					configs.put(storeId, fromJson(json));
				} catch (UserStoreServiceException e) {
					// Logged with the store id and the organization taken from the key.
					log.error(Messages.getString("UserStoreManagerImpl.cantloadstore"), storeId, key.substring(KEY_PREFIX.length()), e);
				}
			});
		}
		return configs;
	}

	@Override
	public UserStoreConfig getUserStoreConfig(String organization, String storeId) {
		// A store that is not stored gives null rather than an error.
		String json = redisService.getHashField(KEY_PREFIX + organization, storeId);
		return json != null ? fromJson(json) : null;
	}

	@Override
	public void saveUserStore(UserStoreConfig config, String storeId) {
		// Insertion order keeps the JSON fields in a fixed order.
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("identifier", config.getIdentifier());
		json.put("name", config.getUserStoreName());
		json.put("description", config.getDescription());
		json.put("disabled", config.isDisabled());
		json.put("logonIdentifier", config.getLogonIdentifier());
		json.put("organization", config.getOrganization());
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		if (config.getConfigProps() != null) {
			config.getConfigProps().forEach((name, property) -> {
				Object value = property.getValue();
				// Only non-null confidential values are encrypted, as text; others are stored as
				// they are, so a number stays a JSON number.
				props.put(name, property.isConfidential() && value != null ? getEncryptor().encrypt(value.toString()) : value);
			});
		}
		json.put("properties", props);
		json.put("mapping", config.getAttributeMapping());
		json.put("pooling", config.getPoolingConfiguration());
		try {
			// The organization named in the config picks the hash, so it must be set before
			// saving.
			redisService.setHashField(KEY_PREFIX + config.getOrganization(), storeId, JsonSerializer.serializeObject(json));
		} catch (IOException e) {
			throw new UserStoreServiceException(e);
		}
	}

	@Override
	public void removeUserStore(String organization, String storeId) {
		redisService.deleteHashFields(KEY_PREFIX + organization, storeId);
	}

	@SuppressWarnings("unchecked")
	private UserStoreConfig fromJson(String json) {
		try {
			Map<String, Object> stored = JsonSerializer.deSerializeObject(json, Map.class);
			// The identifier is read as a generic map first, then converted to its class.
			ConnectorIdentifier identifier = convert(stored.get("identifier"), ConnectorIdentifier.class);
			UserStoreConfigTemplate template = userStoreService.getUserStoreConfigTemplate(identifier);
			if (template == null) {
				// Raised when the connector is no longer installed; getAllUserStoreConfigs catches
				// it and leaves that store out.
				throw new UserStoreServiceException(Messages.getString("UserStoreManagerImpl.storenotexists"));
			}
			// The returned config begins as the template's defaults, overlaid below with the
			// stored values.
			UserStoreConfigImpl config = (UserStoreConfigImpl) template.getDefaultConfig();
			config.setUserStoreName((String) stored.get("name"));
			config.setDescription((String) stored.get("description"));
			// Only a stored true disables the store; a missing or false value leaves it enabled.
			config.setDisabled(Boolean.TRUE.equals(stored.get("disabled")));
			config.setLogonIdentifier((String) stored.get("logonIdentifier"));
			config.setOrganization((String) stored.get("organization"));
			Map<String, Object> props = (Map<String, Object>) stored.get("properties");
			// Walks the template's properties, not the stored ones: a stored setting the connector
			// lacks is dropped, and a template setting with nothing stored is set to null.
			config.getConfigProps().forEach((name, property) -> {
				Object value = props.get(name);
				if (property.isConfidential() && value != null) {
					value = getEncryptor().decrypt(value.toString());
				}
				property.setValue(value);
			});
			// Without a stored mapping or pool, the template's defaults stay in place.
			if (stored.get("mapping") != null) {
				config.setAttributeMapping(new AttributeMapping((Map<String, String>) stored.get("mapping")));
			}
			if (stored.get("pooling") != null) {
				config.setPoolingConfiguration(convert(stored.get("pooling"), PoolingConfigImpl.class));
			}
			return config;
		} catch (IOException e) {
			throw new UserStoreServiceException(e);
		}
	}

	private static <T> T convert(Object value, Class<T> type) throws IOException {
		// Serializing and parsing again turns the generic map from the JSON into the requested
		// class.
		return JsonSerializer.deSerializeObject(JsonSerializer.serializeObject(value), type);
	}

	private Encryptor getEncryptor() {
		return userStoreService.getSecurityConfig().getEncryptor();
	}
}
