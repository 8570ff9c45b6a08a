/*
 * Serves the /update POST endpoints. Each method first rejects a request whose identifying query
 * parameter is missing, then passes the id, baseline and health value to the matching DAO and
 * returns that DAO's JSON result. Cluster, application and datasource updates all go through the
 * cluster DAO, while instances, sites and groups use their own DAOs. Only the datasource path
 * builds its request body here, through getJson, as an upsert document holding the baseline.
 */
package com.adobe.pms.service.update;

import com.adobe.pms.Messages;
import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.dao.SiteDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/update")
@Api(value="update", description="update baseline in   app/cluster/instance page service")

public class EntityUpdateServiceImpl implements EntityUpdateService {
	/**
	 * The four DAOs are looked up by name from DaoFactory when the service object is built and
	 * cast to their concrete types, so a factory entry of another type makes construction fail
	 * with a ClassCastException.
	 */
	SiteDao siteDao = (SiteDao) DaoFactory.getDao("site");
	ClusterDao clusterDao = (ClusterDao) DaoFactory.getDao("cluster");
	InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");

	GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");
	/**
	 * JAX-RS binds a missing art_baseline query parameter to 0 for this primitive long, and the
	 * unannotated health parameter receives the request body.
	 */
	@Path("/cluster")
	@POST
	@ApiOperation(value="cluster", notes="update a cluster")
	@Produces(MediaType.APPLICATION_JSON)


	public JsonNode updateCluster(@QueryParam("cluster_id")
	String clusterId, @QueryParam("art_baseline")
	long baseline,String healthScore) throws PMTGenericException{
		// A missing cluster id fails with an empty-message exception before the DAO is called.
		if (clusterId==null) throw new PMTGenericException("");
		return clusterDao.updateCluster(clusterId, baseline, healthScore);
	}
	/**
	 * Builds an update-or-insert body; for example, baseline 500 with a null health score gives
	 * {"doc":{"art_baseline":500},"doc_as_upsert":true}, and a non-null score adds a health_config
	 * entry inside doc.
	 */
	public String getJson(long baseline,String healthScore){
		Map docMap = new HashMap();
		Map baselineMap = new HashMap();
		baselineMap.put("art_baseline", baseline);
		if (healthScore!=null){
			// The health score is stored as the converter's toJson result rather than as the raw
			// string.
			baselineMap.put("health_config",JSONConverter.INSTANCE.toJson(healthScore));
		}
		docMap.put("doc", baselineMap);
		docMap.put("doc_as_upsert", true);
		return JSONConverter.INSTANCE.toJsonString(docMap);

	}
	@Path("/instance")
	@POST
	@ApiOperation(value="instance", notes="update a standalone instance")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateStandaloneInstance(@QueryParam("instance_id")
	String instanceId, @QueryParam("art_baseline")
	long baseline,String healthScore) throws PMTGenericException{
		if (instanceId==null) throw new PMTGenericException("");
		return instanceDao.updateInstance(instanceId, baseline,healthScore);
	}

	@Path("/app")
	@POST
	@ApiOperation(value="app", notes="update an app")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateApplication(@QueryParam("global_filter")
	String globalFilter, @QueryParam("app_name")
	String appName, @QueryParam("art_baseline")
	long baseline, String healthConfig) throws PMTGenericException {
		if (appName == null)
			throw new PMTGenericException("");
		return clusterDao.updateApplication(globalFilter, appName, baseline,
				healthConfig);
	}

	@Path("/site")
	@POST
	@ApiOperation(value="site", notes="update a site")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateSite(@QueryParam("cluster_id")
	String clusterId, @QueryParam("time_interval")
	String timeInterval, @QueryParam("site_id")
	String siteId, @QueryParam("art_baseline")
	long baseline, String healthConfig) throws PMTGenericException {
		// Both the cluster id and the site id are required, and a missing one fails before the
		// site DAO is called.
		if (clusterId == null)
			throw new PMTGenericException("");
		if (siteId == null)
			throw new PMTGenericException("");
		return siteDao.updateSite(clusterId, siteId, baseline, healthConfig);
	}

	@Path("/datasource")
	@POST
	@ApiOperation(value="app", notes="update a datasource")
	@Produces(MediaType.APPLICATION_JSON)

	public JsonNode updateDatasource(@QueryParam("global_filter")
	String globalFilter, @QueryParam("data_source_name")
	String dataSourceName, @QueryParam("art_baseline")
	long baseline) throws PMTGenericException {
		if (dataSourceName == null)
			throw new PMTGenericException("");
		// This path gives the DAO a ready-made getJson body with no health entry, not the raw
		// baseline.
		return clusterDao.updateDatasource(globalFilter, dataSourceName,
				getJson(baseline,null));
	}

	/**
	 *
	 *  API to update a group
	 *
	 * @throws PMTGenericException if no group id is given
	 */
	@Path("/group")
	@POST
	@ApiOperation(value="group", notes="update a group")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateGroup(@QueryParam("group_id")
	String groupId, @QueryParam("art_baseline")
	long baseline, String healthConfig) throws PMTGenericException {
		if (groupId == null) {
			// Unlike the other endpoints, the group check takes its message text from the Messages
			// bundle.
			throw new PMTGenericException(Messages.getString("EntityUpdateServiceImpl.4"));
		}
		return groupDao.updateGroupNodes(groupId, baseline, healthConfig);
	}
}
