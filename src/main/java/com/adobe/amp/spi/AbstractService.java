/*
 * Base service that wraps the subclass hooks startService and stopService with status changes and
 * listener callbacks. start and stop are final, so every subclass follows the same order: set the
 * in-between status, run the hook, call each listener in the order added, then set the final
 * status.
 */
package com.adobe.amp.spi;

import com.adobe.amp.spi.config.ConfigService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractService implements Service {

    public ConfigService service;

    private final List<ServiceListener> listeners = new ArrayList<ServiceListener>();

    /**
     * Starts at 0, not UNINITIALIZED (1), so getStatus returns 0 until start is first called.
     */
    private int status;

    @Override
    public final void start() throws ServiceException {
        status = STARTING;
        // If the hook throws, no listener is called and the status stays STARTING.
        startService();
        for(ServiceListener l : listeners){
            l.started();
        }
        status = STARTED;
	}

    @Override
    public void setConfigService(ConfigService service){
        this.service = service;
    }

    public ConfigService getConfigService(){
        return this.service;
    }

    public abstract void startService() throws ServiceException;

    @Override
    public final void stop() throws ServiceException {
        status = STOPPING;
        stopService();
        for(ServiceListener l : listeners){
            l.stopped();
        }
        status = STOPPED;
	}

	public abstract void stopService() throws ServiceException;

    @Override
    public void restart() throws ServiceException {
        stop();
        start();
    }

    @Override
    public int getStatus(){
		return status;
	}

    @Override
    public void addServiceListener(ServiceListener l) {
        listeners.add(l);
    }

}
