package com.adobe.amp.spi.security;

import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.List;

/**
 * A signed-in portal or OAuth user, kept by an AMPSessionManager under its id.
 */
public interface AMPSession {

	String getId();

	UserAccount getAccount();

	List<String> getUserRoles();

	default boolean hasRole(String role) {
		List<String> roles = getUserRoles();
		return roles != null && roles.contains(role);
	}
}
