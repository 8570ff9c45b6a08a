/*
 * Declares the JAX-RS endpoints that create, import, list, export and delete named keystores and
 * their aliases. Path segments name the keystore and alias. Imports take multipart uploads, and
 * exports return PKCS#12 or certificate bodies.
 */
package com.adobe.amp.spi.portal;

import com.adobe.amp.spi.security.PublicAPI;
import com.adobe.amp.spi.security.RolesAllowed;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataParam;

public interface KeyStoreService {

  /**
   * The keystore name comes from the path, and the store password comes as a URL-encoded form
   * field.
   */
  @POST
  @Path("keystore/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed({"publisher", "administrator"})
  Response createKeystore(@PathParam("name") String name, @FormParam("storepassword") String storepassword);

  /**
   * A multipart upload: the file part is streamed in and stored under the alias part in the
   * keystore named in the path.
   */
  @PUT
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}/cert")
  @RolesAllowed({"publisher", "administrator"})
  Response importCertificate(@FormDataParam("file") InputStream uploadedInputStream, @PathParam("name") String name,
      @FormDataParam("alias") String alias);

  /**
   * alias and keypassword are bound as lists, so the form may repeat these parts. When the type
   * part is absent, it falls back to PKCS12.
   */
  @PUT
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}")
  @RolesAllowed({"publisher", "administrator"})
  Response importKeystore(@FormDataParam("file") InputStream uploadedInputStream,
      @PathParam("name") String name,
      @FormDataParam("storepassword") String storepassword,
      @FormDataParam("alias") List<String> alias,
      @FormDataParam("keypassword") List<String> keypassword,
      @FormDataParam("type") @DefaultValue("PKCS12") String type);

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}")
  @RolesAllowed({"publisher", "administrator"})
  Response deleteKeystore(@PathParam("name") String name);

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}/alias/{alias}")
  Response deleteKeystoreAlias(@PathParam("name") String name, @PathParam("alias") String alias);

  /**
   * Lists the keystores, unlike the {name} variants below.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore")
  @RolesAllowed({"publisher", "administrator"})
  Response getKeyStores();

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}")
  @RolesAllowed({"publisher", "administrator"})
  Response getKeyStore(@PathParam("name") String name);

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}/alias/{alias}")
  @RolesAllowed({"publisher", "administrator"})
  Response getKeyStoreAlias(@PathParam("name") String name, @PathParam("alias") String alias);

  /**
   * The query parameter is named type but is bound to the argument format.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}/alias")
  @RolesAllowed({"publisher", "administrator"})
  Response getAliases(@PathParam("name") String name, @QueryParam("type") String format);

  @GET
  @Produces("application/x-pkcs12")
  @Path("keystore/{name}/export")
  @PublicAPI
  Response exportKeyStore(@PathParam("name") String name);

  /**
   * Declares two media types, so JAX-RS picks one from the request's Accept header.
   */
  @GET
  @Produces({"application/x-pkcs12", "application/pkix-cert"})
  @Path("keystore/{name}/alias/{alias}/export")
  @PublicAPI
  Response exportKeyStoreAlias(@PathParam("name") String name, @PathParam("alias") String alias);

  /**
   * Offers only the certificate media type, unlike the export above.
   */
  @GET
  @Produces("application/pkix-cert")
  @Path("keystore/{name}/alias/{alias}/export/plain")
  @PublicAPI
  Response exportKeyStoreAliasPlain(@PathParam("name") String name, @PathParam("alias") String alias);

  /**
   * Uses POST even though it returns the store password, and is limited to the publisher and
   * administrator roles.
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("keystore/{name}/password")
  @RolesAllowed({"publisher", "administrator"})
  public Response getKeyStorePassword(@PathParam("name") String name);
}
