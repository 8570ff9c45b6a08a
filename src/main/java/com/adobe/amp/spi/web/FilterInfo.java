/*
 * Describes one filter for the deployment service, built through a builder that fixes the target
 * application at creation and collects URL mappings in call order. build() takes a read-only copy
 * of the mappings, so the resulting info does not change if the builder is used again.
 */
package com.adobe.amp.spi.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

/**
 * A filter to deploy: its name, class, URL mappings and the application it goes to ("runtime" for
 * the proxy, "portal" for the portal).
 */
public class FilterInfo {

    private static final String RUNTIME = "runtime";
    private static final String PORTAL = "portal";

    private final String appName;
    private final String filterName;
    private final Class<? extends Filter> filterClass;
    private final List<FilterMapping> filterMappings;

    private FilterInfo(Builder builder) {
        this.appName = builder.appName;
        this.filterName = builder.filterName;
        this.filterClass = builder.filterClass;
        // A copy, so mappings added to the builder after build() do not reach this instance, and
        // the list handed out by getFilterMappings cannot be modified.
        this.filterMappings = Collections.unmodifiableList(new ArrayList<>(builder.filterMappings));
    }

    /**
     * The factory chosen decides the application; the builder has no way to change it afterwards.
     */
    public static Builder newPortalFilter(String filterName, Class<? extends Filter> filterClass) {
        return new Builder(PORTAL, filterName, filterClass);
    }

    public static Builder newRuntimeFilter(String filterName, Class<? extends Filter> filterClass) {
        return new Builder(RUNTIME, filterName, filterClass);
    }

    public String getAppName() {
        return appName;
    }

    public String getFilterName() {
        return filterName;
    }

    public Class<? extends Filter> getFilterClass() {
        return filterClass;
    }

    public List<FilterMapping> getFilterMappings() {
        return filterMappings;
    }

    /**
     * The builder's mapping method only produces URL mappings; SERVLET mappings would have to be
     * created elsewhere in this package.
     */
    public enum MappingType {
        URL, SERVLET
    }

    /**
     * Where a filter applies: a URL pattern or a servlet name, for one kind of dispatch.
     */
    public static class FilterMapping {

        private final MappingType mappingType;
        private final String target;
        private final DispatcherType dispatch;

        /**
         * Package-private, so code outside this package gets mappings only through the builder.
         */
        FilterMapping(MappingType mappingType, String target, DispatcherType dispatch) {
            this.mappingType = mappingType;
            this.target = target;
            this.dispatch = dispatch;
        }

        public MappingType getMappingType() {
            return mappingType;
        }

        public String getTarget() {
            return target;
        }

        public DispatcherType getDispatch() {
            return dispatch;
        }
    }

    public static class Builder {

        private final String appName;
        private final String filterName;
        private final Class<? extends Filter> filterClass;
        /**
         * Grows with each mapping call; duplicates are kept, and an empty list is allowed at build
         * time.
         */
        private final List<FilterMapping> filterMappings = new ArrayList<>();

        private Builder(String appName, String filterName, Class<? extends Filter> filterClass) {
            this.appName = appName;
            this.filterName = filterName;
            this.filterClass = filterClass;
        }

        /**
         * Adds a URL pattern for requests; may be called for several patterns.
         */
        public Builder mapping(String urlPattern) {
            // Always the REQUEST dispatch, so forwards, includes and error dispatches to the same
            // URL do not pass through this filter.
            filterMappings.add(new FilterMapping(MappingType.URL, urlPattern, DispatcherType.REQUEST));
            return this;
        }

        /**
         * May be called more than once; each FilterInfo gets its own copy of the mappings gathered
         * so far.
         */
        public FilterInfo build() {
            return new FilterInfo(this);
        }
    }
}
