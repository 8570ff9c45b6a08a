package com.adobe.amp.spi.models.api;

import com.adobe.amp.spi.core.ResponseHeader;
import com.adobe.amp.spi.core.ResponseHeaderModification;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiCORSConfig {

    /**
     * Until a setter runs, these fields point at the shared static default sets themselves, not
     * copies.
     */
    private boolean isAnyOriginAllowed = true;
    private Set<String> allowedOrigins = DEFAULT_ALLOWED_ORIGINS;
    private Set<String> allowedHttpMethods = DEFAULT_ALLOWED_HTTP_METHODS;
    private Set<String> allowedHttpHeaders = DEFAULT_ALLOWED_HTTP_HEADERS;
    private Set<String> allowedExposeHeaders = new HashSet<>();
    private boolean withCredentials;
    private long preflightMaxAge = 600;

    /**
     * The expose-header values are filled only by their setter; the method and header strings
     * start joined from the default sets and are refreshed by the matching setters.
     */
    private String allowedExposeHeader;
    private ResponseHeader allowedExposeResponseHeader;
    private String allowedHttpHeader = String.join(",", DEFAULT_ALLOWED_HTTP_HEADERS);
    private String allowedHttpMethodsHeader = String.join(",", DEFAULT_ALLOWED_HTTP_METHODS);

    /**
     * checks if all origins are allowed.
     * @return true if allowed origins contain "*" else false.
     */
    public boolean isAnyOriginAllowed() {
        // Also true after construction or after setAllowedOrigins(null), not only when the set
        // holds "*".
        return isAnyOriginAllowed;
    }

    /**
     * get all allowed origins.
     * @return set of allowed origins
     */
    public Set<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    /**
     * sets allowed origins. if argument is null then it is initialized to DEFAULT_ALLOWED_ORIGINS and isAnyOriginAllowed is set to true.
     * if "*" is present in allowedOrigins collection then isAnyOriginAllowed is set to true.
     * @param allowedOrigins set of allowed origins
     */
    public void setAllowedOrigins(Set<String> allowedOrigins) {
        // A single "*" among named origins still allows any origin; null falls back to the
        // wildcard default.
        if (allowedOrigins != null) {
            if (allowedOrigins.contains("*")) {
                this.isAnyOriginAllowed = true;
            } else {
                this.isAnyOriginAllowed = false;
            }
            this.allowedOrigins = allowedOrigins;
        } else {
            this.allowedOrigins = DEFAULT_ALLOWED_ORIGINS;
            this.isAnyOriginAllowed = true;
        }
    }

    /**
     * get allowed HTTP methods
     * @return set of allowed http methods
     */
    public Set<String> getAllowedHttpMethods() {
        return allowedHttpMethods;
    }
    
    /**
     * returns allowed http methods as comma separated string
     * @return allowed HTTP methods as comma separated string
     */
    @JsonIgnore
    public String getAllowedHttpMethodHeader() {
        return allowedHttpMethodsHeader;
    }

    /**
     * sets allowed http methods. null or empty valued allowedHttpMethods will reset AllowedHttpMethodsHeader to null.
     * @param allowedHttpMethods set of allowed http methods
     */
    public void setAllowedHttpMethods(Set<String> allowedHttpMethods) {
        // The set is stored as given, even when null, while the joined header becomes null.
        this.allowedHttpMethods = allowedHttpMethods;
        if (allowedHttpMethods != null && allowedHttpMethods.size() > 0) {
            // HashSet order is unspecified, so {"GET","POST"} may join as "GET,POST" or
            // "POST,GET".
            allowedHttpMethodsHeader = String.join(",", allowedHttpMethods);
        } else {
            allowedHttpMethodsHeader = null;
        }
    }

    /**
     * returns http headers allowed by this policy object.
     * @return set of allowed http headers
     */
    public Set<String> getAllowedHttpHeaders() {
        return allowedHttpHeaders;
    }

    /**
     * returns allowed http headers as comma separated string
     * @return allowed HTTP headers as comma separated string
     */
    @JsonIgnore
    public String getAllowedHttpHeader() {
        return allowedHttpHeader;
    }

    /**
     * sets list of http headers allows by this policy object.
     * null or empty valued allowedHttpHeaders will reset allowedHttpHeader to null.
     * @param allowedHttpHeaders Set of Allowed HTTP Headers
     */
    public void setAllowedHttpHeaders(Set<String> allowedHttpHeaders) {
        this.allowedHttpHeaders = allowedHttpHeaders;
        if (allowedHttpHeaders != null && allowedHttpHeaders.size() > 0) {
            allowedHttpHeader = String.join(",", allowedHttpHeaders);
        } else {
            allowedHttpHeader = null;
        }
    }

    /**
     * returns http headers that can be exposed to CORS user agents.
     * @return set of allowed http headers
     */
    public Set<String> getAllowedExposeHeaders() {
        return allowedExposeHeaders;
    }

    /**
     * returns allowed http expose headers as comma separated string
     * @return allowedExposeHeader header as comma separated string
     */
    @JsonIgnore
    public String getAllowedExposeHeader() {
        return allowedExposeHeader;
    }

    /**
     * Kept out of JSON; it is derived by setAllowedExposeHeaders.
     */
    @JsonIgnore
    public ResponseHeader getAllowedExposeResponseHeader() {
        return allowedExposeResponseHeader;
    }

    /**
     * sets list of allowed http headers that can be exposed to the user agents.
     * null or empty valued allowedExposeHeaders will reset allowedExposeHeader, allowedExposeResponseHeader to null.
     * @param allowedExposeHeaders list of allowed expose headers
     */
    public void setAllowedExposeHeaders(Set<String> allowedExposeHeaders) {
        this.allowedExposeHeaders = allowedExposeHeaders;
        if (allowedExposeHeaders != null && allowedExposeHeaders.size() > 0) {
            allowedExposeHeader = String.join(",", allowedExposeHeaders);
            // OVERRIDE is passed so this header is built as one that replaces an existing value
            // rather than adding to it.
            allowedExposeResponseHeader = new ResponseHeader("Access-Control-Expose-Headers",
                    allowedExposeHeader, ResponseHeaderModification.OVERRIDE);
        } else {
            allowedExposeHeader = null;
            allowedExposeResponseHeader = null;
        }
    }

    /**
     * checks if user-agent should allow user credentials.
     * @return true if this policy object should return with allow credentials header else false.
     */
    public boolean isWithCredentials() {
        return withCredentials;
    }

    /**
     * sets if user agent should allow user credentials
     * @param withCredentials boolean indicating if user agent should allow credentials
     */
    public void setWithCredentials(boolean withCredentials) {
        this.withCredentials = withCredentials;
    }

    /**
     * returns preflight max age.
     * @return preflight max age
     */
    public long getPreflightMaxAge() {
        return preflightMaxAge;
    }

    /**
     * sets preflight max age. negative values are converted to equivalent positive number.
     * @param preflightMaxAge preflight max age
     */
    public void setPreflightMaxAge(long preflightMaxAge) {
        // For example, -300 becomes 300. Long.MIN_VALUE has no positive counterpart, so
        // multiplying by -1 leaves it unchanged.
        if (preflightMaxAge < 0) {
            preflightMaxAge = preflightMaxAge * -1;
        }
        this.preflightMaxAge = preflightMaxAge;
    }

    /**
     * Immutable, so no caller can add to the wildcard default through getAllowedOrigins().
     */
    public static final Set<String> DEFAULT_ALLOWED_ORIGINS = Collections.singleton("*");
    /**
     * A mutable HashSet that is shared by every instance still using the default.
     */
    public static final Set<String> DEFAULT_ALLOWED_HTTP_METHODS =
            new HashSet<>(Arrays.asList("GET", "POST", "HEAD", "OPTIONS"));
    /**
     * In seconds; it matches the literal used for the preflightMaxAge field.
     */
    public static final long DEFAULT_PREFLIGHT_MAXAGE = 600; // 10 mins
    public static final Set<String> DEFAULT_ALLOWED_HTTP_HEADERS =
            new HashSet<>(
                    Arrays.asList(
                        "Origin",
                        "Accept,X-Requested-With",
                        "Content-Type",
                        "Access-Control-Request-Method",
                        "Access-Control-Request-Headers",
                        "Authorization",
                        "Pragma",
                        "Content-Encoding",
                        "Cache-Control",
                        "If-Modified-Since"
                    ));
}
