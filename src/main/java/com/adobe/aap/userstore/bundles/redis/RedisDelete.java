/*
 * Removes one object and every trace of it. It reads the stored hash first and returns quietly
 * when the hash is missing or empty. It then reads the relation set and, in one MULTI/EXEC,
 * removes this object from each related object's reverse set, clears its unique-index entries and
 * its userid index entry, and deletes its hash and relation set.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.aap.userstore.bundles.redis.util.Utils;
import com.adobe.amp.spi.redis.RedisService;

import java.util.Map;
import java.util.Set;

import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisDelete extends RedisCommand {

    public RedisDelete(RedisConfiguration config){
        super(config);
    }

    public void delete(ObjectClass oClass, Uid uid) {
		        String uidVal = uid.getUidValue();
                RedisService redisClient = config.getConnection();
                String redisHashkey = config.getHashKey(oClass, uidVal);
                Map<String, String> hash = redisClient.getHash(redisHashkey);
                // A missing object is not treated as an error; the call simply does nothing.
                if (hash == null || hash.size() == 0)
					return;
    	 		Jedis resource = null;
    	 		Set<String> relations = null;
    	 		String relationKey = getRelationKey(oClass, uidVal);
    	  		try{
    	  			resource = (Jedis)redisClient.getClient();
					// Read before MULTI, because commands queued in a transaction return no data
					// until exec; the range 0 to 0 covers every member, since addRelations always
					// writes score 0.
					relations = resource.zrangeByScore(relationKey, 0, 0);
            		Transaction transaction = resource.multi();
            		ObjectClass opposite = Utils.getOpposite(oClass);
            		for(String relation:relations){
                		// Each stored member is used as an id of the opposite class to find that
                		// object's relation set.
                		String oppositeRelation = getRelationKey(opposite,relation);
                		transaction.zrem(oppositeRelation,redisHashkey);
            		}
					removeIndex(hash, transaction);
					transaction.zrem(config.getUseridIndexAttribute(), redisHashkey);
            		transaction.del(redisHashkey, relationKey);
            		transaction.exec();
                } catch(JedisConnectionException e) {
		  			redisClient.returnBadClient(resource);
					resource=null;
		  			throw new ConnectorException(e);
    	  		} finally {
		  			if(resource != null){
						redisClient.returnClient(resource);
					}
		  		}
    }

	/**
	 * Uses the values from the stored hash, lowercased the same way manageIndex wrote them.
	 */
	protected void removeIndex(Map<String, String> attributes, Transaction transaction) {

		for (String indiceAttribute : config.getIndexedAttributes()) {
			if (attributes.containsKey(indiceAttribute)) {
				String indexValue = attributes.get(indiceAttribute);
				if (indexValue != null) {
					String indexKey = config.getUserIndexKeyPrefix() + indiceAttribute;
					transaction.hdel(indexKey, indexValue.toLowerCase());
				}
			}
		}
	}
}
