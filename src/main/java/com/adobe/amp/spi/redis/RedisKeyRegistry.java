/*
 * Maps logical key names to default Redis key prefixes, and also holds other fixed key strings for
 * stored data. Each name and its _DEFAULT partner are put into a static map when the class
 * initializes, and getRedisPrefix looks a prefix up by name. Constants without a _DEFAULT partner,
 * such as the role, index, cluster and SOAP keys, are not in the map and are used by value
 * directly. The map is filled only during class initialization and only read afterwards, so
 * lookups need no locking.
 */
package com.adobe.amp.spi.redis;

import java.util.HashMap;
import java.util.Map;

public class RedisKeyRegistry {



    /**
     * Each pair couples a lookup name, which is passed to getRedisPrefix, with the key text it
     * resolves to. Values ending in ':' act as namespaces when an id is concatenated after them:
     * for example "userstore:" + "abc" gives "userstore:abc".
     */
    public static final String USERSTORECONFIG = "userStoreConfig";
    public static final String USERSTORECONFIG_DEFAULT = "userstore:";

    public static final String DEFAULT_ADMIN = "defaultAdmin";
    /**
     * This value has no trailing colon, so it names one complete key rather than a prefix.
     */
    public static final String DEFAULT_ADMIN_DEFAULT = "user:default:admin";

    /**
     * "oauth2:client:" is also the start of the three client mapping prefixes below, so a glob
     * such as "oauth2:client:*" passed to getKeys matches keys under all four.
     */
    public static final String OAUTH2CLIENT = "oauth2Client";
    public static final String OAUTH2CLIENT_DEFAULT = "oauth2:client:";

    /**
     * "oauth2:at:ttl" sits inside the "oauth2:at:" access-token namespace, as do the
     * "oauth2:at:rt:" mapping keys, so a scan over "oauth2:at:*" returns all of them and not only
     * access tokens; "oauth2:rt:at:" nests under "oauth2:rt:" the same way.
     */
    public static final String DEFAULTACCESSTOKENLIFETIME = "accessTokenLifeTime";
    public static final String DEFAULTACCESSTOKENLIFETIME_DEFAULT = "oauth2:at:ttl";

    public static final String DEFAULTREFRESHTOKENLIFETIME = "refreshTokenLifeTime";
    public static final String DEFAULTREFRESHTOKENLIFETIME_DEFAULT = "refreshTokenLifeTime";

    public static final String ACCESSTOKEN = "accessToken";
    public static final String ACCESSTOKEN_DEFAULT = "oauth2:at:";

    public static final String REFRESHTOKEN = "refreshToken";
    public static final String REFRESHTOKEN_DEFAULT = "oauth2:rt:";

    public static final String ATRTMAPPING = "accessTokenMapping";
    public static final String ATRTMAPPING_DEFAULT = "oauth2:at:rt:";

    public static final String RTATMAPPING = "refreshTokenMapping";
    public static final String RTATMAPPING_DEFAULT = "oauth2:rt:at:";

    public static final String CLIENTACCESSTOKENMAPPING = "clientAccessTokenMapping";
    public static final String CLIENTACCESSTOKENMAPPING_DEFAULT = "oauth2:client:at:";

    public static final String CLIENTREFRESHTOKENMAPPING = "clientRefreshTokenMapping";
    public static final String CLIENTREFRESHTOKENMAPPING_DEFAULT = "oauth2:client:rt:";

    public static final String CLIENTAUTHCODEMAPPING = "clientAuthcodeMapping";
    public static final String CLIENTAUTHCODEMAPPING_DEFAULT = "oauth2:client:code:";

    public static final String USERACCESSTOKENMAPPING = "userAccessTokenMapping";
    public static final String USERACCESSTOKENMAPPING_DEFAULT = "oauth2:user:at:";

    public static final String USERREFRESHTOKENMAPPING = "userRefreshTokenMapping";
    public static final String USERREFRESHTOKENMAPPING_DEFAULT = "oauth2:user:rt:";

    /**
     * Lookups are case-sensitive HashMap gets, so "codeGrant" would return null where "codegrant"
     * returns "oauth2:code:".
     */
    public static final String CODEGRANT = "codegrant";
    public static final String CODEGRANT_DEFAULT = "oauth2:code:";

    public static final String APIMETADATA = "apiMetaData";
    public static final String APIMETADATA_DEFAULT = "config:metadata:";

    public static final String APIMETADATA_LOGO = "apiMetaDataLogo";
    public static final String APIMETADATA_LOGO_DEFAULT = "config:apimetadata:logo";

    public static final String ALL_APIMETADATA = "apis";
    public static final String ALL_APIMETADATA_DEFAULT = "config:apis:";

    public static final String APIUSER = "apiUser";
    public static final String APIUSER_DEFAULT = "config:user:";

    /**
     * These three values begin with ':' and so work as suffixes. For example, concatenating
     * "config:user:" + "42" + ":profile" gives "config:user:42:profile".
     */
    public static final String APIUSERPROFILE = "apiUserProfile";
    public static final String APIUSERPROFILE_DEFAULT = ":profile";

    public static final String APIUSERAPPLICATIONS = "apiUserApplications";
    public static final String APIUSERAPPLICATIONS_DEFAULT = ":applications";

    public static final String APIUSERAPPLICATIONSUBSCRIPTIONS = "apiUserApplicationSubscriptions";
    public static final String APIUSERAPPLICATIONSUBSCRIPTIONS_DEFAULT = ":subscriptions";


    /**
     * Per-session entries use a colon-terminated prefix, while the active-sessions value is a
     * single fixed key with no trailing colon; the OAuth session pair below follows the same
     * split.
     */
    public static final String PORTAL_SESSION = "portalSession";
    public static final String PORTAL_SESSION_DEFAULT = "portal:session:";

    public static final String PORTAL_ACTIVE_SESSIONS = "portalActiveSessions";
    public static final String PORTAL_ACTIVE_SESSIONS_DEFAULT = "portal:sessions:active";

    public static final String OAUTH_SESSION = "oauthSession";
    public static final String OAUTH_SESSION_DEFAULT = "oauth2:session:";

    public static final String OAUTH_ACTIVE_SESSIONS = "oauthActiveSessions";
    public static final String OAUTH_ACTIVE_SESSIONS_DEFAULT = "oauth2:sessions:active";

    public static final String OAUTH2_APPROVAL  = "oAuth2Approval";
    public static final String OAUTH2_APPROVAL_DEFAULT = "oauth2:approve:";

    public static final String OAUTH2_APPROVED_APPS = "oauth2UserApps";
    public static final String OAUTH2_APPROVED_APPS_DEFAULT = "oauth2:user:apps";

    public static final String SECURITY_SETTINGS = "securitySettings";
    public static final String SECURITY_SETTINGS_DEFAULT = "security:settings";

    public static final String SAML_SP_CERTS = "serviceProviderKeys";
    public static final String SAML_SP_CERTS_DEFAULT = "oauth2:saml:sp:keys";

    public static final String SAML_MSG_STORE = "samlMessageKey";
    public static final String SAML_MSG_STORE_DEFAULT = "oauth2:saml:msg:";

    public static final String USER_PWD_RESET = "resetPassword";
    public static final String USER_PWD_RESET_DEFAULT = "user:resetcode:";

    /**
     * These suffix strings have no registry entry, so getRedisPrefix returns null for them and
     * they must be used by value.
     */
    public static final String NOTIFICATIONS = ":notifications";
    public static final String NOTIFICATION_SETTINGS = ":notificationSettings";



    /**
     * These are not registered. Concatenating them gives keys such as SYSTEM + ADMIN_ROLE_KEY =
     * "system:admins".
     */
    public static final String SYSTEM = "system";
    public static final String PUBLISHER_ROLE_KEY = ":publishers";
    public static final String ADMIN_ROLE_KEY = ":admins";
    public static final String CONSUMER_ROLE_KEY = ":consumers";

    public static final String USER_KEYSTORE = "userKeystore";
    public static final String USER_KEYSTORE_DEFAULT = "user:keystore:";

    public static final String USER_POLICIES = "userPolicies";
    public static final String USER_POLICIES_DEFAULT = "user:policies:";

    /**
     * This string is itself the prefix, not a lookup name, and getRedisPrefix returns null for it.
     */
    public static final String RATE_LIMIT_KEY = "ratelimit:";

    /**
     * These are fixed keys with no registry entry. USER and USER_ROLES end in ':' so an id can
     * follow, while the two index keys are complete.
     */
    public static final String USER_ID = "user:index:id";
    public static final String USER_EMAIL = "user:index:email";
    public static final String USER = "user:";
    public static final String USER_ROLES = "user:roles:";

    public static final String ROLE_ADMIN = "role:users:administrator";
    public static final String ROLE_PUBLISHER = "role:users:publisher";
    public static final String ROLE_SUBSCRIBER = "role:users:subscriber";
    public static final String ROLE_PARTNER = "role:users:partner";

    public static final String CLUSTER = "cluster:nodes";

    //SOAP TO REST CONSTANTS
    public static final String SOAP_TO_REST_SERVICE_PREFIX = "soap:";
    /**
     * Both keys start with SOAP_TO_REST_SERVICE_PREFIX, so a "soap:*" scan matches them. That scan
     * does not match "soapproxy:apis", because the fifth character there is 'p', not ':'.
     */
    public static final String SOAP_TO_REST_SERVICE_SET = "soap:SoapToRest";
    public static final String SOAP_TO_REST_SERVICE_WSDLS = "soap:wsdlUrl";

    //SOAP PROXY
    public static final String SOAP_PROXY_PREFIX = "soapproxy:";
    public static final String SOAP_PROXY_APIS = "soapproxy:apis";


    /**
     * Maps each lookup name to its default prefix and is written only by the static block below.
     * HashMap.put replaces an existing entry, so registering the same name twice would silently
     * keep only the later prefix.
     */
    private static Map<String, String> registry = new HashMap<>();

    static {
        registry.put(USERSTORECONFIG, USERSTORECONFIG_DEFAULT);
        registry.put(DEFAULT_ADMIN, DEFAULT_ADMIN_DEFAULT);
        registry.put(OAUTH2CLIENT, OAUTH2CLIENT_DEFAULT);
        registry.put(DEFAULTACCESSTOKENLIFETIME, DEFAULTACCESSTOKENLIFETIME_DEFAULT);
        registry.put(DEFAULTREFRESHTOKENLIFETIME, DEFAULTREFRESHTOKENLIFETIME_DEFAULT);
        registry.put(ACCESSTOKEN, ACCESSTOKEN_DEFAULT);
        registry.put(REFRESHTOKEN, REFRESHTOKEN_DEFAULT);
        registry.put(ATRTMAPPING, ATRTMAPPING_DEFAULT);
        registry.put(RTATMAPPING, RTATMAPPING_DEFAULT);
        registry.put(CODEGRANT, CODEGRANT_DEFAULT);
        registry.put(CLIENTACCESSTOKENMAPPING, CLIENTACCESSTOKENMAPPING_DEFAULT);
        registry.put(CLIENTREFRESHTOKENMAPPING, CLIENTREFRESHTOKENMAPPING_DEFAULT);
        registry.put(USERACCESSTOKENMAPPING, USERACCESSTOKENMAPPING_DEFAULT);
        registry.put(USERREFRESHTOKENMAPPING, USERREFRESHTOKENMAPPING_DEFAULT);
        registry.put(CLIENTAUTHCODEMAPPING, CLIENTAUTHCODEMAPPING_DEFAULT);
        registry.put(APIMETADATA, APIMETADATA_DEFAULT);
        registry.put(ALL_APIMETADATA, ALL_APIMETADATA_DEFAULT);
        registry.put(APIMETADATA_LOGO, APIMETADATA_LOGO_DEFAULT);

        registry.put(APIUSER, APIUSER_DEFAULT);
        registry.put(APIUSERPROFILE, APIUSERPROFILE_DEFAULT);
        registry.put(APIUSERAPPLICATIONS, APIUSERAPPLICATIONS_DEFAULT);
        registry.put(APIUSERAPPLICATIONSUBSCRIPTIONS, APIUSERAPPLICATIONSUBSCRIPTIONS_DEFAULT);
        registry.put(PORTAL_SESSION, PORTAL_SESSION_DEFAULT);
        registry.put(PORTAL_ACTIVE_SESSIONS, PORTAL_ACTIVE_SESSIONS_DEFAULT);
        registry.put(OAUTH_SESSION, OAUTH_SESSION_DEFAULT);
        registry.put(OAUTH_ACTIVE_SESSIONS, OAUTH_ACTIVE_SESSIONS_DEFAULT);
        registry.put(SECURITY_SETTINGS, SECURITY_SETTINGS_DEFAULT);
        registry.put(USER_PWD_RESET, USER_PWD_RESET_DEFAULT);
        registry.put(OAUTH2_APPROVAL, OAUTH2_APPROVAL_DEFAULT);
        registry.put(OAUTH2_APPROVED_APPS, OAUTH2_APPROVED_APPS_DEFAULT);
        registry.put(SAML_SP_CERTS, SAML_SP_CERTS_DEFAULT);
        registry.put(SAML_MSG_STORE, SAML_MSG_STORE_DEFAULT);
        registry.put(USER_KEYSTORE, USER_KEYSTORE_DEFAULT);
        registry.put(USER_POLICIES, USER_POLICIES_DEFAULT);

    }

    /**
     * Returns the registered prefix, or null for any name not put in the static block, including
     * null and the constants without a _DEFAULT partner. For example, getRedisPrefix(ACCESSTOKEN)
     * gives "oauth2:at:" while getRedisPrefix(SYSTEM) gives null.
     */
    public static String getRedisPrefix(String registryKey) {
        return registry.get(registryKey);
    }



}
