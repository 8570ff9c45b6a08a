package com.adobe.amp.spi.redis;

import com.adobe.amp.spi.Service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface RedisService extends Service {

  void setConfig(RedisConfig config);
  RedisConfig getConfig();
  RedisClientConfig getClientConfig();
  /**
   * Whether the server this service talks to is a Redis cluster.
   */
  boolean isCluster();
  /**
   * Returns Object, so callers must cast to the concrete client type the implementation uses.
   */
  Object getClient();
  void returnClient(final Object client);
  void returnBadClient(final Object client);
  UUID getNodeId();

  /**
   *  used to publish message throughout the cluster.
   *  @param topic is the name of the topic that message to be published
   *  @param msgType type of the message for Pub/Sub
   *  @param payload JSON callback message.
   */
  void publish(final String topic, int msgType,final String payload);

  /**
   * Subscribes a listener to a topic.
   * @param topic is the name of the topic that this subscriber receives the message
   * @param listener is the callback listener class to handle the incoming call
   */
  void subscribe(final String topic, RedisPubSubListener listener);

  /**
   * Un-Subscribe channel
   * @param topic
   */
  void unSubscribe(final String topic);

  void test();

  //*****************************************************Configuration commands***************************************************

  /**
   * The CONFIG GET command is used to read the configuration parameters of a running Redis server.
   *
   * PARAMETER: name of the configuration parameter
   *
   * @param parameter
   */
  List<String> configGet(final String parameter);

  /**
   * The CONFIG SET command is used in order to reconfigure the server at run time without the need to restart Redis.
   * You can change both trivial parameters or switch from one to another persistence option using this command.
   *
   * PARAMETER: name of the configuration parameter
   *
   * @param parameter
   * @param value
   */
  void configSet(final String parameter, final String value);

  //*****************************************************Basic commands***************************************************
  /**
   * Delete a key
   *
   * PARAMETER: key
   *
   * Return boolean if key was deleted in redis, true if it was deleted and false if it could not be deleted.
   * @param key
   */
  boolean delete(final byte[] key);
  /**
   * A call delete("a") resolves to this boolean form, not to delete(String...), because Java
   * prefers a non-varargs match. Only the varargs form returns a count.
   */
  boolean delete(final String key);

  /**
   * Delete a keys
   *
   * PARAMETER: keys
   *
   * Return long number of keys that were successfully deleted as part of this call.
   * @param keys
   */
  Long delete(final String ...keys);

  /**
   * Test if a key exists
   * @param key
   */
  boolean exists(final String key);

  /**
   * Get the data type of a stored key
   *
   * Returns the type of data stored in the key
   *
   * @param key
   */
  String getKeyDataType(final String key);

  /**
   * Find all keys matching the given pattern.
   *
   * Supported glob-style patterns:
   *
   * <ul>
   * <li>h?llo matches hello, hallo and hxllo</li>
   * <li>h*llo matches hllo and heeeello</li>
   * <li>h[ae]llo matches hello and hallo, but not hillo</li>
   * </ul>
   *
   * @param pattern
   * @return
   */
  Set<String> getKeys(final String pattern);


  //*****************************************************Generic Commands****************************************************

  /**
   * Sets a timeout in seconds on key.
   *
   * @param key
   * @return
   */
  long expireKey(final String key, int seconds);

  /**
   * Set a timeout on key using key in the form of a Unix timestamp (see EXPIRE). Returns long integer-reply, specifically:.
   *
   * If the timeout was set, 1 is returned If the timeout was not set (e.g. key doesn't exist) 0 is returned
   *
   * @param key
   * @return
   */
  long expireKeyAt(final String key, long unixTime);

  /**
   * Returns the remaining time to live of a key that has a timeout (see EXPIRE). Returns as long integer-reply time to live in seconds, or a negative
   * value in order to signal an error, specifically:
   *
   * The command returns -1 if the key exists but has no associated expire. The command returns -2 if the key does not exist.
   *
   * @param key
   * @return
   */
  long ttl(final String key);


  //*****************************************************String Value Operations***************************************************

  /**
   * Returns the bytes value for given key or null if no such value for the given key exists.
   *
   * @param key
   * @return
   */
  byte[] getBytes(final byte[] key);
  /**
   * RedisPersistenceHandler reads a null result as an absent key and returns null without
   * deserializing.
   */
  String getString(final String key);
  String getDeleteString(final String key);
  List<String> getStrings(final String ...keys);
  <T> T getObject(final String key, Class<T> clazz);
  <T> List<T> getObjects(Class<T> clazz, final String ...keys);
  <T> List<T> getObjects(Class<T> clazz, boolean allowNulls, final String ...keys);
  /**
   * The value comes first and the key second here, the reverse of setString(key, value). Swapping
   * them still compiles when the value is a String.
   */
  String saveObject(Object value, String memkey);
  /**
   * Same value-then-key order as saveObject, with the expiry last.
   */
  String saveObjectWithExpiry(Object object, String memkey, int expire);

  /**
   * Sets the bytes value for the given key.
   *
   * @param key
   * @param value
   */
  void setBytes(final byte[] key, final byte[] value);
  void setString(final String key, final String value);
  /**
   * Key-first order, unlike saveObjectWithExpiry.
   */
  void setStringWithExpiry(final String key, final String value, int expiry);

  /**
   * Sets the string value for the given key if the key does not exist. Returns whether the key was set.
   *
   * @param key
   * @param value
   * @return
   */
  boolean setStringIfNotExists(String key, String value);
  String getSetString(final String key, String value);
  long appendToString(final String key, String value);
  String subString(String key, int start, int end);
  long increment(String key);
  long decrement(String key);
  long incrementBy(String key, long integer);
  long decrementBy(final String key, long integer);
  long incrementByFloat(String key, double value);

  //*****************************************************HASH OPERATIONS***************************************************
  /**
   * Returns the value of the provided field inside the hash stored at key.
   *
   * @param key
   * @param field
   * @return
   */
  String getHashField(String key, String field);
  <T> T getHashField(final String key, String field, Class<T> clazz);

  /**
   * Sets the value in the provided field inside the hash stored at the key.
   *
   * @param key
   * @param field
   * @param value
   */
  long setHashField(final String key, String field, String value);
  /**
   * The overload is chosen at compile time. A String argument binds to the String form above,
   * while a String held in an Object variable goes to this one.
   */
  long setHashField(final String key, String field, Object value);

  /**
   * Set field to value if field does not exist. In case field existed, the operation has no effect.
   * @param key
   * @param field
   * @param value
   * @return
   */
  long setHashFieldIfNotExists(final String key, String field, final String value);

  /**
   * Returns the map of fields and values inside the hash stored at the given key.
   *
   * @param key
   * @return
   */
  Map<String, String> getHash(String key);
  <T> Map<String, T> getHash(final String key, Class<T> clazz);
  boolean deleteHash(final String key);

  /**
   * Sets the values for the provided keys in the hash stored at the key.
   *
   * @param key
   * @param hash
   */
  void setHash(String key, Map<String, String> hash);
  void setHashWithExpiry(String key, Map<String, String> hash,int expiry);
  void setHash(String key, Map<String, String> hash, boolean keepExpiry);

  /**
   * Returns the values from the provided fields inside the hash stored at key.
   *
   * @param key
   * @param fields
   * @return
   */
  List<String> getHashValues(String key, String ...fields);

  /**
   * Returns the fields inside the hash stored at key.
   *
   * @param key
   * @return
   */
  Set<String> getHashFields(String key);

  /**
   * Returns true if Redis Hash contains the specified field.
   *
   * @param key
   * @param field
   * @return
   */
  boolean isHashFieldExists(String key, String field);

  /**
   * Returns all values inside the hash stored at key.
   *
   * @param key
   * @return
   */
  List<String> getHashValues(String key);

  /**
   * Returns the size of the hash stored at the given key.
   *
   * @param key
   * @return
   */
  long getHashSize(String key);

  /**
   * Removes fields from the hash stored at key.
   * @param key
   * @param fields
   */
  long deleteHashFields(final String key, String ...fields);
  long incrementHashFieldBy(final String key, final String field, final long value);

  //*****************************************************SET OPERATIONS***************************************************
  /**
   * Adds the provided values to the set stored at the given key.
   *
   * @param key
   * @param members
   * @return
   */
  long addToSet(String key, String ...members);
  long addObjectsToSet(String key, Object ...object);

  /**
   * Removes the provided values from the set stored at the given key.
   *
   * @param key
   * @param members
   * @return
   */
  long deleteFromSet(String key, String ...members);

  /**
   * Returns the values stored in the set stored at the given key.
   *
   * @param key
   * @return
   */
  Set<String> getSet(String key);

  /**
   * Returns the size of the set stored at the given key.
   *
   * @param key
   * @return
   */
  long getSetSize(String key);

  /**
   * Tells whether value is present in the set stored at the given key.
   *
   * @param key
   * @return
   */

   long isValueExistsInSet(String key, String value);


  //*****************************************************List OPERATIONS***************************************************

  /**
   * return Integer reply: the length of the list at key.
   *
   * @param id
   */
  long getListSize(final  String id);

  /**
   * Returns values of the given <code>key</code> list.
   *
   * @param key
   * @return
   */
  List<String> getList(String key);

  /**
   * Add item(s) to the head of this list.
   * Ex.
   *  lpush( 10,10,20,30)
   *  will result in a list  30 20 10
   *
   * @param key
   * @param sizeLimit
   * @param items
   */
  long addToList(final String key, final Long sizeLimit, String ...items);

  /**
   * Ex.
   *  lrem( 10,2, "mylist": 10 30 20 10 40 50,)
   *  will result in a list  30 20 40 50
   * @param key
   * @param count
   * @param value
   */
  long deleteCountOccurenceFromList(final String key, String value, long count);

  /**
   * Ex.
   *  lrem( 10, "mylist": 10 30 20 10 40 50,)
   *  will result in a list  30 20 40 50
   * @param key
   * @param value
   */
  long deleteAllOccurenceFromList(final String key, String value);


  /**
   * Returns the values stored in the SortedSet stored at the given key.
   *
   * @param key
   * @return
   */
  Set<String> getSortedSet(String key);

  //******************************************************* SAVE DB OPERATIONS********************************

  String save();

  /**
   * Per Redis, SAVE blocks the server while the snapshot is written; BGSAVE writes it from a
   * background process and returns at once.
   */
  String bgsave();

  <T> Set<T> getSerializedSet(String key, Class<T> clazz);

  void setRedisServerSetting(RedisClientConfig clientConfig);
}
