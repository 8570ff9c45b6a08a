/*
 * Starts two Redis services through TestSupport.startRedis and checks that a message published by
 * one reaches the other's subscriber.
 */
package com.adobe.amp.redis;

import static com.adobe.amp.TestSupport.startRedis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RedisPubSubTest {

	private static final String CHANNEL = "com.adobe.amp.pubsup.testing_channel";

	@Test
	void aPublishedMessageReachesTheSubscribersOfTheOtherNodes() throws Exception {
		RedisServiceImpl sender = startRedis();
		RedisServiceImpl receiver = startRedis();
		try {
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			BlockingQueue<String> echoed = new LinkedBlockingQueue<>();
			// The receiver records type and message as "<type> <message>", so the assertion covers
			// both.
			receiver.subscribe(CHANNEL, (type, message) -> received.add(type + " " + message));
			// The sender's own subscriber must see nothing of its own publish.
			sender.subscribe(CHANNEL, (type, message) -> echoed.add(message));
			sender.publish(CHANNEL, 7, "api:v1");
			// Waits up to 5 seconds for delivery.
			assertEquals("7 api:v1", received.poll(5, TimeUnit.SECONDS));
			// Nothing may arrive at the sender within 300 ms.
			assertNull(echoed.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			// Stopped in finally so neither service outlives a failed assertion.
			sender.stop();
			receiver.stop();
		}
	}
}
