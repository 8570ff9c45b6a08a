/*
 * A role bean with id, name and description; Jackson leaves null fields out when writing and
 * ignores unknown properties when reading.
 */
package com.adobe.amp.spi.userstore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A role (group) of a user store.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRole {

    private String uniqueId;
    private String name;
    private String description;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Leaves out the description, so log output shows only the id and name; a missing field
        // prints as null.
        return "UserRole [uniqueId=" + uniqueId + ", name=" + name + "]";
    }
}
