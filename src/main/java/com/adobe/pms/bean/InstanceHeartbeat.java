/*
 * A Jackson-mapped bean for one node's heartbeat. Unknown JSON fields are dropped instead of
 * making the read fail.
 */
package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The heartbeat an application server node sends to the multicast group, stored as
 * misc_data/instance-heartbeat/<instanceId>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstanceHeartbeat {
	private String instanceId;
	private String host;
	private int port;
	/**
	 * The datastore port is held as a string, unlike port, which is an int.
	 */
	private String esPort;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getEsPort() {
		return esPort;
	}

	public void setEsPort(String esPort) {
		this.esPort = esPort;
	}
}
