/*
 * Enforces a fixed-window rate limit in Redis. Each call builds a key for the current time slot
 * and runs a Lua script that counts requests under that key, rejecting once the tier's limit is
 * reached. The script is loaded once and then run by its cached SHA id, which is reloaded when
 * Redis reports it missing. Redis connection and data errors let the request through.
 */
package com.adobe.amp.runtime.throttle;

import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.models.api.ApiResourceTier;
import com.adobe.amp.spi.redis.RedisService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class FixedWindowLimiter implements RateLimiter {
	// Key expiry in seconds, indexed by the tier's rate-limit time unit

	private String[] expiryDuration = { "0", "1", "60", "3600" };
	private RedisService redis;

	final static Logger log = LogManager.getLogger();
	/**
	 * First request in a slot stores 1 with expiry ARGV[1] seconds. Later requests are rejected
	 * once the stored count reaches ARGV[2], and otherwise increment it. Returns 1 to allow and 0
	 * to reject.
	 */
	private String fixedScript = " " + "local retval = 0; \n"
			+ "local count = redis.call('GET', KEYS[1]); \n"
			+ "if tonumber(count) == nil then \n"
			+ "   redis.call('SETEX', KEYS[1], ARGV[1], 1); \n"
			+ "   retval = 1; \n"
			+ "else \n"
			+ "\tif (tonumber(count) >= tonumber(ARGV[2])) then \n"
			+ "\t\tretval = 0; \n"
			+ "\telse \n"
			+ " \t\tredis.call('incr', KEYS[1]); \n"
			+ "\t\tretval = 1; \n"
			+ "\tend \n"
			+ "end \n"
			+ "return retval;";

	private String script_indentifier;

	public FixedWindowLimiter(RedisService redisService) {
		this.redis = redisService;
		Jedis de = null;
		try {
			de = (Jedis) redis.getClient();
			// Loading here caches the SHA so checkLimit can call evalsha directly; if loading
			// fails the identifier stays null and the first checkLimit loads it.
			script_indentifier = de.scriptLoad(fixedScript);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (null != de) {
				redis.returnBadClient(de);
				de = null;
			}
		} finally {
			if (null != de) {
				redis.returnClient(de);
			}
		}
	}

	@Override
	public boolean checkLimit(String key, ApiResourceTier rateLimitTier) {
		long millSecond = System.currentTimeMillis();
		long timeSlotWindow = TimeBasedKey.getTimeKey(
				rateLimitTier.getRateLimitTimeUnit(), millSecond);
		// Appending the slot value gives each window its own counter, so a new slot starts with a
		// fresh key instead of resetting an old one.
		key = key + timeSlotWindow;
		log.debug(DebugMarkers.RUNTIME_THROTTLING,
				Messages.getString("Fixed_window_key"), new Object[] { key });

		int value = 0;
		Jedis jedis = null;
		try {
			jedis = (Jedis) redis.getClient();
			if (script_indentifier == null) {
				script_indentifier = jedis.scriptLoad(fixedScript);
			}
			// Arguments are key, expiry seconds chosen by time unit, and limit. For time unit 2
			// and limit 100 the script gets 60 and 100: it stores 1 on the first request,
			// increments up to 100, and rejects the 101st request in that slot.
			Object obj = jedis.evalsha(
					script_indentifier,
					1,
					new String[] { key,
							expiryDuration[rateLimitTier.getRateLimitTimeUnit()],
							rateLimitTier.getRateLimit() + "" });

			try {
				value = ((Long) obj).intValue();
			} catch (ClassCastException e) {
				// a non-numeric result leaves value at 0, i.e. the request is rejected
			}

			if (value == 0) {
				log.debug(DebugMarkers.RUNTIME_THROTTLING,
						Messages.getString("Rate_key_failed"),
						new Object[] { key });
				return false;
			} else {
				log.debug(DebugMarkers.RUNTIME_THROTTLING,
						Messages.getString("Rate_key_success"),
						new Object[] { key });
				return true;
			}

		} catch (JedisConnectionException jedisConnectionException) {
			redis.returnBadClient(jedis);
			jedis = null;
			// A lost connection fails open and allows the request; the broken client is returned
			// as bad.
			return true;
		} catch (JedisDataException jedisDataException) {
			log.error(Messages.getString("Rate_limit_error"), jedisDataException);
			if (String.valueOf(jedisDataException.getMessage()).startsWith("NOSCRIPT")) {
				// Clearing the identifier makes the next call reload the script after Redis has
				// lost it; this request is still allowed.
				script_indentifier = null;
			}
			return true;
		} finally {
			redis.returnClient(jedis);
		}
	}
}
