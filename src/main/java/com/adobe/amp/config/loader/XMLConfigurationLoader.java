/*
 * Turns one top-level element of a loaded XML configuration into a tree of XMLConfigurationNode
 * objects. configure wraps the file paths in a keeper. load casts that keeper back and hands the
 * first matching root child to fill. fill walks the element's attributes, then its child elements
 * depth first, then its text. Each value is read back through the keeper's interpolation by node
 * key, not taken raw from the element.
 */
package com.adobe.amp.config.loader;

import com.adobe.amp.spi.config.ConfigurationNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * Builds XMLConfigurationNode trees from XML files. An element that occurs more than once under
 * the same parent becomes a list node; an element with a "properties" attribute gets the named
 * properties file, read through the node's property getters.
 */
public class XMLConfigurationLoader implements ConfigurationLoader {

	private static final String PROPERTIES_ATTRIBUTE = "properties"; //$NON-NLS-1$

	private static final XMLConfigurationLoader INSTANCE = new XMLConfigurationLoader();

	private XMLConfigurationLoader() {
	}

	public static XMLConfigurationLoader getInstance() {
		return INSTANCE;
	}

	public ConfigurationKeeper configure(String xmlPath) {
		return configure(xmlPath, null);
	}

	public ConfigurationKeeper configure(String xmlPath, String placeholderPropertiesPath) {
		return new XMLConfigurationKeeper(xmlPath, placeholderPropertiesPath);
	}

	public ConfigurationNode load(ConfigurationKeeper keeper, String nodeName) {
		// Any keeper of another type fails here with a ClassCastException.
		XMLConfigurationKeeper xmlKeeper = (XMLConfigurationKeeper) keeper;
		List<org.apache.commons.configuration.tree.ConfigurationNode> elements = ((XMLConfiguration) xmlKeeper
				.getConfiguration()).getRootNode().getChildren(nodeName);
		// No element of that name under the root gives null; when several exist, only the first is
		// loaded.
		if (elements.isEmpty())
			return null;
		XMLConfigurationNode node = new XMLConfigurationNode(nodeName, nodeName, keeper);
		fill(node, elements.get(0), xmlKeeper);
		return node;
	}

	private void fill(XMLConfigurationNode node, org.apache.commons.configuration.tree.ConfigurationNode element,
			XMLConfigurationKeeper keeper) {
		for (org.apache.commons.configuration.tree.ConfigurationNode attribute : element.getAttributes()) {
			String name = attribute.getName();
			// The attribute must be stored before the properties branch below, because that branch
			// reads the interpolated path back from the node.
			node.setAttribute(name, keeper.getInterpolatedValue(node.getKey() + "[@" + name + "]"), false); //$NON-NLS-1$ //$NON-NLS-2$
			if (PROPERTIES_ATTRIBUTE.equals(name))
				node.setPropConfig(keeper.loadNodeProperties((String) node.getAttribute(name)));
		}
		// Children are grouped by name in first-seen order, so a,b,a are filled as a,a,b. Two
		// <host> and one <port> give two setListNode("host") calls and one setNode("port").
		Map<String, List<org.apache.commons.configuration.tree.ConfigurationNode>> children = new LinkedHashMap<>();
		for (org.apache.commons.configuration.tree.ConfigurationNode child : element.getChildren())
			children.computeIfAbsent(child.getName(), name -> new ArrayList<>()).add(child);
		for (Map.Entry<String, List<org.apache.commons.configuration.tree.ConfigurationNode>> entry : children.entrySet()) {
			for (org.apache.commons.configuration.tree.ConfigurationNode child : entry.getValue()) {
				ConfigurationNode childNode = entry.getValue().size() > 1 ? node.setListNode(entry.getKey())
						: node.setNode(entry.getKey());
				fill((XMLConfigurationNode) childNode, child, keeper);
			}
		}
		// Only a leaf with text gets a value; an element with children keeps none.
		if (children.isEmpty() && element.getValue() != null)
			node.setValue(keeper.getInterpolatedValue(node.getKey()));
	}
}
