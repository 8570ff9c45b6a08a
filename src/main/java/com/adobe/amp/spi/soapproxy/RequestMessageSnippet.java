/*
 * Holds a sample request for one operation over one binding protocol, as stored in an Operation's
 * request map. The binding, SOAP action, body use and headers are filled in afterwards through
 * setters.
 */
package com.adobe.amp.spi.soapproxy;

import java.util.List;

/**
 * A sample request of an operation over one binding protocol, with the headers, SOAP action and
 * body use (literal or encoded) it is sent with.
 */
public class RequestMessageSnippet {

	private String operationName;
	private String protocol;
	private String sampleSoapRequestMessage;
	private String bindingName;
	private String bindingPortType;
	private String soapBodyType;
	private String soapAction;
	private List<SoapProxyHeader> soapProxyHeaders;

	/**
	 * No-argument constructor for reflective creation, such as a JSON mapper reading a stored
	 * proxy. The fields are not final so the mapper can fill them.
	 */
	private RequestMessageSnippet() {
	}

	/**
	 * Operation and protocol are fixed here and have no setters. Every other field stays null
	 * until it is set.
	 */
	public RequestMessageSnippet(String operationName, String protocol) {
		this.operationName = operationName;
		this.protocol = protocol;
	}

	public String getOperationName() {
		return operationName;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getSampleSoapRequestMessage() {
		return sampleSoapRequestMessage;
	}

	public void setSampleSoapRequestMessage(String sampleSoapRequestMessage) {
		this.sampleSoapRequestMessage = sampleSoapRequestMessage;
	}

	public String getBindingName() {
		return bindingName;
	}

	public void setBindingName(String bindingName) {
		this.bindingName = bindingName;
	}

	public String getBindingPortType() {
		return bindingPortType;
	}

	public void setBindingPortType(String bindingPortType) {
		this.bindingPortType = bindingPortType;
	}

	public String getSoapBodyType() {
		return soapBodyType;
	}

	public void setSoapBodyType(String soapBodyType) {
		this.soapBodyType = soapBodyType;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	/**
	 * Null when no headers were set. The held list itself is returned, so changes to it show in
	 * this snippet.
	 */
	public List<SoapProxyHeader> getSoapProxyHeaders() {
		return soapProxyHeaders;
	}

	public void setSoapProxyHeaders(List<SoapProxyHeader> soapProxyHeaders) {
		this.soapProxyHeaders = soapProxyHeaders;
	}
}
