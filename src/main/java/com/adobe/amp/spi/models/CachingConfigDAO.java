package com.adobe.amp.spi.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The response cache settings as the admin reads and writes them: how long a cached response
 * lives, in seconds, and the largest response cached, in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CachingConfigDAO {

    private long cacheTimeout = 300;
    private int maxCachedResponseSize = 8192;

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCacheTimeout(long cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    public int getMaxCachedResponseSize() {
        return maxCachedResponseSize;
    }

    public void setMaxCachedResponseSize(int maxCachedResponseSize) {
        this.maxCachedResponseSize = maxCachedResponseSize;
    }
}
