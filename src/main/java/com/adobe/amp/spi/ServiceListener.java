package com.adobe.amp.spi;

/**
 * Told after a service has started or stopped.
 */
public interface ServiceListener {

    void started();

    void stopped();
}
