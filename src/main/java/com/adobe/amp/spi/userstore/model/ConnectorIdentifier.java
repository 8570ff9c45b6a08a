/*
 * Identifies a connector by bundle name, bundle version and connector name, all fixed at
 * construction, which Jackson calls with those three JSON properties. Only those three fields feed
 * equals, hashCode and toString, so changing the display string never changes equality or a map
 * key.
 */
package com.adobe.amp.spi.userstore.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Names a connector: its bundle, the bundle version and the connector class. Two identifiers are
 * equal when these three are; the display string is only shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorIdentifier {

    private final String bundleName;
    private final String bundleVersion;
    private final String connectorName;
    private String displayString;

    @JsonCreator
    public ConnectorIdentifier(@JsonProperty("bundleName") String bundleName,
            @JsonProperty("bundleVersion") String bundleVersion, @JsonProperty("connectorName") String connectorName) {
        this.bundleName = bundleName;
        this.bundleVersion = bundleVersion;
        this.connectorName = connectorName;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null.
        if (!(obj instanceof ConnectorIdentifier)) {
            return false;
        }
        ConnectorIdentifier other = (ConnectorIdentifier) obj;
        // Objects.equals lets two null fields match, so identifiers that both lack a version are
        // still equal.
        return Objects.equals(bundleName, other.bundleName) && Objects.equals(bundleVersion, other.bundleVersion)
                && Objects.equals(connectorName, other.connectorName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identifiers always share a
        // hash code.
        return Objects.hash(bundleName, bundleVersion, connectorName);
    }

    @Override
    public String toString() {
        // Joins with slashes, so bundle ldap, version 1.0 and connector Ldap give ldap/1.0/Ldap; a
        // null part prints as null.
        return bundleName + "/" + bundleVersion + "/" + connectorName;
    }
}
