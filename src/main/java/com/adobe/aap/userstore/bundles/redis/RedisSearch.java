/*
 * Answers a connector search against Redis in one of three ways chosen by the filter: reading the
 * members of a related object's sorted set, fetching one hash directly for an exact match, or
 * taking a lexicographic prefix range of the user-id index sorted set. Keys found by a range scan
 * are fetched together through one pipeline, and each hash becomes a ConnectorObject passed to the
 * handler. For a paged scan, scanKeys stores a SearchResult in an instance field, which execute
 * hands to a SearchResultsHandler after all objects are delivered. A pooled Jedis connection is
 * borrowed for each call and either returned or reported bad.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.aap.userstore.bundles.redis.util.Utils;
import com.adobe.amp.spi.redis.RedisService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.ConnectorObject;
import org.identityconnectors.framework.common.objects.ConnectorObjectBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.spi.SearchResultsHandler;

import redis.clients.jedis.BuilderFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisDataException;

/** Search command execution */

public class RedisSearch {

    private RedisConfiguration config;
    /**
     * Set only by scanKeys when a paged scan fills a whole page, and read at the end of execute to
     * report how many matches remain.
     */
    private SearchResult searchResult = null; 
    public RedisSearch(RedisConfiguration config) {
        this.config = config;
    }

    /**
     * Search Redis repository for objects of particular Object Class using
     * query. Results are to be handled with the ResultsHandler.
     *
     * @param oClass
     *            The object class to search
     * @param query
     *            The attribute search query
     * @param handler
     *            The Results Handler
     * @param options
     *            The Operation Options
     */
    public void execute(ObjectClass oClass, RedisFilter query, OperationOptions options, ResultsHandler handler) {

        // If query filter is not supported by Redis filter then return
        if (query == null) {
            // A null filter delivers nothing to the handler and never touches the connection.
            return;
        }

        RedisService client = config.getConnection();
       
        // Non-null only when the filter names a related object. For example, an opposite-class
        // prefix "g:", relation key "members" and scan value "42" give the sorted set
        // "g:members:42".
        String redisKey = null;
        if (null != query.getRedisValueForScan()) {           
            ObjectClass opposite = Utils.getOpposite(oClass);
            redisKey = config.getKeyPrefix(opposite) + config.getRelationKey(opposite) + ":" +  query.getRedisValueForScan();
        }

        Jedis resource = null;
        try {
            resource = (Jedis) client.getClient();
            Set<String> resultKeys = null;

            // The relation branch takes priority over an exact match, so when both are set the
            // equals value is ignored and only the startsWith value narrows the range.
            if (redisKey != null) {
                /* Find Uids in the relation set of the opposite object */
                resultKeys = scanKeys(redisKey, getRedisPattern(query, oClass, query.getStartsWith()), resource, options);
            } else if (query.getEquals() != null) {
                /*
                 * Look up the hash directly using "eq" property of
                 * query if it is set
                 */
                handleGet(resource, handler, getRedisPattern(query, oClass, query.getEquals()), oClass, query);
            } else {
                /*
                 * Otherwise perform a prefix search on the user id index
                 */
                resultKeys = scanKeys(config.getUseridIndexAttribute(), getRedisPattern(query, oClass, query.getStartsWith()), resource, options);
            }

            // A scan with no matches calls the handler zero times.
            if (null != resultKeys && resultKeys.size() > 0) {

                handleObjects(resource, resultKeys, oClass, query, handler);

            }
            
            // Runs after every object has been handled, so the paging summary always follows the
            // results.
            if (null!= searchResult && handler instanceof SearchResultsHandler) {
                ((SearchResultsHandler)handler).handleResult(searchResult);  
            }
        } catch (JedisDataException ex) {
            // The broken connection is reported bad and the variable is cleared so the finally
            // block does not also return it to the pool.
            if (resource != null) {
                client.returnBadClient(resource);
            }
            resource = null;
            throw ex;
        } finally {
            if (resource != null) {
                client.returnClient(resource);
            }
        }
    }

    /**
     * A key with no hash, which hgetAll returns as an empty map, produces no object instead of an
     * empty one.
     */
    private void handleGet(Jedis resource, ResultsHandler handler, String key, ObjectClass oClass, RedisFilter query) {
        Map<String, String> result = resource.hgetAll(key);
        if (null != result && result.size() > 0) {
            handler.handle(createConnectorObject(key, result, oClass, query));
        }
    }

    /**
     * Queues one HGETALL per key and reads none of the replies until sync, so all hashes are
     * fetched in a single round trip.
     */
    private void handleObjects(Jedis resource, Set<String> resultKeys, ObjectClass oClass, RedisFilter query,  ResultsHandler handler) {

        Pipeline pipeline = resource.pipelined();
        // The map holds Response handles, which are unreadable until the pipeline is synced, so
        // the loop below must run after sync.
        Map<String, Response<Map<String, String>>> hashList = new NullFreeMap<String, Response<Map<String, String>>>();

        for (String relationKey: resultKeys) {
            hashList.put(relationKey, pipeline.hgetAll(relationKey));
        }

        pipeline.sync();

        for (Map.Entry<String, Response<Map<String, String>>> clientEntry : hashList.entrySet()) {

            // A key whose hash was deleted after the scan yields an empty map here, and it is
            // still delivered as an object with only its uid and name.
            Map<String, String> hash = clientEntry.getValue().get();

            handler.handle(createConnectorObject(clientEntry.getKey(), hash, oClass, query));
        }

    }

    /**
     * A null or empty pattern returns the bare class prefix, so the range then matches every key
     * of that class; a prefix "u:" with pattern "ab" gives "u:ab".
     */
    private String getRedisPattern(RedisFilter query, ObjectClass oClass, String _pattern) {
        if (_pattern == null || _pattern.isEmpty()) {
            return config.getKeyPrefix(oClass);
        } else {
            return config.getKeyPrefix(oClass) + _pattern;
        }
    }

    /**
     * Construct a {@link ConnectorObject} with hash returned by Redis server.
     *
     * @param key
     *            KeyId of the hash
     * @param hash
     *            Map from redis hgetall command
     * @param oClass
     *            Object Class - for password attribute
     * @param filter
     *            The search filter
     * @return The connector object
     */
    private ConnectorObject createConnectorObject(String key, Map<String, String> hash, ObjectClass oClass, RedisFilter filter) {
        ConnectorObjectBuilder builder = new ConnectorObjectBuilder();
        builder.setObjectClass(oClass);

        // We need to remove the account and group prefix key
        String uid = Utils.removeKeyPrefix(key, oClass, this.config);
        builder.setUid(uid);
        builder.setName(new Name(uid));

        for (Map.Entry<String, String> hashEntry : hash.entrySet()) {
            String entryKey = hashEntry.getKey();
            // Account password fields are left out of the returned attributes; other classes keep
            // every hash field.
            if (ObjectClass.ACCOUNT.equals(oClass) && entryKey.equals(config.getPasswordKey())) {
                continue;
            }
            builder.addAttribute(AttributeBuilder.build(entryKey, hashEntry.getValue()));
        }

        // Objects found through a relation set do not hold the relation in their own hash, so the
        // filtered attribute and its value are added back to each result.
        if ((filter.getAttrName() != null) && (filter.getRedisValueForScan() != null)) {
            builder.addAttribute(AttributeBuilder.build(filter.getAttrName(), filter.getRedisValueForScan()));
        }

        return builder.build();
    }


    /**
     * Returns the members of the sorted set at key that start with pattern, using a lexicographic
     * range in which every member has the same score. A paged request limits the range to the
     * requested offset and page size.
     */
    @SuppressWarnings("unchecked")
    private Set<String> scanKeys(String key, String pattern, Jedis client, OperationOptions options) {

        Set<String> results = null;
        boolean isPagedSearch = isPagedSearch(options);
        // The leading "[" makes the start bound inclusive, so a member equal to the pattern itself
        // is included.
        byte[] lexStartPattern = ("[" + pattern).getBytes(StandardCharsets.UTF_8);
        byte[] lexEndPattern = getLexEndPattern(lexStartPattern);

        Set<byte[]> byteResults = null;
        if (isPagedSearch) {

           
            byteResults = client.zrangeByLex(
                    key.getBytes(StandardCharsets.UTF_8), 
                    lexStartPattern, 
                    lexEndPattern, 
                    options.getPagedResultsOffset(), 
                    options.getPageSize());
        } else {
           
            byteResults = client.zrangeByLex(
                    key.getBytes(StandardCharsets.UTF_8), 
                    lexStartPattern, 
                    lexEndPattern);
        }
        // Decodes the raw member bytes into a set of Strings.
        results = BuilderFactory.STRING_SET.build(new ArrayList<byte[]>(byteResults));
        // The remaining count is queried only when a full page came back; a shorter page is taken
        // as the last one and leaves searchResult unchanged.
        if (isPagedSearch && null !=  results && results.size() == options.getPageSize()) {
            int endIndex = options.getPagedResultsOffset() + options.getPageSize();                
            Long totalCount = client.zlexcount( 
                    key.getBytes(StandardCharsets.UTF_8), 
                    lexStartPattern, 
                    lexEndPattern);
            // Offset 20, page size 10 and 45 matching members give endIndex 30, so 15 are reported
            // as remaining.
            searchResult = new SearchResult(null, (int)(totalCount - endIndex));
        }
        
        
        return results;       
    }

    /** Whether the options request a paged search */
    private boolean isPagedSearch(OperationOptions options) {
        // A paged search needs a non-negative offset and a positive page size; anything else
        // returns the whole range.
        return (options.getPagedResultsOffset() != null) && options.getPagedResultsOffset() > -1
                && options.getPageSize() > 0;
    }


    /** find the end_key for lexrangeby cmd */
    private byte[] getLexEndPattern(byte[] lexStartPattern) {
        byte[] lexEndPattern =  new byte[lexStartPattern.length + 1];
        System.arraycopy(
                lexStartPattern, 0, 
                lexEndPattern, 0, 
                lexStartPattern.length);
        // A byte of 255 sorts above any byte that can occur in UTF-8 text, so "[user:ab" followed
        // by it bounds every member that begins with "user:ab".
        lexEndPattern[lexStartPattern.length] = (byte)(255);
        return lexEndPattern;
    }

    /**
     * A HashMap that silently drops entries with a null key or value. Such a put returns null and
     * leaves any existing mapping in place.
     */
    static class NullFreeMap<K, V> extends HashMap<K, V> {

        private static final long serialVersionUID = 1L;
        @Override
        public V put(K key, V value) {
            if (key == null || value == null) {
                return null;
            }
            return super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> m) {
            // Routes each entry through put so that the null filtering also applies to bulk
            // inserts.
            for(Iterator<? extends K> it = m.keySet().iterator(); it.hasNext();) {
                K key = it.next();
                put(key, m.get(key));
            }
        }
    };
}
