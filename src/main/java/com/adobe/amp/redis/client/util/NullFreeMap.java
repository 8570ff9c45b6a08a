package com.adobe.amp.redis.client.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that leaves out entries with a null key or value, as a Redis hash cannot hold them.
 */
public class NullFreeMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String put(String key, String value) {
        if (key == null || value == null) {
            return null;
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        for (Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
