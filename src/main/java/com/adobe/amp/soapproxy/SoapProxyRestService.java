package com.adobe.amp.soapproxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The SOAP services, port types and operations of a WSDL, as the publisher portal shows them
 * before an API is saved as a SOAP proxy.
 */
@Path("/")
public interface SoapProxyRestService {

	@GET
	@Path("wsdlinfo")
	@Produces(MediaType.APPLICATION_JSON)
	Response getWsdlInfo(@QueryParam("wsdlurl") String wsdlurl, @QueryParam("apiName") String apiName,
			@QueryParam("apiVersion") String apiVersion, @QueryParam("domainURL") String domainURL);
}
