/*
 * One WSDL port type as the publisher chose to serve it as REST. SOAPToRestServiceImpl.isServed
 * reads selected and implementations to decide which generated classes to serve.
 */
package com.adobe.amp.soaptorest.bean;

import java.util.List;

/**
 * A port type of the WSDL as the publisher chose to serve it as REST: its path, methods and the
 * implementations to serve.
 */
public class PortType {

	private String portTypeName;
	/**
	 * An unselected port type contributes no served implementation, even if some of its
	 * implementations are selected.
	 */
	private boolean selected;
	private String restPath;
	private List<Method> methods;
	/**
	 * May be null; isServed checks for null before iterating and then matches each selected
	 * entry's name against the generated class's simple name.
	 */
	private List<Implementation> implementations;
	/**
	 * Kept with the port type and passed through unchanged by getter and setter.
	 */
	private long stub_timeout;

	public String getPortTypeName() {
		return portTypeName;
	}

	public void setPortTypeName(String portTypeName) {
		this.portTypeName = portTypeName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getRestPath() {
		return restPath;
	}

	public void setRestPath(String restPath) {
		this.restPath = restPath;
	}

	public List<Method> getMethods() {
		return methods;
	}

	public void setMethods(List<Method> methods) {
		this.methods = methods;
	}

	public List<Implementation> getImplementations() {
		return implementations;
	}

	public void setImplementations(List<Implementation> implementations) {
		this.implementations = implementations;
	}

	public long getStub_timeout() {
		return stub_timeout;
	}

	public void setStub_timeout(long stub_timeout) {
		this.stub_timeout = stub_timeout;
	}
}
