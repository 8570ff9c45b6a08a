/*
 * Changes stored objects in three ways: adds attribute values, removes attributes and relations,
 * or replaces attributes and relations. Plain attributes live in the object's hash, while
 * relations are kept in both directions, as a sorted set of related hash keys for the object and a
 * back-reference in each related object's set. Each public method returns the uid unchanged when
 * given no attributes. Removal checks that the object exists and queues the relation changes and
 * field deletions in one MULTI/EXEC transaction when there are relations. Update replaces the
 * whole relation set with separate commands after checking that the hash is non-empty.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.aap.userstore.bundles.redis.util.Utils;
import com.adobe.amp.spi.redis.RedisService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationalAttributes;
import org.identityconnectors.framework.common.objects.Uid;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Implements Add, Remove and Update attributes operations for Connector Framework
 */

public class RedisUpdate extends RedisCommand{
        
    public RedisUpdate(RedisConfiguration config) {
        super(config);        
    }
    
    /**
     * Delegates to addtoRedis with the attributes split by getConnectorObject and
     * getObjectrelations, returning whatever uid that call gives back.
     */
    public Uid addAttributeValues(ObjectClass oClass, Uid uid, Set<Attribute> valuesToAdd) {
        
        if (valuesToAdd == null || valuesToAdd.size() == 0) {
            return uid;
        }      
        return addtoRedis(oClass, uid.getUidValue(), getConnectorObject(oClass, valuesToAdd), 
                 getObjectrelations(oClass, valuesToAdd));         
        
    }
    
    /**
     * Rejects any attempt to remove the name or the password, and removes the other named fields
     * from the hash. Relation values are handled separately through getObjectrelations.
     */
    public Uid removeAttributeValues(ObjectClass oClass, Uid uid, Set<Attribute> valuesToRemove) {
        
        if (valuesToRemove == null || valuesToRemove.size() == 0) {
            return uid;
        }
        
        List<String> attrNames = new ArrayList<String>();
        String relationKey = config.getRelationKey(oClass);
        
        /*
         * Always remove single-valued attributes while group attributes are removed only if present
         */
        for (Attribute attribute : valuesToRemove) {
            
            if (attribute.is(Name.NAME) || attribute.is(OperationalAttributes.PASSWORD_NAME)) {
                throw new ConnectorException("CANT_REMOVE");
            }
            // The relation attribute is not a hash field, so it is kept out of the HDEL list and
            // its values are removed from the sorted sets instead.
            if (attribute.getName().equals(relationKey)) {
                continue;
            }

            attrNames.add(attribute.getName());

        }
        
        // The returned uid is the one passed in, since removing attributes never changes it.
        removeAttributesFromRedis(oClass, uid.getUidValue(), attrNames.toArray(new String[attrNames.size()]),
                getObjectrelations(oClass, valuesToRemove));
                
        return uid;
        
    }
    
    public Uid update(ObjectClass oClass, Uid uid, Set<Attribute> valuesToUpdate) {
        
        if (valuesToUpdate == null || valuesToUpdate.size() == 0) {
            return uid;
        }
        String redisKey = config.getHashKey(oClass, uid.getUidValue());
        
        return updateToRedis(oClass, redisKey, getConnectorObject(oClass, valuesToUpdate),
                getObjectrelations(oClass, valuesToUpdate));
                
    }
    
    

    /**
     * Throws if the hash key does not exist. When relations are given, both directions are dropped
     * inside one transaction, and the field deletion is queued in that same transaction.
     */
    private void removeAttributesFromRedis(ObjectClass oClass, String uid, String[] attrNames, List<String> objectrelations) {                     
        
                
        String redisKey = config.getHashKey(oClass, uid);
        Jedis resource = null;
        RedisService redisClient = config.getConnection();
        
        try {
            resource = (Jedis) redisClient.getClient();

            /* Make sure that user exists before updating */
            if (!resource.exists(redisKey)) {
                throw new ConnectorException(config.getMessage("USER_DOES_NOT_EXIST"));
            }

            /* Atomic transaction - begin */
            Transaction transaction = null;
            if (objectrelations.size() > 0) {
                
                String[] relations = objectrelations.toArray(new String[objectrelations.size()]);
                ObjectClass opposite = Utils.getOpposite(oClass);
                
                /* Prepare list of relations for removal */
                for (int i =0; i<relations.length; i++) {
                    // Relation values arrive as bare ids, but the sets store full hash keys, so
                    // each id is turned into the opposite class's hash key before ZREM.
                    relations[i] =  config.getHashKey(opposite, relations[i]);
                }
                
                // While MULTI is open, commands must go through the Transaction object, which is
                // why the HDEL below is queued there instead of being sent on the connection.
                transaction = resource.multi();
                /* Delete left to right relations */
                transaction.zrem(getRelationKey(oClass, uid), relations);                
                /* Delete right to left relations */
                for (String relation: relations) {
                    // Removes this object's hash key from each related object's own relation set.
                    transaction.zrem(getRelationKey(opposite, relation), new String[]{redisKey});
                }
                
                
            }

            /* Remove single valued attributes including group attributes */
            if (attrNames.length > 0) {
                // With no relations to remove, no transaction is opened and the fields are deleted
                // with a direct HDEL.
                if (transaction != null) {
                    /* Queue it in a transaction if relations are being deleted */
                    transaction.hdel(redisKey, attrNames);
                } else {
                    resource.hdel(redisKey, attrNames);
                }

            }
            
            // Nothing queued after MULTI takes effect until EXEC runs.
            if (transaction != null) {
                transaction.exec();
            }
            /* Atomic transaction - end */
            

        } catch (JedisConnectionException e) {
            // Only connection failures are caught; other errors fall through to the finally block
            // and the connection is returned normally.
            redisClient.returnBadClient(resource);
            resource = null;
            throw new ConnectorException(e);
        } finally {
            if (resource != null) {
                redisClient.returnClient(resource);
            }
        }   
        
        
    }
    
    
    
    /**
     * Update attributes in Redis hash.
     *
     * @param oClass
     *            ObjectClass of the object being updated
     * @param redisKey Hash key
     * @param basicAttrs
     *            Attributes expected to be saved directly in the hash
     * @param ObjRelations
     *            Group attributes expected to be inserted in sorted set
     * @return Uid
     */

    protected Uid updateToRedis(ObjectClass oClass, String redisKey, Map<String, String> basicAttrs,
            List<String> ObjRelations) {
        
        RedisService redisClient = config.getConnection();
        Jedis resource = null;
        
        try {
            resource = (Jedis) redisClient.getClient();

            // find whether object exists or not
            Map<String, String> existingAttrs = resource.hgetAll(redisKey);
            // An object whose hash is missing or empty counts as nonexistent.
            if (null == existingAttrs || existingAttrs.size() == 0) {
                throw new ConnectorException(config.getMessage("USER_DOES_NOT_EXIST"));
            }
            // now save the basic attributes
            saveOclass(basicAttrs, existingAttrs, redisKey);
             // Relations are replaced only when new ones are given; an empty list leaves the
             // existing relations untouched.
             if (ObjRelations.size() > 0) {
                // oclass relation is left to right
                String relationKey = getRelationKey(oClass, redisKey);
                // Old members are read before the set is deleted, because they are needed to
                // remove the back-references from the related objects.
                Set<String> relationValues = resource.zrange(relationKey, 0, -1);
                resource.del(relationKey);

                // get the opposite oClass                    
                ObjectClass opposite = Utils.getOpposite(oClass);
                // Each stored member is already a full hash key, so it is passed to getRelationKey
                // as is.
                for (String relation : relationValues) {
                    resource.zrem(getRelationKey(opposite, relation), new String[] {redisKey});
                }
                
                // Every member gets score 0, so the set stays ordered by member bytes, which is
                // the order that the prefix range scans in search rely on.
                for (String relation : ObjRelations) {
                    resource.zadd(relationKey, 0, config.getHashKey(opposite, relation));
                }
                
                // for right to left relations
                for (String relation : ObjRelations) {
                    // Adds the back-reference in the related object's set so that the relation can
                    // be found from either side.
                    resource.zadd(getRelationKey(opposite, config.getHashKey(opposite, relation)), 0, redisKey);
                }             
            }
            // The caller receives the bare uid, with the class prefix stripped from the hash key.
            return new Uid(Utils.removeKeyPrefix(redisKey, oClass, config));
          
        } catch (JedisConnectionException e) {
            // The connection is reported bad and cleared so the finally block does not return it
            // to the pool as well.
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
