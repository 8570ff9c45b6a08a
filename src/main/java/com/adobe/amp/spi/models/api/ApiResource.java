package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A resource of an API: its path under the API's context and the paths with their operations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResource {

    private String resourcePath;
    private String mapedname;
    private List<Apis> apis;

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getMapedname() {
        return mapedname;
    }

    public void setMapedname(String mapedname) {
        this.mapedname = mapedname;
    }

    public List<Apis> getApis() {
        return apis;
    }

    public void setApis(List<Apis> apis) {
        this.apis = apis;
    }
}
