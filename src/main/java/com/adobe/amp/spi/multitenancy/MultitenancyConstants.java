package com.adobe.amp.spi.multitenancy;

/**
 * The default organization keeps the Redis keys it had before organizations existed; every other
 * organization's keys start with its own prefix.
 */
public class MultitenancyConstants {

	public static final String DEFAULT_ORGANIZATION = "default";

	private MultitenancyConstants() {
	}

	/**
	 * Null counts as the default organization.
	 */
	public static boolean isDefaultOrganization(String organization) {
		return organization == null || DEFAULT_ORGANIZATION.equalsIgnoreCase(organization);
	}

	/**
	 * Empty for the default organization, else "org:&lt;organization&gt;:".
	 */
	public static String getOrganizationPrefix(String organization) {
		return isDefaultOrganization(organization) ? "" : "org:" + organization + ":";
	}
}
