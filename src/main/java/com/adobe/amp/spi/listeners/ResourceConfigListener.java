package com.adobe.amp.spi.listeners;

import com.adobe.amp.spi.events.ResourceConfigEvent;

/**
 * Told of the changes to the resources of the type it registered for with the resource
 * configuration service.
 */
public interface ResourceConfigListener {

    void notify(ResourceConfigEvent event);
}
