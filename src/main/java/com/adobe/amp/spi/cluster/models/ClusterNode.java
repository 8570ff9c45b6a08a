/*
 * Describes one cluster member as a host name plus proxy and portal ports for HTTP and AJP, with a
 * live flag that starts true. Nodes are built either from explicit ports or from a CoreConfig.
 * equals and hashCode compare the host and the four ports but ignore live, so a node marked down
 * still matches its live copy in sets and maps.
 */
package com.adobe.amp.spi.cluster.models;

import com.adobe.amp.spi.web.CoreConfig;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ClusterNode {

	private String hostName;
	private int proxyHttpPort;
	private int proxyAjpPort;
	private int portalHttpPort;
	private int portalAjpPort;
	private boolean live = true;

	public ClusterNode() {
		super();
	}

	public ClusterNode(String hostName, int proxyHttpPort, int proxyAjpPort,
			int portalHttpPort, int portalAjpPort) {
		super();
		this.hostName = hostName;
		this.proxyHttpPort = proxyHttpPort;
		this.proxyAjpPort = proxyAjpPort;
		this.portalHttpPort = portalHttpPort;
		this.portalAjpPort = portalAjpPort;
	}

	/**
	 * Each AJP port is copied only when that connector is enabled in the config; otherwise it
	 * keeps the default 0.
	 */
	public ClusterNode(String hostName, CoreConfig coreConfig) {
		super();
		this.hostName = hostName;
		this.proxyHttpPort = coreConfig.getProxyHttpPort();
		if (coreConfig.isProxyAjpEnabled()) {
			this.proxyAjpPort = coreConfig.getProxyAjpPort();
		}
		this.portalHttpPort = coreConfig.getPortalHttpPort();
		if (coreConfig.isPortalAjpEnabled()) {
			this.portalAjpPort = coreConfig.getPortalAjpPort();
		}
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getProxyHttpPort() {
		return proxyHttpPort;
	}

	public void setProxyHttpPort(int proxyHttpPort) {
		this.proxyHttpPort = proxyHttpPort;
	}

	/**
	 * The accessor pair spells the port as AJp, so mapping that follows getter names sees the
	 * property as proxyAJpPort, not under the field's spelling.
	 */
	public int getProxyAJpPort() {
		return proxyAjpPort;
	}

	public void setProxyAJpPort(int proxyAJpPort) {
		this.proxyAjpPort = proxyAJpPort;
	}

	public int getPortalHttpPort() {
		return portalHttpPort;
	}

	public void setPortalHttpPort(int portalHttpPort) {
		this.portalHttpPort = portalHttpPort;
	}

	public int getPortalAjpPort() {
		return portalAjpPort;
	}

	public void setPortalAjpPort(int portalAjpPort) {
		this.portalAjpPort = portalAjpPort;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	@Override
	public String toString() {
		// Prints portal ports before proxy ports, unlike the field order; for example, host1 with
		// portal 8080/8009, proxy HTTP 80 and no proxy AJP prints [host1,8080,8009,80,0,true].
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(hostName);
		builder.append(",");
		builder.append(portalHttpPort);
		builder.append(",");
		builder.append(portalAjpPort);
		builder.append(",");
		builder.append(proxyHttpPort);
		builder.append(",");
		builder.append(proxyAjpPort);
		builder.append(",");
		builder.append(live);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof ClusterNode) {
			ClusterNode n = (ClusterNode) obj;
			if (n.hostName.equals(this.hostName)
					&& n.portalHttpPort == this.portalHttpPort
					&& n.portalAjpPort == this.portalAjpPort
					&& n.proxyHttpPort == this.proxyHttpPort
					&& n.proxyAjpPort == this.proxyAjpPort) {
				return true;
			}
		}

		return false;

	}

	@Override
	public int hashCode() {
		// Mixes the same host and ports that equals compares, using the usual multiply-by-31 step;
		// a null host contributes 0 instead of throwing.
		int result = hostName == null ? 0 : hostName.hashCode();
		result = 31 * result + portalHttpPort;
		result = 31 * result + portalAjpPort;
		result = 31 * result + proxyHttpPort;
		result = 31 * result + proxyAjpPort;
		return result;
	}

}
