package com.adobe.amp.spi;

/**
 * Creates, configures and registers one service.
 */
public interface ServiceProvider<T extends Service> {

    T provide() throws ServiceException;
}
