package com.adobe.amp.spi.log;

import java.util.ArrayList;
import java.util.List;

/**
 * One debug marker with its switch, as a tree from the parent down to its children (log4j markers
 * point the other way, from child to parent). The admin debug log settings read and write this
 * tree as JSON.
 */
public class InvertedMarker {

	private String name;
	private String displayName;
	private boolean enabled;
	private List<InvertedMarker> children = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<InvertedMarker> getChildren() {
		return children;
	}

	public void setChildren(List<InvertedMarker> children) {
		this.children = children;
	}
}
