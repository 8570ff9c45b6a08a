/*
 * One backend URL of an API with its load-balancing weight and whether chunked transfer encoding
 * may be used toward it, bound from JSON with unknown properties ignored.
 */
package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A backend URL of an API, with its share of the load-balanced calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiEndpoint {

    private String url;
    /**
     * Defaults to 1 when the JSON omits weight; chunked encoding defaults to false.
     */
    private int weight = 1;
    private boolean chunkedEncodingAllowed;

    /**
     * Lets Jackson create the object before it calls the setters.
     */
    public ApiEndpoint() {
    }

    public ApiEndpoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isChunkedEncodingAllowed() {
        return chunkedEncodingAllowed;
    }

    public void setChunkedEncodingAllowed(boolean chunkedEncodingAllowed) {
        this.chunkedEncodingAllowed = chunkedEncodingAllowed;
    }
}
