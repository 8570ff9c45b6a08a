package com.adobe.amp.spi.redis;

/**
 * Receives the messages published on a channel it is subscribed to through RedisService.subscribe.
 * The type is one of the PubSubConstants codes.
 */
public interface RedisPubSubListener {

    void processMessage(int type, String message);
}
