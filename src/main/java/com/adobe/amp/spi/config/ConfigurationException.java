package com.adobe.amp.spi.config;

/**
 * Raised when a configuration cannot be read, converted or saved. Unchecked, since the
 * configuration accessors declare no exception.
 */
public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
