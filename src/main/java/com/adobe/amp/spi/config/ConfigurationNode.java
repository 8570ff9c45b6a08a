/*
 * Declares a hierarchical configuration node. Children are reached by name or path, values are
 * read as typed attributes, properties or keyed values, and changes are written through setters or
 * dot-separated paths. Most mutators come in pairs, one of them taking an extra boolean save
 * argument, and there is also an explicit save method. Typed getters return wrapper types, which
 * leaves room for null results.
 */
package com.adobe.amp.spi.config;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ConfigurationNode {

    ConfigurationNode get(String path);

    Map<String, ConfigurationNode> getAll();

    Map<String, Object> getAllAttributes();

    Object getAttribute(String name);

    String getStringAttribute(String name);

    Integer getIntegerAttribute(String name);

    Double getDoubleAttribute(String name);

    Boolean getBooleanAttribute(String name);

    Byte getByteAttribute(String name);

    Float getFloatAttribute(String name);

    Short getShortAttribute(String name);

    Long getLongAttribute(String name);

    URL getURLAttribute(String name);

    /**
     * Takes a HashMap rather than a Map, so callers holding any other Map type must copy it into a
     * HashMap first.
     */
    void setAttributes(HashMap<String, Object> attributes);

    void setAttributes(HashMap<String, Object> attributes, boolean save);

    void setAttribute(String name, Object value);

    void setAttribute(String name, Object value, boolean save);

    Object getProperty(String name);

    String getStringProperty(String name);

    Integer getIntegerProperty(String name);

    Double getDoubleProperty(String name);

    Boolean getBooleanProperty(String name);

    Byte getByteProperty(String name);

    Float getFloatProperty(String name);

    Short getShortProperty(String name);

    Long getLongProperty(String name);

    URL getURLProperty(String name);

    Map<String, Object> getAllProperties();

    Map<String, Object> getAllProperties(String name);

    void setProperty(String name, Object value);

    void removeProperty(String name);

    /**
     * Returns a ConfigurationNode for the given name, so callers can chain further reads and
     * writes on it.
     */
    ConfigurationNode setNode(String name);

    ConfigurationNode setListNode(String name);

    void set(String name, Object value);

    void set(String name, Object value, boolean save);

    void setByDotNotation(String path, Object value);

    void setByDotNotation(String path, Object value, boolean save);

    void save();

    void removeNode(String node);

    void removeNode(String node, boolean save);

    String getName();

    Object getValue();

    Object getValue(String key);

    Object getValueByDotNotation(String dotSeparatedKeys);

    String getString(String key);

    Integer getInteger(String key);

    Double getDouble(String key);

    Boolean getBoolean(String key);

    Byte getByte(String key);

    Float getFloat(String key);

    Short getShort(String key);

    Long getLong(String key);

    URL getURL(String key);

    /**
     * Returns list entries as ConfigurationNode objects, so each element offers the same lookup
     * and typed-read methods.
     */
    List<ConfigurationNode> getList(String key);

    Object getKeeper();
}
