package com.adobe.amp.metrics.elastic;

import com.adobe.amp.spi.metrics.models.Role;
import com.adobe.amp.utils.ProxyUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the starting configuration of a user's analytics UI into the user's own index: an index
 * pattern over the user's alias, with @timestamp as its time field.
 */
public class KibanaTemplateManager {

    private final MetricServiceImpl service;

    public KibanaTemplateManager(MetricServiceImpl service) {
        this.service = service;
    }

    public void createKibanaConfiguration(String userName, Role role) {
        String alias = ProxyUtil.getAliasNameForUser(userName, role);
        Map<String, Object> indexPattern = new LinkedHashMap<>();
        indexPattern.put("title", alias);
        indexPattern.put("timeFieldName", "@timestamp");
        try {
            service.indexDoc(ProxyUtil.getIndexNameForUser(userName, role), "index-pattern", alias,
                new ObjectMapper().writeValueAsString(indexPattern));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
