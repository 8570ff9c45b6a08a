package com.adobe.amp;

import com.adobe.amp.spi.core.ResourceConfigService;

/**
 * The login strategy named by core/login-strategy in config.xml: "domain" takes the credential for
 * an organization's domain; any other value, or none, for the organization's name.
 */
public class UserLoginStrategyFactory {
    public static final String DOMAIN = "domain";

    private UserLoginStrategyFactory() {
    }

    public static UserLoginStrategy getLoginStrategy(String strategy, ResourceConfigService resourceConfigService) {
        if (DOMAIN.equalsIgnoreCase(strategy)) {
            return domain -> domain == null ? null : resourceConfigService.getOrganizationFromDomain(domain);
        }
        return organization -> organization;
    }
}
