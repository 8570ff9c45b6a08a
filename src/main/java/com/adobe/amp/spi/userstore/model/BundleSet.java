/*
 * Collects, for one bundle URL, the labels and form files per locale and the default attribute
 * mapping. Callers fill it through the add and set methods and read it through the getters, which
 * hand back the live maps rather than copies made here.
 */
package com.adobe.amp.spi.userstore.model;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A connector bundle jar and the files found beside it: labels and admin forms per locale, and
 * the default attribute mapping.
 */
public class BundleSet {

    private final URL bundle;
    private final Map<Locale, Map<String, String>> customLabels = new HashMap<>();
    private final Map<Locale, File> formFiles = new HashMap<>();
    /**
     * Null until setDefaultAttributeMapping is called.
     */
    private Map<String, String> defaultAttributeMapping;

    public BundleSet(URL bundle) {
        this.bundle = bundle;
    }

    public URL getBundle() {
        return bundle;
    }

    public Map<Locale, Map<String, String>> getCustomLabels() {
        return customLabels;
    }

    /**
     * A second call for the same locale replaces the earlier labels.
     */
    public void addCustomLabel(Locale locale, Map<String, String> labels) {
        customLabels.put(locale, labels);
    }

    public Map<Locale, File> getFormFiles() {
        return formFiles;
    }

    public void addFormFile(Locale locale, File formFile) {
        formFiles.put(locale, formFile);
    }

    public Map<String, String> getDefaultAttributeMapping() {
        return defaultAttributeMapping;
    }

    public void setDefaultAttributeMapping(Map<String, String> defaultAttributeMapping) {
        this.defaultAttributeMapping = defaultAttributeMapping;
    }
}
