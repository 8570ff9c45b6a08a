/*
 * Plain holder of an API's portal texts: title, description, terms and logo. Jackson fills it from
 * JSON and ignores unknown properties.
 */
package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What the portal shows about an API: title, description, terms of service and logo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiInfo {

    /**
     * No defaults are set, so each field stays null when the JSON leaves it out.
     */
    private String title;
    private String description;
    private String terms;
    private String logo;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
