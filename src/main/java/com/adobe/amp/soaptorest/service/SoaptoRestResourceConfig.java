package com.adobe.amp.soaptorest.service;

import com.adobe.amp.spi.soaptorest.RestImplClassLocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The generated REST services of this node by REST path, and the Jersey containers built for
 * them so far.
 */
public class SoaptoRestResourceConfig {

	private static final Map<String, ServletContainer> containers = new ConcurrentHashMap<String, ServletContainer>();

	private static final Map<String, RestImplClassLocator> restImplMap = new ConcurrentHashMap<String, RestImplClassLocator>();

	public static Map<String, ServletContainer> getContainers() {
		return containers;
	}

	public static Map<String, RestImplClassLocator> getRestImplMap() {
		return restImplMap;
	}
}
