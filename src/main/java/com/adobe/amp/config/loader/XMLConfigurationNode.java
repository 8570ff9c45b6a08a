/*
 * Holds one node of a configuration tree loaded from XML. A node carries a scalar value, or named
 * child nodes in a map, or a list of indexed child nodes, plus XML-style attributes and an
 * optional PropertiesConfiguration. Each node has a key path built from its parent's key: a child
 * named "db" under "root" gets "root.db", list elements get "root.item(0)", "root.item(1)", and
 * attributes get "root.db[@host]". Writers pass that key and the new value to the shared
 * ConfigurationKeeper through valueModified when save is true. String reads go through the
 * keeper's interpolation by key rather than returning the stored object.
 */
package com.adobe.amp.config.loader;

import com.adobe.amp.spi.config.ConfigurationException;
import com.adobe.amp.spi.config.ConfigurationNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertyConverter;

/**
 * This class represents a node of a collection of values that were 
 * created loading an XML source. It implements ConfigurationNode.
 *
 * <p>The node could contain any of the following elements: List, Node or Value.
 * <br>A list has multiple nodes and/or values.
 * <br>A node, is a group of entries. It contains other node and/or values.
 */
public class XMLConfigurationNode implements ConfigurationNode {
	/**
	 * Created lazily on the first setAttribute; until then every attribute getter returns null.
	 */
	private Map<String, Object> attributes;
	/**
	 * Scalar content of a leaf node; setValue(node, value, save) clears list and nodeMap when it
	 * assigns this, so a node set that way ends up a leaf.
	 */
	private Object value;
	private String nodeName;
	/**
	 * Full dotted path of this node, used as the keeper lookup and notification key and as the
	 * prefix for child, list element and attribute keys.
	 */
	private String key;
	/**
	 * Non-null only for a list-holder node created by setListNode or filled through addToList;
	 * elements are appended in index order.
	 */
	private List<ConfigurationNode> list; // list of ConfigurationNode
	/**
	 * Named children; a later put under the same name replaces the earlier child and drops its
	 * subtree without any keeper notification.
	 */
	private Map<String, ConfigurationNode> nodeMap; // map of ConfigurationNode
	boolean isReference;
	/**
	 * Shared by every node created from this one, since setNode and setListNode pass it on; the
	 * constructor does not check it for null.
	 */
	private ConfigurationKeeper keeper;
	/**
	 * Backing store for the get/set/removeProperty family; when null, reads return null and writes
	 * are ignored.
	 */
	private PropertiesConfiguration propConfig;

	/**
	 * Both nodeName and key are required and rejected with ConfigurationException when null;
	 * keeper is accepted as given.
	 */
	XMLConfigurationNode(String nodeName, String key,
			ConfigurationKeeper keeper) {
		this.keeper = keeper;
		if (nodeName == null)
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.0")); //$NON-NLS-1$
		this.nodeName = nodeName;
		if (key == null)
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.1")); //$NON-NLS-1$
		this.key = key;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Looks only at direct named children, never at list elements; returns null when no child has
	 * been added yet.
	 */
	public ConfigurationNode get(String name) {
		if (null == nodeMap)
			return null;
		return nodeMap.get(name);
	}

	public Map<String, ConfigurationNode> getAll() {
		return nodeMap;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Only a node holding a String value reports its key; nodes with other values, lists or
		// maps give null.
		if (value instanceof String)
			return key;
		return null;
	}

	/**{@inheritDoc}
	 */
	public Map<String, Object> getAllAttributes() {
		return attributes;
	}

	/**{@inheritDoc}
	 */
	public Object getAttribute(String attributeName) {
		if (null == attributes)
			return null;
		return attributes.get(attributeName);
	}

	public String getStringAttribute(String attributeName) {
		if (null == attributes)
			return null;
		return keeper.getInterpolatedValue(createAttributeKey(key,
				attributeName));
	}

	/**{@inheritDoc}
	 */
	public Integer getIntegerAttribute(String attributeName) {
		// Reads the raw stored object and converts it with PropertyConverter; a missing attribute
		// yields null, and an unconvertible one turns the ConversionException into a
		// ConfigurationException. The other typed attribute getters below follow the same pattern.
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toInteger(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.2"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Double getDoubleAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toDouble(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.3"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Boolean getBooleanAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toBoolean(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.4"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Byte getByteAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toByte(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.5"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Float getFloatAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toFloat(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.6"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Short getShortAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toShort(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.7"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Long getLongAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toLong(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.8"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public URL getURLAttribute(String attributeName) {
		Object value = getAttribute(attributeName);
		try {
			return value == null ? null : PropertyConverter.toURL(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.9"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public void setAttributes(HashMap<String, Object> attributes) {
		setAttributes(attributes, true);
	}

	/**{@inheritDoc}
	 */
	public void setAttributes(HashMap<String, Object> attributes, boolean save) {
		// Each entry goes through setAttribute, so with save true the keeper gets one
		// valueModified call per entry, in the map's iteration order.
		if (attributes == null)
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.10")); //$NON-NLS-1$
		for (Map.Entry<String, Object> entry : attributes.entrySet())
			setAttribute(entry.getKey(), entry.getValue(), save);
	}

	/**{@inheritDoc}
	 */
	public void setAttribute(String attributeName, Object value) {
		setAttribute(attributeName, value, true);
	}

	/**{@inheritDoc}
	 */
	public void setAttribute(String attributeName, Object value, boolean save) {
		// The local map is updated before the keeper is told, so a reader of this node sees the
		// new value even when save is false.
		if (null == attributes)
			createNewAttributesMap();
		attributes.put(attributeName, value);
		if (save)
			keeper.valueModified(createAttributeKey(key, attributeName), value);
	}

	public Object getProperty(String propertyName) {
		if (null == propConfig)
			return null;
		return propConfig.getProperty(propertyName);
	}

	/**
	 * Interpolation needs the PropertiesConfiguration-aware overload, so any keeper other than
	 * XMLConfigurationKeeper makes this throw once properties exist.
	 */
	public String getStringProperty(String propertyName) {
		if (null == propConfig)
			return null;
		if (keeper instanceof XMLConfigurationKeeper)
			return ((XMLConfigurationKeeper) keeper).getInterpolatedValue(
					propConfig, propertyName);
		throw new ConfigurationException(Messages
				.getString("XMLConfigurationNode.11")); //$NON-NLS-1$
	}

	/**
	 * Converts the raw property object; null means no PropertiesConfiguration or no such property,
	 * and conversion failures become ConfigurationException. The sibling typed property getters
	 * work the same way.
	 */
	public Integer getIntegerProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter
					.toInteger(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.12"), cause); //$NON-NLS-1$
		}
	}

	public Double getDoubleProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter
					.toDouble(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.13"), cause); //$NON-NLS-1$
		}
	}

	public Boolean getBooleanProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter
					.toBoolean(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.14"), cause); //$NON-NLS-1$
		}
	}

	public Byte getByteProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter.toByte(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.15"), cause); //$NON-NLS-1$
		}
	}

	public Float getFloatProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter
					.toFloat(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.16"), cause); //$NON-NLS-1$
		}
	}

	public Short getShortProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter
					.toShort(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.17"), cause); //$NON-NLS-1$
		}
	}

	public Long getLongProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter.toLong(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.18"), cause); //$NON-NLS-1$
		}
	}

	public URL getURLProperty(String propertyName) {
		Object property = getProperty(propertyName);
		try {
			return null == property ? null : PropertyConverter.toURL(property);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.19"), cause); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a fresh HashMap snapshot on each call, so later changes to the properties do not show
	 * up in a map already returned.
	 */
	public Map<String, Object> getAllProperties() {
		if (null == propConfig)
			return null;
		Iterator<String> keysIt = propConfig.getKeys();
		return getMapFromPropertyIterator(keysIt);
	}

	/**
	 * The prefix filtering is done by PropertiesConfiguration.getKeys(prefix); matching keys keep
	 * their full names in the result.
	 */
	public Map<String, Object> getAllProperties(String prefix) {
		if (null == propConfig)
			return null;
		Iterator<String> keysIt = propConfig.getKeys(prefix);
		return getMapFromPropertyIterator(keysIt);
	}

	private Map<String, Object> getMapFromPropertyIterator(Iterator<String> it) {
		if (null == propConfig)
			return null;
		Map<String, Object> map = new HashMap<String, Object>();
		while (it.hasNext()) {
			// This local key shadows the node's key field; it is a property name from the
			// iterator.
			String key = it.next();
			map.put(key, propConfig.getProperty(key));
		}
		return map;
	}

	public void setProperty(String propertyName, Object value) {
		if (null == propConfig)
			return;
		if (keeper instanceof XMLConfigurationKeeper) {
			// The keeper rewrites the string form of the value before it is stored, so the stored
			// property is always a String even when an Integer or URL was passed.
			String interpolatedValue = ((XMLConfigurationKeeper) keeper)
					.getInterpolatedValueToSet(propConfig, propertyName, null,
							value.toString());
			propConfig.setProperty(propertyName, interpolatedValue);
			return;
		}
		throw new ConfigurationException(Messages
				.getString("XMLConfigurationNode.20")); //$NON-NLS-1$
	}

	/**
	 * Removal affects only the properties object and sends no keeper notification.
	 */
	public void removeProperty(String propertyName) {
		if (null == propConfig)
			return;
		propConfig.clearProperty(propertyName);

	}

	/**{@inheritDoc}
	 */
	public ConfigurationNode setNode(String name) {
		// Always builds a fresh child, so calling this twice with the same name replaces the first
		// child and its whole subtree.
		ConfigurationNode node = new XMLConfigurationNode(name, key + "." + name, //$NON-NLS-1$
				keeper);
		if (null == nodeMap)
			createNewNodeMap();
		nodeMap.put(name, node);
		return node;
	}

	/**{@inheritDoc}
	 */
	public ConfigurationNode setListNode(String name) {
		if (null == nodeMap)
			createNewNodeMap();

		// Reuses the list holder already stored under this name so repeated calls append to one
		// list instead of replacing it.
		XMLConfigurationNode listNode = (XMLConfigurationNode) nodeMap
				.get(name);
		if (null == listNode) {
			listNode = new XMLConfigurationNode(name, key + "." + name, //$NON-NLS-1$
					keeper);
			listNode.createNewList();
			addToMap(listNode);
		}
		// The element index is the holder's list size before the append: the first call under
		// "item" on "root" gives key "root.item(0)", the second "root.item(1)".
		XMLConfigurationNode node = new XMLConfigurationNode(name, key + "." //$NON-NLS-1$
				+ name + "(" + listNode.list.size() + ")", keeper); //$NON-NLS-1$ //$NON-NLS-2$
		listNode.addToList(node);
		return node;
	}

	/**{@inheritDoc}
	 */
	public void set(String nodeName, Object value) {
		set(nodeName, value, true);
	}

	/**{@inheritDoc}
	 */
	public void set(String nodeName, Object value, boolean save) {
		// A null name writes onto this node itself; otherwise a new child replaces any existing
		// one of that name before the value is set.
		XMLConfigurationNode node = this;
		if (nodeName != null) {
			node = (XMLConfigurationNode) setNode(nodeName);
		}
		setValue(node, value, save);
	}

	/**{@inheritDoc}
	 */
	public void setByDotNotation(String path, Object value) {
		setByDotNotation(path, value, true);
	}

	/**{@inheritDoc}
	 */
	public void setByDotNotation(String path, Object value, boolean save) {
		// Writes straight into the keeper's flat configuration by path and does not create or
		// update nodes in this tree, so get(name) on this node will not see the change.
		if (keeper != null && keeper.getConfiguration() != null) {
			keeper.getConfiguration().setProperty(path, value);
		}
		if (save)
			keeper.valueModified(path, value);
	}

	/**
	 * Turning a node into a leaf drops its children, so a node holds either a value or a subtree,
	 * not both, after this call.
	 */
	private void setValue(XMLConfigurationNode node, Object value,
			boolean save) {
		node.value = value;
		if (null != node.list)
			node.list.clear();
		node.list = null;
		if (null != node.nodeMap)
			node.nodeMap.clear();
		node.nodeMap = null;
		if (save)
			keeper.valueModified(node.key, value);
	}

	/**
	 * Package-level setter for the loader: unlike setValue(node, value, save), it leaves children
	 * alone and notifies nobody.
	 */
	void setValue(Object value) {
		this.value = value;
	}

	/**{@inheritDoc}
	 */
	public void save() {
		keeper.saveValues();
	}

	/**{@inheritDoc}
	 */
	public void removeNode(String nodeName) {
		removeNode(nodeName, true);
	}

	/**{@inheritDoc}
	 */
	public void removeNode(String nodeName, boolean save) {
		// A null name resolves to this node, which is cleared in place but, having no map entry,
		// is not detached from its parent.
		ConfigurationNode node = getNode(nodeName);
		if (null == node)
			return;
		removeNode(node, save);
		if (null != nodeName)
			nodeMap.remove(nodeName);
	}

	private void removeNode(ConfigurationNode confNode, boolean save) {
		XMLConfigurationNode node = (XMLConfigurationNode) confNode;
		// Value is cleared first, so the final notification for each removed node reports null
		// under its key.
		node.value = null;
		if (null != node.list) {
			// Recursion is depth-first, so descendants are reported to the keeper before their
			// parent; for "root.a.b" under "root.a", "root.a.b" is notified first.
			for (ConfigurationNode childNode : node.list) {
				((XMLConfigurationNode) childNode).removeNode(childNode, save);
			}
			node.list.clear();
			node.list = null;
		}
		if (null != node.nodeMap) {
			for (ConfigurationNode childNode : node.nodeMap.values()) {
				((XMLConfigurationNode) childNode).removeNode(
						(XMLConfigurationNode) childNode, save);
			}
			node.nodeMap.clear();
			node.nodeMap = null;
		}
		if (save)
			keeper.valueModified(node.key, node.value);
	}

	/**{@inheritDoc}
	 */
	public String getName() {
		return nodeName;
	}

	public Object getValue() {
		return value;
	}

	/**{@inheritDoc}
	 */
	public Object getValue(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getValue();
	}

	/**{@inheritDoc}
	 */
	public Object getValueByDotNotation(String path) {
		// Reads from the keeper's flat configuration by path, returning a String or null when the
		// keeper, its configuration or the path is missing.
		return keeper == null ? null
				: keeper.getConfiguration() == null ? null : keeper
						.getConfiguration().getString(path);
	}

	private String getString() {
		// The stored value only gates the read: a non-String value gives null, while a String
		// value is replaced by the keeper's interpolated text for this key.
		if (value instanceof String)
			return keeper.getInterpolatedValue(key);
		return null;
	}

	/**{@inheritDoc}
	 */
	public String getString(String nodeName) {
		// Like the other typed getters taking a name, a null name reads this node's own value and
		// an unknown name gives null.
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getString();
	}

	private Integer getInteger() {
		try {
			// PropertyConverter accepts the stored object as is, such as a String "42" or an
			// Integer; a value it cannot convert surfaces as ConfigurationException. The other
			// private typed getters below do the same.
			return value == null ? null : PropertyConverter.toInteger(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.21"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Integer getInteger(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getInteger();
	}

	private Double getDouble() {
		try {
			return value == null ? null : PropertyConverter.toDouble(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.22"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Double getDouble(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getDouble();
	}

	private Boolean getBoolean() {
		try {
			return value == null ? null : PropertyConverter.toBoolean(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.23"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Boolean getBoolean(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getBoolean();
	}

	private Byte getByte() {
		try {
			return value == null ? null : PropertyConverter.toByte(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.24"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Byte getByte(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getByte();
	}

	private Float getFloat() {
		try {
			return value == null ? null : PropertyConverter.toFloat(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.25"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Float getFloat(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getFloat();
	}

	private Short getShort() {
		try {
			return value == null ? null : PropertyConverter.toShort(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.26"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Short getShort(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getShort();
	}

	private Long getLong() {
		try {
			return value == null ? null : PropertyConverter.toLong(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.27"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public Long getLong(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getLong();
	}

	private URL getURL() {
		try {
			return value == null ? null : PropertyConverter.toURL(value);
		} catch (ConversionException cause) {
			throw new ConfigurationException(Messages
					.getString("XMLConfigurationNode.28"), cause); //$NON-NLS-1$
		}
	}

	/**{@inheritDoc}
	 */
	public URL getURL(String nodeName) {
		XMLConfigurationNode node = getNode(nodeName);
		if (node == null)
			return null;
		return node.getURL();
	}

	List<ConfigurationNode> getList() {
		return list;
	}

	/**{@inheritDoc}
	 */
	public List<ConfigurationNode> getList(String nodeName) {
		// Unlike getNode, a null name is not mapped to this node; it is looked up as a key in the
		// child map.
		if (null == nodeMap)
			return null;
		XMLConfigurationNode node = (XMLConfigurationNode) nodeMap
				.get(nodeName);
		if (node == null)
			return null;
		// Returns the holder's live list, so changes made through it alter the tree without keeper
		// notification; a named child that is not a list holder gives null.
		return node.getList();
	}

	/**
	 * Shared lookup for the single-node getters: null means this node, otherwise a direct child or
	 * null.
	 */
	private XMLConfigurationNode getNode(String nodeName) {
		XMLConfigurationNode node = null;
		if (null == nodeName) {
			node = this;
		} else if (null != nodeMap) {
			node = (XMLConfigurationNode) nodeMap.get(nodeName);
		}
		return node;
	}

	void createNewList() {
		list = new ArrayList<ConfigurationNode>();
	}

	void createNewNodeMap() {
		nodeMap = new HashMap<String, ConfigurationNode>();
	}

	void createNewAttributesMap() {
		attributes = new HashMap<String, Object>();
	}

	/**
	 * Takes over references, not copies, of the list, child map, attributes and properties, so
	 * later edits through either node affect both; name and key stay those of this node.
	 */
	public void copyNode(XMLConfigurationNode node) {
		list = node.list;
		nodeMap = node.nodeMap;
		attributes = node.attributes;
		isReference = node.isReference;
		value = node.value;
		propConfig = node.propConfig;
		keeper = node.keeper;
	}

	private String createAttributeKey(String nodeKey, String attributeKey) {
		if (null == nodeKey || null == attributeKey)
			return null;
		// With node key "root.db" and attribute "host" this gives "root.db[@host]"; the key the
		// keeper stores attribute values under.
		return nodeKey + "[@" + attributeKey + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Also drops the keeper, so calls that notify or interpolate need a keeper put back (as
	 * copyNode does) before they can run.
	 */
	void clearValues() {
		list = null;
		nodeMap = null;
		attributes = null;
		isReference = false;
		value = null;
		propConfig = null;
		keeper = null;
	}

	void addToList(ConfigurationNode node) {
		if (list == null) {
			createNewList();
		}
		list.add(node);
	}

	void addToMap(ConfigurationNode node) {
		if (nodeMap == null) {
			createNewNodeMap();
		}
		// Keyed by the child's own name, so adding two children with the same name keeps only the
		// last.
		nodeMap.put(node.getName(), node);
	}

	public ConfigurationKeeper getKeeper() {
		return keeper;
	}

	Map<String, ConfigurationNode> getNodeMap() {
		return nodeMap;
	}

	PropertiesConfiguration getPropConfig() {
		return propConfig;
	}

	void setPropConfig(PropertiesConfiguration propConfig) {
		this.propConfig = propConfig;
	}
}
