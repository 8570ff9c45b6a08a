/*
 * Stores and loads configuration objects in Redis as JSON text, on top of a RedisService. Each
 * save serializes the payload with JsonSerializer and routes the text by RedisDataTypes to a
 * string, hash-field, list or set write. Each fetch reads the text back and deserializes it to the
 * requested class, and the delete methods remove a key, a hash field, or list or set members
 * matched by their JSON. Serialization and deserialization failures are rethrown as RedisException
 * with the cause attached, and no write happens after a serialization failure.
 */
package com.adobe.amp.spi.redis;

import com.adobe.amp.spi.JsonSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RedisPersistenceHandler {
    /**
     * All reads and writes go through this service. It is set once by the package-private
     * constructor and returned unchanged by getRedisClient.
     */
    private RedisService redisService;


    /**
     * Error messages constants
     */
    private final static String SERIALIZE_ERROR = "Unable to serialize object to JSON";
    private final static String DESERIALIZE_ERROR = "Unable to de-serialize JSON to object";


    /**
     * Selects the Redis structure a value is written to or read from. The private helpers handle
     * Strings and any unhandled case the same way.
     */
    public enum RedisDataTypes {
        Strings,
        Hashes,
        Sets,
        Lists
    }

    RedisPersistenceHandler(RedisService redisService) {
        this.redisService = redisService;
    }

    public RedisService getRedisClient() {
        return redisService;
    }

    /**
     * Returns false without touching Redis when the serializer yields null, and true after a
     * write. hashField is used only for Hashes, and sizeLimit only for Lists, which passes it on
     * to addToList.
     */
    private boolean saveConfigObjectToDB(String redisKey, String hashField, Object payload, RedisDataTypes dataType, Long sizeLimit) {
        String json = null;
        try {
            json = JsonSerializer.serializeObject(payload);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }
        if (json == null) return false;
        switch (dataType) {
            case Hashes: {
                redisService.setHashField(redisKey, hashField, json);
            }
            break;
            case Lists: {
                redisService.addToList(redisKey, sizeLimit, json);
            }
            break;
            case Sets: {
                redisService.addToSet(redisKey, json);
            }
            break;
            // Strings shares its branch with default, so any type not listed above is stored as a
            // plain string value at redisKey.
            case Strings:
            default: {
                redisService.setString(redisKey, json);
            }
            break;
        }
        return true;
    }

    public boolean saveConfigObjectAsString(String redisKey, Object payload) {
        return saveConfigObjectToDB(redisKey, null, payload, RedisDataTypes.Strings, null);
    }

    public boolean saveConfigObjectAsHash(String redisHash, String redisField, Object payload) {
        return saveConfigObjectToDB(redisHash, redisField, payload, RedisDataTypes.Hashes, null);
    }

    /**
     * The expiry is set on the whole hash key after the field write, so every field in that hash
     * shares one TTL, and each call resets it. The expiry is applied even when the save returned
     * false.
     */
    public boolean saveConfigObjectAsHashWithExpiry(String redisHash, String redisField, Object payload, int ttlSeconds) {
        boolean res = saveConfigObjectToDB(redisHash, redisField, payload, RedisDataTypes.Hashes, null);
        redisService.expireKey(redisHash, ttlSeconds);
        return res;
    }

    public boolean saveConfigObjectAsList(String redisHash, Object payload) {
        return saveConfigObjectAsList(redisHash, payload, null);
    }

    public boolean saveConfigObjectAsList(String redisHash, Object payload, Long sizeLimit) {
        return saveConfigObjectToDB(redisHash, null, payload, RedisDataTypes.Lists, sizeLimit);
    }

    /**
     * The 0L limit is not read on the Sets branch.
     */
    public boolean saveConfigObjectAsSet(String key, Object payload) {
        return saveConfigObjectToDB(key, null, payload, RedisDataTypes.Sets, 0L);
    }

    /**
     * Only Hashes and Strings are read here; any other type falls through to getString. A missing
     * key or field gives null without calling the deserializer.
     */
    private <T> T fetchConfigObjectFromDB(String redisKey, String hashField, Class<T> type, RedisDataTypes dataType) {
        String strVal = null;
        switch (dataType) {
            case Hashes: {
                strVal = redisService.getHashField(redisKey, hashField);
            }
            break;
            case Strings:
            default: {
                strVal = redisService.getString(redisKey);
            }
            break;
        }
        if (strVal == null) return null;
        try {
            return JsonSerializer.deSerializeObject(strVal, type);
        } catch (IOException e) {
            throw new RedisException(DESERIALIZE_ERROR + ": " + e.getMessage(), e);
        }
    }

    public <T> T fetchConfigObjectString(String key, Class<T> type) {
        return fetchConfigObjectFromDB(key, null, type, RedisDataTypes.Strings);
    }

    public <T> T fetchConfigObjectHash(String redisHash, String redisField, Class<T> type) {
        return fetchConfigObjectFromDB(redisHash, redisField, type, RedisDataTypes.Hashes);
    }

    /**
     * Decodes each element in the order getList returns them. If one element fails to decode, the
     * whole call aborts with RedisException and the elements decoded so far are dropped.
     */
    public <T> List<T> fetchConfigObjectList(String redisHash, Class<T> type) {
        List<T> output = new ArrayList<>();
        for (String v : redisService.getList(redisHash)) {
            try {
                output.add(JsonSerializer.deSerializeObject(v, type));
            } catch (IOException e) {
                throw new RedisException(DESERIALIZE_ERROR + ": " + e.getMessage(), e);
            }
        }
        return output;
    }

    /**
     * Works like the list fetch but over set members, so the resulting list follows whatever
     * iteration order the returned Set has. One undecodable member aborts the call.
     */
    public <T> List<T> fetchConfigObjectSetAsList(String redisHash, Class<T> type) {
        List<T> output = new ArrayList<>();
        for (String v : redisService.getSet(redisHash)) {
            try {
                output.add(JsonSerializer.deSerializeObject(v, type));
            } catch (IOException e) {
                throw new RedisException(DESERIALIZE_ERROR + ": " + e.getMessage(), e);
            }
        }
        return output;
    }

    /**
     * Hashes removes only the given field. Strings and default delete the entire key, whatever
     * type it holds.
     */
    private void deleteConfigObjectFromDB(String redisKey, String field, RedisDataTypes dataType) {
        switch (dataType) {
            case Hashes: {
                redisService.deleteHashFields(redisKey, field);
            }
            break;
            case Strings:
            default: {
                redisService.delete(redisKey);
            }
            break;

        }
    }

    public void deleteConfigObjectHash(String redisKey, String field) {
        deleteConfigObjectFromDB(redisKey, field, RedisDataTypes.Hashes);
    }

    public void deleteConfigObjectString(String key) {
        deleteConfigObjectFromDB(key, null, RedisDataTypes.Strings);
    }

    /**
     * Members are matched by exact JSON text, so the object must serialize to the same string that
     * was stored, with the same fields and values in the same order; otherwise nothing is removed.
     * If the serializer yields null, the method returns without calling Redis.
     */
    public void deleteConfigObjectAllOccurenceFromList(String redisKey, Object object) {
        String json = null;
        try {
            json = JsonSerializer.serializeObject(object);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }
        if (json == null) return;

        redisService.deleteAllOccurenceFromList(redisKey, json);

    }

    /**
     * count is passed straight through to deleteCountOccurenceFromList, and matching follows the
     * same exact-JSON rule as the method above.
     */
    public void deleteConfigObjectCountOccurenceFromList(String redisKey, long count, Object object) {
        String json = null;
        try {
            json = JsonSerializer.serializeObject(object);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }
        if (json == null) return;

        redisService.deleteCountOccurenceFromList(redisKey, json, count);

    }

    /**
     * Set members are matched by the exact JSON text of the object, as in the list deletes.
     */
    public void deleteConfigObjecFromSet(String redisKey, Object object) {
        String json = null;
        try {
            json = JsonSerializer.serializeObject(object);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }
        if (json == null) return;

        redisService.deleteFromSet(redisKey, json);

    }


}
