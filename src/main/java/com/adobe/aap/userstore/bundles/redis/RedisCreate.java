/*
 * Sets the create flag, so addtoRedis rejects an existing key, stamps the creation time and adds
 * the userid index entry; the Name value becomes the new uid.
 */
package com.adobe.aap.userstore.bundles.redis;

import java.util.Set;

import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.Uid;

public class RedisCreate extends RedisCommand {

	public RedisCreate(RedisConfiguration config){
		super(config);
		this.create = true;
	}

	public Uid create(ObjectClass oClass, Set<Attribute> attributes) {
		return addtoRedis(oClass, getNameAttribute(attributes).getNameValue(),
				getConnectorObject(oClass, attributes), getObjectrelations(oClass, attributes));
	}
}
