/*
 * Declares JAX-RS endpoints for user-store connectors: listing connector types, fetching a form
 * template for one, and adding, reading, updating, deleting and listing configured stores. Several
 * methods return plain objects instead of a Response. The JAX-RS runtime writes such a value as
 * the JSON body with a success status, or answers 204 No Content when the value is null.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.userstore.UserStorePair;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.util.Collection;
import java.util.List;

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

public interface PortalUserStoreService {

	@GET
	@Path("connectors")
	@Produces(MediaType.APPLICATION_JSON)
	Collection<ConnectorIdentifier> getUserStores() throws Exception;

	/**
	 * The connector is sent as a JSON ConnectorIdentifier body, and lang is an optional query
	 * parameter.
	 */
	@POST
	@Path("connectors/form")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	String getUserStoreTemplate(ConnectorIdentifier identifier, @QueryParam("lang") String lang) throws Exception;
	
	/**
	 * The configuration arrives as a raw JSON String rather than a bound object and is sent with
	 * PUT to the bare resource root. Updates POST the same kind of String to {storeId}.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response addUserStore(String configData) throws Exception;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	String getUserStore(@QueryParam("name") String storename, @QueryParam("lang") String lang) throws Exception;
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{storeId}")
    Response updateUserStore(String config, @PathParam("storeId") String storeId) throws Exception;
	
	/**
	 * The store is chosen by the name query parameter, and the boolean result becomes the JSON
	 * response body.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	boolean deleteUserStore(@QueryParam("name") String name) throws Exception;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("all")
    List<UserStorePair> getAllStores() throws Exception;
}
