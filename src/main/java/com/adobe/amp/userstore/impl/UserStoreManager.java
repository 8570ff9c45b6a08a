package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.PortalUserStore;
import com.adobe.amp.spi.userstore.ReadOnlyUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;

import java.util.List;
import java.util.Map;

/**
 * Keeps the configured user stores and the portal user store, by store id.
 */
public interface UserStoreManager {

	ReadOnlyUserStore getUserStore(String storeId);

	UserStoreConfig getUserStoreConfig(String storeId);

	void TestUserStore(String storeId) throws UserStoreServiceException;

	PortalUserStore getPortalUserStore();

	PortalUserStore getPortalUserStore(String organizationName);

	void setPortalUserStore(UserStoreConfig portalStoreConfig) throws UserStoreServiceException;

	void reloadUserStore(String organization, String storeId) throws UserStoreServiceException;

	ReadOnlyUserStore getUserStoreByLogonIdentifier(String logonIdentifier);

	ReadOnlyUserStore getUserStoreByLogonIdentifier(String organization, String logonIdentifier);

	ReadOnlyUserStore addUserStore(UserStoreConfig configToAdd) throws UserStoreServiceException;

	boolean updateUserStore(UserStoreConfig configToUpdate, String storeId) throws UserStoreServiceException;

	boolean deleteUserStore(String organization, String storeId) throws UserStoreServiceException;

	Map<String, ReadOnlyUserStore> getAllUserStores();

	List<UserStorePair> getUserStores(String organization);

	void saveAllUserStores() throws UserStoreServiceException;
}
