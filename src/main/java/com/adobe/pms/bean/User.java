/*
 * A Jackson bean for a monitor user, with unknown JSON fields ignored. The no-argument constructor
 * serves deserialization and the full constructor builds a user in code.
 */
package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A monitor user as stored in users/details/<username>; the password is a BCrypt hash.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
	private String username;
	/**
	 * Held as a char array instead of a String; Jackson reads and writes it as a JSON string.
	 */
	private char[] password;
	private List<String> rolesAllowed;
	/**
	 * The field and its getter both carry this name because Jackson would otherwise derive
	 * clientCertAuthEnabled from the is-getter, and the JSON key would lose its is prefix.
	 */
	@JsonProperty("isClientCertAuthEnabled")
	private boolean isClientCertAuthEnabled;
	private boolean enabled;
	/**
	 * The full constructor does not set theme, so it stays null until setTheme or deserialization
	 * fills it.
	 */
	private String theme;

	public User() {
	}

	public User(String username, char[] password, List<String> rolesAllowed, boolean isClientCertAuthEnabled,
			boolean enabled) {
		this.username = username;
		this.password = password;
		this.rolesAllowed = rolesAllowed;
		this.isClientCertAuthEnabled = isClientCertAuthEnabled;
		this.enabled = enabled;
	}

	public String getUsername() {
		return username;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public List<String> getRolesAllowed() {
		return rolesAllowed;
	}

	@JsonProperty("isClientCertAuthEnabled")
	public boolean isClientCertAuthEnabled() {
		return isClientCertAuthEnabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}
}
