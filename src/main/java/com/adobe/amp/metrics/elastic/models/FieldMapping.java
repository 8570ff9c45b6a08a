/*
 * Each FieldMapping wraps one map of mapping options. The builder writes into a single instance
 * and build returns that same instance, so using the builder again after build changes a mapping
 * already handed out. unWrap gives Mappings the live map.
 */
package com.adobe.amp.metrics.elastic.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The mapping of one field of the metrics type, as Elasticsearch 1.x reads it.
 */
public class FieldMapping {

    private final Map<String, Object> mapping = new HashMap<>();

    private FieldMapping() {
    }

    public static FieldMapping notAnalyzedDateField() {
        return newBuilder().setType("date").build();
    }

    public static FieldMapping notAnalyzedStringField() {
        FieldMapping field = newBuilder().setType("string").build();
        // "not_analyzed" keeps the whole string as one term so term queries match it exactly. It
        // is put in after build because the builder has no setter for it.
        field.mapping.put("index", "not_analyzed");
        return field;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    Map<String, Object> unWrap() {
        return mapping;
    }

    public static class Builder {

        private final FieldMapping field = new FieldMapping();

        public Builder setType(String type) {
            field.mapping.put("type", type);
            return this;
        }

        public Builder setNullValue(Object nullValue) {
            field.mapping.put("null_value", nullValue);
            return this;
        }

        public FieldMapping build() {
            return field;
        }
    }
}
