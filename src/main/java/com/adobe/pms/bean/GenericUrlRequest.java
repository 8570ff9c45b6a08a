package com.adobe.pms.bean;

/**
 * Filters of the generic URL query; each is a parameter of the generic-url-query search template.
 */
public class GenericUrlRequest {
	private String minTime;
	private String maxTime;
	private String indexType;
	private String db;
	private String gc;

	public String getMinTime() {
		return minTime;
	}

	public String getMaxTime() {
		return maxTime;
	}

	public String getIndexType() {
		return indexType;
	}

	public String getDb() {
		return db;
	}

	public String getGc() {
		return gc;
	}
}
