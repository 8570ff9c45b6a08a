package com.adobe.amp.spi.userstore;

import java.util.Map;

/**
 * Where user-store settings are kept, by organization and store id.
 */
public interface UserStoreConfigDAO {

	/**
	 * Every stored configuration, by store id.
	 */
	Map<String, UserStoreConfig> getAllUserStoreConfigs();

	UserStoreConfig getUserStoreConfig(String organization, String storeId);

	void saveUserStore(UserStoreConfig config, String storeId);

	void removeUserStore(String organization, String storeId);
}
