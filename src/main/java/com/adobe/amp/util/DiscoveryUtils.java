package com.adobe.amp.util;

import com.adobe.amp.spi.discovery.CFDiscoveryConfig;
import com.adobe.amp.spi.discovery.CFServerInfo;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;

/**
 * Reads the REST services of a remote application-server instance over HTTP:
 * {@code http://host:port<context>/services} lists them (JSON), {@code .../services/<name>} is the
 * Swagger document of one, and {@code .../services/<name>/<param>} that of one of its resources.
 */
public class DiscoveryUtils {

    private DiscoveryUtils() {
    }

    public static Object getRemoteRestServices(CFDiscoveryConfig config, String serverName) throws UnirestException {
        return get(config, serverName, "");
    }

    public static String getRemoteRestServices(CFDiscoveryConfig config, String serverName, String name)
            throws IOException, UnirestException {
        return get(config, serverName, "/" + name);
    }

    public static String getRemoteRestServices(CFDiscoveryConfig config, String serverName, String name, String param)
            throws IOException, UnirestException {
        return get(config, serverName, "/" + name + "/" + param);
    }

    private static String get(CFDiscoveryConfig config, String serverName, String path) throws UnirestException {
        CFServerInfo server = config.getCFInstance(serverName);
        if (server == null) {
            throw new UnirestException("No remote instance " + serverName);
        }
        String context = server.getContext() == null ? "" : server.getContext();
        String url = "http://" + server.getHost() + ":" + server.getPort() + context + "/services" + path;
        return Unirest.get(url).header("Accept", "application/json").asString().getBody();
    }
}
