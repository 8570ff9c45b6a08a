package com.adobe.amp.spi.userstore;

import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.UserAccount;

/**
 * A user store that also creates, changes and deletes accounts.
 */
public interface ReadWriteUserStore extends ReadOnlyUserStore {

	/**
	 * @return the unique id of the new account
	 */
	String addUser(UserAccount userAccount) throws UserAccountException;

	/**
	 * @return the unique id of the account
	 */
	String updateUser(UserAccount userAccount) throws UserAccountException;

	boolean deleteUser(String uniqueId) throws UserAccountException;

	/**
	 * Sets the new password after the old one has authenticated the user.
	 */
	boolean changePassword(String userName, String oldPassword, String newPassword) throws UserAccountException;

	boolean changePassword(String uniqueId, String newPassword) throws UserAccountException;
}
