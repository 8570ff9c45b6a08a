package com.adobe.amp.spi.notification;

import com.adobe.amp.spi.redis.PubSubConstants;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mail settings of every organization, kept in the Redis hash CONFIG:MAIL_CONFIG (field: the
 * organization, value: its settings as JSON). A save is announced to the other nodes on the admin
 * config channel (MAIL_SETTINGS_CHANGED, payload the organization), which then load again.
 */
public class MailConfig {

    private static final String MAIL_CONFIG_KEY = "CONFIG:MAIL_CONFIG";

    private final RedisService redisService;
    private final Map<String, MailConfigDAO> configs = new ConcurrentHashMap<>();

    public MailConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    public void load() {
        Map<String, MailConfigDAO> loaded = redisService.getHash(MAIL_CONFIG_KEY, MailConfigDAO.class);
        configs.keySet().retainAll(loaded.keySet());
        configs.putAll(loaded);
    }

    /**
     * Null when the organization has no mail settings.
     */
    public MailConfigDAO getMailConfigDAO(String organization) {
        return organization == null ? null : configs.get(organization);
    }

    public void save(MailConfigDAO config) {
        redisService.setHashField(MAIL_CONFIG_KEY, config.getOrganization(), config);
        configs.put(config.getOrganization(), config);
        redisService.publish(PubSubConstants.CONFIG_CHANNEL, PubSubConstants.MAIL_SETTINGS_CHANGED, config.getOrganization());
    }

    /**
     * Stores every organization's settings again, so that the passwords are encrypted with the
     * current encryption key.
     */
    public void resave() {
        for (MailConfigDAO config : configs.values()) {
            redisService.setHashField(MAIL_CONFIG_KEY, config.getOrganization(), config);
        }
    }
}
