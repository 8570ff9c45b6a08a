package com.adobe.amp.soaptorest.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Answers a failed SOAP-to-REST call, e.g. a SOAP fault of the backend, with status 500 and the
 * failure's message; the REST layer's own errors keep their status.
 */
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

	private static final Logger log = LogManager.getLogger(GenericExceptionMapper.class.getName());

	@Override
	public Response toResponse(Throwable exception) {
		if (exception instanceof WebApplicationException) {
			return ((WebApplicationException) exception).getResponse();
		}
		log.error("SOAP-to-REST call failed", exception);
		return Response.serverError().type(MediaType.TEXT_PLAIN).entity(String.valueOf(exception.getMessage())).build();
	}
}
