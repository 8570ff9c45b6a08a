/*
 * Checks that ResourceConfigEvent works as a map key whose equality and hash depend on the
 * resource type alone, so an event carrying an add, update or delete type finds the listener that
 * was registered with just that resource type.
 */
package com.adobe.amp.spi.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceEventType;
import com.adobe.amp.spi.events.ResourceConfigEvent.ResourceType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResourceConfigEventTest {

	@Test
	void listenersRegisteredForATypeAreFoundByEveryEventOfThatType() {
		// the resource configuration service keys its listeners by the event they registered with
		Map<ResourceConfigEvent, String> listeners = new HashMap<>();
		listeners.put(new ResourceConfigEvent(ResourceType.API), "api listener");
		listeners.put(new ResourceConfigEvent(ResourceType.APPLICATION), "application listener");

		assertEquals("api listener", listeners.get(new ResourceConfigEvent(ResourceType.API, ResourceEventType.UPDATE)));
		assertEquals("application listener",
				listeners.get(new ResourceConfigEvent(ResourceType.APPLICATION, ResourceEventType.DELETE)));
		// No listener was put for subscriptions, so the lookup must miss rather than fall back to
		// another resource type.
		assertNull(listeners.get(new ResourceConfigEvent(ResourceType.SUBSCRIPTION, ResourceEventType.ADD)));
	}
}
