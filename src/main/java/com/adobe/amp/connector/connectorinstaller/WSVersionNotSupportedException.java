/*
 * Reports a web server version the installer does not support, as a ConnectorInstallerException
 * with an optional message.
 */
package com.adobe.amp.connector.connectorinstaller;

public class WSVersionNotSupportedException extends
        com.adobe.amp.connector.connectorinstaller.ConnectorInstallerException {
    public WSVersionNotSupportedException() {
        super();
    }

    public WSVersionNotSupportedException(String s) {
        super(s);
    }
}
