/*
 * Builds an HTTPConfig from a script object by looking up each of its keys, lowercased, in a table
 * of setters and applying the matching one to a fresh config; keys with no entry are ignored. The
 * proxy entry reuses the factory's HttpHost conversion, while ssl, pool, timeout and headers read
 * nested script objects through ScriptObjectMirrorArgs and do nothing for other values. An
 * HTTPConfig passed in is returned unchanged, and any other input gives null.
 */
package com.adobe.amp.scripting.converters;

import com.adobe.amp.scripting.ScriptConverterFactory;
import com.adobe.amp.scripting.ScriptObjectMirrorArgs;
import com.adobe.amp.scripting.ScriptToObjectConverter;
import com.adobe.amp.scripting.drops.http.HTTPConfig;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.http.HttpHost;

/**
 * Converter object to Configure HTTP Clients and Pools.
 */
class HTTPConfigConverter implements ScriptToObjectConverter<HTTPConfig> {

	/**
	 * Map of all helper functions:
	 *   Bi-consumer accepting an HTTPConfig (first parameter)
	 *   and an Object (second parameter).
	 *   Converts second parameter to a relevant type and sets on HTTPConfig.
	 */
	private Map<String, BiConsumer<HTTPConfig, Object>> consumers = new HashMap<String, BiConsumer<HTTPConfig, Object>>() {

		private static final long serialVersionUID = 1L;

		{
			// Any failure from the factory's HttpHost conversion, including its
			// IllegalArgumentException for unsupported values, is rethrown as a ScriptException.
			put("proxy", (final HTTPConfig config, final Object value) -> {
				try {
					config.setProxy(ScriptConverterFactory.get().convert(HttpHost.class, value));
				} catch (final Exception e) {
					throw new ScriptException(e);
				}
			});
			put("ssl", (final HTTPConfig config, final Object value) -> {
				if (value instanceof ScriptObjectMirror) {
					final ScriptObjectMirrorArgs args = new ScriptObjectMirrorArgs((ScriptObjectMirror) value);
					config.setTrustStoreName(args.getNonEmptyValue("truststore", null));
					config.setKeyStoreName(args.getNonEmptyValue("keystore", null));
					config.setKeyStorePassword(args.getNonEmptyValue("keypass", null));
					// Checked after all three setters run, so a keystore without keypass is
					// rejected, while a truststore alone needs no password.
					if (config.getKeyStoreName() != null && config.getKeyStorePassword() == null) {
						throw new IllegalArgumentException("keypass is required when keystore is specified");
					}
				}
			});
			put("pool", (final HTTPConfig config, final Object value) -> {
				if (value instanceof ScriptObjectMirror) {
					final ScriptObjectMirrorArgs args = new ScriptObjectMirrorArgs((ScriptObjectMirror) value);
					// When the keys are absent the pool falls back to 200 connections in total and
					// 20 per route.
					config.setMaxTotal(args.getPositiveInteger("total", 200));
					config.setMaxPerRoute(args.getPositiveInteger("perroute", 20));
				}
			});
			put("timeout", (final HTTPConfig config, final Object value) -> {
				if (value instanceof ScriptObjectMirror) {
					final ScriptObjectMirrorArgs args = new ScriptObjectMirrorArgs((ScriptObjectMirror) value);
					// When the keys are absent the connection timeout falls back to 10000 and the
					// socket timeout to 60000.
					config.setConnectionTimeout(args.getInteger("connection", 10000));
					config.setSocketTimeout(args.getInteger("socket", 60000));
				}
			});
			put("headers", (final HTTPConfig config, final Object value) -> {
				if (value instanceof ScriptObjectMirror) {
					final ScriptObjectMirrorArgs args = new ScriptObjectMirrorArgs((ScriptObjectMirror) value);
					// The script object is itself a Map, so its entries are copied into the
					// config's existing header map as given, with no per-value conversion.
					config.getHeaders().putAll((Map) value);
				}
			});
		}

	};

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#convert(java.lang.Object)
	 */
	@Override
	public HTTPConfig convert(final Object obj) throws Exception {
		if (obj instanceof ScriptObjectMirror) {
			final HTTPConfig config = new HTTPConfig();
			final ScriptObjectMirror mirror = (ScriptObjectMirror) obj;
			for (final Map.Entry<String, Object> entry : mirror.entrySet()) {
				// Keys are lowercased before lookup, so Proxy and PROXY both reach the proxy
				// entry; this works only because every table key is lowercase.
				final BiConsumer<HTTPConfig, Object> consumer = consumers.get(entry.getKey().toLowerCase());
				if (consumer != null) {
					consumer.accept(config, entry.getValue());
				}
			}
			return config;
		}
		else if (obj instanceof HTTPConfig) {
			return (HTTPConfig) obj;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.adobe.amp.scripting.ScriptToObjectConverter#getRepresentedClass()
	 */
	@Override
	public Class<HTTPConfig> getRepresentedClass() {
		return HTTPConfig.class;
	}

}
