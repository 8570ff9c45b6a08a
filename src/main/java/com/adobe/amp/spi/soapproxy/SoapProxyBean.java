package com.adobe.amp.spi.soapproxy;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SOAP proxy of an API: the WSDL it fronts, the rewritten WSDL address, the service ports with
 * their proxy addresses, the operations by port type, and which operation each SOAP action calls.
 * It is kept as JSON with the API metadata.
 */
public class SoapProxyBean {

	private String apiName;
	private String apiVersion;
	private String actualWsdlUrl;
	private String proxyWsdlUrl;
	private final Set<ServicePort> servicePorts = new LinkedHashSet<>();
	private final Map<String, PortType> portTypes = new HashMap<>();
	private final Map<String, String> soapActionToOperation = new HashMap<>();

	private SoapProxyBean() {
	}

	public SoapProxyBean(String apiName, String apiVersion, String actualWsdlUrl) {
		this.apiName = apiName;
		this.apiVersion = apiVersion;
		this.actualWsdlUrl = actualWsdlUrl;
	}

	public String getApiName() {
		return apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getActualWsdlUrl() {
		return actualWsdlUrl;
	}

	public String getProxyWsdlUrl() {
		return proxyWsdlUrl;
	}

	public void setProxyWsdlUrl(String proxyWsdlUrl) {
		this.proxyWsdlUrl = proxyWsdlUrl;
	}

	public Set<ServicePort> getServicePorts() {
		return servicePorts;
	}

	public Map<String, PortType> getPortTypes() {
		return portTypes;
	}

	public Map<String, String> getSoapActionToOperation() {
		return soapActionToOperation;
	}
}
