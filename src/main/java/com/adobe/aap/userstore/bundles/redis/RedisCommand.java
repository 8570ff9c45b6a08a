/*
 * Turns connector attribute sets into a flat string map plus a list of related ids, then writes
 * them to Redis. addtoRedis runs the steps in order: an optional existence check, then saveOclass
 * (creation timestamp, unique-index check, then one MULTI/EXEC holding index updates, the userid
 * sorted-set entry and the hash write), then addRelations, which records links in both directions
 * in a second transaction. The protected create flag switches on the existence check, the
 * timestamp and the userid index entry. Each transaction borrows a Jedis client from the
 * RedisService and returns it afterwards, or hands it back as bad on a connection error.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.aap.userstore.bundles.redis.util.PasswordUtil;
import com.adobe.aap.userstore.bundles.redis.util.Utils;
import com.adobe.amp.spi.redis.RedisService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeUtil;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Uid;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;

abstract class RedisCommand {

	/**
	 * Set to true by RedisCreate's constructor; while false, existing keys are overwritten and no
	 * created-at field or userid index entry is written.
	 */
	protected boolean create = false;

	protected RedisConfiguration config;

	public RedisCommand(RedisConfiguration config){
		this.config = config;
	}

	/**
	 * Throws instead of returning null, so callers can call getNameValue on the result directly.
	 */
	protected Name getNameAttribute(Set<Attribute> attributes){
		Name nameAttr = AttributeUtil.getNameFromAttributes(attributes);
		if (nameAttr == null) {
			throw new IllegalArgumentException("No Name attribute provided in the attributes");
		}
		return nameAttr;
	}

	/**
	 * Skips Name and the class's relation attribute, because those become the hash key and the
	 * relation sets. Every other attribute is reduced to one string. Example: email=[a@x, b@x] is
	 * stored as email -> a@x. Attributes whose value list is null or empty are left out of the
	 * map.
	 */
	protected Map<String, String> getConnectorObject(ObjectClass oClass, Set<Attribute> attributes) {
		Map<String, String> basicAttrs = new HashMap<>();
		String relationAttribute = config.getRelationKey(oClass);
		for (Attribute attribute : attributes) {
			if (!attribute.is(Name.NAME) && !attribute.getName().equals(relationAttribute)) {
				// Only the hash from PasswordUtil is stored, under the configured password key,
				// never the GuardedString itself.
				if (attribute.is(OperationalAttributes.PASSWORD_NAME)) {
					basicAttrs.put(config.getPasswordKey(), PasswordUtil.generateHash((GuardedString) attribute.getValue()
							.get(0)));
				} else if(attribute.is(OperationalAttributes.ENABLE_NAME)){
					// Enable is stored under the configured enable key as the text "true" or
					// "false".
					basicAttrs.put(config.getEnableKey(),Boolean.toString(((Boolean)attribute.getValue()
							.get(0)).booleanValue()));
				} else {
					if(attribute.getValue()!=null && attribute.getValue().size()>0) {
						List<String> values = Utils.adapt(attribute.getValue());
						if (values != null && values.size() > 0) {
							basicAttrs.put(attribute.getName(), values.get(0));
						}
					}
				}
			}
		}
		return basicAttrs;
	}

	protected List<String> getAttributeNames(Set<Attribute> attributes) {
		List<String> attrNames = new ArrayList<>();
		for (Attribute attribute : attributes) {
			attrNames.add(attribute.getName());
		}
		return attrNames;
	}

	/**
	 * Takes the values of the first attribute whose name matches the class's relation key; the
	 * result is an empty list when there is none.
	 */
	protected List<String> getObjectrelations(ObjectClass oClass, Set<Attribute> attributes) {
		List<String> relations = new ArrayList<>();
		String attrName = config.getRelationKey(oClass);
		for (Attribute attribute : attributes) {
			if (attribute.is(attrName)) {
				List<String> values = Utils.adapt(attribute.getValue());
				relations.addAll(values);
				break;
			}
		}
		return relations;
	}

	/**
	 * Builds key prefix + relation key + ":" + the uid after Utils.removeKeyPrefix; the same
	 * format is used for both directions of a link.
	 */
	protected String getRelationKey(ObjectClass oClass, String uid) {
		return config.getKeyPrefix(oClass) + config.getRelationKey(oClass) + ":" + Utils.removeKeyPrefix(
				uid, oClass, config);
	}

	/**
	 * The hash and the relations go through separate transactions, so the relations are written
	 * only after the hash write has finished.
	 */
	protected Uid addtoRedis(ObjectClass oClass, String uid,
							 Map<String, String> basicAttrs, List<String> ObjRelations) {
		String redisKey = config.getHashKey(oClass, uid );
		if (create && config.getConnection().exists(redisKey) )
			throw new ConnectorException( config.getMessage("User already exists"));
		// existingAttrs is null here, so manageIndex adds index entries but removes none.
		saveOclass(basicAttrs,null, redisKey);
		addRelations(ObjRelations, oClass, redisKey, uid);
		return new Uid(uid);
	}

	protected void saveOclass(Map<String, String> basicAttrs,Map<String, String> existingAttrs, String redisKey) {
		// An empty map skips the whole write, including the timestamp and the userid index entry;
		// the timestamp is added to the caller's map.
		if (basicAttrs.size() > 0) {
			if (create) {
				basicAttrs.put(config.getCreatedAt(), Utils.getCurrentUTCTime());
			}
			// The uniqueness check reads Redis before MULTI starts and throws on a clash, so
			// nothing has been queued at that point.
			saveOclassWithIndex(basicAttrs,existingAttrs, redisKey, checkforUniqueIndices(basicAttrs));
		}
	}

	protected void saveOclassWithIndex(Map<String, String> basicAttrs,Map<String, String> existingAttrs, String redisKey,
								       boolean index) {
		Jedis resource = null;
		RedisService redisClient = config.getConnection();
		try {
			resource = (Jedis) redisClient.getClient();
			Transaction transaction = resource.multi();
			if (index)
				manageIndex(basicAttrs,existingAttrs, transaction, redisKey);
			if(create)
				transaction.zadd(config.getUseridIndexAttribute(), 0 , redisKey);
			transaction.hmset(redisKey, basicAttrs);
			transaction.exec();
		} catch (JedisConnectionException e) {
			redisClient.returnBadClient(resource);
			resource=null;
			throw new ConnectorException(e);
		} finally {
			if (resource != null) {
				redisClient.returnClient(resource);
			}
		}
	}

	/**
	 * Each indexed attribute has its own hash that maps the lowercased value to the object's key;
	 * the new entry is set before the old value's entry is deleted.
	 */
	protected void manageIndex(Map<String, String> basicAttrs, Map<String, String> existingAttrs, Transaction transaction,
							   String redisKey) {
		for (String indiceAttribute : config.getIndexedAttributes()) {
			if (basicAttrs.containsKey(indiceAttribute)) {
				String indexKey = config.getUserIndexKeyPrefix() + indiceAttribute;
				transaction.hset(indexKey, basicAttrs.get(indiceAttribute).toLowerCase(), redisKey);
				if(existingAttrs!=null && existingAttrs.containsKey(indiceAttribute)){
					transaction.hdel(indexKey, existingAttrs.get(indiceAttribute).toLowerCase());
				}
			}
		}
	}

	/**
	 * Returns true when at least one indexed attribute is present, and throws on the first clash;
	 * a null or empty index list gives false.
	 */
	protected boolean checkforUniqueIndices(Map<String, String> basicAttrs) {
		String[] indiceAttributes = config.getIndexedAttributes();
		if (indiceAttributes != null && indiceAttributes.length > 0) {
			boolean indexExists = false;
			for (String indiceAttribute : indiceAttributes) {
				String value = basicAttrs.get(indiceAttribute);
				if (value != null) {
					indexExists = true;
					checkforUniqueIndex(indiceAttribute, basicAttrs.get(indiceAttribute));
				}
			}
			return indexExists;
		}
		return false;
	}

	protected void checkforUniqueIndex(String indiceAttribute, String value) {
		if (value != null) {
			String indexKey = config.getUserIndexKeyPrefix() + indiceAttribute;
			// Lookups use the lowercased value, so "Bob" and "bob" count as the same.
			boolean existsInIndex = config.getConnection().isHashFieldExists(indexKey, value.toLowerCase());
			if (existsInIndex) {
				throw new ConnectorException("A user with " + "the given " + indiceAttribute + " already" +
						" exists.");
			}
		}
	}

	/**
	 * Example: account u1 linked to group g1. The account's relation set gets hashKey(group, g1),
	 * and g1's relation set gets the account's hash key. Ids are mapped to opposite-class hash
	 * keys before blank values are dropped.
	 */
	protected void addRelations(List<String> ObjRelations, ObjectClass oClass, String redisKey, String uid) {
		if (ObjRelations.size() > 0) {
			String[] relations = Utils.listToArray(ObjRelations);
			String[] reverseRelations = relations.clone();
			ObjectClass opposite = Utils.getOpposite(oClass);
			for (int i = 0; i < relations.length; i++) {
				relations[i] = config.getHashKey(opposite, relations[i]);
			}
			relations = Utils.RemoveBlankValues(relations);
			reverseRelations = Utils.RemoveBlankValues(reverseRelations);
			Jedis resource = null;
			RedisService redisClient = config.getConnection();
			try {
				resource = (Jedis) redisClient.getClient();
				Transaction transaction = resource.multi();
				for (String relation : relations) {
					transaction.zadd(getRelationKey(oClass, uid), 0, relation);
				}
				for (String reverseRelation : reverseRelations) {
					transaction.zadd(getRelationKey(opposite, reverseRelation), 0, redisKey);
				}
				transaction.exec();
			} catch (JedisConnectionException e) {
				redisClient.returnBadClient(resource);
				resource = null;
				throw new ConnectorException(e);
			} finally {
				if (resource != null) {
					redisClient.returnClient(resource);
				}
			}
		}
	}
}
