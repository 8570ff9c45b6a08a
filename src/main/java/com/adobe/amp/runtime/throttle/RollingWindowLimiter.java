/*
 * Enforces a sliding-window rate limit in Redis by keeping, per key, a list of request timestamps
 * in seconds, with the newest pushed at the head. A Lua script, loaded once and then run by its
 * cached SHA id, admits a request while the list holds fewer entries than the limit, or when the
 * oldest kept entry has fallen outside the window. Connection and data errors let the request
 * through.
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

public class RollingWindowLimiter implements RateLimiter {

	/**
	 * Window length in seconds, indexed by the tier's rate-limit time unit.
	 */
	public String[] timeDuration = { "0", "1", "60", "3600" };
	private RedisService redis;
	private String script_indentifier;

	final static Logger log = LogManager.getLogger();
	/**
	 * While the list is shorter than ARGV[1], ARGV[2] is pushed and the request allowed. Once
	 * full, it is allowed only if the tail entry is more than ARGV[3] seconds older than ARGV[2];
	 * that entry is then dropped and ARGV[2] pushed.
	 */
	private String rollingScript = "" + " local retval = 0;"
			+ "if redis.call('LLEN', KEYS[1]) < tonumber(ARGV[1]) "
			+ "then "
			+ "   redis.call('lpush', KEYS[1], ARGV[2]);"
			+ "    retval = 1; "
			+ "else"
			+ "    local dustr = redis.call('lindex', KEYS[1], -1);"
			+ "   if (tonumber(ARGV[2]) - tonumber(dustr)) > tonumber(ARGV[3]) then"
			+ "           redis.call('rpop', KEYS[1]);"
			+ "           redis.call('lpush', KEYS[1], ARGV[2]);"
			+ "        retval = 1;"
			+ "    else"
			+ "        retval=  0;"
			+ "   end"
			+ " end"
			+ " return retval";

	public RollingWindowLimiter(RedisService redisClient) {
		this.redis = redisClient;
		Jedis de = null;
		try {
			de = (Jedis) redis.getClient();
			script_indentifier = de.scriptLoad(rollingScript);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != de) {
				redis.returnClient(de);
			}
		}
	}

	@Override
	public boolean checkLimit(String key, ApiResourceTier rateLimitTier) {
		int valueInteger = 0;
		// Whole seconds, to match the window lengths that the script compares timestamp
		// differences against.
		String now = System.currentTimeMillis() / 1000 + "";

		Object obj = null;
		Jedis jedis = null;
		log.debug(DebugMarkers.RUNTIME_THROTTLING,
				Messages.getString("Rolling_window_key"), new Object[] { key });

		try {
			jedis = (Jedis) redis.getClient();
			if (script_indentifier == null) {
				script_indentifier = jedis.scriptLoad(rollingScript);
			}
			// Arguments are key, limit, now and window, and the key carries no time slot. With
			// limit 3 and time unit 2, a full list whose oldest entry is 61 seconds before now
			// drops that entry and admits the request. If that entry is exactly 60 seconds old the
			// request is rejected, because the test is strictly greater.
			obj = jedis.evalsha(
					script_indentifier,
					1,
					new String[] {
							key,
							rateLimitTier.getRateLimit() + "",
							now,
							timeDuration[rateLimitTier.getRateLimitTimeUnit()] });
			valueInteger = ((Long) obj).intValue();
			log.debug(DebugMarkers.RUNTIME_THROTTLING,
					Messages.getString("Rolling_window_key_value"),
					new Object[] { valueInteger });
			// The script returns only 1 or 0, so any positive value means allow.
			boolean outcome = (valueInteger) > 0 ? true : false;
			if (outcome) {
				log.debug(DebugMarkers.RUNTIME_THROTTLING,
						Messages.getString("Rate_key_success"),
						new Object[] { key });
			} else {
				log.debug(DebugMarkers.RUNTIME_THROTTLING,
						Messages.getString("Rate_key_failed"),
						new Object[] { key });
			}
			return outcome;
		} catch (JedisConnectionException jedisConnectionException) {
			redis.returnBadClient(jedis);
			jedis = null;
			return true;
		} catch (JedisDataException jedisDataException) {
			log.error(Messages.getString("Rate_limit_error"), jedisDataException);
			// A NOSCRIPT error means Redis no longer holds the script; clearing the id makes the
			// next call load it again, and this request is allowed.
			if (String.valueOf(jedisDataException.getMessage()).startsWith("NOSCRIPT")) {
				script_indentifier = null;
			}
			return true;
		} finally {
			redis.returnClient(jedis);
		}
	}

}
