/*
 * Declares read-only JAX-RS GET endpoints, each producing JSON, for browsing local and remote
 * application-server REST services. Several methods share a Java name but take a different number
 * of path segments, so the request URL, not the method name, decides which overload runs.
 */
package com.adobe.amp.spi.discovery;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Discovery of application-server REST services for the publisher portal, under
 * portal/cfrestservices: the local application server, if this gateway runs inside one, and the
 * remote instances.
 */
public interface CFDiscoveryPortalService {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("iscfcontext")
	boolean isCFContext();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("services")
	Object getRestServices();

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("instances")
	Set<CFServerInfo> getRemoteCFInstance();

	/**
	 * {name} matches one path segment only, so a name containing a slash cannot be reached through
	 * this endpoint.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("instances/{name}")
	CFServerInfo getRemoteCFInstance(@PathParam("name") String name);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("instances/{server}/services")
	Object getRemoteRestServices(@PathParam("server") String serverName);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("instances/{server}/services/{name}")
	String getRemoteRestServices(@PathParam("server") String serverName, @PathParam("name") String name);

	/**
	 * Each deeper path picks the next overload: instances/{server}/services/{name}/{param} reaches
	 * this three-argument form.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("instances/{server}/services/{name}/{param}")
	String getRemoteRestServices(@PathParam("server") String serverName, @PathParam("name") String name,
			@PathParam("param") String param);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("swagger/{name}")
	String getSwaggerJson(@PathParam("name") String name);

	/**
	 * The extra segment {cname} carries a context name; the shorter swagger/{name} path reaches
	 * the overload above.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("swagger/{name}/{cname}")
	String getSwaggerJson(@PathParam("name") String name, @PathParam("cname") String cname);
}
