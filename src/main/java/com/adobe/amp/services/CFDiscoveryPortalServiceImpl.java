/*
 * Serves the discovery configuration on a portal REST path, reading it fresh from the config
 * service on every call. Each method calls getDiscoveryConfig and returns either a piece of that
 * config or the result of a DiscoveryUtils call for a named remote server. Failures are handled in
 * two ways: the Object-returning methods send back a BAD_REQUEST Response carrying a
 * PortalException, while the rest print or swallow the exception and return false, an empty set,
 * null or an empty string. Server entries are copied into new CFServerInfo objects before they are
 * returned.
 */
package com.adobe.amp.services;

import com.adobe.amp.AbstractRestService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.discovery.CFDiscoveryPortalService;
import com.adobe.amp.spi.discovery.CFServerInfo;
import com.adobe.amp.spi.portal.exception.PortalException;
import com.adobe.amp.util.DiscoveryUtils;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("portal/cfrestservices")
public class CFDiscoveryPortalServiceImpl extends AbstractRestService implements CFDiscoveryPortalService {

    private static final Logger LOGGER = LogManager.getLogger();


    public boolean isCFContext() {
        try {
            return getConfigService().getDiscoveryConfig().isCFContext();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The return type is Object because success returns whatever the config yields, while failure
     * returns a built Response. The catch also covers the reflection exceptions, so a failure of
     * that kind gives the same fixed error message as a ServiceException.
     */
    public Object getRestServices() {
        try {
            return getConfigService().getDiscoveryConfig().getRestServices();
        } catch (ServiceException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            PortalException response = new PortalException();
            response.setStatus("error");
            String msg = "Error retrieving available rest services";
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }
    }


    /**
     * A null or empty set from the config, or a ServiceException, both give an immutable empty
     * set, so callers never receive null from this method.
     */
    public Set<CFServerInfo> getRemoteCFInstance() {
        try {
            Set<CFServerInfo> servers = getConfigService().getDiscoveryConfig().getRemoteCFInstances();
            if (servers != null && servers.size() > 0) {
                // The copies go into a HashSet, so if CFServerInfo defines equality, copies that
                // compare equal collapse into one entry.
                Set<CFServerInfo> cloneServers = new HashSet<>();
                for (CFServerInfo info : servers) {
                    cloneServers.add(getServerInfo(info));
                }
                return cloneServers;
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return Collections.emptySet();
    }

    /**
     * Only name, host, port and context are copied, so any other CFServerInfo state is left at its
     * default in the copy; a null input gives null.
     */
    private CFServerInfo getServerInfo(CFServerInfo serverInfo) {
        if (serverInfo != null) {
            CFServerInfo clone = new CFServerInfo();
            clone.setName(serverInfo.getName());
            clone.setHost(serverInfo.getHost());
            clone.setPort(serverInfo.getPort());
            clone.setContext(serverInfo.getContext());
            return clone;
        }
        return null;
    }

    /**
     * Returns null both when the config has no instance of that name and when a ServiceException
     * occurs, so callers cannot tell the two apart.
     */
    public CFServerInfo getRemoteCFInstance(String name) {
        try {
            CFServerInfo serverInfo = getConfigService().getDiscoveryConfig().getCFInstance(name);
            return getServerInfo(serverInfo);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mirrors getRestServices: the DiscoveryUtils result on success, or a BAD_REQUEST Response
     * whose error text comes from the Messages bundle.
     */
    public Object getRemoteRestServices(String serverName) {
        try {
            return DiscoveryUtils.getRemoteRestServices(getConfigService().getDiscoveryConfig(), serverName);
        } catch (ServiceException | UnirestException e) {
            PortalException response = new PortalException();
            response.setStatus("error");
            String msg = Messages.getString("CFDiscoveryPortalServiceImpl.NoRestServices");
            response.setError(msg);
            LOGGER.error(msg);
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }
    }

    /**
     * An empty string means a failure that was printed, but a remote call that returns an empty
     * body looks the same.
     */
    public String getRemoteRestServices(String serverName, String name) {
        try {
            return DiscoveryUtils.getRemoteRestServices(getConfigService().getDiscoveryConfig(), serverName, name);
        } catch (ServiceException | IOException | UnirestException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same as the two-argument overload, with param passed through unchanged to DiscoveryUtils.
     */
    public String getRemoteRestServices(String serverName, String name, String param) {
        try {
            return DiscoveryUtils.getRemoteRestServices(getConfigService().getDiscoveryConfig(), serverName, name,
                    param);
        } catch (ServiceException | IOException | UnirestException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A ServiceException gives an empty string with nothing logged or printed.
     */
    public String getSwaggerJson(String name) {
        try {
            return getConfigService().getDiscoveryConfig().getSwaggerJson(name);
        } catch (ServiceException e) {
            return "";
        }
    }

    public String getSwaggerJson(String name,String cname) {
        try {
            return getConfigService().getDiscoveryConfig().getSwaggerJson(name,cname);
        } catch (ServiceException e) {
            return "";
        }
    }
}
