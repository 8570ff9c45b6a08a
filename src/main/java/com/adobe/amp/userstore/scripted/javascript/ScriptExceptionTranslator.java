/*
 * Holds a nested UserAccountException subtype whose sole constructor passes a message to its
 * superclass.
 */
package com.adobe.amp.userstore.scripted.javascript;

import com.adobe.amp.spi.userstore.exceptions.UserAccountException;

public class ScriptExceptionTranslator {

    public static class ScriptedConnectorException extends UserAccountException {

        public ScriptedConnectorException(String message) {
            super(message);
        }
    }

}
