/*
 * Mutable holder of HTTP client settings: an optional proxy, trust and key store names with the
 * key store password, pool sizes, two timeouts and default headers. Nothing is validated, and int
 * fields stay 0 until set.
 */
package com.adobe.amp.scripting.drops.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * Settings for an HTTP client and its connection pool, built from a script object by the
 * HTTPConfigConverter.
 */
public class HTTPConfig {

	/**
	 * Null until setProxy is called.
	 */
	private HttpHost proxy;
	private String trustStoreName;
	private String keyStoreName;
	private String keyStorePassword;
	/**
	 * Pool limits for all connections and for each route.
	 */
	private int maxTotal;
	private int maxPerRoute;
	private int connectionTimeout;
	private int socketTimeout;
	/**
	 * Created once and returned live by getHeaders, with no setter, so callers add headers by
	 * changing this map.
	 */
	private final Map<String, Object> headers = new HashMap<>();

	public HttpHost getProxy() {
		return proxy;
	}

	public void setProxy(HttpHost proxy) {
		this.proxy = proxy;
	}

	public String getTrustStoreName() {
		return trustStoreName;
	}

	public void setTrustStoreName(String trustStoreName) {
		this.trustStoreName = trustStoreName;
	}

	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public int getMaxPerRoute() {
		return maxPerRoute;
	}

	public void setMaxPerRoute(int maxPerRoute) {
		this.maxPerRoute = maxPerRoute;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}
}
