/*
 * String names for the services. As interface fields they are implicitly public static final
 * compile-time constants, so every class that implements or refers to this interface shares one
 * set of values, and changing a value means recompiling any class that inlined it.
 */
package com.adobe.amp.spi;

public interface ServiceConstants {

    String METRIC_SERVICE = "MetricService";
    String CONFIG_SERVICE = "Config";
    String LOG_SERVICE = "LogService";
    String REDIS_SERVICE = "Redis";
    String RESOURCECONFIG_SERVICE = "ResourceConfigService";
    String SECURITY_SERVICE = "SecurityService";
    String USERSTORE_SERVICE = "UserStoreService";
    String CLUSTER_SERVICE = "ClusterService";
    String DEPLOYMENT_SERVICE = "DeploymentService";
    String SOAP_TO_REST_SERVICE = "SOAPToRestService";
    String SOAP_PROXY_SERVICE = "SOAPProxyService";
    String NOTIFICATION_SERVICE = "NotificationService";
    String PORTAL_REGISTRATION_SERVICE = "PortalRegisrationService";
    String DEVELOPER_PORTAL_SERVICE = "DeveloperPortalService";
    String MULTITENANCY_SERVICE = "MultiTenancyService";
    String SCRIPT_SERVICE = "ScriptService";
}
