/*
 * Tests one config service, started once before all tests and stopped after them: values from
 * config.xml with placeholders filled from config.properties, a watch on a file under conf, and
 * migrating Redis data to another database. The migration test writes to the Redis the config
 * points at and to its database 13.
 */
package com.adobe.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigServiceProvider;
import com.adobe.amp.spi.config.FileWatchEventListener;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class ConfigServiceTest {

	private static final Path CONF = Paths.get(System.getProperty("apim.home"), "conf");
	private static ConfigService config;

	@BeforeAll
	static void start() throws Exception {
		config = new ConfigServiceProvider(ServiceRepositoryImpl.getInstance()).provide();
		config.start();
	}

	@AfterAll
	static void stop() throws Exception {
		config.stop();
	}

	@Test
	void loadsConfigXmlWithThePlaceholdersOfTheServerHome() throws Exception {
		Properties placeholders = new Properties();
		try (InputStream in = new FileInputStream(CONF.resolve("config.properties").toFile())) {
			placeholders.load(in);
		}
		// The expected values are read from config.properties rather than written out, so the test
		// follows whatever home it runs on.
		assertEquals(placeholders.getProperty("redis.host"), config.getRedisClientConfig().getHost());
		assertEquals(Integer.parseInt(placeholders.getProperty("redis.port")), config.getRedisClientConfig().getPort());
	}

	@Test
	void aChangeUnderConfReachesAWatchingListener() throws Exception {
		Path file = CONF.resolve("watched.txt");
		BlockingQueue<Path> changed = new LinkedBlockingQueue<>();
		config.watch(new String[] { file.toString() }, new FileWatchEventListener() {
			@Override
			public void fileAdded(Path path) {
				changed.add(path);
			}
		});
		// Deleting first makes the write create the file, so an add event comes even if an earlier
		// run left it behind.
		Files.deleteIfExists(file);
		Files.write(file, "changed".getBytes());
		// Waits up to 10 seconds; a timeout gives null and fails the assertion.
		assertEquals(file, changed.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void aMigrationToAnotherDatabaseKeepsListOrderAndSortedSetScores() throws Exception {
		RedisService redis = config.getRedisService();
		Jedis source = (Jedis) redis.getClient();
		RedisClientConfig target = config.getRedisClientConfig().clone();
		target.setDatabase(13);
		try (Jedis copy = new Jedis(target.getHost(), target.getPort())) {
			copy.select(13);
			// Database 13 is emptied first so only migrated keys are in it.
			copy.flushDB();
			source.del("migratetest:list", "migratetest:zset");
			source.rpush("migratetest:list", "first", "second", "third");
			source.zadd("migratetest:zset", 2, "later");
			source.zadd("migratetest:zset", 1, "sooner");

			assertTrue(config.migrateRedis(target));
			// The whole list, 0 to -1, must keep the rpush order, and later must keep its score of
			// 2.
			assertEquals(Arrays.asList("first", "second", "third"), copy.lrange("migratetest:list", 0, -1));
			assertEquals(Double.valueOf(2), copy.zscore("migratetest:zset", "later"));
			copy.flushDB();
		} finally {
			// Runs even on failure: removes the test keys from the source and hands the client
			// back to the service.
			source.del("migratetest:list", "migratetest:zset");
			redis.returnClient(source);
		}
	}
}
