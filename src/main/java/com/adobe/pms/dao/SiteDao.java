/*
 * Saves a site's baseline and health settings under the id <clusterId>:<siteId> in
 * configuration/site, through updateBaseline. One shared instance is created on first use.
 */
package com.adobe.pms.dao;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Sites of a cluster, kept in configuration/site/<clusterId>:<siteId>.
 */
public class SiteDao extends AbstractDao {
	private static SiteDao instance;

	private SiteDao() {
	}

	public static synchronized SiteDao getInstance() {
		if (instance == null) {
			instance = new SiteDao();
		}
		return instance;
	}

	public JsonNode updateSite(String clusterId, String siteId, long baseline, String healthConfig) {
		return updateBaseline("site", clusterId + ":" + siteId, baseline, healthConfig);
	}
}
