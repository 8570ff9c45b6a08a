/*
 * Entry point that the connector framework calls. init casts the configuration and builds the
 * RedisService client, so it must run before any other operation. Each operation, except the two
 * username ones, checks that the object class is ACCOUNT or GROUP. It then hands the work to a new
 * command object that shares the configuration: RedisCreate, RedisUpdate, RedisDelete, RedisSearch
 * or RedisAuthenticate. No state is kept apart from the configuration and the client.
 */
package com.adobe.aap.userstore.bundles.redis;

import com.adobe.amp.spi.redis.RedisService;

import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.ResultsHandler;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.FilterTranslator;
import org.identityconnectors.framework.spi.Configuration;
import org.identityconnectors.framework.spi.Connector;
import org.identityconnectors.framework.spi.ConnectorClass;
import org.identityconnectors.framework.spi.operations.AuthenticateOp;
import org.identityconnectors.framework.spi.operations.CreateOp;
import org.identityconnectors.framework.spi.operations.DeleteOp;
import org.identityconnectors.framework.spi.operations.ResolveUsernameOp;
import org.identityconnectors.framework.spi.operations.SearchOp;
import org.identityconnectors.framework.spi.operations.TestOp;
import org.identityconnectors.framework.spi.operations.UpdateAttributeValuesOp;
import org.identityconnectors.framework.spi.operations.UpdateOp;

/**
 * The framework builds a RedisConfiguration from this annotation and passes it to init.
 */
@ConnectorClass(displayNameKey = "Redis-Connector", configurationClass = RedisConfiguration.class)
public class RedisConnector implements Connector, TestOp, CreateOp, UpdateOp, UpdateAttributeValuesOp, DeleteOp,
		AuthenticateOp, ResolveUsernameOp, SearchOp<RedisFilter> {

	private RedisConfiguration config;
	private RedisService client;

	/**
	 * Releases nothing; the client built in init is left as it is.
	 */
	@Override
	public void dispose() {

	}

	@Override
	public Configuration getConfiguration() {
		return config;
	}

	@Override
	public void init(Configuration config) {
		// The configuration is cast before the client is built; any failure in createClient
		// surfaces as a ConnectorException.
		this.config = (RedisConfiguration) config;
		try {
			client = this.config.createClient();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	@Override
	public void test() {
		// Uses the client from init, so calling this before init fails on a null reference.
		client.test();
	}

	@Override
	public Uid resolveUsername(ObjectClass oClass, String username, OperationOptions options) {
		// The username is lowercased before lookup, and no object class check is made, unlike the
		// write and search operations.
		return new RedisAuthenticate(config).resolveUsername(oClass, username.toLowerCase());
	}

	@Override
	public Uid authenticate(ObjectClass oClass, String username, GuardedString password, OperationOptions options) {
		return new RedisAuthenticate(config).authenticate(oClass, username.toLowerCase(), password);
	}

	@Override
	public void delete(ObjectClass oClass, Uid uid, OperationOptions options) {
		checkObjectClass(oClass);
		new RedisDelete(config).delete(oClass, uid);
	}

	@Override
	public Uid update(ObjectClass oClass, Uid uid, Set<Attribute> valuesToUpdate, OperationOptions options) {
		checkObjectClass(oClass);
		return new RedisUpdate(config).update(oClass, uid, valuesToUpdate);
	}

	@Override
	public Uid create(ObjectClass oClass, Set<Attribute> attrs, OperationOptions options) {
		checkObjectClass(oClass);
		return new RedisCreate(config).create(oClass, attrs);
	}

	/**
	 * The object class is only checked; the translator itself depends on the configuration alone.
	 */
	@Override
	public FilterTranslator<RedisFilter> createFilterTranslator(ObjectClass oClass, OperationOptions options) {
		checkObjectClass(oClass);
		return new RedisFilterTranslator(config);
	}

	@Override
	public void executeQuery(ObjectClass oClass, RedisFilter query, ResultsHandler handler, OperationOptions options) {
		checkObjectClass(oClass);
		new RedisSearch(config).execute(oClass, query, options, handler);
	}

	@Override
	public Uid addAttributeValues(ObjectClass oClass, Uid uid, Set<Attribute> valuesToAdd,
								  OperationOptions options) {
		checkObjectClass(oClass);
		// Adding and removing values both go through a new RedisUpdate, the same class that
		// handles full updates.
		return new RedisUpdate(config).addAttributeValues(oClass, uid, valuesToAdd);
	}

	@Override
	public Uid removeAttributeValues(ObjectClass oClass, Uid uid, Set<Attribute> valuesToRemove,
									 OperationOptions options) {
		checkObjectClass(oClass);
		return new RedisUpdate(config).removeAttributeValues(oClass, uid, valuesToRemove);
	}

	/**
	 * The message text comes from config.getMessage using the given key.
	 */
	private void checkObjectClass(ObjectClass oClass) {
		if (!ObjectClass.ACCOUNT.equals(oClass) && !ObjectClass.GROUP.equals(oClass)) {
			throw new IllegalArgumentException(config.getMessage("MSG_ACCOUNT_OBJECT_CLASS_REQUIRED"));
		}
	}
}
