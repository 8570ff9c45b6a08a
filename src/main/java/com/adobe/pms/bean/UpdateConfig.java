/*
 * A Jackson bean for the update settings, with unknown JSON fields ignored. Only proxyPassword has
 * a setter, so the other fields are filled from JSON and read through their getters.
 */
package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Hot-fix update settings, kept in the generic settings as updateConfig. Saved as an upsert, so
 * the fields not sent (null) keep their stored values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateConfig {
	private String url;
	private String defaultUrl;
	private String checkPeriodically;
	/**
	 * interval and proxyPort are primitive ints, so they are never null and NON_NULL always
	 * includes them, as 0 when they were not sent.
	 */
	private int interval;
	private String fromEmail;
	private String toEmail;
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	/**
	 * This is the only field code can replace after the bean is read.
	 */
	private String proxyPassword;

	public String getUrl() {
		return url;
	}

	public String getDefaultUrl() {
		return defaultUrl;
	}

	public String getCheckPeriodically() {
		return checkPeriodically;
	}

	public int getInterval() {
		return interval;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public String getToEmail() {
		return toEmail;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
