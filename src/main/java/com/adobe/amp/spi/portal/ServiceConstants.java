/*
 * Holds the path fragments used in @Path annotations across the portal interfaces, plus role names
 * and a few other strings. Every field is a static final String built from literals or other
 * constants, so each is a compile-time constant that Java inlines into annotation values. That is
 * what lets @Path reference them, and it means every class using a changed value must be
 * recompiled. Derived fragments are joined with "/", and JAX-RS fills each {placeholder} from the
 * request path by name.
 */
package com.adobe.amp.spi.portal;

public class ServiceConstants {
	public static final String PORTAL_SERVICE = "portal";

	public static final String USER_SERVICE = "user";

	/**
	 * SAVE_API and SAVE_API_PATH hold the same value, "api", and the API paths below build on
	 * SAVE_API.
	 */
	public static final String SAVE_API = "api";
	public static final String SAVE_API_PATH = "api";
	/**
	 * Concatenation yields "api/lifecycle"; the next lines give "api/auth" and "api/sla".
	 */
	public static final String SET_LIFECYCLE_API = SAVE_API + "/lifecycle";
	public static final String SET_AUTH_API = SAVE_API + "/auth";
	public static final String ADD_SLA = SAVE_API + "/sla";
	/**
	 * Identical to ADD_SLA, so the POST and DELETE handlers that use these two constants are told
	 * apart only by HTTP method.
	 */
	public static final String DELETE_SLA = SAVE_API + "/sla";
	public static final String UPDATE_API = SAVE_API + "/update";
	/**
	 * GET api/weather/v2 fills {name} with "weather" and {version} with "v2".
	 */
	public static final String GET_API = SAVE_API + "/{name}/{version}";
	public static final String IMPORT_API = SAVE_API + "/import/{name}/{version}";
    /**
     * Same shape as GET_API, but the first placeholder is {apiname}, so the parameter bound to it
     * must use that name.
     */
    public static final String DELETE_API = SAVE_API + "/{apiname}/{version}";
	public static final String GET_ALL_APIS_FOR_PUBLISHER = SAVE_API + "/getallapisforpublisher";
	public static final String GET_ALL_PUBLIC_APIS = SAVE_API + "/getallpublicapis";
    public static final String CREATE_APPLICATION = "application";
    public static final String GET_APPLICATION = "application/{appname}";
    /**
     * This literal path also fits GET_APPLICATION. JAX-RS prefers the template with more literal
     * characters, so this one wins for GET.
     */
    public static final String GET_APPLICATIONS = "application/getallapplications";
    /**
     * Same shape as GET_APPLICATION; the two handlers are told apart by verb, DELETE versus GET.
     */
    public static final String DELETE_APPLICATION = "application/{appkey}";
	public static final String REGENERATE_APPLICATIONKEY = "application/regeneratekey/{env}";
    public static final String REGENERATE_PUBLISHERKEY = "publisher/regeneratekey";
    public static final String REGENERATE_CLIENTID = "publisher/regenerateclientid";
    public static final String REGENERATE_CLIENTSECRET = "publisher/regenerateclientsecret";
    public static final String SUBSCRIBE_API = "consumer/subscription";
    public static final String UPDATE_SUBSCRIBE_API = "consumer/subscription/update";
    public static final String GET_CONSUMER_SUBSCRIPTIONS = "consumer/subscriptions";
    public static final String GET_PUBLISHER_SUBSCRIPTIONS = "publisher/subscriptions";
    public static final String GET_PUBLISHER_SUBSCRIBERS = "publisher/subscribers";
    public static final String UPDATE_PUBLISHER_SUBSCRIPTION = "publisher/subscriptions/update";
    /**
     * Holds three placeholders: appname, apiname and version.
     */
    public static final String DELETE_CONSUMER_SUBSCRIPTION = "consumer/subscription/{appname}/{apiname}/{version}";
    public static final String DELETE_SUBSCRIBER = "publisher/subscribers/{userid}";
    public static final String GET_USERSTORE = "userstore";
    public static final String GET_ROLES = GET_USERSTORE + "/roles";
    /**
     * Resolves to "userstore/getallroles/{userstore}"; GET_ROLES above resolves to
     * "userstore/roles".
     */
    public static final String GET_USERSTORE_ROLES = GET_USERSTORE + "/getallroles/{userstore}";

    public static final String REGENERATE_KEY = "regeneratekey";

    public static final String LOGIN = "login";
    /**
     * Resolves to "login/token", and REVOKE_TOKEN two lines down resolves to "logout/revoke".
     */
    public static final String LOGIN_TOKEN = LOGIN + "/token";
    public static final String LOGOUT = "logout";
    public static final String REVOKE_TOKEN = LOGOUT + "/revoke";
    
    public static final String LOGINSTATUS = "loginstatus";
    
    public static final String FORGOT_PASSWORD = "forgot_password"; 
    
    public static final String RESET_PASSWORD = "reset_password";
    /**
     * Holds the same value as RESET_PASSWORD.
     */
    public static final String RESET_PASSWORD_URL = RESET_PASSWORD;
    
    /**
     * Role names, not path fragments.
     */
    public static final String ADMIN_ROLE = "administrator";
    public static final String PUBLISHER_ROLE = "publisher";
    public static final String SUBSCRIBER_ROLE = "subscriber";
    public static final String PARTNER_ROLE = "partner";
    public static final String ORG_ADMIN_ROLE = "orgadmin";
    
    public static final String PUBLISHER_NOTIFICATIONS = "publisher/notifications/{userName}";
	public static final String CONSUMER_NOTIFICATIONS = "consumer/notifications/{userName}";
	public static final String ADMIN_NOTIFICATIONS = "admin/notifications/{userName}";
	
	/**
	 * These add a literal /count, /markasread or settings segment to the per-role notification
	 * paths, and each still carries the {userName} placeholder.
	 */
	public static final String PUBLISHER_NOTIFICATIONS_COUNT = "publisher/notifications/{userName}/count";
	public static final String CONSUMER_NOTIFICATIONS_COUNT = "consumer/notifications/{userName}/count";
	public static final String ADMIN_NOTIFICATIONS_COUNT = "admin/notifications/{userName}/count";
	
	public static final String PUBLISHER_NOTIFICATIONS_MARKASREAD = "publisher/notifications/{userName}/markasread";
	public static final String CONSUMER_NOTIFICATIONS_MARKASREAD = "consumer/notifications/{userName}/markasread";
	public static final String ADMIN_NOTIFICATIONS_MARKASREAD = "admin/notifications/{userName}/markasread";

	public static final String PUBLISHER_NOTIFICATION_SETTINGS = "publisher/notificationSettings/{userName}";
	/**
	 * Starts with "subscriber/", while the other consumer paths start with "consumer/".
	 */
	public static final String CONSUMER_NOTIFICATION_SETTINGS = "subscriber/notificationSettings/{userName}";
	public static final String ADMIN_NOTIFICATION_SETTINGS = "admin/notificationSettings/{userName}";
    
    public static final String UPDATE_PORTAL_USER = "user";
    /**
     * Resolves to "user/password". UPDATE_PORTAL_USER itself is "user", the same value as
     * USER_SERVICE.
     */
    public static final String CHANGE_PASSWORD = UPDATE_PORTAL_USER + "/password";
    
    public static final String RUNTIME_DETAILS = "runtime";
    
    public static final String GET_ALL_SLAS = "sla";

    public static final String CACHING = "caching";

    public static final String CLUSTER = "cluster";

    public static final String MAIL = "mail";
    
    public static final String SECURITY = "security";

	/**
	 * Each config/ path serves a GET and POST pair in AdminPortalService.
	 */
	public static final String REDIS_PATH = "config/redis";

	public static final String PROXY_PATH = "config/proxy";

	public static final String PORTAL_PATH = "config/portal";

	public static final String METRIC_PATH = "config/metrics";

	public static final String LOG_PATH = "config/log";

    public static final String TRY_OUT = "TryOut";

	public static final String PUBLIC = "public";
}
