/*
 * Numeric message kinds and channel names for publish/subscribe notices about configuration
 * changes. The kinds are grouped by subject: API metadata and users, applications, subscriptions,
 * SOAP to REST, cluster membership, user stores, security and keys, then admin settings and IDP
 * and SP entries from 101 upward. Publishers and subscribers only agree when both sides use these
 * same constants.
 */
package com.adobe.amp.spi.redis;

public class PubSubConstants {
    // UNIQUE value for each kind of message.
    public static final int SAVE_APIMETADATA          = 1;
    public static final int DELETE_API                = 2;
    public static final int DELETE_APIMETEDATA_ALLVERSIONS   = 3;
    public static final int RELOAD_API_USER           = 4;
    
    /**
     * Application codes run from 5 to 10. A new kind goes after the last value used in its block,
     * or after 109, because plain int constants give no compile-time check against reuse.
     */
    public static final int CREATE_APPLICATION        = 5;
    public static final int UPDATE_APPLICATION        = 6;
    public static final int DELETE_APPLICATION        = 7;
    public static final int BLOCK_APPLICATION         = 8;
    public static final int UNBLOCK_APPLICATION         = 9;
    public static final int UPDATE_APPLICATION_KEYS     = 10;
   
    public static final int ADD_SUBSCRIPTION          = 11; 
    public static final int UPDATE_SUBSCRIPTION       = 12; 
    public static final int DELETE_SUBSCRIPTION       = 13;
    public static final int DELETE_ALL_SUBSCRIPTIONS  = 14;
    
    public static final int SOAP_TO_REST_REFRESH_MESSAGE  = 15;
    public static final int SOAP_TO_REST_DELETE_MESSAGE   = 16;
    
    /**
     * One code covers both directions, so a receiver cannot tell an addition from a removal by the
     * code alone.
     */
    public static final int CLUSTER_NODE_ADDED_OR_REMOVED = 17;
    
    public static final int ADD_USERSTORE                       = 18;
    public static final int UPDATE_USERSTORE                    = 19;
    public static final int DELETE_USERSTORE                    = 20;
    
    public static final int CHANGE_SECURITY_SETTINGS            = 21;
    public static final int API_LOGO_CHANGED                    = 22;
    public static final int API_LOGO_DELETED                    = 23;
    
    public static final int CHANGE_ENCRYPTION_KEY               = 24;
    
    public static final int DELETE_APIUSER                      = 25;
    public static final int SAVE_APIUSER                        = 26;
    public static final int RELOAD_USER_KEYSTORE                = 27;
    public static final int RELOAD_USER_POLICY                  = 28;
    public static final int SAVE_ORGANIZATION                   = 29;

    /**
     * The second block starts at 101, which leaves 30 to 100 free for the first block to grow into
     * without colliding.
     */
    public static final int MAIL_SETTINGS_CHANGED               = 101;
    public static final int CACHING_SETTING_CHANGED             = 102;
    public static final int REDIS_SETTINGS_CHANGED              = 103;
    
    public static final int ADD_IDP                             = 104;
    public static final int UPDATE_IDP                          = 105;
    public static final int DELETE_IDP                          = 106;
    
    public static final int ADD_SP                              = 107;
    public static final int UPDATE_SP                           = 108;
    public static final int DELETE_SP                           = 109;
    
   

    
    
    //Some default channels
    public static final String API_CONFIGURATION_CHANGE_CHANNEL = "com.adobe.amp.pubsup.configuration_change";
    /**
     * Channel names are matched as exact strings, so publisher and subscriber must use the same
     * constant, and the shared prefix is spelled pubsup and must be kept as is.
     */
    public static final String SOAPTOREST_CHANNEL                = "com.adobe.amp.pubsup.soaptorest";
    public static final String CLUSTER_CHANNEL                   = "com.adobe.amp.pubsup.cluster";
    public static final String SECURITY_CHANNEL                  = "com.adobe.amp.pubsup.security";
    public static final String CONFIG_CHANNEL                    = "com.adobe.amp.pubsup.adminconfig";
    public static final String TEST_CHANNEL                      = "com.adobe.amp.pubsup.testing_channel";   
}
