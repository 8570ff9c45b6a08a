/*
 * Extends the read-write user store with portal account operations: separate searches for internal
 * and external users, a forgot-password and token-based reset pair, enabling or disabling
 * accounts, and generation and lookup of tryout client keys. It also holds a RedisService set
 * through setRedisClient and returned by getRedisService.
 */
package com.adobe.amp.spi.userstore;

import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.model.PagedSearchFilter;
import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.List;

public interface PortalUserStore extends ReadWriteUserStore{

    /**
     * The Java literal is a single backslash character, written doubled only as the string escape.
     */
    public static final String LOGON_DELIMITER = "\\";
    
    List<UserAccount> searchAllInternalUsers(PagedSearchFilter setting, String connectorIdentifier) throws UserAccountException;

    List<UserAccount> searchAllExternalUsers(PagedSearchFilter setting, String connectorIdentifier, String userstoreName) throws UserAccountException;

    UserAccount getExternalUser(String userId) throws UserAccountException;

    PortalUserAccount getInternalUser(String userId) throws UserAccountException;

    String forgotPassword(String emailId) throws UserAccountException;

    PortalUserAccount resetPassword(String password, String token) throws UserAccountException;

    void setRedisClient(RedisService redisClient);
    
    RedisService getRedisService();
	
	void changeStatus(boolean status, String userId) throws UserAccountException;
	
	List<PortalUserAccount> getAllUsers() throws UserAccountException;
	
	String generatePublisherTryOutKey(String userId) throws UserAccountException;
	
	String generateTryOutClientId(String userId) throws UserAccountException;
	
	
	String generateTryOutClientSecret(String userId) throws UserAccountException;
	
	List<String> generateAllTryOutKeys(String userId) throws UserAccountException;
	
	PortalUserAccount getUserByTryoutClientId(String clientId) throws UserAccountException;
	
	/**
	 * Returns a boxed Boolean, so a caller that unboxes it directly throws NullPointerException if
	 * an implementation returns null.
	 */
	Boolean isFederatedOrUserStore(String emailId);
	
	boolean changePassword(String userId, String currentPassword, boolean performAuthenticate) throws UserAccountException;
}
