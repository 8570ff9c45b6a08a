package com.adobe.amp.spi.userstore.exceptions;

/**
 * A user-account operation that failed: unknown user, wrong password, refused change, or a
 * failure of the store behind it.
 */
public class UserAccountException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserAccountException(String message) {
        super(message);
    }
}
