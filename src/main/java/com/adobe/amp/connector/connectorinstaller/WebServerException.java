/*
 * A ConnectorInstallerException that also keeps the web server value passed to its constructor,
 * returned unchanged by getWebSever.
 */
package com.adobe.amp.connector.connectorinstaller;

public class WebServerException extends
        com.adobe.amp.connector.connectorinstaller.ConnectorInstallerException {
    private String ws;

    public WebServerException(String ws, String s) {
        super(s);
        this.ws = ws;
    }

    public String getWebSever() {
        return ws;
    }
}
