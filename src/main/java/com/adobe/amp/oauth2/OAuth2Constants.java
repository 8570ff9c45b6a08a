package com.adobe.amp.oauth2;

import java.util.Arrays;
import java.util.List;

/**
 * Constants used by the OAuth2 code base (server and clients)
 */

public class OAuth2Constants {
    
    
    // public fields.
    public static final String USER_STORE_AUTH_TYPE = "userstore";

    public static final String USER_STORE_NAME = "storename";

    public static final String SAML_AUTH_TYPE = "saml";

    public static final String CONFIDENTIAL_CLIENT = "confidential";

    /**
     * Arrays.asList gives a fixed-size list shared by every caller: add and remove throw
     * UnsupportedOperationException, but set would change it for everyone, so treat it as
     * read-only.
     */
    public static final List<String> OAUTH2_ALL_GRANT_TYPES = Arrays
            .asList("client_credentials",
                    "password",
                    "authorization_code",
                    "implicit");

    /**
     * These two start with a slash; OAUTH2_SELF_SERVICE_PATH below does not.
     */
    public static final String OAUTH2_AUTH_ENDPOINT_PATH = "/auth";
    public static final String OAUTH2_TOKEN_ENDPOINT_PATH = "/token";

    // root path for all authentication self service endpoints
    public static final String OAUTH2_SELF_SERVICE_PATH = "auth/self";

    // path params
    public static final String LOGON_ID_PATH_PARAM = "logonId";
    public static final String CLIENT_ID_PATH_PARAM = "clientId";

    // path params in character form, so that they can be used in annotations.
    public static final String LOGON_ID_PATH = "{" + LOGON_ID_PATH_PARAM + "}";
    /**
     * Built only from constants, so the results are compile-time constants that annotations
     * accept. For example, CLIENT_ID_PATH is "{clientId}".
     */
    public static final String CLIENT_ID_PATH = "{" + CLIENT_ID_PATH_PARAM
            + "}";

    // root path for OAuth related endpoints for a user.
    public static final String OAUTH2_SELF_APPS_PATH = LOGON_ID_PATH + "/apps";

    /**
     * For example, this is "{logonId}/logout", and OAUTH2_SELF_REVOKE_APP_PATH is
     * "{logonId}/revoke/{clientId}".
     */
    public static final String OAUTH2_SELF_LOGOUT_PATH = LOGON_ID_PATH
            + "/logout";

    // root path for profile for a user.
    public static final String OAUTH2_SELF_PROFILE_PATH = LOGON_ID_PATH
            + "/profile";

    // revoke access for an app
    public static final String OAUTH2_SELF_REVOKE_APP_PATH = LOGON_ID_PATH
            + "/revoke/" + CLIENT_ID_PATH;

    // request attributes
    public static final String USER_INFO_REQUEST_ATTRIBUTE = "userInfo";

    // custom request attributes
    public static final String SESSION_REQUEST_ATTRIBUTE = "session";

    // custom request parameters
    public static final String CSRF_TOKEN_PARAM = "session_authenticity_token";

    // response_type parameter
    public static final String RESPONSE_TYPE = "response_type";
    
    public static final String INVALID_TOKEN = "invalid_token";

    public static final String API_NAME = "__apimapiname";
    public static final String VERSION = "__apimversion";
    public static final String ORGANIZATION = "__apimorg";
}
