package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A parameter of an API operation: where it goes (paramType, such as "query" or "path"), its
 * data type and whether it is required.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiParameter {

    private String name;
    private String description;
    private boolean required;
    private String paramType;
    private String type;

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

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
