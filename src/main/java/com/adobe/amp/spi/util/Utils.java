package com.adobe.amp.spi.util;

import com.adobe.amp.spi.web.CoreConfig;
import com.adobe.amp.spi.web.ListenerServerDetails;

public class Utils {

	private Utils() {
	}

	/**
	 * Same as getPortalBaseURL(coreConfig, false).
	 */
	public static String getPortalBaseURL(CoreConfig coreConfig) {
		return getPortalBaseURL(coreConfig, false);
	}

	/**
	 * The portal's base URL, always ending in "/". A configured domain URL is used as is;
	 * otherwise the URL is built from the resolved host and the listener port. With preferHttps
	 * the HTTPS listener is used whenever it is enabled, else only when plain HTTP is off.
	 */
	public static String getPortalBaseURL(CoreConfig coreConfig, boolean preferHttps) {
		ListenerServerDetails portal = coreConfig.getPortalServerDetails();
		String base = portal.getDomainUrl();
		if (base == null || base.trim().isEmpty()) {
			boolean https = portal.isHttpsPortEnabled() && (preferHttps || !coreConfig.isPortalHttpEnabled());
			base = (https ? "https://" : "http://") + coreConfig.getResolvedHost() + ":"
					+ (https ? portal.getHttpsPort() : coreConfig.getPortalHttpPort());
		}
		String contextPath = coreConfig.getPortalContextPath();
		contextPath = contextPath == null ? "" : contextPath.replaceAll("^/+|/+$", "");
		return base.trim().replaceAll("/+$", "") + "/" + (contextPath.isEmpty() ? "" : contextPath + "/");
	}

	/**
	 * A byte count as text, such as "1.5 kB" (SI, powers of 1000) or "1.5 KiB" (powers of 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
