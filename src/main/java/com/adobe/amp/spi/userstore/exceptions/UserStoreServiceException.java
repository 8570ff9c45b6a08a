/*
 * Unchecked exception for user store service failures, built from a message key or a wrapped
 * cause.
 */
package com.adobe.amp.spi.userstore.exceptions;

public class UserStoreServiceException  extends RuntimeException {
	
	
    private static final long serialVersionUID = 1L;

    public UserStoreServiceException(String msgKey) {
		super(msgKey);
	}

	public UserStoreServiceException(Throwable cause) {
		super(cause);
	}
    

}
