/*
 * Declares the JAX-RS endpoints for creating, reading, updating and deleting PolicyData by id, and
 * for listing the available policy categories. All paths are relative, because the interface
 * declares no root path.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.policies.PolicyData;
import com.adobe.amp.spi.policies.PolicyLevel;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The publisher's policies, and the policy categories the gateway offers.
 */
public interface PolicyManagerService {

	/**
	 * The JSON body is bound to PolicyData. Unknown properties are ignored, and active is true
	 * unless the body sets it.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response createPolicy(PolicyData policyData);

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	Response getPolicy(@PathParam("id") String policyId);

	/**
	 * Takes the same policy id as getPolicy, under the extra segment apis.
	 */
	@GET
	@Path("{id}/apis")
	@Produces(MediaType.APPLICATION_JSON)
	Response getApisForPolicy(@PathParam("id") String policyId);

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response updatePolicy(@PathParam("id") String policyId, PolicyData policyData);

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	Response deletePolicy(@PathParam("id") String policyId);

	/**
	 * Without a category, the policies of every category.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	Response getAllPoliciesByCategory(@QueryParam("category") String policyCategoryKey);

	/**
	 * The literal segment categories outranks the {id} template in JAX-RS matching. So GET
	 * categories reaches this method, not getPolicy with id "categories".
	 */
	@GET
	@Path("categories")
	@Produces(MediaType.APPLICATION_JSON)
	Response getPolicyCategories();

	/**
	 * The path segment is converted to PolicyLevel by enum name, so only API or OPERATION bind.
	 */
	@GET
	@Path("categories/{level}")
	@Produces(MediaType.APPLICATION_JSON)
	Response getPolicyCategories(@PathParam("level") PolicyLevel policyLevel);
}
