/*
 * Backs the require function offered to scripts, using a map from lower-cased module names to
 * objects that is filled once per instance. The map holds the scanned ScriptDrop classes plus the
 * Redis service and the script logger. Requested class entries are instantiated on each call,
 * while any other entry is returned as the same shared object.
 */
package com.adobe.amp.scripting;

import com.adobe.amp.scripting.functions.RequireFunction;
import com.adobe.amp.scripting.functions.RequireFunction1;
import com.adobe.amp.spi.SvcRepoHolder;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequireModule implements RequireFunction, RequireFunction1 {
    private Map<String, Object> drops = new HashMap<String, Object>();

    private static final String PACKAGES_TO_SCAN = "com.adobe.amp.scripting.drops";
    private static final Logger LOGGER = LogManager.getLogger("ScriptLogger");

	public RequireModule() {
		drops.putAll(ScriptingUtils.getJSDrops(PACKAGES_TO_SCAN));
		// These two are added after the scanned drops, so they replace any scanned drop that is
		// also named "redis" or "log".
		drops.put("redis",SvcRepoHolder.get().getRedisService());
		drops.put("log",LOGGER);
	}

	@Override
	public Object require(String module) throws Exception {
		return require(module, null);
	}

	@Override
	public Object require(String module, Object config) throws Exception {
		if ((module == null) || module.isEmpty()) {
			return null;
		}
		// The name is lower-cased before lookup, so require("Redis") finds the "redis" entry.
		Object object = drops.get(module.toLowerCase());
		if ((object != null) && (object instanceof Class<?>)) {
			Class<?> cls = (Class<?>) object;
			if (config == null) {
				return cls.newInstance();
			} else {
				// A non-null config requires a public constructor that takes a single Object; if
				// none exists, getConstructor throws NoSuchMethodException, which reaches the
				// script.
				Constructor<?> constructor = cls.getConstructor(Object.class);
				if (constructor != null) {
					return constructor.newInstance(config);
				}
			}

		}
		// An unknown module name gives null, and a non-class entry is returned as is.
		return object;
	}

}
