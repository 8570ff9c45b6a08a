/*
 * Declares the JAX-RS endpoints for SAML service providers: generating the metadata key pairs, and
 * creating, updating, reading, deleting and choosing the default configuration by name. Its path
 * and verb layout matches the identity provider endpoints.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.userstore.federation.saml.SAMLInvalidConfigException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLSpConfiguration;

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
 * SAML service providers: the key pairs that sign and encrypt their metadata, and their
 * configurations.
 */
public interface SAMLSpService {

	/**
	 * Takes no body and is declared to throw any Exception.
	 */
	@POST
	@Path("keypair")
	@Produces(MediaType.APPLICATION_JSON)
	Response generateSAMLMetadataKeyPair() throws Exception;

	/**
	 * Generates the key pairs and registers the default service provider with them.
	 */
	@POST
	@Path("register")
	@Produces(MediaType.APPLICATION_JSON)
	Response generateAndRegisterDefaultSPMetadata() throws Exception;

	/**
	 * Creating posts to the root path, and updating posts to update. Both bind a
	 * SAMLSpConfiguration from JSON.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response addSAMLServiceProvider(SAMLSpConfiguration spConfiguration) throws SAMLInvalidConfigException;

	/**
	 * Declared to throw SAMLInvalidConfigException, like the add call.
	 */
	@POST
	@Path("update")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response updateSAMLServiceProvider(SAMLSpConfiguration spConfiguration) throws SAMLInvalidConfigException;

	/**
	 * Looks up a service provider by the name in the path.
	 */
	@GET
	@Path("{name}")
	@Produces(MediaType.APPLICATION_JSON)
	Response getSAMLServiceProvider(@PathParam("name") String name);

	/**
	 * GET on the root path, which the add call uses only for POST.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	Response getAllSAMLServiceProviders();

	/**
	 * Deletes by the name in the path.
	 */
	@DELETE
	@Path("{name}")
	@Produces(MediaType.APPLICATION_JSON)
	Response deleteSAMLServiceProvider(@PathParam("name") String name);

	/**
	 * Takes no body and picks the provider named in the path.
	 */
	@POST
	@Path("{name}/default")
	@Produces(MediaType.APPLICATION_JSON)
	Response setDefaultServiceProvider(@PathParam("name") String name);
}
