/*
 * Wraps a pool of Jedis connections behind the RedisService operations. setConfig must run before
 * startService, which starts a local server when the dev system property is true, builds the
 * JedisPool from the client configuration and creates the pub/sub helper. Almost every data method
 * hands an anonymous Task to handleCommand, which borrows one pooled connection, runs the task and
 * gives the connection back, marking it broken on connection failures. Object-valued methods put
 * JSON serialize and deserialize on top of the string commands. stopService tears down pub/sub,
 * then the pool, then the dev server.
 */
package com.adobe.amp.redis;

import com.adobe.amp.redis.client.util.NullFreeMap;
import com.adobe.amp.redis.client.util.RedisPoolConfigUtil;
import com.adobe.amp.redis.pubsub.RedisPubSubService;
import com.adobe.amp.redis.server.RedisServer;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisConfig;
import com.adobe.amp.spi.redis.RedisException;
import com.adobe.amp.spi.redis.RedisPubSubListener;
import com.adobe.amp.spi.redis.RedisService;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisServiceImpl extends AbstractService implements RedisService {

    /**
     * Stays null until initializeRedisClients runs and is set back to null by stopService, so a
     * later startService builds a fresh pool; every command method reads it and assumes
     * startService has run.
     */
    private JedisPool connectionPool = null;
    /**
     * Taken from the RedisConfig in setConfig; supplies the pool config file path, host, port,
     * timeout, password, database and client name used to build the pool.
     */
    protected RedisClientConfig clientConfig;
    private RedisConfig config;
    /**
     * Only assigned in dev mode and only when the configuration is not remote; stays null
     * otherwise.
     */
    private RedisServer server;
    /**
     * Random per service instance; handed to the pub/sub helper and prefixed to every message sent
     * by publish, so each node's messages carry its own id.
     */
    private UUID nodeId = UUID.randomUUID();
    private RedisPubSubService pubsub;

    /**
     * Must be called before startService, because startService, startServer and
     * initializeRedisClients all read the two fields set here.
     */
    @Override
    public void setConfig(RedisConfig config) {
        clientConfig = config.getClientConfig();
        this.config = config;
    }

    /**
     * Order matters: the dev server is started first so the pool connects to a running local
     * server, and the pool exists before RedisPubSubService receives this instance and before the
     * client config is pointed back at this service.
     */
    public void startService() throws ServiceException {
        // Only the value true, ignoring case, enables dev mode; an absent property or any other
        // value skips the local server.
        String devFlag = System.getProperty("dev");
        if (null != devFlag && devFlag.equalsIgnoreCase("true")) {
            startServer();
        }
        initializeRedisClients();
        pubsub = new RedisPubSubService(this,nodeId);
        clientConfig.setRedisService(this);
    }

    /**
     * Does nothing when a server is already active or the configuration is remote; otherwise a new
     * server is built from the configured file path and port and started, replacing any inactive
     * one.
     */
    protected void startServer() {
        if ((server == null || !server.isActive()) && !config.isRemote()) {
            server = new RedisServer(config.getServerConfigPath(), config.getServerPort());
            server.start();
        }
    }

    /**
     * Stops pub/sub before closing the pool it may rely on, then stops the dev server last; each
     * step is guarded so calling this twice or before startService does not touch null fields.
     */
    public void stopService() throws ServiceException {

        if (pubsub != null) {
            pubsub.stop();
        }
        if (null != connectionPool) {
            connectionPool.close();
            connectionPool = null;
        }
        // The dev flag is read again here, so the server is stopped only if the property is still
        // true at shutdown and a server was started.
        String devFlag = System.getProperty("dev");
        if (null != devFlag && devFlag.equalsIgnoreCase("true") && null != server) {
            server.stop(false);
            server = null;
        }
    }

    /**
     * Idempotent: an existing pool is kept. Any failure reading the pool configuration is wrapped
     * in a ServiceException, so startService fails before pub/sub is created.
     */
    private void initializeRedisClients() throws ServiceException {
        if (connectionPool == null) {
            JedisPoolConfig poolConfig = null;
            try {
                poolConfig = RedisPoolConfigUtil.getPoolConfig(clientConfig.getPoolConfigFilepath());
            } catch (Exception e) {
                throw new ServiceException("Error while creating the redis pool configuration.", e);
            }
            connectionPool = new JedisPool(poolConfig, clientConfig.getHost(), clientConfig.getPort(), clientConfig.getTimeout(),
                    clientConfig.getPassword(), clientConfig.getDatabase(), clientConfig.getClientName());
        }
    }

    /**
     * The caller owns the borrowed connection and must hand it back through returnClient, or
     * returnBadClient after a connection failure, or the pool runs short.
     */
    @Override
    public Jedis getClient() {
        return connectionPool.getResource();
    }

    @Override
    public UUID getNodeId() {
        return nodeId;
    }

    /**
     * A null resource is ignored, so this can run unconditionally in a finally block even when
     * borrowing failed.
     */
    @Override
    public void returnClient(Object resource) {
        if (resource != null) {
            connectionPool.returnResourceObject((Jedis) resource);
        }
    }

    /**
     * Hands the connection back as broken so the pool destroys it instead of reusing it.
     */
    @Override
    public void returnBadClient(Object resource) {
        if (resource != null) {
            connectionPool.returnBrokenResource((Jedis) resource);
        }

    }

    /**
     * Closes the pool but leaves the field set, unlike stopService, which also nulls it.
     */
    public void close() {
        connectionPool.close();
    }

    @Override
    public RedisClientConfig getClientConfig() {
        return clientConfig;
    }

    @Override
    public RedisConfig getConfig() {
        return config;
    }

    /**
     * Asks the server itself: INFO cluster reports cluster_enabled:1 on a cluster node.
     */
    @Override
    public boolean isCluster() {
        // The Boolean from contains is boxed through handleCommand's Object result and unboxed
        // here.
        return (Boolean) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {
                return resource.info("cluster").contains("cluster_enabled:1");
            }
        });
    }

    /**
     * Central borrow-run-return wrapper used by nearly every command. A JedisConnectionException
     * discards the connection as broken; a JedisDataException, an error reply from the server,
     * keeps it, since the link is still usable. Both become RedisException carrying only the
     * message, not the cause. Any other runtime exception, including RedisException thrown inside
     * a task, propagates unchanged and the connection is still returned by the finally block.
     * Callers cast the Object result to the type their Jedis call produces.
     */
    protected Object handleCommand(Task t) {
        Jedis resource = null;
        try {
            // If borrowing throws, resource is still null and the finally block's returnClient
            // does nothing.
            resource = connectionPool.getResource();
            return t.handleTask(resource);
        } catch (JedisConnectionException e) {
            returnBadClient(resource);
            // already returned, so the finally clause must not return it again
            resource = null;
            throw new RedisException(e.getMessage());
        } catch (JedisDataException e) {
            throw new RedisException(e.getMessage());
        } finally {
            returnClient(resource);
        }

    }

    /**
     * One unit of work on a borrowed connection; primitive results come back boxed and callers
     * cast them.
     */
    private interface Task {
        public abstract Object handleTask(Jedis resource);
    }

    @Override
    public void test() {
        // The PING reply is discarded; the call only serves to raise RedisException when the
        // server cannot be reached.
        this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.ping();
            }
        });
    }

    @Override
    public List<String> configGet(final String keyPattern) {
        // CONFIG GET answers with a flat list alternating parameter names and values, one pair for
        // each parameter matching the pattern.
        return (List<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.configGet(keyPattern);
            }
        });

    }

    @Override
    public void configSet(final String key, final String value) {
       this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.configSet(key, value);
            }
        });

    }

    @Override
    public boolean delete(final byte[] key) {
        // DEL of a single key yields 1 when it existed and 0 when it did not, so true means a key
        // was removed.
        Long count = (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.del(key);
            }
        });
        if (count == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean delete(final String key) {
        Long count = (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.del(key);
            }
        });
        if (count == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns how many of the given keys were actually removed; for keys a, b and c where only b
     * exists the result is 1.
     */
    @Override
    public Long delete(final String... keys) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.del(keys);
            }
        });
    }

    @Override
    public boolean exists(final String key) {
        return (Boolean) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.exists(key);
            }
        });
    }

    @Override
    public String getKeyDataType(final String key) {
        // TYPE answers none for a missing key, which is mapped to null below; an existing string
        // key gives string.
        String type = (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.type(key);
            }
        });

        if (type.equals("none")) {
            return null;
        } else {
            return type;
        }
    }

    @Override
    public Set<String> getKeys(final String pattern) {
        // KEYS walks the whole keyspace on the server before answering.
        return (Set<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.keys(pattern);
            }
        });

    }

    @Override
    public long expireKey(final String key, final int seconds) {
        // EXPIRE yields 1 when the timeout was set and 0 when the key does not exist.
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.expire(key, seconds);
            }
        });
    }

    @Override
    public long expireKeyAt(final String key, final long unixTime) {
        // unixTime is an absolute time in seconds since the epoch, not a duration.
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.expireAt(key, unixTime);
            }
        });
    }

    @Override
    public long ttl(final String key) {
        // Non-negative values are seconds left; negative values mean the key is missing or has no
        // expiry.
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.ttl(key);
            }
        });
    }

    @Override
    public byte[] getBytes(final byte[] key) {
        return (byte[]) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.get(key);
            }
        });

    }

    @Override
    public String getString(final String key) {
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.get(key);
            }
        });
    }

    @Override
    public String getDeleteString(final String key) {
        // GET and DEL are queued inside MULTI and run atomically at EXEC, so no other client can
        // change the key between reading and deleting it; the result is null when the key was
        // absent.
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                Transaction t = resource.multi();
                Response<String> valueResp = t.get(key);
                t.del(key);
                t.exec();
                // The queued response only holds a value once exec has run, so it is read last.
                return valueResp.get();
            }
        });
    }

    @Override
    public <T> List<T> getObjects(Class<T> cls, String... keys) {

        // Keeps null entries so the result lines up position by position with the keys.
        return getObjects(cls, false, keys);
    }

    @Override
    public <T> List<T> getObjects(Class<T> cls, boolean removeNulls, String... keys) {

        // MGET answers with one entry per key, null for keys that are missing or do not hold
        // strings.
        List<String> values = getStrings(keys);
        if (values != null && values.size() > 0) {
            List<T> objs = new ArrayList<T>(values.size());
            for (String value : values) {
                if (value != null) {
                    T obj = deserialize(value, cls);
                    objs.add(obj);
                } else {
                    // With keys a, b and c where b is missing, the result is [A, null, C] when
                    // nulls are kept and [A, C] when removeNulls is true, so positions no longer
                    // match keys.
                    if (!removeNulls) {
                        objs.add(null);
                    }
                }

            }
            return objs;
        }
        return Collections.emptyList();
    }

    @Override
    public <T> T getObject(final String key, Class<T> cls) {
        // Null for a missing key; a value that cannot be parsed into cls raises RedisException
        // from deserialize.
        final String value = getString(key);
        if (value != null) {
            T obj = deserialize(value, cls);
            return obj;
        }
        return null;
    }

    @Override
    public String saveObject(Object obj, String key) {
        // Returns the JSON text that was stored, which callers can reuse without serializing
        // again.
        String serializedObj = serialize(obj);
        setString(key, serializedObj);
        return serializedObj;
    }

    @Override
    public String saveObjectWithExpiry(Object obj, String key, int seconds) {
        // The JSON is written together with its timeout in one SETEX command.
        String serializedObj = serialize(obj);
        setStringWithExpiry(key, serializedObj, seconds);
        return serializedObj;
    }

    @Override
    public List<String> getStrings(final String... keys) {
        return (List<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.mget(keys);
            }
        });
    }

    @Override
    public void setBytes(final byte[] key, final byte[] value) {
        this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.set(key, value);
            }
        });
    }

    @Override
    public void setString(final String key, final String value) {
        this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.set(key, value);
            }
        });

    }

    @Override
    public void setStringWithExpiry(final String key, final String value, final int seconds) {
      this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Jedis takes the timeout before the value here, the reverse of this method's
                // parameters.
                return resource.setex(key, seconds, value);
            }
        });
    }

    @Override
    public boolean setStringIfNotExists(final String key, final String value) {
        return (Boolean) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // SETNX yields 1 when the key was created and 0 when it already existed, turned
                // into a boolean.
                return resource.setnx(key, value) == 1;
            }
        });
    }

    @Override
    public String getSetString(final String key, final String value) {
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {
                // Returns the previous value, or null when the key did not exist before.
                return resource.getSet(key, value);
            }
        });
    }

    @Override
    public long appendToString(final String key, final String value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Returns the string's length after appending; a missing key is created holding
                // just the value.
                return resource.append(key, value);
            }
        });
    }

    @Override
    public String subString(final String key, final int start, final int end) {
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Start and end are both inclusive and negative offsets count from the end, so 0
                // and -1 return the whole string.
                return resource.substr(key, start, end);
            }
        });
    }

    @Override
    public long increment(final String key) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // A missing key counts as 0 before incrementing, so the first call returns 1.
                return resource.incr(key);
            }
        });
    }

    @Override
    public long decrement(final String key) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.decr(key);
            }
        });
    }

    @Override
    public long incrementBy(final String key, final long value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.incrBy(key, value);
            }
        });
    }

    @Override
    public long decrementBy(final String key, final long value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.decrBy(key, value);
            }
        });
    }

    @Override
    public long incrementByFloat(final String key, final double value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // The stored value keeps its fraction but the returned value is truncated toward
                // zero: stored 1.5 plus 1.2 leaves 2.7 in Redis and returns 2.
                return resource.incrByFloat(key, value).longValue();
            }
        });
    }

    @Override
    public String getHashField(final String hashKey, final String field) {
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.hget(hashKey, field);
            }
        });
    }

    @Override
    public <T> T getHashField(final String hashKey, final String field, Class<T> cls) {
        String value = (String) this.handleCommand(new Task() {
            @Override
            public String handleTask(Jedis resource) {
                return resource.hget(hashKey, field);
            }
        });
        // A missing field or hash returns null instead of being handed to the deserializer.
        if (value != null){
            return deserialize(value,cls);
        }
        return null;
    }

    @Override
    public long setHashField(final String hashKey, final String field, final String value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {
                // HSET yields 1 when the field is new and 0 when an existing field was
                // overwritten.
                return resource.hset(hashKey, field, value);
            }
        });
    }

    @Override
    public long setHashField(String hashKey, String field, Object value) {
        // The object is written as its JSON form through the string overload.
        return setHashField(hashKey, field, serialize(value));
    }

    @Override
    public long setHashFieldIfNotExists(final String hashKey, final String field, final String value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Yields 1 when the field was written and 0 when it already existed and was left
                // unchanged.
                return resource.hsetnx(hashKey, field, value);
            }
        });
    }

    @Override
    public Map<String, String> getHash(final String hashKey) {
        return (Map<String, String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.hgetAll(hashKey);
            }
        });
    }

    @Override
    public <T> Map<String, T> getHash(String hashKey, Class<T> cls) {
        // HGETALL on a missing key gives an empty map, so the result is then empty too; every
        // value is parsed into cls, and one bad value fails the whole call.
        Map<String, String> objMap = getHash(hashKey);
        Map<String, T> typedMap = new HashMap<String, T>(objMap.size());
        for (Map.Entry<String, String> entry : objMap.entrySet()) {
            typedMap.put(entry.getKey(), deserialize(entry.getValue(), cls));
        }
        return typedMap;
    }

    @Override
    public boolean deleteHash(String hashKey) {
        // Deletes the key outright; true only when the hash existed.
        return delete(hashKey);
    }

    @Override
    public void setHash(String hashKey, Map<String, String> hash) {
        // Keeps null values as given.
        setHash(hashKey, hash, false);
    }

    // Sets the hash and its expiry within one transaction
    @Override
    public void setHashWithExpiry(final String hashKey, final Map<String, String> hash, final int expire) {
        this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {
                // The check runs inside the task, so the RedisException passes through
                // handleCommand unchanged and the connection is still returned normally.
                if (hash == null || hash.size() == 0) {
                    throw new RedisException("Redis Hash can not be empty");
                }
                // HMSET and EXPIRE are queued and applied together at EXEC, so the hash never
                // exists without its timeout.
                Transaction t = resource.multi();
                try {
                    t.hmset(hashKey, hash);
                    t.expire(hashKey, expire);
                    t.exec();
                } catch (RuntimeException e) {
                    // Discarding ends the open MULTI before the exception reaches handleCommand,
                    // so the connection does not go back to the pool in the middle of a
                    // transaction.
                    t.discard();
                    throw e;
                }
                return null;
            }
        });
    }

    @Override
    public void setHash(final String hashKey, final Map<String, String> hash, final boolean removeNulls) {
        this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {
                // The size check below runs after the optional copy through NullFreeMap, so it
                // sees only what that copy kept.
                Map<String, String> resultHash = hash;
                if (removeNulls) {
                    resultHash = new NullFreeMap();
                    resultHash.putAll(hash);
                }
                if (resultHash.size() == 0) {
                    throw new RedisException("Redis Hash can not be empty");
                }
                return resource.hmset(hashKey, resultHash);
            }
        });
    }

    @Override
    public List<String> getHashValues(final String hashKey, final String... fields) {
        return (List<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Results line up with the requested fields, with null for each field that does
                // not exist.
                return resource.hmget(hashKey, fields);
            }
        });
    }

    @Override
    public Set<String> getHashFields(final String hashKey) {
        return (Set<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.hkeys(hashKey);
            }
        });
    }

    @Override
    public boolean isHashFieldExists(final String hashKey, final String field) {
        return (Boolean) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.hexists(hashKey, field);
            }
        });
    }

    @Override
    public List<String> getHashValues(final String hashKey) {
        return (List<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.hvals(hashKey);
            }
        });
    }

    @Override
    public long getHashSize(final String hashKey) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.hlen(hashKey);
            }
        });
    }

    @Override
    public long deleteHashFields(final String hashKey, final String... fields) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Returns how many of the named fields existed and were removed.
                return resource.hdel(hashKey, fields);
            }
        });
    }

    @Override
    public long incrementHashFieldBy(final String hashKey, final String field, final long value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // A missing field starts at 0, so incrementing it by 5 returns 5.
                return resource.hincrBy(hashKey, field, value);
            }
        });
    }

    @Override
    public long addToSet(final String key, final String... values) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Returns only the number of members newly added; adding x and y when x is already
                // present returns 1.
                return resource.sadd(key, values);
            }
        });
    }

    @Override
    public long addObjectsToSet(String key, Object... values) {
        // Each object becomes its JSON text, so objects serializing to identical JSON collapse
        // into one set member; an empty array returns 0 without contacting Redis.
        if (values != null && values.length > 0) {
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strings[i] = serialize(values[i]);
            }
            return addToSet(key, strings);
        }
        return values.length;
    }

    @Override
    public long deleteFromSet(final String key, final String... values) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Returns how many of the given values were members and were removed.
                return resource.srem(key, values);
            }
        });
    }

    @Override
    public Set<String> getSet(final String key) {
        return (Set<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.smembers(key);
            }
        });
    }

    @Override
    public <T> Set<T> getSerializedSet(String key, Class<T> cls) {
        // Parsed members go into a HashSet, so cls's equals and hashCode decide duplicates; a
        // missing key gives an empty set.
        Set<String> set = getSet(key);
        Set<T> serializedValues = new HashSet<T>();
        if (set != null && set.size() > 0) {
            for (String value : set) {
                serializedValues.add(deserialize(value, cls));
            }
        }

        return serializedValues;
    }

    @Override
    public long getSetSize(final String key) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.scard(key);
            }
        });

    }

    @Override
    public long isValueExistsInSet(final String key, final String value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // The membership boolean is mapped to 1 or 0 to fit the long return type.
                return resource.sismember(key, value) ? 1L : 0L;
            }
        });
    }

    @Override
    public long getListSize(final String key) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.llen(key);
            }
        });
    }

    @Override
    public List<String> getList(final String key) {
        return (List<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // The range 0 to -1 covers the whole list, head first.
                return resource.lrange(key, 0, -1);
            }
        });
    }

    @Override
    public long addToList(final String key, final Long sizeLimit, final String... values) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // LPUSH prepends each value in turn, so the last argument ends at the head; the
                // returned length is taken before trimming. LPUSH and LTRIM are two separate
                // commands, not a transaction.
                long index = resource.lpush(key, values);
                if (sizeLimit != null) {
                    // Keeps only the first sizeLimit entries, dropping the oldest ones at the
                    // tail: list [c, b, a] pushed with d under limit 3 becomes [d, c, b] while 4
                    // is returned.
                    resource.ltrim(key, 0, sizeLimit - 1);
                }
                return index;
            }
        });
    }

    @Override
    public long deleteCountOccurenceFromList(final String key, final String value, final long count) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // A positive count removes that many matches from the head, a negative count from
                // the tail, and 0 removes all of them.
                return resource.lrem(key, count, value);
            }
        });
    }

    @Override
    public long deleteAllOccurenceFromList(final String key, final String value) {
        return (Long) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.lrem(key, 0, value);
            }
        });
    }

    @Override
    public Set<String> getSortedSet(final String key) {
        return (Set<String>) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // Members come back in ascending score order, all of them for the range 0 to -1.
                return resource.zrange(key, 0, -1);
            }
        });

    }

    @Override
    public String save() {
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                // SAVE blocks the server until the snapshot is written, while bgsave below only
                // starts a background save.
                return resource.save();
            }
        });
    }

    @Override
    public String bgsave() {
        return (String) this.handleCommand(new Task() {
            @Override
            public Object handleTask(Jedis resource) {

                return resource.bgsave();
            }
        });
    }

    @Override
    public void publish(String channel, int type, String message) {
        // Borrows a connection directly instead of through handleCommand, so Jedis exceptions
        // propagate unwrapped and the connection goes back through returnClient even after a
        // connection failure.
        Jedis server = getClient();
        try {
            if (server != null && channel != null) {
                // All messages share one fixed channel; the logical channel and type travel in the
                // payload as nodeId:channel:type:message, so for example type 2 on channel cache
                // becomes the node id followed by :cache:2: and the message.
                server.publish("com.adobe.amp.redis.pubsub.general", nodeId + ":" + channel + ":" + type + ":" + message);
            }
        } finally {
            returnClient(server);
        }
    }

    @Override
    public void subscribe(String channel, RedisPubSubListener listener) {
        // Subscriptions are kept by the pub/sub helper created in startService, so this must not
        // run before startService.
        pubsub.addSubscriber(channel, listener);
    }

    private Jedis getPubSubClient() {
    	return null;
    }

    @Override
    public void unSubscribe(String channel) {
        pubsub.removeSubscriber(channel);
    }

    /**
     * A serialization failure becomes RedisException with the message only, the same wrapping
     * handleCommand uses for command errors.
     */
    protected String serialize(Object obj) {
        try {
            return JsonSerializer.serializeObject(obj);
        } catch (JsonProcessingException e) {
            throw new RedisException(e.getMessage());
        }
    }

    /**
     * Used by every typed getter; a parse failure becomes RedisException carrying only the
     * message.
     */
    protected <T> T deserialize(String value, Class<T> cls) {
        try {
            return JsonSerializer.deSerializeObject(value, cls);
        } catch (IOException e) {
            throw new RedisException(e.getMessage());
        }
    }
	@Override
	public void setRedisServerSetting(RedisClientConfig config) {
		
		
	}

}
