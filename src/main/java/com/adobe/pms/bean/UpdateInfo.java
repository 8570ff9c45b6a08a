package com.adobe.pms.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One update of the update feed (an update element of its XML) or of the installed list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo {
	private String id;
	private String buildNo;
	private String fileName;
	private String downloadLink;
	private String checksum;

	public String getId() {
		return id;
	}

	public String getBuildNo() {
		return buildNo;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public String getChecksum() {
		return checksum;
	}
}
