package com.adobe.amp.spi.models.api;

import com.adobe.amp.spi.userstore.model.UserRole;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An OAuth2 scope of an API, and the user store roles it needs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiScope {

    private String name;
    private String userstore;
    private List<UserRole> roles;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The user store whose roles the scope names.
     */
    public String getUserstore() {
        return userstore;
    }

    public void setUserstore(String userstore) {
        this.userstore = userstore;
    }

    public List<UserRole> getRoles() {
        return roles;
    }

    public void setRoles(List<UserRole> roles) {
        this.roles = roles;
    }
}
