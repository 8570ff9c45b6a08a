/*
 * Creates TLS sockets with per-API SSL settings. Each API for which SSLUtils builds an SSL context
 * gets its own socket factory, cached by API id. A connection uses the default SSL context when
 * its HTTP context names no API or that API has no cached factory. The constructor registers for
 * API resource events before loading every existing API, so notify keeps the cache in step with
 * adds, updates, loads and deletes. Callers must place the API's ApiMetadata in the HttpContext
 * under "api" for its settings to apply.
 */
package com.adobe.amp.filter.dispatch;

import com.adobe.amp.spi.core.ResourceConfigService;
import com.adobe.amp.spi.events.ResourceConfigEvent;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceEventType;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceType;
import com.adobe.amp.spi.listeners.ResourceConfigListener;
import com.adobe.amp.spi.models.api.APIEventData;
import com.adobe.amp.spi.models.api.ApiIdentifier;
import com.adobe.amp.spi.models.api.ApiMetadata;
import com.adobe.amp.spi.util.SSLUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiSSLAuthFactory extends SSLConnectionSocketFactory implements ResourceConfigListener {
	private static final Logger LOGGER = LogManager.getLogger();
	
	private ResourceConfigService resourceConfigService;
	/**
	 * Holds entries only for APIs whose SSL context was non-null; socket creation reads this map
	 * while load and notify write to it.
	 */
	private ConcurrentHashMap<ApiIdentifier, SSLConnectionSocketFactory> socketFactories = new ConcurrentHashMap<>();

	public ApiSSLAuthFactory(ResourceConfigService resourceConfigService) {
		super(SSLContexts.createDefault());
		this.resourceConfigService = resourceConfigService;
		resourceConfigService.registerListener(this, new ResourceConfigEvent(ResourceType.API));
		load();

	}

	@Override
	public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
			throws IOException {
		SSLConnectionSocketFactory socketFactory = getSocketFactory(context);
		if (socketFactory != null) {
			return socketFactory.createLayeredSocket(socket, target, port, context);
		} else {
			return super.createLayeredSocket(socket, target, port, context);
		}
	}

	protected SSLConnectionSocketFactory getSocketFactory(HttpContext context) {
		if (context != null) {
			// The attribute must be an ApiMetadata, otherwise the cast throws.
			ApiMetadata api = (ApiMetadata) context.getAttribute("api");
			if (api != null) {
				return socketFactories.get(api.getApiId());
			}
		}
		return null;
	}

	private void load() {
		List<ApiMetadata> allApis = resourceConfigService.getAllApis();
		for (ApiMetadata api : allApis) {
			loadApi(api);
		}
	}

	protected void loadApi(ApiMetadata api){
		try{
			SSLContext sslContext = SSLUtils.getSSLContext(api,resourceConfigService);
			// A null context drops any earlier factory for that API, so its sockets fall back to
			// the default; an exception is logged and leaves any earlier entry unchanged.
			if (sslContext != null) {
				SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
				socketFactories.put(api.getApiId(), socketFactory);
			} else {
				if (socketFactories.get(api.getApiId()) != null) {
					socketFactories.remove(api.getApiId());
				}
			}
		}catch(Exception e){
			LOGGER.error("Unable to build the SSL context for API " + api.getApiId(), e);
		}
	}

	@Override
	public void notify(ResourceConfigEvent event) {

		ResourceType resourceType = event.getResourceType();
		ResourceEventType eventType = event.getEventType();
		if (resourceType == ResourceType.API) {
			// Add, update and load events carry the ApiMetadata itself, while delete events carry
			// an APIEventData that wraps it; other event types are ignored.
			if (eventType == ResourceEventType.ADD || eventType == ResourceEventType.UPDATE||eventType == ResourceEventType.LOAD) {
				ApiMetadata api = (ApiMetadata) event.getEventData();
				loadApi(api);
			}else if (eventType == ResourceEventType.DELETE ) {
				APIEventData eventData = (APIEventData)event.getEventData();
				socketFactories.remove(eventData.getApiMetadata().getApiId());
			}
		} 
	}

}
