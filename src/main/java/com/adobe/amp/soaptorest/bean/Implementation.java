package com.adobe.amp.soaptorest.bean;

/**
 * A generated REST implementation of a port type, and whether it is served.
 */
public class Implementation {

	private String implementationName;
	private String interfaceName;
	private boolean selected;

	public String getImplementationName() {
		return implementationName;
	}

	public void setImplementationName(String implementationName) {
		this.implementationName = implementationName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
