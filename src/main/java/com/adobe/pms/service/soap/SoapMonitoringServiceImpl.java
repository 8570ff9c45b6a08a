/*
 * Serves SOAP call monitoring data as JSON over a JAX-RS GET endpoint at /soap/overview. The
 * constructor fetches a cluster DAO from the shared factory once, and each request checks its
 * query parameters before passing them, unchanged as strings, to that DAO. No parsing or range
 * checks on the time values happen here.
 */
package com.adobe.pms.service.soap;

import com.adobe.pms.dao.ClusterDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/*
 * Service to provide soap monitoring metrics
 */

@Path("/soap")
@Api(value = "soap", description = "rest monitoring service")
public class SoapMonitoringServiceImpl implements SoapMonitoringService{
	
	/**
	 * Set once in the constructor and then reused by every request this instance handles.
	 */
	ClusterDao clusterDao;
	
    public SoapMonitoringServiceImpl() {

		// The factory lookup by the "cluster" key is cast directly, so a DAO of another type fails
		// here with a ClassCastException.
		clusterDao = (ClusterDao) DaoFactory.getDao("cluster");
	}

	@Override
    @Path("/overview")
    @GET
    @ApiOperation(value = "overview", notes = "get overview for all soap calls with provided filters")
    @Produces(MediaType.APPLICATION_JSON)
    public JsonNode getSoapOverview(@QueryParam("cluster_id") String clusterId, @QueryParam("group_id") String groupId,
                                    @QueryParam("instance_id") String instanceId, @QueryParam("min_time") String minTime,
                                    @QueryParam("max_time") String maxTime, @QueryParam("time_interval") String timeInterval, 
                                    @QueryParam("slow_request_count") String slowRequestCount) throws PMTGenericException{
    	
    	//cluster id, group id or instance id must be set
    	if(clusterId == null && instanceId == null && groupId == null){
    		// Any one of the three ids is enough; for example, a request with only instance_id set
    		// passes this check.
    		throw new PMTGenericException(Messages.getString("SoapMonitoringServiceImpl.0")); //$NON-NLS-1$
    	}
    	//min/max time, time interval and slow request count cannot be null
    	else if(minTime == null || maxTime == null || timeInterval == null || slowRequestCount == null){
    		// This is reached only when at least one id is present, so a request missing both an
    		// id and min_time gets the first message, not this one.
    		throw new PMTGenericException(Messages.getString("SoapMonitoringServiceImpl.1")); //$NON-NLS-1$
    	}
    	
    	// Null ids are passed through as they arrive, leaving the DAO to decide how the filters
    	// combine.
    	return clusterDao.getSoapOverview(clusterId, groupId, instanceId, minTime, maxTime, timeInterval, slowRequestCount);
    	
    }

    
}
