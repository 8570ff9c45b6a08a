package com.adobe.amp.spi.soapproxy;

/**
 * The credentials a WSDL and its schemas are fetched with: "basic", or "ntlm" with workstation and
 * domain.
 */
public class UserCredential {

	private String authType;
	private String username;
	private String password;
	private String workstaion;
	private String domain;

	public String getAuthType() {
		return authType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getWorkstaion() {
		return workstaion;
	}

	public String getDomain() {
		return domain;
	}
}
