/*
 * Builds the built-in converters keyed by the class they produce, pairing HttpHost and HTTPConfig
 * with their converters; each call returns a new mutable map.
 */
package com.adobe.amp.scripting.converters;

import com.adobe.amp.scripting.ScriptToObjectConverter;
import com.adobe.amp.scripting.drops.http.HTTPConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public class Converters {

	/**
	 * Helper function to get Default Converters
	 * @return Map of some Default Converters
	 */
	public static Map<Class<?>,? extends ScriptToObjectConverter> getConverters() {
		final Map<Class<?>, ScriptToObjectConverter> converters = new HashMap<>();
		converters.put(HttpHost.class, new HTTPHostConverter());
		converters.put(HTTPConfig.class, new HTTPConfigConverter());
		return converters;
	}

}
