package com.adobe.amp.connector.connectorinstaller;

/**
 * The server host cannot be reached; main exits with NO_SERVER_ERROR_EXIT.
 */
public class NoServerException extends ConnectorInstallerException {

    public NoServerException(String s) {
        super(s);
    }
}
