package com.adobe.amp.spi.models;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.models.admin.SLA;
import com.adobe.amp.spi.redis.RedisService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The service-level plans and the rate-limit algorithm ("fixed" or "rolling" window), stored in
 * Redis as one object under CONFIG:SLA_CONFIG.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SLAConfig {

    private static final String KEY = "CONFIG:SLA_CONFIG";

    private RedisService redisService;
    private String rateLimitType = "fixed";
    private Set<SLA> slas = new LinkedHashSet<>();

    public SLAConfig() {
    }

    public SLAConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * Keeps the current values when Redis holds none.
     */
    public void load() throws ServiceException {
        SLAConfig stored = redisService.getObject(KEY, SLAConfig.class);
        if (stored != null) {
            rateLimitType = stored.rateLimitType;
            slas = stored.slas;
        }
    }

    public String getRateLimitType() {
        return rateLimitType;
    }

    public Set<SLA> getSLAs() {
        return slas;
    }
}
