/*
 * Builds a Jedis pool configuration and applies each property from an optional file to it through
 * the matching setter, found by reflection.
 */
package com.adobe.amp.redis.client.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Reads the connection pool settings from a properties file. Each key names a pool setting, e.g.
 * maxTotal=16 calls setMaxTotal(16); without a file the pool keeps its defaults.
 */
public class RedisPoolConfigUtil {

    public static JedisPoolConfig getPoolConfig(String path) throws IOException, ReflectiveOperationException {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // A null or blank path means no file is read.
        if (path == null || path.trim().isEmpty()) {
            return poolConfig;
        }
        Properties properties = new Properties();
        // A missing or unreadable file fails the whole load with an IOException. The stream is
        // closed either way.
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name).trim();
            // A key must be non-empty, since its first letter is capitalized, for example
            // "testOnBorrow" becomes "setTestOnBorrow".
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method method = findSetter(setter);
            if (method == null) {
                // An unknown key fails the whole load instead of being ignored, so a misspelt
                // setting is not lost silently.
                throw new NoSuchMethodException("Unknown redis pool setting: " + name);
            }
            Class<?> type = method.getParameterTypes()[0];
            // int and long values must parse, or a NumberFormatException is thrown. A boolean is
            // false for anything but "true". Any other parameter type receives the trimmed string.
            if (type == int.class) {
                method.invoke(poolConfig, Integer.parseInt(value));
            } else if (type == long.class) {
                method.invoke(poolConfig, Long.parseLong(value));
            } else if (type == boolean.class) {
                method.invoke(poolConfig, Boolean.parseBoolean(value));
            } else {
                method.invoke(poolConfig, value);
            }
        }
        return poolConfig;
    }

    private static Method findSetter(String name) {
        for (Method method : JedisPoolConfig.class.getMethods()) {
            // Only public one-argument methods are matched. When several share the name, the first
            // in getMethods order is used.
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }
}
