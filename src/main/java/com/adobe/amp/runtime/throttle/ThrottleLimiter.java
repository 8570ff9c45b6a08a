package com.adobe.amp.runtime.throttle;

import com.adobe.amp.spi.core.ResolvedResourceMetadata;
import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.models.api.ApiTier;
import com.adobe.amp.spi.models.user.ApiUser;
import com.adobe.amp.spi.models.user.ApiUserSubscription;
import com.adobe.amp.spi.notification.NotificationMessage;
import com.adobe.amp.spi.notification.NotificationService;
import com.adobe.amp.spi.redis.RedisService;

import java.text.MessageFormat;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a subscription to its plan's throttle quota (calls per day, week or month), counted from
 * the call metrics. A HARD plan stops at the quota, a SOFT one at the quota plus its exceed
 * percentage. The subscriber is told once per period when the notify percentage is reached and
 * when the calls are stopped.
 */
public class ThrottleLimiter {

	/**
	 * The period of each throttle time unit: 1 = day, 2 = week, 3 = month.
	 */
	private static final ChronoUnit[] PERIODS = { ChronoUnit.DAYS, ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS };
	private static final int THROTTLE_MESSAGE_TYPE = 6;

	final static Logger log = LogManager.getLogger();
	private RedisService redis;
	private NotificationService notificationService;
	private MetricService metricService;
	private ResourceConfigService resourceConfigService;

	public ThrottleLimiter(RedisService redisService, NotificationService notificationService, MetricService metricService,
			ResourceConfigService resourceConfigService) {
		this.redis = redisService;
		this.notificationService = notificationService;
		this.metricService = metricService;
		this.resourceConfigService = resourceConfigService;
	}

	/**
	 * @return the calls of this period as a percentage of the throttle limit
	 * @throws ThrotteLimitCrossedException when the limit is reached
	 */
	public long checkThrottleLimit(ResolvedResourceMetadata metadata, ApiTier throttleTier, String key) {
		ChronoUnit period = PERIODS[throttleTier.getThrottleLimitTimeUnit()];
		long count = metricService.getApiCountForTimePeriod(metadata.getName(), metadata.getVersion(),
				metadata.getApplicationName(), metadata.getUser(), period, key);
		long limit = "SOFT".equalsIgnoreCase(throttleTier.getLimitType()) ? throttleTier.getThrottleExceedFinalLimit()
				: throttleTier.getThrottleLimit();
		if (count >= limit) {
			log.debug(DebugMarkers.RUNTIME_THROTTLING, Messages.getString("Throttle_limit_crossed"));
			notifyOnce(metadata, key + ":crossed", period, MessageFormat.format(Messages.getString("Throttle_limit_stopped"),
					metadata.getName(), metadata.getVersion(), throttleTier.getName(), limit));
			throw new ThrotteLimitCrossedException(key);
		}
		if (throttleTier.getNotifyLimit() > 0 && count >= throttleTier.getThrottleExceedNotifyLimit()) {
			notifyOnce(metadata, key + ":notified", period, MessageFormat.format(Messages.getString("Throttle_limit_near"),
					metadata.getName(), metadata.getVersion(), throttleTier.getNotifyLimit(), throttleTier.getName()));
		}
		return count * 100 / throttleTier.getThrottleLimit();
	}

	private void notifyOnce(ResolvedResourceMetadata metadata, String flag, ChronoUnit period, String content) {
		ApiUserSubscription subscription = metadata.getSubscription();
		String flagKey = "throttle:" + flag;
		if (subscription == null || !redis.setStringIfNotExists(flagKey, "1")) {
			return;
		}
		redis.expireKey(flagKey, (int) period.getDuration().getSeconds());
		ApiUser user = resourceConfigService.getApiUser(subscription.getOwnerOrganization(), subscription.getUser());
		if (user != null) {
			NotificationMessage message = notificationService.createMessage(user.getUserName(), THROTTLE_MESSAGE_TYPE, content);
			message.setOrganization(subscription.getOwnerOrganization());
			notificationService.sendMessage(message, notificationService.createNotificationOptions(user,
					"com.adobe.amp.notification.consumer", THROTTLE_MESSAGE_TYPE));
		}
	}

	public static class ThrotteLimitCrossedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ThrotteLimitCrossedException(String key) {
			super(key);
		}
	}
}
