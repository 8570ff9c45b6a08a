package com.adobe.amp.spi.soapproxy;

import java.util.HashMap;
import java.util.Map;

/**
 * A port type of the proxied WSDL with its operations by name.
 */
public class PortType {

	private String portTypeName;
	private final Map<String, Operation> operations = new HashMap<>();

	private PortType() {
	}

	public PortType(String portTypeName) {
		this.portTypeName = portTypeName;
	}

	public String getPortTypeName() {
		return portTypeName;
	}

	public Map<String, Operation> getOperations() {
		return operations;
	}
}
