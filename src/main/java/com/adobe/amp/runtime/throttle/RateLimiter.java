package com.adobe.amp.runtime.throttle;

import com.adobe.amp.spi.models.api.ApiResourceTier;

/**
 * Counts the calls made under a key and says whether one more fits the tier's rate limit.
 */
public interface RateLimiter {

	boolean checkLimit(String key, ApiResourceTier rateLimitTier);
}
