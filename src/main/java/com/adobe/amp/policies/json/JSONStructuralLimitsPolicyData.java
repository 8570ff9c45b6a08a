package com.adobe.amp.policies.json;

import java.util.Map;
import java.util.OptionalInt;

/**
 * The settings of a JSON structural limits policy, read from its stored configs. A limit that is
 * not set is empty and is not enforced.
 */
public class JSONStructuralLimitsPolicyData {

    private final Map<String, Object> configs;
    private final JSONParserFeatures parserFeatures;

    public JSONStructuralLimitsPolicyData(Map<String, Object> configs) {
        this.configs = configs;
        this.parserFeatures = new JSONParserFeatures(configs);
    }

    public Map<String, Object> getConfigs() {
        return configs;
    }

    public JSONParserFeatures getParserFeatures() {
        return parserFeatures;
    }

    public OptionalInt getMaxNestingDepth() {
        return getLimit(configs, "maxNestingDepth");
    }

    public OptionalInt getMaxKeyNameLength() {
        return getLimit(configs, "maxKeyNameLength");
    }

    public OptionalInt getMaxEntryPerObject() {
        return getLimit(configs, "maxEntryPerObject");
    }

    public OptionalInt getMaxElementsPerArray() {
        return getLimit(configs, "maxElementsPerArray");
    }

    public OptionalInt getMaxStringValueLength() {
        return getLimit(configs, "maxStringValueLength");
    }

    /**
     * A number or a numeric string; anything else, or no value, gives no limit.
     */
    public static OptionalInt getLimit(Map<String, Object> configs, String name) {
        Object value = configs != null ? configs.get(name) : null;
        if (value instanceof Number) {
            return OptionalInt.of(((Number) value).intValue());
        }
        if (value instanceof String && ((String) value).trim().matches("\\d+")) {
            try {
                return OptionalInt.of(Integer.parseInt(((String) value).trim()));
            } catch (NumberFormatException e) {
                return OptionalInt.empty();
            }
        }
        return OptionalInt.empty();
    }
}
