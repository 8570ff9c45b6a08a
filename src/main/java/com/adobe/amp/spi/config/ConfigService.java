/*
 * Declares the configuration service contract: typed accessors for each subsystem's configuration
 * (core, log, metrics, Redis client, security, caching, SLA, discovery, mail, notification,
 * update), the cluster and security configuration nodes, update-level handling, Redis migration,
 * publishing and file watching. ConfigServiceProvider calls configure with the XML and properties
 * paths before adding the instance to the service repository, so an instance registered that way
 * has already been configured.
 */
package com.adobe.amp.spi.config;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.discovery.CFDiscoveryConfig;
import com.adobe.amp.spi.log.LogConfig;
import com.adobe.amp.spi.metrics.MetricConfig;
import com.adobe.amp.spi.models.CachingConfig;
import com.adobe.amp.spi.models.SLAConfig;
import com.adobe.amp.spi.notification.MailConfig;
import com.adobe.amp.spi.notification.NotificationConfig;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.update.UpdateConfig;
import com.adobe.amp.spi.update.UpdateLevelConfig;
import com.adobe.amp.spi.web.CoreConfig;

import java.io.IOException;
import java.util.List;

public interface ConfigService extends Service{



    CoreConfig getCoreConfig();

    LogConfig getLogConfig() throws ServiceException;

    MetricConfig getMetricsConfig() throws ServiceException;

    RedisClientConfig getRedisClientConfig();

    SecurityConfig getSecurityConfig();

    CachingConfig getCachingConfig() throws ServiceException;

    SLAConfig getSLAConfig() throws ServiceException;

    CFDiscoveryConfig getDiscoveryConfig() throws ServiceException;

    ConfigurationNode getClusterNode();

    ConfigurationNode getSecurityNode();

    RedisService getRedisService();

    MailConfig getMailConfig() throws ServiceException;

    NotificationConfig getNotificationConfig() throws ServiceException;

    /**
     * Receives the XML configuration path and the placeholder properties path;
     * ConfigServiceProvider builds both from the apim.home system property, so a home of /opt/x
     * gives /opt/x/conf/config.xml and /opt/x/conf/config.properties.
     */
    void configure(String xmlConfigFilePath, String placeholderPropertyFilePath);

    UpdateConfig getUpdateConfig();

    void setUpdateConfig(UpdateConfig updateConfig);

    UpdateLevelConfig getUpdateLevelConfig();

    void setServerUpdateLevel(UpdateLevelConfig updateConfig);

    List<UpdateLevelConfig> getRelevantUpdates();

    boolean migrateRedis(RedisClientConfig migrateRedis);

    void publish(String socketType, int waitTime, String mess);

    /**
     * The listener's three callbacks default to doing nothing, so a caller overrides only the
     * events it needs.
     */
    void watch(String[] configFile, FileWatchEventListener fileWatchEventListener) throws IOException;

}
