package com.adobe.amp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adobe.amp.config.loader.ConfigurationLoader;
import com.adobe.amp.config.loader.XMLConfigurationLoader;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.redis.RedisConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RedisPubSubTest {

	private static final String CHANNEL = "com.adobe.amp.pubsup.testing_channel";

	private static RedisServiceImpl startNode() throws Exception {
		String home = System.getProperty("apim.home");
		ConfigurationLoader loader = XMLConfigurationLoader.getInstance();
		ConfigurationNode redisNode = loader.load(loader.configure(home + "/conf/config.xml", home + "/conf/config.properties"), "redis");
		RedisServiceImpl node = new RedisServiceImpl();
		node.setConfig(new RedisConfig(redisNode));
		node.start();
		return node;
	}

	@Test
	void aPublishedMessageReachesTheSubscribersOfTheOtherNodes() throws Exception {
		RedisServiceImpl sender = startNode();
		RedisServiceImpl receiver = startNode();
		try {
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			BlockingQueue<String> echoed = new LinkedBlockingQueue<>();
			receiver.subscribe(CHANNEL, (type, message) -> received.add(type + " " + message));
			sender.subscribe(CHANNEL, (type, message) -> echoed.add(message));
			sender.publish(CHANNEL, 7, "api:v1");
			assertEquals("7 api:v1", received.poll(5, TimeUnit.SECONDS));
			assertNull(echoed.poll(300, TimeUnit.MILLISECONDS));
		} finally {
			sender.stop();
			receiver.stop();
		}
	}
}
