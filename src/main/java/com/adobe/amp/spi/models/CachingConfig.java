package com.adobe.amp.spi.models;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.redis.PubSubConstants;
import com.adobe.amp.spi.redis.RedisService;

/**
 * The response cache settings, stored in Redis under CONFIG:CACHING_CONFIG. Until settings are
 * saved, the defaults of CachingConfigDAO apply.
 */
public class CachingConfig {

    private static final String KEY = "CONFIG:CACHING_CONFIG";

    private final RedisService redisService;
    private CachingConfigDAO cachingConfigDAO = new CachingConfigDAO();

    public CachingConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    public void load() throws ServiceException {
        CachingConfigDAO stored = redisService.getObject(KEY, CachingConfigDAO.class);
        if (stored != null) {
            cachingConfigDAO = stored;
        }
    }

    /**
     * Stores the settings and tells the other nodes to load them.
     */
    public void save(CachingConfigDAO config) throws ServiceException {
        redisService.saveObject(config, KEY);
        cachingConfigDAO = config;
        redisService.publish(PubSubConstants.CONFIG_CHANNEL, PubSubConstants.CACHING_SETTING_CHANGED, "NA");
    }

    public CachingConfigDAO getCachingConfigDAO() throws ServiceException {
        return cachingConfigDAO;
    }

    public long getCacheTimeout() {
        return cachingConfigDAO.getCacheTimeout();
    }

    public int getMaxCachedResponseSize() {
        return cachingConfigDAO.getMaxCachedResponseSize();
    }
}
