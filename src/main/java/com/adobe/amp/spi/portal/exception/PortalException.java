/*
 * A plain bean, not a Throwable, so it is sent as a response entity rather than thrown.
 */
package com.adobe.amp.spi.portal.exception;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The JSON body of a portal REST answer that reports a status and an error text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PortalException {

	/**
	 * NON_NULL leaves unset fields out of the JSON. For example, new PortalException("x")
	 * serializes to only the error field.
	 */
	private String status;
	private String error;
	/**
	 * Has no setter, so only the three-argument constructor sets it.
	 */
	private String type;

	public PortalException() {
	}

	public PortalException(String error) {
		this.error = error;
	}

	/**
	 * Takes error first, then status.
	 */
	public PortalException(String error, String status) {
		this.error = error;
		this.status = status;
	}

	/**
	 * Takes status first, unlike the two-argument constructor, so a swapped call puts each text in
	 * the wrong field.
	 */
	public PortalException(String status, String error, String type) {
		this.status = status;
		this.error = error;
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getType() {
		return type;
	}
}
