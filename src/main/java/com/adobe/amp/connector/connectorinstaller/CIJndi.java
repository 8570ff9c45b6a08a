package com.adobe.amp.connector.connectorinstaller;

import com.adobe.amp.connector.util.RB;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The server the web server is joined to: the host as given and the server (cluster) name. Nothing
 * is looked up over JNDI; the host only has to resolve.
 */
public class CIJndi {

    private String host;
    private String serverName;
    private InetAddress address;

    public CIJndi(String host, String serverName) throws NoServerException {
        this.host = host;
        this.serverName = serverName;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new NoServerException(RB.getString(this, "CIError.NoServer", host));
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * The host name of the resolved address.
     */
    public String getHostName() {
        return address.getHostName();
    }

    public String getServername() {
        return serverName;
    }

    /**
     * True when the other host names the same host, by name or by address.
     */
    public boolean hostsEqual(String otherHost) {
        if (host.equalsIgnoreCase(otherHost)) {
            return true;
        }
        try {
            return address.equals(InetAddress.getByName(otherHost));
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
