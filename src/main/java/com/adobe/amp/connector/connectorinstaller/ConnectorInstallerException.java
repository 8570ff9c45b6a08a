/*
 * Checked exception for connector installer failures, with an optional message.
 */
package com.adobe.amp.connector.connectorinstaller;

public class ConnectorInstallerException extends Exception {

    public ConnectorInstallerException() {
        super();
    }

    public ConnectorInstallerException(String s) {
        super(s);
    }

}
