/*
 * An immutable holder for the proxy host, port and credentials. The constructor sets them once and
 * the getters read them back.
 */
package com.adobe.pms.bean;

/**
 * The proxy the update downloads go through.
 */
public class ProxyInfo {
	private final String host;
	private final int port;
	private final String username;
	private final String password;

	public ProxyInfo(String host, int port, String username, String password) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
