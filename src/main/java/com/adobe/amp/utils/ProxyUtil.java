package com.adobe.amp.utils;

import com.adobe.amp.spi.metrics.models.Role;

/**
 * Names of the per-user Elasticsearch objects behind analytics: the filtered alias over the
 * runtime metrics, and the index that holds the user's analytics UI configuration.
 */
public class ProxyUtil {

	/**
	 * The index of the analytics UI configuration that requests name; each user gets a copy.
	 */
	public static final String KIBANA_INDEX = ".kibana";

	private ProxyUtil() {
	}

	/**
	 * Index and alias names must be lower case. For example "Bob" as subscriber gives "bob_subscriber".
	 */
	public static String getAliasNameForUser(String user, Role role) {
		return (user + "_" + role.name()).toLowerCase();
	}

	/**
	 * For example "Bob" as subscriber gives ".kibana_bob_subscriber".
	 */
	public static String getIndexNameForUser(String user, Role role) {
		return KIBANA_INDEX + "_" + getAliasNameForUser(user, role);
	}
}
