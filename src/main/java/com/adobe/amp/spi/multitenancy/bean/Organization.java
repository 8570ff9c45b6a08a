package com.adobe.amp.spi.multitenancy.bean;

import com.adobe.amp.spi.userstore.model.PortalUserAccount;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An organization: its name, the domain its users sign in from, and its administrator. The stored
 * record keeps the administrator's user name only; the account travels in REST requests and
 * answers.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Organization implements Cloneable {

	private String organizationName;
	private String organizationDisplayName;
	private String organizationDomain;
	private String userName;
	private PortalUserAccount userAccount;
	private boolean disabled;

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrganizationDisplayName() {
		return organizationDisplayName;
	}

	public void setOrganizationDisplayName(String organizationDisplayName) {
		this.organizationDisplayName = organizationDisplayName;
	}

	public String getOrganizationDomain() {
		return organizationDomain;
	}

	public void setOrganizationDomain(String organizationDomain) {
		this.organizationDomain = organizationDomain;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public PortalUserAccount getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(PortalUserAccount userAccount) {
		this.userAccount = userAccount;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * A shallow copy: the copy shares the account object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
