/*
 * Jackson bean for the generic settings document: unknown fields are skipped on read, and a null
 * updateConfig is left out on write rather than written as null.
 */
package com.adobe.pms.settings;

import com.adobe.pms.bean.UpdateConfig;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The document configuration/generic_settings/default.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenericSettings {
	private UpdateConfig updateConfig;

	public UpdateConfig getUpdateConfig() {
		return updateConfig;
	}

	public void setUpdateConfig(UpdateConfig updateConfig) {
		this.updateConfig = updateConfig;
	}
}
