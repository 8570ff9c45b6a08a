package com.adobe.amp.spi;

import com.adobe.amp.spi.config.ConfigService;

/**
 * Interface to be implemented by service providers. Implementations are looked up through ServiceLoader.
 * 
 */
public interface Service {

    /**
     * Each status is a distinct single bit: 1, 2, 4, 8 and 16.
     */
    public int UNINITIALIZED = 1;
    public int STARTING = 1 << 1;
    public int STARTED = 1 << 2;
    public int STOPPING = 1 << 3;
    public int STOPPED = 1 << 4;

    /** 
     * Basic service start method. Must be implemented by service provider
     */
    default void start() throws ServiceException {
    }

    /**
     * Basic service stop method. Must be implemented by service provider
     */
    default void stop() throws ServiceException {
    }

    /**
     * Restarts the service. The default implementation does nothing; service providers may override it.
     */
    default void restart() throws ServiceException {
    }
    
    /** 
     * Get status of the service. The default implementation returns 0.
     */
    default int getStatus() {
    	// 0 matches none of the status constants, not even UNINITIALIZED.
    	return 0;
    }

    default void addServiceListener(ServiceListener l) {
    }

    default void setConfigService(ConfigService service) {
    }
}
