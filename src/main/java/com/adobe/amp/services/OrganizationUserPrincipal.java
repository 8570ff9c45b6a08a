package com.adobe.amp.services;

import java.security.Principal;

/**
 * The signed-in portal user with the organization the account belongs to.
 */
public class OrganizationUserPrincipal implements Principal {
    private final String name;
    private final String organization;

    public OrganizationUserPrincipal(String name, String organization) {
        this.name = name;
        this.organization = organization;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }
}
