/*
 * Stores generated REST services in two Redis hashes keyed by REST path. One hash holds each
 * service's locator and the other its WSDL URL; SOAPToRestServiceImpl writes both on generation
 * and reads them back to rebuild classes.
 */
package com.adobe.amp.soaptorest.persistence;

import com.adobe.amp.spi.redis.RedisKeyRegistry;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.soaptorest.RestImplClassLocator;

import java.util.Map;

/**
 * Keeps the generated REST services in the Redis hash soap:SoapToRest (REST path to locator) and
 * their WSDL URLs in the hash soap:wsdlUrl.
 */
public class SoapToRestPersistenceRedisImpl implements SoapToRestPersistenceIntf {

	private final RedisService redisService;

	public SoapToRestPersistenceRedisImpl(RedisService redisService) {
		this.redisService = redisService;
	}

	@Override
	public Map<String, RestImplClassLocator> readFromPersistence() {
		// Returns every entry of the locator hash, deserialized as RestImplClassLocator, keyed by
		// REST path.
		return redisService.getHash(RedisKeyRegistry.SOAP_TO_REST_SERVICE_SET, RestImplClassLocator.class);
	}

	public RestImplClassLocator read(String restPath) {
		return redisService.getHashField(RedisKeyRegistry.SOAP_TO_REST_SERVICE_SET, restPath, RestImplClassLocator.class);
	}

	public String readWsdlUrl(String restPath) {
		// The WSDL URL is read from its own hash, because the locator does not carry it.
		return redisService.getHashField(RedisKeyRegistry.SOAP_TO_REST_SERVICE_WSDLS, restPath);
	}

	public void save(String restPath, String wsdlUrl, RestImplClassLocator locator) {
		// The two writes are separate calls, the locator first and then the URL, under the same
		// restPath field.
		redisService.setHashField(RedisKeyRegistry.SOAP_TO_REST_SERVICE_SET, restPath, locator);
		redisService.setHashField(RedisKeyRegistry.SOAP_TO_REST_SERVICE_WSDLS, restPath, wsdlUrl);
	}
}
