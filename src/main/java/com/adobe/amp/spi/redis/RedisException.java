package com.adobe.amp.spi.redis;

/**
 * Raised when a Redis command fails or a stored value cannot be (de)serialized.
 */
public class RedisException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RedisException(String message) {
        super(message);
    }

    public RedisException(String message, Throwable cause) {
        super(message, cause);
    }
}
