/*
 * Describes a category by its key, display name, description and the levels it may be attached at.
 * All fields are final and set once in the constructor.
 */
package com.adobe.amp.spi.policies;

import java.util.Set;

/**
 * Describes a policy category that a provider offers, and where its policies can be attached.
 */
public class PolicyMetadata {

	private final String categoryKey;
	private final String name;
	private final String description;
	private final Set<PolicyLevel> levels;

	public PolicyMetadata(String categoryKey, String name, String description, Set<PolicyLevel> levels) {
		this.categoryKey = categoryKey;
		this.name = name;
		this.description = description;
		this.levels = levels;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Set<PolicyLevel> getLevels() {
		return levels;
	}

	/**
	 * A null level set makes the category apply at no level. For example, levels {API} gives true
	 * for API and false for OPERATION.
	 */
	public boolean isApplicable(PolicyLevel level) {
		return levels != null && levels.contains(level);
	}
}
