/*
 * String constants fixing the REST base paths, relative resource paths, portal role names and a
 * masked password value. The two base paths are built by concatenation, so changing
 * PORTAL_APIS_PATH moves both the portal and admin roots. The other paths are relative fragments,
 * many carrying {name} template placeholders that bind path segments.
 */
package com.adobe.amp.services;

import java.util.Arrays;
import java.util.List;

/**
 * Constants used in REST services for all AMP services.
 *
 */
public class ServiceConstants {
        
        //PORTAL Mapping
        public static final String PORTAL_APIS_PATH = "amp";
        public static final String PORTAL_SERVICE = "portal";
        /**
         * Resolves to "/amp/portal".
         */
        public static final String PORTAL_API_SERVICE = "/" + PORTAL_APIS_PATH + "/" + PORTAL_SERVICE;
        
        //ADMIN Mapping        
        public static final String ADMIN_SERVICE = "admin";
        /**
         * Resolves to "/amp/admin", sharing its first segment with the portal root.
         */
        public static final String ADMIN_API_SERVICE = "/" + PORTAL_APIS_PATH + "/" + ADMIN_SERVICE;
        //user defined API services
        public static final String USER_SERVICE = "user";
        
        public static final String ANALYTICS_PORTAL = "analytics";

        //Portal APIs
        public static final String SAVE_API = "api";
        public static final String UPDATE_API = "api/update";
        public static final String GET_API = "api/{name}/{version}";
        /**
         * Same shape as GET_API; only the name of the first placeholder differs, so the two match
         * the same URLs.
         */
        public static final String DELETE_API = "api/{apiname}/{version}";
        public static final String GET_ALL_APIS_FOR_PUBLISHER = "api/getallapisforpublisher";
        public static final String GET_ALL_PUBLIC_APIS = "api/getallpublicapis";
        
        //Application Service
        public static final String CREATE_APPLICATION = "application";
        public static final String GET_APPLICATION = "application/{appname}";
        public static final String GET_APPLICATIONS = "application/getallapplications";
        /**
         * Matches the same URL shape as GET_APPLICATION; the single segment is named appkey here
         * instead of appname.
         */
        public static final String DELETE_APPLICATION = "application/{appkey}";
        public static final String REGENERATE_APPLICATIONKEY = "application/regeneratekey/{env}";
        
        //Key Service
        public static final String REGENERATE_PUBLISHERKEY = "publisher/regeneratekey";
        
        //SUBSCRIBE API to APP
        public static final String SUBSCRIBE_API = "consumer/subscription";
        public static final String GET_CONSUMER_SUBSCRIPTIONS = "consumer/subscriptions";
        public static final String GET_PUBLISHER_SUBSCRIPTIONS = "publisher/subscriptions";
        public static final String GET_PUBLISHER_SUBSCRIBERS = "publisher/subscribers";        
        public static final String UPDATE_PUBLISHER_SUBSCRIPTION = "publisher/subscriptions/update";
        /**
         * Three placeholders pick one subscription: application name, API name and version.
         */
        public static final String DELETE_CONSUMER_SUBSCRIPTION = "consumer/subscription/{appname}/{apiname}/{version}";

        //Users
        public static final String GET_USERSTORE = "userstore";
        public static final String GET_ROLES = "userstore/roles";
        public static final String GET_USERSTORE_ROLES = "userstore/getallroles/{userstore}";
        public static final String REGENERATE_KEY = "regeneratekey";
        
        //AUTH APIs
        public static final String LOGIN = "login";
        public static final String LOGOUT = "logout";
        public static final String LOGINSTATUS = "loginstatus";
        public static final String FORGOT_PASSWORD = "forgot_password";
        public static final String RESET_PASSWORD = "reset_password";
        /**
         * Resolves to "reset_password/{reset}"; reusing RESET_PASSWORD keeps the two paths in
         * step.
         */
        public static final String RESET_PASSWORD_URL = RESET_PASSWORD + "/{reset}";
        
        public static final String ADMIN_ROLE = "administrator";
        public static final String PUBLISHER_ROLE = "publisher";
        public static final String SUBSCRIBER_ROLE = "subscriber";
        /**
         * Arrays.asList returns a fixed-size list, so add or remove on it throws
         * UnsupportedOperationException; PortalSecurityFilter admits only the last two of these
         * roles.
         */
        public static final List<String> VALID_PORTAL_ROLES = Arrays.asList(ADMIN_ROLE,PUBLISHER_ROLE,SUBSCRIBER_ROLE);
        
        public static final String PUBLISHER_NOTIFICATIONS = "publisher/notifications/{userName}";
        /**
         * Each count path is its notifications path plus "/count", e.g.
         * "publisher/notifications/{userName}/count".
         */
        public static final String PUBLISHER_NOTIFICATION_COUNT = "publisher/notifications/{userName}/count";
        public static final String CONSUMER_NOTIFICATIONS = "consumer/notifications/{userName}";
        public static final String CONSUMER_NOTIFICATION_COUNT = "consumer/notifications/{userName}/count";
        public static final String ADMIN_NOTIFICATIONS = "admin/notifications/{userName}";
        public static final String ADMIN_NOTIFICATION_COUNT = "admin/notifications/{userName}/count";
        public static final String PUBLISHER_NOTIFICATION_SETTINGS = "publisher/notificationSettings/{userName}";
        public static final String CONSUMER_NOTIFICATION_SETTINGS = "consumer/notificationSettings/{userName}";
        public static final String ADMIN_NOTIFICATION_SETTINGS = "admin/notificationSettings/{userName}";
        public static final String NOTIFICATIONS = "notifications/{userName}";
        /**
         * Resolves to "notifications/{userName}/markasread"; MARK_AS_READ holds only the last
         * segment.
         */
        public static final String NOTIFICATIONS_MARKREAD = NOTIFICATIONS + "/markasread";
        public static final String MARK_AS_READ = "markasread";
        
        //Masked placeholder for a password
        public static final String REQUEST_STATIC_PASSWORD = "************";
}
