package com.adobe.amp.spi.security;

/**
 * Where a session manager keeps its sessions, how long they live (in seconds) and the cookie that
 * carries their id.
 */
public class SessionSettings {

	private final String redisPrefix;
	private String redisActiveSessionsKey;
	private int sessionLifetime;
	private String cookieName;

	public SessionSettings(String redisPrefix) {
		this.redisPrefix = redisPrefix;
	}

	public String getRedisPrefix() {
		return redisPrefix;
	}

	public String getRedisActiveSessionsKey() {
		return redisActiveSessionsKey;
	}

	public void setRedisActiveSessionsKey(String redisActiveSessionsKey) {
		this.redisActiveSessionsKey = redisActiveSessionsKey;
	}

	public int getSessionLifetime() {
		return sessionLifetime;
	}

	public void setSessionLifetime(int sessionLifetime) {
		this.sessionLifetime = sessionLifetime;
	}

	public String getCookieName() {
		return cookieName;
	}

	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}
}
