/*
 * One path of an API resource with the operations on it; ApiResource holds a list of these, and
 * unknown JSON properties are ignored.
 */
package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A path of an API resource and the operations on it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Apis {

    private String path;
    /**
     * Null, not an empty list, when the JSON omits operations.
     */
    private List<ApiOperation> operations;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<ApiOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<ApiOperation> operations) {
        this.operations = operations;
    }
}
