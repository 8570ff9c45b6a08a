/*
 * Declares JAX-RS endpoints for creating, updating, listing, reading and deleting Organization
 * records, and for listing one user's applications within an organization. The bare interface root
 * takes POST to create and GET to list, while "{name}" takes GET and DELETE.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.multitenancy.bean.Organization;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * This interface contains definitions of Apis dealing with organization operations
 */
public interface OrganizationService
{

    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    Response addNewOrganization (Organization organization) throws Exception;

    /**
     * The literal "update" segment keeps this POST apart from the bare-root POST of
     * addNewOrganization. Both methods take the whole Organization as JSON.
     */
    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Consumes (MediaType.APPLICATION_JSON)
    @Path(value = "update")
    Response updateOrganization (Organization organization);

    /**
     * The {name} segment is bound into the parameter called id.
     */
    @DELETE
    @Path (value = "{name}")
    @Produces (MediaType.APPLICATION_JSON)
    Response deleteOrganization (@PathParam("name") String id) throws UserAccountException;

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    Response getOrganizations ();

    @GET
    @Path(value = "{name}")
    @Produces (MediaType.APPLICATION_JSON)
    Response getOrganization (@PathParam("name") String id);


    /**
     * For the relative path acme/users/jo/apps, organization is "acme" and userName is "jo".
     */
    @GET
    @Path (value = "{name}/users/{username}/apps")
    @Produces (MediaType.APPLICATION_JSON)
    Response getApplications (@PathParam("name") String organization, @PathParam("username") String userName);
}
