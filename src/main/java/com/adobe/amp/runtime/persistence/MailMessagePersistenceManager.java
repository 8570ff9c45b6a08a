package com.adobe.amp.runtime.persistence;

import com.adobe.amp.notification.channel.mail.MailMessage;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;
import java.util.UUID;

/**
 * The queue of mails to send: the hash "mail:queue", one field per mail by an id of its own.
 */
public class MailMessagePersistenceManager {

    private static final String MAIL_QUEUE = "mail:queue";
    private final RedisPersistenceHandler redisHandler;

    public MailMessagePersistenceManager(RedisService redisService) {
        redisHandler = new RedisPersistenceHandler(redisService);
    }

    public void save(MailMessage mailMessage) {
        redisHandler.saveConfigObjectAsHash(MAIL_QUEUE, UUID.randomUUID().toString(), mailMessage);
    }

    public Map<String, MailMessage> getAll() {
        return redisHandler.fetchConfigObjectAsHash(MAIL_QUEUE, MailMessage.class);
    }

    public void remove(String id) {
        redisHandler.deleteConfigObjectHash(MAIL_QUEUE, id);
    }
}
