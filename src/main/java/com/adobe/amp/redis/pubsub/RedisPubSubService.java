/*
 * Receives every logical channel over one Redis channel on a background connection. Each incoming
 * payload is split into sender node, logical channel, numeric type and message, then handed to the
 * listeners registered for that channel. The constructor starts the listener thread and waits for
 * the subscription to be confirmed. stop unsubscribes and waits briefly for that thread. The
 * subscriber map is shared between caller threads and the listener thread, so both the map and its
 * lists are concurrent.
 */
package com.adobe.amp.redis.pubsub;

import com.adobe.amp.spi.redis.RedisPubSubListener;
import com.adobe.amp.spi.redis.RedisService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Carries every logical channel over one Redis channel. RedisServiceImpl.publish writes each
 * payload as nodeId:channel:type:message; this node's own messages are not handed back to it.
 */
public class RedisPubSubService {

    private static final String GENERAL_CHANNEL = "com.adobe.amp.redis.pubsub.general";

    private static final Logger log = LogManager.getLogger(RedisPubSubService.class.getName());

    private final RedisService redisService;
    private final String nodeId;
    private final Map<String, List<RedisPubSubListener>> subscribers = new ConcurrentHashMap<String, List<RedisPubSubListener>>();
    /**
     * This latch is released by the first subscribe confirmation, which lets the constructor wait
     * for the subscription.
     */
    private final CountDownLatch subscribed = new CountDownLatch(1);
    private final Thread listenerThread;
    /**
     * It is volatile, so the listener thread sees a stop made on another thread and does not log
     * the shutdown as an error.
     */
    private volatile boolean stopped;

    private final JedisPubSub pubSub = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String payload) {
            dispatch(payload);
        }

        @Override
        public void onSubscribe(String channel, int subscribedChannels) {
            subscribed.countDown();
        }
    };

    /**
     * Subscribes on a connection of its own, held by a daemon thread, and returns once the
     * subscription is in place (or after ten seconds).
     */
    public RedisPubSubService(RedisService redisService, UUID nodeId) {
        this.redisService = redisService;
        this.nodeId = nodeId.toString();
        listenerThread = new Thread(this::listen, "redis-pubsub-" + nodeId);
        listenerThread.setDaemon(true);
        listenerThread.start();
        try {
            // A timeout is ignored, so the service can return before it is subscribed. Redis does
            // not keep messages published before the subscription exists.
            subscribed.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void listen() {
        Jedis jedis = null;
        try {
            jedis = (Jedis) redisService.getClient();
            // subscribe blocks until unsubscribe. Only then is the connection returned to the pool
            // as healthy.
            jedis.subscribe(pubSub, GENERAL_CHANNEL);
            redisService.returnClient(jedis);
        } catch (RuntimeException e) {
            if (!stopped) {
                log.error("Redis pub/sub subscription ended: " + e.getMessage(), e);
            }
            // A connection whose subscription ended with an exception is handed back as broken
            // rather than reused.
            redisService.returnBadClient(jedis);
        }
    }

    private void dispatch(String payload) {
        // The limit of four keeps any colons inside the message, for example "n1:cache:2:a:b"
        // gives "n1", "cache", "2" and "a:b".
        String[] parts = payload.split(":", 4);
        // Malformed payloads and this node's own messages are dropped.
        if (parts.length < 4 || nodeId.equals(parts[0])) {
            return;
        }
        List<RedisPubSubListener> listeners = subscribers.get(parts[1]);
        if (listeners == null) {
            return;
        }
        for (RedisPubSubListener listener : listeners) {
            try {
                // A non-numeric type throws NumberFormatException, which is caught here like any
                // listener failure. One listener's error is logged and the remaining listeners
                // still run.
                listener.processMessage(Integer.parseInt(parts[2]), parts[3]);
            } catch (RuntimeException e) {
                log.error("Pub/sub message on " + parts[1] + " failed: " + e.getMessage(), e);
            }
        }
    }

    public void addSubscriber(String channel, RedisPubSubListener listener) {
        // computeIfAbsent creates each channel's list at most once. The copy-on-write list lets
        // dispatch iterate while listeners are added. A listener added twice is called twice.
        subscribers.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<RedisPubSubListener>()).add(listener);
    }

    public void removeSubscriber(String channel) {
        // This drops every listener of the channel. There is no way to remove a single listener.
        subscribers.remove(channel);
    }

    public void stop() {
        stopped = true;
        if (pubSub.isSubscribed()) {
            // Unsubscribing makes the blocking subscribe in listen return, which ends the listener
            // thread.
            pubSub.unsubscribe();
        }
        try {
            // This waits at most two seconds. The thread is a daemon, so it never keeps the JVM
            // alive.
            listenerThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
