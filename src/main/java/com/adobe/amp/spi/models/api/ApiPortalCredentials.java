/*
 * Sign-in body with user name, password and organization, bound by Jackson with unknown properties
 * ignored.
 */
package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of a portal sign-in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiPortalCredentials {

    /**
     * Every field has a getter and a setter, so Jackson both reads and writes all three.
     */
    private String username;
    private String password;
    private String organization;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
