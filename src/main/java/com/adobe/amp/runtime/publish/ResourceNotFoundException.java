package com.adobe.amp.runtime.publish;

import com.adobe.amp.exception.GrootException;

/**
 * No published API, version or resource answers the request URI: the call fails with 404.
 */
public class ResourceNotFoundException extends GrootException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String requestUri) {
        super(404, "Resource not found", requestUri);
    }
}
