/*
 * Dispatches each admin change message by its type to one of the per-area configuration objects
 * held by the config service. Security, mail and caching changes make the local object read its
 * settings again, while a new encryption key and new Redis settings come in the message text
 * itself. A failure while applying a change is logged here and not passed back to the caller, and
 * types it does not handle are dropped.
 */
package com.adobe.amp;

import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.redis.PubSubConstants;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisPubSubListener;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies on this node the admin settings another node changed, as announced on the admin config
 * channel.
 */
public class AdminConfigChangeListerner implements RedisPubSubListener
{
    private static final Logger log = LogManager.getLogger(AdminConfigChangeListerner.class.getName());

    /** SecurityConfig announces a change of the security settings with this type. */
    private static final int SECURITY_SETTINGS_CHANGED = 18;

    private final ConfigServiceImpl configService;

    public AdminConfigChangeListerner(ConfigServiceImpl configService)
    {
        this.configService = configService;
    }

    @Override
    public void processMessage(int type, String message)
    {
        try {
            switch (type)
            {
                case SECURITY_SETTINGS_CHANGED:
                    configService.getSecurityConfig().reload();
                    break;
                case PubSubConstants.CHANGE_ENCRYPTION_KEY:
                    // The message text itself is the new key, so it is applied without any
                    // parsing.
                    configService.getSecurityConfig().setCryptoKey(message);
                    break;
                case PubSubConstants.MAIL_SETTINGS_CHANGED:
                    configService.getMailConfig().load();
                    break;
                case PubSubConstants.CACHING_SETTING_CHANGED:
                    configService.getCachingConfig().load();
                    break;
                case PubSubConstants.REDIS_SETTINGS_CHANGED:
                    // The message carries the new Redis client settings as JSON, which are read
                    // into a RedisClientConfig.
                    RedisClientConfig settings = JsonSerializer.deSerializeObject(message, RedisClientConfig.class);
                    configService.getRedisClientConfig().updateRedisSetting(settings, false);
                    // The same settings object is applied twice: first to the stored client
                    // settings, then to the configuration of the running Redis service.
                    configService.getRedisService().getConfig().updateRedisConfig(settings);
                    break;
                // Any other type is ignored, so adding a new message type needs a case here.
                default:
                    break;
            }
        }
        catch (ServiceException | IOException e) {
            log.error("Unable to apply the admin settings change " + type + ": " + e.getMessage(), e);
        }
    }
}
