/*
 * getESDetails copies the datastore host, port, protocol and credentials from PMTConfig into a new
 * bean and records whether sign-in is needed.
 */
package com.adobe.pms.bean.settings;

import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.utils.CommonUtil;

/**
 * Where the datastore is and how to sign in to it.
 */
public class ESDetails {
	/**
	 * This field is static, so all instances share it, and it reflects only the username from the
	 * most recent getESDetails call.
	 */
	private static boolean authentication;
	private String elasticSearchHost;
	private int elsaticSearchPort;
	private String elasticSearchProtocol;
	private String username;
	private String password;

	public static ESDetails getESDetails(PMTConfig config) {
		ESDetails details = new ESDetails();
		details.elasticSearchHost = config.getEsHost();
		details.elsaticSearchPort = config.getEsPort();
		details.elasticSearchProtocol = config.getEsProtocol();
		details.username = config.getEsUsername();
		details.password = config.getEsPassword();
		// Authentication is on unless CommonUtil.isStringEmpty reports the username empty; the
		// password plays no part in this.
		authentication = !CommonUtil.isStringEmpty(details.username);
		return details;
	}

	public static boolean isAuthentication() {
		return authentication;
	}

	public String getElasticSearchHost() {
		return elasticSearchHost;
	}

	public int getElsaticSearchPort() {
		return elsaticSearchPort;
	}

	public String getElasticSearchProtocol() {
		return elasticSearchProtocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
