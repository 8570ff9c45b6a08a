package com.adobe.amp.spi.security;

import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.List;

public interface AMPSessionManager {

	/**
	 * Null when no live session has this id.
	 */
	AMPSession getSession(String sessionId);

	AMPSession getNewSession(UserAccount account);

	void removeSession(String sessionId);

	List<AMPSession> getAllActiveSessions();

	SessionSettings getSessionSettings();
}
