package com.adobe.amp.spi.discovery;

/**
 * A remote application-server instance whose REST services can be discovered: its name, host,
 * port and context path.
 */
public class CFServerInfo {

    private String name;
    private String host;
    private int port;
    private String context;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
