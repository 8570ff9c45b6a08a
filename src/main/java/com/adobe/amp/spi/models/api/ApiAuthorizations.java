/*
 * Holds one optional slot for each authorization kind an API can offer: API key, OAuth2, basic and
 * none. Each slot is a subclass of Authorization that carries only a type string. A slot stays
 * null when the JSON leaves that kind out. Unknown JSON properties are ignored, so extra fields
 * from the portal do not fail binding.
 */
package com.adobe.amp.spi.models.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The authorization types an API offers to subscribers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiAuthorizations {

    private ApiKey apiKey;
    private Oauth2 oauth2;
    private BasicAuth basicAuth;
    private None none;

    public ApiKey getApiKey() {
        return apiKey;
    }

    public void setApiKey(ApiKey apiKey) {
        this.apiKey = apiKey;
    }

    public Oauth2 getOauth2() {
        return oauth2;
    }

    public void setOauth2(Oauth2 oauth2) {
        this.oauth2 = oauth2;
    }

    public BasicAuth getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(BasicAuth basicAuth) {
        this.basicAuth = basicAuth;
    }

    public None getNone() {
        return none;
    }

    public void setNone(None none) {
        this.none = none;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Authorization {

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * The four subclasses add no fields and differ only as Java types, so each slot keeps its own
     * declared type.
     */
    public static class ApiKey extends Authorization {
    }

    public static class Oauth2 extends Authorization {
    }

    public static class BasicAuth extends Authorization {
    }

    public static class None extends Authorization {
    }
}
