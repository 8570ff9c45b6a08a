/*
 * Declares the JAX-RS contract for user accounts: listing, login and logout, adding, modifying and
 * deleting users, login status, password change, and reading or setting a theme. Every endpoint
 * produces JSON. Login takes a JSON body bound to LoginDetails, while modify, delete,
 * changePassword and setTheme receive the raw request body as a string for the implementation to
 * parse. Paths are relative to the implementing class's own Path.
 */
package com.adobe.pms.service;

import com.adobe.pms.bean.LoginDetails;
import com.adobe.pms.bean.User;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.service.exception.UnauthorizedUserException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface UserService {

	@Path("/get")
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response getUsers();

	/**
	 * The JSON body is deserialized into LoginDetails before the call; the implementation may fail
	 * with any of the declared exceptions.
	 */
	@Path("/login")
	@POST
	@Produces(value = MediaType.APPLICATION_JSON)
	@Consumes(value = MediaType.APPLICATION_JSON)
	public Response login(LoginDetails loginDetails)
			throws JsonProcessingException, IOException, PMTGenericException, UnauthorizedUserException;

	@Path("/logout")
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response logout();

	@Path("/add")
	@POST
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response addUser(User user);

	/**
	 * Takes the unparsed body; the implementation reads it as JSON naming the user and the new
	 * details.
	 */
	@Path("/modify")
	@POST
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response modifyUser(String user);

	@Path("/delete")
	@POST
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response deleteUser(String user) throws PMTGenericException;

	@Path("/status")
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response getLoginStatus();

	@Path("/changepassword")
	@POST
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response changePassword(String body);

	@Path("/theme")
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response getTheme();

	/**
	 * Shares the /theme path with getTheme; JAX-RS picks between them by HTTP method.
	 */
	@Path("/theme")
	@POST
	@Produces(value = MediaType.APPLICATION_JSON)
	public Response setTheme(String body);

}
