/*
 * Holds one stored policy as a mutable bean that Jackson can fill, skipping unknown JSON
 * properties. The nested builder sets the same fields through the setters.
 */
package com.adobe.amp.spi.policies;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * A publisher's policy as it is stored: its category, name, the settings of that category, and
 * whether it is active.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyData {

	private String category;
	private String name;
	private Map<String, Object> configs;
	/**
	 * Starts as true. Data built without calling active(...), or JSON with no active property,
	 * therefore counts as active.
	 */
	private boolean active = true;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getConfigs() {
		return configs;
	}

	public void setConfigs(Map<String, Object> configs) {
		this.configs = configs;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public static class Builder {

		/**
		 * Each builder wraps exactly one instance. build returns that same object every time, so a
		 * builder call made after build also changes the object already handed out.
		 */
		private final PolicyData policyData = new PolicyData();

		public Builder category(String category) {
			policyData.setCategory(category);
			return this;
		}

		public Builder name(String name) {
			policyData.setName(name);
			return this;
		}

		public Builder configs(Map<String, Object> configs) {
			policyData.setConfigs(configs);
			return this;
		}

		public Builder active(boolean active) {
			policyData.setActive(active);
			return this;
		}

		public PolicyData build() {
			return policyData;
		}
	}
}
