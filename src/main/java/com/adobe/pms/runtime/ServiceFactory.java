/*
 * Keeps one ConfigService, AuthService and MultiCastService for the monitor, each created on first
 * request. Every getter is static synchronized on the class, so concurrent first calls still
 * create only one instance. The getters also wait on one another, even for different services.
 */
package com.adobe.pms.runtime;

import com.adobe.pms.config.ConfigService;
import com.adobe.pms.discovery.MultiCastService;
import com.adobe.pms.security.AuthService;

/**
 * Holds the monitor's services; each is made on first use.
 */
public class ServiceFactory {
	private static ConfigService configService;
	private static AuthService authService;
	private static MultiCastService multiCastService;

	private ServiceFactory() {
	}

	public static synchronized ConfigService getConfigService() {
		if (configService == null) {
			configService = new ConfigService();
		}
		return configService;
	}

	public static synchronized AuthService getAuthService() {
		if (authService == null) {
			authService = new AuthService();
		}
		return authService;
	}

	public static synchronized MultiCastService getMultiCastService() {
		if (multiCastService == null) {
			multiCastService = new MultiCastService();
		}
		return multiCastService;
	}
}
