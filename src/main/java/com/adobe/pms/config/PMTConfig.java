/*
 * Typed getters over the loaded pms.properties, each giving its default when the key is absent.
 * getProperties exposes the raw set for code that needs other keys.
 */
package com.adobe.pms.config;

import java.util.Properties;

/**
 * The monitor's settings, read from PMS_HOME/config/pms.properties.
 */
public class PMTConfig {
	private final Properties props;

	public PMTConfig(Properties props) {
		this.props = props;
	}

	public Properties getProperties() {
		return props;
	}

	private int getInt(String key, int dflt) {
		// The default goes through the same parse as a set value. A value with surrounding spaces
		// such as " 9200 " is trimmed and accepted, but a non-numeric one throws
		// NumberFormatException.
		return Integer.parseInt(props.getProperty(key, String.valueOf(dflt)).trim());
	}

	public String getUndertowHost() {
		return props.getProperty("host", "127.0.0.1");
	}

	public int getUndertowHttpPort() {
		return getInt("port", 9101);
	}

	public boolean isHttpsEnabled() {
		// Boolean.parseBoolean is true only for "true" in any letter case, so an absent or
		// misspelled value means off.
		return Boolean.parseBoolean(props.getProperty("https.enabled"));
	}

	public int getShutdownPort() {
		// The default of 0 means PMSServer never starts the shutdown listener.
		return getInt("shutdown.port", 0);
	}

	public String getEsHost() {
		return props.getProperty("es.host", "127.0.0.1");
	}

	public int getEsPort() {
		return getInt("es.port", 9200);
	}

	public String getEsProtocol() {
		return props.getProperty("es.protocol", "http");
	}

	public String getEsUsername() {
		return props.getProperty("es.username");
	}

	public String getEsPassword() {
		return props.getProperty("es.password");
	}

	public String getMultiCastGroupIp() {
		// There is no default, so this is null when multicast.group is absent.
		return props.getProperty("multicast.group");
	}

	public int getMultiCastPort() {
		return getInt("multicast.port", 0);
	}

	public int getEsCpuUtilizationPercent() {
		// The four utilization thresholds are percentages, and each defaults to 90.
		return getInt("es.cpu.utilization.percent", 90);
	}

	public int getEsMemoryUtilizationPercent() {
		return getInt("es.memory.utilization.percent", 90);
	}

	public int getEsHeapUtilizationPercent() {
		return getInt("es.heap.utilization.percent", 90);
	}

	public int getEsDiskUtilizationPercent() {
		return getInt("es.disk.utilization.percent", 90);
	}

	public boolean isEsHealthAlertMail() {
		return Boolean.parseBoolean(props.getProperty("es.health.alert.mail"));
	}

	public boolean isEsHealthAlertSlack() {
		return Boolean.parseBoolean(props.getProperty("es.health.alert.slack"));
	}
}
