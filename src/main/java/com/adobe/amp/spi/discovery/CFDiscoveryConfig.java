package com.adobe.amp.spi.discovery;

import com.adobe.amp.spi.redis.RedisService;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where REST services of application servers are discovered: the remote instances, kept in Redis
 * under CONFIG:DISCOVERY_CONFIG, and the application server this gateway runs inside, if any.
 *
 * This server runs on its own, not inside an application server, so there is no local REST
 * servlet: isCFContext is false, getRestServlet null, and there are no local services or Swagger
 * documents.
 */
public class CFDiscoveryConfig {

    private static final String DISCOVERY_CONFIG_KEY = "CONFIG:DISCOVERY_CONFIG";

    private final RedisService redisService;
    private Set<CFServerInfo> remoteCFInstances = new LinkedHashSet<>();

    public CFDiscoveryConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    public void load() {
        CFServerInfo[] stored = redisService.getObject(DISCOVERY_CONFIG_KEY, CFServerInfo[].class);
        Set<CFServerInfo> instances = new LinkedHashSet<>();
        if (stored != null) {
            Collections.addAll(instances, stored);
        }
        remoteCFInstances = instances;
    }

    /**
     * Stores the remote instances again, as every stored setting is when the encryption key
     * changes.
     */
    public void resaveDiscoveryConfig() {
        redisService.saveObject(remoteCFInstances.toArray(new CFServerInfo[0]), DISCOVERY_CONFIG_KEY);
    }

    public boolean isCFContext() {
        return false;
    }

    /**
     * The REST servlet of the application server this gateway runs inside; null here.
     */
    public Object getRestServlet() {
        return null;
    }

    /**
     * The REST services of the application server this gateway runs inside; none here.
     */
    public Object getRestServices() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return Collections.emptyList();
    }

    /**
     * The Swagger document of a local REST service (and context); null here.
     */
    public String getSwaggerJson(String name) {
        return null;
    }

    public String getSwaggerJson(String name, String contextName) {
        return null;
    }

    public Set<CFServerInfo> getRemoteCFInstances() {
        return remoteCFInstances;
    }

    /**
     * Null when no remote instance has that name.
     */
    public CFServerInfo getCFInstance(String name) {
        for (CFServerInfo info : remoteCFInstances) {
            if (info.getName() != null && info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }
}
