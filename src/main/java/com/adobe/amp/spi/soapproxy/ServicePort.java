/*
 * Mutable bean for one port of a proxied SOAP service, filled through setters. Equality covers
 * only the port name, binding name and proxy address, so a hash set of ports keeps one entry per
 * such triple.
 */
package com.adobe.amp.spi.soapproxy;

import java.util.Objects;

/**
 * A port of the proxied SOAP service: its name, binding and binding type (SOAP11, SOAP12, HTTP),
 * the address of the real service and the address the proxy serves it at.
 */
public class ServicePort {

	private String portName;
	private String portBindingName;
	private String portbindingType;
	private String actualPortAddressLocation;
	private String proxyPortAddressLocation;

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getPortBindingName() {
		return portBindingName;
	}

	public void setPortBindingName(String portBindingName) {
		this.portBindingName = portBindingName;
	}

	public String getPortbindingType() {
		return portbindingType;
	}

	public void setPortbindingType(String portbindingType) {
		this.portbindingType = portbindingType;
	}

	public String getActualPortAddressLocation() {
		return actualPortAddressLocation;
	}

	public void setActualPortAddressLocation(String actualPortAddressLocation) {
		this.actualPortAddressLocation = actualPortAddressLocation;
	}

	public String getProxyPortAddressLocation() {
		return proxyPortAddressLocation;
	}

	public void setProxyPortAddressLocation(String proxyPortAddressLocation) {
		this.proxyPortAddressLocation = proxyPortAddressLocation;
	}

	/**
	 * Binding type and the real service address take no part in equality, so ports that differ
	 * only in those count as equal. A null argument fails instanceof and gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServicePort)) {
			return false;
		}
		ServicePort other = (ServicePort) o;
		return Objects.equals(portName, other.portName) && Objects.equals(portBindingName, other.portBindingName)
				&& Objects.equals(proxyPortAddressLocation, other.proxyPortAddressLocation);
	}

	/**
	 * Hashes the same three fields that equals compares. Changing one of them while the port sits
	 * in a hash set leaves it filed under its old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(portName, portBindingName, proxyPortAddressLocation);
	}
}
