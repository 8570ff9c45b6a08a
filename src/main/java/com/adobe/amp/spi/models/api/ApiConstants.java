/*
 * Shared string constants, grouped by theme: access levels, result words, subscription states,
 * environments, security schemes, login sources, user-facing messages, endpoint kinds and
 * lifecycle stages. Two lists gather the permitted security schemes and lifecycle stages, so a
 * caller can check a value by membership.
 */
package com.adobe.amp.spi.models.api;

import java.util.Arrays;
import java.util.List;

public class ApiConstants {
    public static final String PUBLIC = "public";
    public static final String PARTNER = "partner";
    public static final String INTRANET = "intranet";

    public static final String ERROR = "error";
    public static final String SUCCESS = "success";

    public static final String SUBSCRIBED = "subscribed";
    public static final String WAITING = "waiting";
    /**
     * The value is "remove", not "removed", so compare against the constant rather than the name.
     */
    public static final String REMOVED = "remove";
    public static final String REVOKED = "revoked";
    public static final String UNAUTHORIZED = "unauthorized";

    public static final String PRODUCTION = "production";
    public static final String SANDBOX = "sandbox";

    public static final String SECRET = "secret";

    // API Security types
    public static final String NONE = "none";
    public static final String BASIC = "basicAuth";
    public static final String API_KEY = "apiKey";
    public static final String OAUTH_2 = "oauth2";

    // Tryout plan
    public static final String TRYOUTPLAN = "TRY OUT";

    public static final String USERSTORE_AUTH_TYPE = "userstore";
    public static final String SAML_AUTH_TYPE = "saml";

    // ERROR STRINGS
    public static final String TRYOUT_NOT_ALLOWED = "Try out is not allowed. Please subscribe to comsume this API";
    public static final String ALREADY_SUBSCRIBED = "You are already subscribed to this API with this application";

    // Endpoint types
    public static final String LOAD_BALANCER_ENDPOINT_TYPE = "loadbalancer";
    public static final String FAILOVER_ENDPOINT_TYPE = "failover";
    /**
     * Same text as SANDBOX, so a bare string cannot tell these two apart.
     */
    public static final String SANDBOX_ENDPOINT_TYPE = "sandbox";

    public static final String LIFECYCLE_DRAFT = "draft";
    public static final String LIFECYCLE_PUBLISHED = "published";
    public static final String LIFECYCLE_DEPRECATED = "deprecated";
    public static final String LIFECYCLE_RETIRED = "retired";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> ALLOWED_AUTHENTICATIONS =
            Arrays.asList(NONE, API_KEY, OAUTH_2, BASIC);

    /**
     * Listed in order from draft to retired.
     */
    public static final List<String> ALLOWED_LIFECYCLES = Arrays.asList(
                LIFECYCLE_DRAFT, LIFECYCLE_PUBLISHED, LIFECYCLE_DEPRECATED, LIFECYCLE_RETIRED);
}
