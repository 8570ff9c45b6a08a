package com.adobe.amp.metrics.elastic.models;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mappings of a type: whether _source is kept, and the fields.
 */
public class Mappings {

    private final boolean enableSource;
    private final Map<String, FieldMapping> fields = new LinkedHashMap<>();

    public Mappings(boolean enableSource) {
        this.enableSource = enableSource;
    }

    public void addFieldMapping(String name, FieldMapping mapping) {
        fields.put(name, mapping);
    }

    /**
     * @return the mappings as Elasticsearch reads them: "_source" and "properties".
     */
    public Map<String, Object> unWrap() {
        Map<String, Object> source = new HashMap<>();
        source.put("enabled", enableSource);
        Map<String, Object> properties = new LinkedHashMap<>();
        fields.forEach((name, field) -> properties.put(name, field.unWrap()));
        Map<String, Object> mappings = new HashMap<>();
        mappings.put("_source", source);
        mappings.put("properties", properties);
        return mappings;
    }
}
