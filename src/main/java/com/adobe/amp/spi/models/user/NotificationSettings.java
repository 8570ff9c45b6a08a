package com.adobe.amp.spi.models.user;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A portal user's notification choices, kept as the portal sends them.
 */
public class NotificationSettings {

	private final Map<String, Object> settings = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getSettings() {
		return settings;
	}

	@JsonAnySetter
	public void setSetting(String name, Object value) {
		settings.put(name, value);
	}
}
