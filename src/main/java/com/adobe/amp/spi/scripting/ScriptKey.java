/*
 * Value key for a compiled script that compares equal exactly when type, organization and id all
 * match. This lets it index a map or set of scripts.
 */
package com.adobe.amp.spi.scripting;

import java.util.Objects;

/**
 * Identifies a compiled script: what it is for, its organization and its id.
 */
public class ScriptKey {

    public enum ScriptType {
        USERSTORE
    }

    private final ScriptType type;
    private final String organization;
    private final String id;

    public ScriptKey(ScriptType type, String organization, String id) {
        this.type = type;
        this.organization = organization;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScriptKey)) {
            return false;
        }
        ScriptKey other = (ScriptKey) o;
        // Enum constants compare by identity. Objects.equals lets a null organization or id equal
        // another null.
        return type == other.type && Objects.equals(organization, other.organization) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, organization, id);
    }
}
