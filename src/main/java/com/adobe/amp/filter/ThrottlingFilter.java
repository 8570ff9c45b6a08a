/*
 * Rejects requests over a rate or throttle limit with a 429 response and records the error in the
 * request's metric collector. The constructor reads the rate-limit type once. A value of
 * "Rolling", in any case, selects a sliding window, and anything else selects a fixed window. That
 * choice is fixed into the throttle service for the filter's lifetime. pre returns false for a
 * rejected request and true otherwise, and post does nothing.
 */
package com.adobe.amp.filter;

import com.adobe.amp.exception.GrootException;
import com.adobe.amp.runtime.throttle.RateLimitAndThrottleService;
import com.adobe.amp.runtime.throttle.ThrottleLimiter;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.api.APIContext;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.redis.RedisService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThrottlingFilter extends AbstractAPIFilter {

	static final Logger log = LogManager.getLogger();
	RateLimitAndThrottleService throttleService;

	public ThrottlingFilter(APIFilter next, RedisService redisService, NotificationService notificationService,
			MetricService metricService, ResourceConfigService resourceConfigService, ConfigService configService) {
		super(next);
		// Stays "fixed" when the SLA config lookup throws a ServiceException.
		String slaConfig = "fixed";
		try {
			slaConfig = configService.getSLAConfig().getRateLimitType();
		} catch (ServiceException e) {
			// if unable to load SLA config, default it to fixed window algorithm
			log.debug(DebugMarkers.RUNTIME_THROTTLING,com.adobe.amp.runtime.throttle.Messages.getString("No_rate_limit_algorithm_available_error"));
		}
		boolean isSliding = slaConfig.equalsIgnoreCase("Rolling");
		throttleService = new RateLimitAndThrottleService(redisService, notificationService, metricService, isSliding,
				resourceConfigService);

	}

	@Override
	public boolean pre(APIContext context) {
		// Starts true, so an unexpected exception from the check is printed and the request is
		// still allowed through.
		boolean throttleSuccess = true;
		MetricCollector metricCollector = context.getMetricCollector();
		try {
			throttleSuccess = throttleService.rateLimitAndThrottlingCheck(context);
		} catch (ThrottleLimiter.ThrotteLimitCrossedException ex) {
			// On the limit-crossed path the throttling ratio is set to 100 and a different message
			// key is used than on the false-result path below; both end with status 429.
			metricCollector.setThrottlingRatio(100);
			metricCollector.setError("TooManyRequests");
			metricCollector.setStatus("error");
			try {
				context.getResponse().setStatus(429);
				context.getResponse().setStringPayload(com.adobe.amp.runtime.throttle.Messages.getString("Throttle_limit_crossed"));
				return false;
			} catch (IOException e) {
				throw new GrootException(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A plain false result, with no exception, is the rate-limit case; here the payload is set
		// before the status.
		if (!throttleSuccess) {
			metricCollector.setError("TooManyRequests");
			metricCollector.setStatus("error");
			try {
				context.getResponse().setStringPayload(com.adobe.amp.runtime.throttle.Messages.getString("Rate_limit_crosses"));
			} catch (IOException e) {
				throw new GrootException(e);
			}
			context.getResponse().setStatus(429);
			return false;
		}
		return true;
	}

	@Override
	public void post(APIContext context) {
	}

}
