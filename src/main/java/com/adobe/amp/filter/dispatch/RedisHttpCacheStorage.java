/*
 * Each entry is turned into bytes by the default cache-entry serializer and stored in Redis as a
 * byte value under a prefixed key. Reads reverse that. updateEntry combines getEntry, the caller's
 * callback, and putEntry or removeEntry.
 */
package com.adobe.amp.filter.dispatch;

import com.adobe.amp.spi.redis.RedisService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheEntrySerializer;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.apache.http.impl.client.cache.DefaultHttpCacheEntrySerializer;

/**
 * Keeps the cached responses of the gateway in Redis, so that every node of a cluster answers from
 * the same cache.
 */
public class RedisHttpCacheStorage implements HttpCacheStorage {

	private static final String KEY_PREFIX = "httpcache:";
	private final RedisService redisService;
	private final HttpCacheEntrySerializer serializer = new DefaultHttpCacheEntrySerializer();

	public RedisHttpCacheStorage(RedisService redisService) {
		this.redisService = redisService;
	}

	private static byte[] key(String key) {
		return (KEY_PREFIX + key).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void putEntry(String key, HttpCacheEntry entry) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serializer.writeTo(entry, bytes);
		redisService.setBytes(key(key), bytes.toByteArray());
	}

	@Override
	public HttpCacheEntry getEntry(String key) throws IOException {
		byte[] bytes = redisService.getBytes(key(key));
		// A key that is not in Redis gives null, which the cache treats as a miss.
		return bytes == null ? null : serializer.readFrom(new ByteArrayInputStream(bytes));
	}

	@Override
	public void removeEntry(String key) {
		redisService.delete(key(key));
	}

	@Override
	public void updateEntry(String key, HttpCacheUpdateCallback callback) throws IOException {
		// The callback receives null when nothing is stored, and a null result from it deletes the
		// key instead of storing anything.
		HttpCacheEntry entry = callback.update(getEntry(key));
		if (entry != null) {
			putEntry(key, entry);
		} else {
			removeEntry(key);
		}
	}
}
