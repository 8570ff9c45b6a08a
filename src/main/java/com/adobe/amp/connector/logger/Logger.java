package com.adobe.amp.connector.logger;

/**
 * Logging service that also accepts new handlers at run time.
 */
public interface Logger extends LoggerServiceMBean {

    /**
     * Add a new event handler to the logger service
     * @param handler The handler to add.
     */
    public void addLogEventHandler(LogEventHandler handler);

}
