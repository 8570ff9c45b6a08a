/*
 * Checked exception for a refused organization operation, carrying one of three statuses. A static
 * map translates each status to the matching JAX-RS HTTP status (409, 400 or 404) for the answer.
 */
package com.adobe.amp.spi.multitenancy.exception;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * A refused organization operation; its status gives the HTTP status of the answer.
 */
public class MultiTenancyException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Status {
		CONFLICT, BAD_REQUEST, NOT_FOUND
	}

	private static final Map<Status, Response.Status> STATUS_MAPPING;

	static {
		Map<Status, Response.Status> mapping = new EnumMap<>(Status.class);
		mapping.put(Status.CONFLICT, Response.Status.CONFLICT);
		mapping.put(Status.BAD_REQUEST, Response.Status.BAD_REQUEST);
		mapping.put(Status.NOT_FOUND, Response.Status.NOT_FOUND);
		// Wrapped unmodifiable, so callers of getStatusMapping cannot change the shared map;
		// EnumMap keeps the entries in enum order.
		STATUS_MAPPING = Collections.unmodifiableMap(mapping);
	}

	private final Status status;

	public MultiTenancyException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public static Map<Status, Response.Status> getStatusMapping() {
		return STATUS_MAPPING;
	}
}
