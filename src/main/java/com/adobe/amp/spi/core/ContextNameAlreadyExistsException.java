package com.adobe.amp.spi.core;

/**
 * Raised when an API is published under a context name that another API already uses.
 */
public class ContextNameAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String contextName;

    public ContextNameAlreadyExistsException(String contextName) {
        super("Context name already exists: " + contextName);
        this.contextName = contextName;
    }

    public String getContextName() {
        return contextName;
    }
}
