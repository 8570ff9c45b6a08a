package com.adobe.amp.spi.userstore.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A user or role search: the text to look for, optionally the one attribute to match it against
 * and how, the attributes to return and connector options.
 */
public class SearchFilter {

    public enum SearchCriteria {
        EQUALS, CONTAINS, STARTSWITH, ENDSWITH
    }

    private final String searchParam;
    private final SearchCriteria searchCriteria;
    private final String filter;
    private Set<String> attributesToGet;
    private final Map<String, Object> searchOptions = new HashMap<>();

    /**
     * @param searchParam the attribute to match, or null for the usual name fields
     * @param searchCriteria a SearchCriteria name, in any case; null means EQUALS
     * @param filter the text to look for
     */
    public SearchFilter(String searchParam, String searchCriteria, String filter) {
        this.searchParam = searchParam;
        this.searchCriteria = searchCriteria == null ? SearchCriteria.EQUALS
                : SearchCriteria.valueOf(searchCriteria.trim().toUpperCase());
        this.filter = filter;
    }

    public String getSearchParam() {
        return searchParam;
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public String getFilter() {
        return filter;
    }

    public Set<String> getAttributesToGet() {
        return attributesToGet;
    }

    public void setAttributesToGet(Set<String> attributesToGet) {
        this.attributesToGet = attributesToGet;
    }

    public Map<String, Object> getSearchOptions() {
        return searchOptions;
    }

    public void addOption(String name, Object value) {
        searchOptions.put(name, value);
    }
}
