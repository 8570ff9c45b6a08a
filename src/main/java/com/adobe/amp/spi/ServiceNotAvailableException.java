package com.adobe.amp.spi;

/**
 * Raised when no service is registered, or no implementation can be loaded, under a name. The
 * message is that name.
 */
public class ServiceNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String serviceName) {
        super(serviceName);
    }
}
