/*
 * Turns each PMTGenericException a JAX-RS resource throws into a JSON reply whose message field
 * carries the exception text; UnauthorizedUserException, a subclass, gets 401 and every other one
 * 400.
 */
package com.adobe.pms.service.exception;

import com.adobe.pms.es.client.JSONConverter;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class PMTExceptionMapper implements ExceptionMapper<PMTGenericException> {

	@Override
	public Response toResponse(PMTGenericException exception) {
		int status = exception instanceof UnauthorizedUserException ? 401 : 400;
		return Response.status(status).type(MediaType.APPLICATION_JSON)
				.entity(JSONConverter.INSTANCE.getNode("message", exception.getMessage())).build();
	}
}
