package com.adobe.amp.soaptorest.persistence;

import com.adobe.amp.spi.soaptorest.RestImplClassLocator;

import java.util.Map;

/**
 * Where the generated REST services are kept, by their REST path.
 */
public interface SoapToRestPersistenceIntf {

	Map<String, RestImplClassLocator> readFromPersistence();
}
