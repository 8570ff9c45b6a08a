/*
 * Decides whether an API request may proceed by running a throttle check and then a rate-limit
 * check against Redis-backed limiters. The constructor picks the sliding or fixed window limiter
 * once. Each call skips every check for publisher try-outs and for resources without a rate-limit
 * tier.
 */
package com.adobe.amp.runtime.throttle;

import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.redis.RedisService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RateLimitAndThrottleService {
	private RateLimiter rateLimiter;
	private ThrottleLimiter throttleLimiter;
	final static Logger log = LogManager.getLogger();

	public RateLimitAndThrottleService(RedisService redisService, NotificationService notificationService, MetricService metricService, boolean isSlidingWindow,
			ResourceConfigService resourceConfigService) {
		String algo = isSlidingWindow ? "Sliding" : "Fixed";
		log.info(DebugMarkers.SYSTEM, Messages.getString("Rate_limit_algo"),
				new Object[] { algo });
		rateLimiter = isSlidingWindow ? new RollingWindowLimiter(redisService)
				: new FixedWindowLimiter(redisService);

		throttleLimiter = new ThrottleLimiter(redisService, notificationService, metricService, resourceConfigService);
	}

	public boolean rateLimitAndThrottlingCheck(APIContext context) {

		// Get the tier information from context
		ResolvedResourceMetadata resolvedMetadata = context.getResolvedResourceMetadata();
		if (resolvedMetadata.isPublisherTryout()) {
			// Publisher try out
			return true;
		}

		ApiResourceTier rateLimitTier = resolvedMetadata.getRateLimitingTier();
		if (rateLimitTier == null) {
			// No rate-limit tier
			return true;
		}

		log.debug(DebugMarkers.RUNTIME_THROTTLING,
				Messages.getString("Subs_tier"),
				new Object[] { rateLimitTier.getName() });

		// check throttle limit
		ApiTier throttleTier = resolvedMetadata.getThrottleTier(rateLimitTier.getName());
		String key = resolvedMetadata.getRateLimitKey();
		// The throttle limiter runs only when the throttle limit is positive. The ratio it returns
		// is recorded in the request metrics but is not what this method returns.
		if (throttleTier.getThrottleLimit() > 0) {
			long throttleRatio = throttleLimiter.checkThrottleLimit(resolvedMetadata, throttleTier, key);
			context.getMetricCollector().setThrottlingRatio(Math.round(throttleRatio));
		}

		log.debug(DebugMarkers.RUNTIME_THROTTLING,
				Messages.getString("Throttle_check_passed"),
				new Object[] { resolvedMetadata.getResourcePath() });

		// check rate limit
		key = key + resolvedMetadata.getSubResourceKey();
		// Once the bypasses are passed, this limiter's answer is the method's only boolean result.
		return rateLimiter.checkLimit(key, rateLimitTier);
	}

}
