/*
 * Declares the JAX-RS endpoints for reading SAML identity provider metadata and for managing the
 * organization's identity provider configurations. Two fetchMetadata overloads share a name but
 * differ in path and media type: JSON carrying a reference at metadata, and the XML or plain-text
 * document itself at metadata/raw.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.userstore.federation.saml.InvalidSAMLMetadataException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLIdpConfiguration;
import com.adobe.amp.spi.userstore.federation.saml.SAMLInvalidConfigException;
import com.adobe.amp.spi.userstore.federation.saml.SAMLRemoteMetaData;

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
 * SAML identity providers of the caller's organization.
 */
public interface SAMLIdpService {

	/**
	 * Reads the metadata of an identity provider from the reference given.
	 */
	@POST
	@Path("metadata")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response fetchMetadata(SAMLRemoteMetaData metadata) throws InvalidSAMLMetadataException;

	/**
	 * Reads the metadata of an identity provider from the metadata document in the body.
	 */
	@POST
	@Path("metadata/raw")
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.TEXT_PLAIN})
	@Produces(MediaType.APPLICATION_JSON)
	Response fetchMetadata(String rawMetadata) throws InvalidSAMLMetadataException;

	/**
	 * Creating posts to the root path, and updating posts to the literal path update. Both take a
	 * full SAMLIdpConfiguration as JSON.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response addSAMLIdentityProvider(SAMLIdpConfiguration idpConfiguration) throws SAMLInvalidConfigException;

	/**
	 * Uses POST on update rather than PUT. It is declared to throw SAMLInvalidConfigException,
	 * like the add call.
	 */
	@POST
	@Path("update")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	Response updateSAMLIdentityProvider(SAMLIdpConfiguration idpConfiguration) throws SAMLInvalidConfigException;

	/**
	 * Looks up one provider by the name in the path. The name is also the key used by delete and
	 * default.
	 */
	@GET
	@Path("{name}")
	@Produces(MediaType.APPLICATION_JSON)
	Response getSAMLIdentityProvider(@PathParam("name") String name);

	/**
	 * Same root path as the add call, but for GET, so the two do not clash.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	Response getAllSAMLIdentityProviders();

	/**
	 * Removes the provider named in the path.
	 */
	@DELETE
	@Path("{name}")
	@Produces(MediaType.APPLICATION_JSON)
	Response deleteSAMLIdentityProvider(@PathParam("name") String name);

	/**
	 * Takes no body. The provider to make default is named only by the path segment.
	 */
	@POST
	@Path("{name}/default")
	@Produces(MediaType.APPLICATION_JSON)
	Response setDefaultIdentityProvider(@PathParam("name") String name);
}
