/*
 * Holds a user store's settings in mutable fields, built either from a connector identifier alone
 * or as a copy of another configuration. The copy constructor, which clone also uses, creates new
 * pooling, attribute mapping and per-property objects, so editing them on the copy leaves the
 * source untouched. The identifier and the listener class array are shared with the source.
 * Setters store what they are given without copying, except that the logon identifier is
 * lowercased.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.ConfigProperty;
import com.adobe.amp.spi.userstore.PoolingConfig;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.ConnectorIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserStoreConfigImpl implements UserStoreConfig {

    private Map<String, ConfigProperty> configProps;
    private Map<String, ConfigProperty> extensionConfigProps;
    private ConnectorIdentifier identifier;
    private PoolingConfig poolConfiguration;
    private AttributeMapping accountMapping;
    private String userStoreName;
    private String description;
    private boolean disabled;
    private Class<Object>[] listenerClasses;
    private String logonIdentifier;
    /**
     * This default holds only for the identifier constructor; the copy constructor overwrites it
     * with the source's value, null included.
     */
    private String organization = "default";

    /**
     * Every other field starts null or false, apart from the organization default.
     */
    public UserStoreConfigImpl(ConnectorIdentifier identifier) {
        this.identifier = identifier;
    }

    public UserStoreConfigImpl(UserStoreConfig defaultConfig) {

        // Pooling configuration and attribute mapping stay null when the source has none, rather
        // than being wrapped.
        if (defaultConfig.getPoolingConfiguration() != null) {
            setPoolingConfiguration(new PoolingConfigImpl(defaultConfig.getPoolingConfiguration()));
        }
        if (defaultConfig.getAttributeMapping() != null) {
            setAttributeMapping(new AttributeMapping(defaultConfig.getAttributeMapping()));
        }
        setConfigProps(copy(defaultConfig.getConfigProps()));
        setExtensionConfigProps(copy(defaultConfig.getExtensionConfigProps()));
        // The identifier and the listener array are taken by reference, so the copy and the source
        // share them.
        identifier = defaultConfig.getIdentifier();
        setUserStoreListeners(defaultConfig.getUserStoreListeners());
        description = defaultConfig.getDescription();
        disabled = defaultConfig.isDisabled();
        // Assigned directly rather than through setLogonIdentifier, so the value is kept exactly
        // as the source returns it, without lowercasing.
        logonIdentifier = defaultConfig.getLogonIdentifier();
        organization = defaultConfig.getOrganization();
        userStoreName = defaultConfig.getUserStoreName();
    }

    /**
     * Returns null for a null map; otherwise a LinkedHashMap keeps the source's iteration order
     * while each value is replaced by a new ConfigPropertyImpl built from it.
     */
    private static Map<String, ConfigProperty> copy(Map<String, ConfigProperty> defaultProps) {
        if (defaultProps != null) {
            Map<String, ConfigProperty> copyProps = new LinkedHashMap<String, ConfigProperty>();
            for (Map.Entry<String, ConfigProperty> propEntry : defaultProps.entrySet()) {
                copyProps.put(propEntry.getKey(), new ConfigPropertyImpl(propEntry.getValue()));
            }
            return copyProps;
        } else {
            return null;
        }
    }

    public Map<String, ConfigProperty> getConfigProps() {
        return configProps;
    }

    /**
     * The map is stored as given, so later changes made through the caller's reference show up in
     * this configuration.
     */
    public void setConfigProps(Map<String, ConfigProperty> configProps) {
        this.configProps = configProps;
    }

    public ConnectorIdentifier getIdentifier() {
        return identifier;
    }

    public PoolingConfig getPoolingConfiguration() {
        return poolConfiguration;
    }

    public void setPoolingConfiguration(PoolingConfig poolConfig) {
        poolConfiguration = poolConfig;
    }

    public AttributeMapping getAttributeMapping() {
        return accountMapping;
    }

    public void setAttributeMapping(AttributeMapping mapping) {
        accountMapping = mapping;
    }


    public String getUserStoreName() {
        return userStoreName;
    }

    public void setUserStoreName(String userStoreName) {
        this.userStoreName = userStoreName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setUserStoreListeners(Class<Object>[] listeners) {
        listenerClasses = listeners;
    }

    public Map<String, ConfigProperty> getExtensionConfigProps() {
        return extensionConfigProps;
    }

    public void setExtensionConfigProps(Map<String, ConfigProperty> extensionConfigProps) {
        this.extensionConfigProps = extensionConfigProps;
    }

    @Override
    public Class<Object>[] getUserStoreListeners() {
        return listenerClasses;
    }

    public String getLogonIdentifier() {
        return logonIdentifier;
    }

    public void setLogonIdentifier(String logonIdentifier) {
        // toLowerCase without an argument uses the default locale, so "UserName" is stored as
        // "username"; null is stored unchanged.
        if (logonIdentifier != null)
            logonIdentifier = logonIdentifier.toLowerCase();
        this.logonIdentifier = logonIdentifier;
    }

    @Override
    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * Goes through the copy constructor rather than Object.clone, so nested settings are fresh
     * objects while the identifier and listeners stay shared.
     */
    @Override
    public UserStoreConfig clone() {
        return new UserStoreConfigImpl(this);
    }
}
