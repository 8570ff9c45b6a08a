/*
 * Holds the monitor's home folder, the web root under it, the pms.properties keys for the request
 * index and the defaults used when those keys are absent.
 */
package com.adobe.pms.config;

import java.io.File;

public class Constants {
	/** The monitor's home folder, from the pms.home system property. */
	public static final String PMS_HOME = System.getProperty("pms.home", "pms-home");

	/**
	 * This is fixed when the class loads. When pms.home is unset it is pms-home, then the platform
	 * separator, then webroot.
	 */
	public static final String WEBROOT = PMS_HOME + File.separator + "webroot";

	/** Keys of config/pms.properties. */
	public static final String ES_VERSION = "es.version";
	public static final String REQUEST_INDEX_SHARD_COUNT = "request.index.shard.count";
	public static final String REQUEST_INDEX_REPLICA_COUNT = "request.index.replica.count";
	public static final String REQUEST_INDEX_REFRESH_INTERVAL = "request.index.refresh.interval";

	public static final String DEFAULT_SHARD_COUNT = "1";
	public static final String DEFAULT_REPLICA_COUNT = "0";
	public static final String DEFAULT_REFRESH_INTERVAL = "5s";
}
