/*
 * Stores arbitrary objects in Redis as JSON text through RedisService and reads them back into
 * typed objects. Saves serialize with JsonSerializer and then write to a string, hash field, list
 * or set depending on a RedisDataTypes value. Fetches read the raw string and deserialize it.
 * Deletes either remove a single hash field or drop the whole key, and removing from lists and
 * sets matches on the serialized form. JSON errors in either direction are rethrown as
 * RedisException.
 */
package com.adobe.amp.runtime.persistence;

import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.redis.RedisException;
import com.adobe.amp.spi.redis.RedisService;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persists data to DB.
 * Supports CRUD of types like String, Hash, List, Set
 */
public class RedisPersistenceHandler {

    private RedisService redisService;
    /**
     * Selects the RedisService call. Fetch and delete distinguish only Hashes; any other value is
     * treated as a plain string key.
     */
    public enum RedisDataTypes {
        Strings,
        Hashes,
        Sets,
        Lists
    }
    /**
     * Package-private, so instances are created inside this package, such as by
     * KeyManagerPersistenceHandler.
     */
    RedisPersistenceHandler(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * Gives access to service calls not wrapped here, such as reading the field names of a hash.
     */
    public RedisService getRedisClient() {
        return redisService;
    }


    private static final String SERIALIZE_ERROR = "Unable to serialize object to JSON";
    private static final String DESERIALIZE_ERROR = "Unable to de-serialize JSON to object";

    // Persists ****************************************************
    private boolean saveConfigObjectToDB(String key, String field, Object object, RedisDataTypes type, Long sizeLimit) {

        // Non-nx save: an existing hash field is overwritten.
        return saveConfigObjectToDB(key, field, object, type, sizeLimit, false);
    }

    /**
     * field is read only for hashes and sizeLimit only for lists. Returns false when serialization
     * yields null, and for an nx hash write it returns whether the field was newly created.
     */
    private boolean saveConfigObjectToDB(String key, String field, Object object, RedisDataTypes type, Long sizeLimit, boolean nx) {

        String serializedObject = null;
        try {
            serializedObject = JsonSerializer.serializeObject(object);
        } catch (JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }

        // A null serialization writes nothing.
        if (serializedObject == null) {
            return false;
        }

        switch (type) {
            case Hashes:

                if (nx) {
                    // A result of 1 means the field was created; 0 means it already existed and
                    // was left unchanged. createKeystore relies on this to detect an existing
                    // name.
                    return redisService.setHashFieldIfNotExists(key, field, serializedObject) == 1;
                } else {
                redisService.setHashField(key, field, serializedObject);
                }
                break;
            case Lists:
                redisService.addToList(key, sizeLimit, serializedObject);
                break;
            case Sets:
                redisService.addToSet(key, serializedObject);
                break;

            case Strings:
            // Strings, and any unlisted value, overwrite the whole key and ignore field.
            default:
                redisService.setString(key, serializedObject);
                break;
        }

        // The results of the non-nx writes are not inspected, so true means only that a write call
        // returned without throwing.
        return true;
    }

    public boolean saveConfigObjectAsString(String key, Object object) {

        return saveConfigObjectToDB(key, null, object, RedisDataTypes.Strings, null);

    }

    public boolean saveConfigObjectAsHash(String hashKey, String field, Object object) {

        return saveConfigObjectToDB(hashKey, field, object, RedisDataTypes.Hashes, null);
    }

    public boolean saveConfigObjectAsHashWithExpiry(String hashKey, String field, Object object, int expiryTime) {

        boolean success = saveConfigObjectToDB(hashKey, field, object, RedisDataTypes.Hashes, null);
        // The expiry applies to the whole hash key, so every field in it expires together. It is
        // set even when nothing was written.
        redisService.expireKey(hashKey, expiryTime);
        return success;
    }

    public boolean saveConfigObjectAsHashnx(String hashKey, String field, Object object) {

        return saveConfigObjectToDB(hashKey, field, object, RedisDataTypes.Hashes, null, true);
    }

    public boolean saveConfigObjectAsList(String key, Object object) {

        return saveConfigObjectAsList(key, object, (Long) null);
    }

    public boolean saveConfigObjectAsList(String key, Object object, Long sizeLimit) {

        return saveConfigObjectToDB(key, null, object, RedisDataTypes.Lists, sizeLimit);
    }


    public boolean saveConfigObjectAsSet(String key, Object object) {

        // The 0L limit is never read, because the Sets branch ignores sizeLimit.
        return saveConfigObjectToDB(key, null, object, RedisDataTypes.Sets, 0L);
    }

    // Fetches ****************************************************************
    private <T> T fetchConfigObjectFromDB(String key, String field, Class<T> type, RedisDataTypes dataType) {

        String value = null;
        // Only Hashes reads a single field. Lists and sets have their own fetch methods below.
        switch (dataType) {

            case Hashes:
                value = redisService.getHashField(key, field);
                break;

            case Strings:
            default:
                value = redisService.getString(key);
                break;
        }

        // A missing key or field yields null rather than an exception.
        if (value == null) {
            return null;
        }

        try {
            return JsonSerializer.deSerializeObject(value, type);
        } catch (IOException e) {
            throw new RedisException(DESERIALIZE_ERROR + ": " + e.getMessage(), e);
        }
    }

    public <T> T fetchConfigObjectString(String key, Class<T> type) {

        return fetchConfigObjectFromDB(key, null, type, RedisDataTypes.Strings);
    }

    public <T> T fetchConfigObjectHash(String hashKey, String field, Class<T> type) {

        return fetchConfigObjectFromDB(hashKey, field, type, RedisDataTypes.Hashes);
    }

    /**
     * Elements are deserialized in stored order. One element that fails to deserialize aborts the
     * whole fetch with RedisException, and the partial list is discarded.
     */
    public <T> List<T> fetchConfigObjectList(String hashKey, Class<T> type) {

        List<T> list = new ArrayList<>();
        List<String> rawList = redisService.getList(hashKey);

        for (String stringObject : rawList) {

            try {
                list.add(JsonSerializer.deSerializeObject(stringObject, type));
            } catch (IOException e) {
                throw new RedisException(DESERIALIZE_ERROR + ": " + e.getMessage(), e);
            }

        }

        return list;
    }

    /**
     * The result's order follows the iteration order of the Set returned by getSet.
     */
    public <T> List<T> fetchConfigObjectSetAsList(String hashKey, Class<T> type) {

        List<T> list = new ArrayList<>();
        Set<String> rawList = redisService.getSet(hashKey);

        for (String stringObject : rawList) {

            try {
                list.add(JsonSerializer.deSerializeObject(stringObject, type));
            } catch (IOException e) {
                throw new RedisException(DESERIALIZE_ERROR + ": " + e.getMessage(), e);
            }

        }

        return list;
    }

    public <T> Map<String, T> fetchConfigObjectAsHash(String hashKey, Class<T> type) {

        // Deserialization happens inside RedisService.getHash, so its errors are not wrapped here.
        return redisService.getHash(hashKey, type);
    }

    private void deleteConfigObjectFromDB(String key, String field, RedisDataTypes type) {

        switch (type) {

            case Hashes:
                // Removes only the named field; the other fields of the hash remain.
                redisService.deleteHashFields(key, field);
                break;

            case Strings:
            default:
                // Drops the whole key. removeAllKeystores uses this to delete an owner's entire
                // keystore hash at once.
                redisService.delete(key);
                break;
        }
    }

    public void deleteConfigObjectHash(String hashKey, String field) {
        deleteConfigObjectFromDB(hashKey, field, RedisDataTypes.Hashes);
    }

    public void deleteConfigObjectString(String key) {
        deleteConfigObjectFromDB(key, null, RedisDataTypes.Strings);
    }

    /**
     * Removal matches stored strings exactly, so the object must serialize to the same JSON text
     * it had when it was added.
     */
    public void deleteConfigObjectAllOccurenceFromList(String key, Object object) {

        String serializedObject = null;
        try {
            serializedObject = JsonSerializer.serializeObject(object);
        } catch (JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }

        if (serializedObject == null) {
            return ;
        }

        redisService.deleteAllOccurenceFromList(key, serializedObject);
    }

    public void deleteConfigObjectCountOccurenceFromList(String key, long count, Object object) {

        String serializedObject = null;
        try {
            serializedObject = JsonSerializer.serializeObject(object);
        } catch (JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }

        if (serializedObject == null) {
            return ;
        }

        // count is passed through unchanged to the service call.
        redisService.deleteCountOccurenceFromList(key, serializedObject, count);
    }

    /**
     * Matches set members by serialized JSON text, the same way list removal does.
     */
    public void deleteConfigObjecFromSet(String key, Object object) {

        String serializedObject = null;
        try {
            serializedObject = JsonSerializer.serializeObject(object);
        } catch (JsonProcessingException e) {
            throw new RedisException(SERIALIZE_ERROR + ": " + e.getMessage(), e);
        }

        if (serializedObject == null) {
            return ;
        }

        redisService.deleteFromSet(key, serializedObject);
    }
}
