package com.adobe.amp.spi.soapproxy;

/**
 * A header a SOAP proxy request is sent with.
 */
public class SoapProxyHeader {

	private String headerName;
	private String headerValue;

	public String getHeaderName() {
		return headerName;
	}

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

	public String getHeaderValue() {
		return headerValue;
	}

	public void setHeaderValue(String headerValue) {
		this.headerValue = headerValue;
	}
}
