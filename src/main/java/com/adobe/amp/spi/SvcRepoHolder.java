/*
 * Process-wide holder that exposes a subset of the repository's typed getters through one static
 * instance. set must run before get, which returns null until then. Each getter forwards to the
 * wrapped repository on every call.
 */
package com.adobe.amp.spi;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.LogService;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.scripting.ScriptService;
import com.adobe.amp.spi.security.SecurityService;

public class SvcRepoHolder {

    private ServiceRepository repo;


    /**
     * Only the first call takes effect; later calls are ignored, even when they pass a different
     * repository.
     */
    public static void set(ServiceRepository repo) {
        if(INSTANCE == null)
            INSTANCE = new SvcRepoHolder(repo);
    }

    private static SvcRepoHolder INSTANCE;

    public static SvcRepoHolder get() {
        return INSTANCE;
    }

    /**
     * Package-private, so code outside this package can only create an instance through set.
     */
    SvcRepoHolder(ServiceRepository repo) {
        this.repo = repo;
    }

    public ConfigService getConfigService() {
        return repo.getConfigService();
    }

    public RedisService getRedisService() {
        return repo.getRedisService();
    }

    public SecurityService getSecurityService() {
        return repo.getSecurityService();
    }

    public ResourceConfigService getResourceConfigService() {
        return repo.getResourceConfigService();
    }

    public MetricService getMetricService() {
        return repo.getMetricService();
    }

    public LogService getLogService() {
        return repo.getLogService();
    }

    public NotificationService getNotificationService() {
        return repo.getNotificationService();
    }

    public ScriptService getScriptService() {
        return repo.getScriptService();
    }
}
