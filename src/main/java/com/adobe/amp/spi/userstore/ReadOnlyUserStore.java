/*
 * Read-only contract every user store meets: user and role lookups and searches, credential
 * authentication, a connectivity test, and the store's config, name, id, disabled flag and logon
 * identifier.
 */
package com.adobe.amp.spi.userstore;

import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.SearchFilter;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.userstore.model.UserRole;

import java.util.List;

public interface ReadOnlyUserStore {

	List<UserAccount> searchUsers(SearchFilter setting) throws UserAccountException;

	UserAccount getUser(String uniqueId) throws UserAccountException;

	UserAccount getUser(String uniqueId, boolean fetchRolesFlag) throws UserAccountException;

	List<UserRole> getUserRoles(String uniqueId) throws UserAccountException;

	String AuthenticateUser(String userName, String password) throws UserAccountException, UserStoreServiceException;

	public List<UserRole> searchRoles(SearchFilter setting) throws UserAccountException;

	/**
	 * By default this delegates to searchRoles with the same filter, so unless a store overrides
	 * it both calls give the same result.
	 */
	public default List<UserRole> searchRolesByName(SearchFilter settings) throws UserAccountException {
		return searchRoles(settings);
	}

    List<UserAccount> getRoleUsers(String roleId) throws UserAccountException;

    public String getUserStoreName();

    public UserStoreConfig getUserStoreConfig();

    void test() throws UserStoreServiceException;

    boolean isDisabled();

    String getLogonIdentifier();
	
    public String getId();
}
