/*
 * Declares the JAX-RS contract for POST endpoints that change the stored baseline of an
 * application, standalone instance, cluster, datasource, site or group, each returning the
 * resulting JSON. Every method except the datasource one also takes a health configuration or
 * score string, and every method may throw PMTGenericException. The query-parameter bindings and
 * the /update prefix are added by the implementing class.
 */
package com.adobe.pms.service.update;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface EntityUpdateService {
	@Path("/app")
	@POST
	@ApiOperation(value="app", notes="update an app")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateApplication(String globalFilter , String appName, long baseline, String healthConfig) throws PMTGenericException;
	@Path("/instance")
	@POST
	@ApiOperation(value="app", notes="update a standalone instance")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateStandaloneInstance(String entity , long baseline,String health_score) throws PMTGenericException;

	@Path("/cluster")
	@POST
	@ApiOperation(value="app", notes="update a cluster")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateCluster(String entity, long baseline,String health_score) throws PMTGenericException;

	/**
	 * Unlike the other updates, the datasource update carries only the baseline and no health
	 * value.
	 */
	@Path("/datasource")
	@POST
	@ApiOperation(value="datasource", notes="update a datasource")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateDatasource(String globalFilter,  String dataSource, long baseline) throws PMTGenericException;


	/**
	 * A site is addressed by its cluster id and site id together, and a time interval is also part
	 * of the signature.
	 */
	@Path("/site")
	@POST
	@ApiOperation(value="site", notes="update a site")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateSite (String clusterId , String timeInterval , String siteId , long baseline,String healthConfig) throws PMTGenericException;

@Path("/group")
@POST
@ApiOperation(value="group", notes="update a group")
@Produces(MediaType.APPLICATION_JSON)
public JsonNode updateGroup(String groupId, long baseline, String health_config) throws PMTGenericException;
}
