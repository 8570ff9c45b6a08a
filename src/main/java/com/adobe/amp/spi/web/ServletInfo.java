package com.adobe.amp.spi.web;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

/**
 * A servlet to deploy: its class, name, mapping, init parameters and load-on-startup order, and
 * the application it goes to ("runtime" for the proxy, anything else for the portal).
 */
public class ServletInfo {

    private final String appName;
    private final String name;
    private final Class<? extends Servlet> servlet;
    private final String mapping;
    private final Map<String, String> initparams;
    private final int loadOnStartUp;

    private ServletInfo(Builder builder) {
        this.appName = builder.appName;
        this.name = builder.name;
        this.servlet = builder.servlet;
        this.mapping = builder.mapping;
        this.initparams = Collections.unmodifiableMap(new HashMap<>(builder.initparams));
        this.loadOnStartUp = builder.loadOnStartup;
    }

    public static Builder newPortalServlet(Class<? extends Servlet> servlet) {
        return new Builder(servlet);
    }

    public String getAppName() {
        return appName;
    }

    public String getName() {
        return name;
    }

    public Class<? extends Servlet> getServlet() {
        return servlet;
    }

    public String getMapping() {
        return mapping;
    }

    public Map<String, String> getInitparams() {
        return initparams;
    }

    /**
     * -1 when not set.
     */
    public int getLoadOnStartUp() {
        return loadOnStartUp;
    }

    /**
     * Builds a servlet for the portal unless setAppName says otherwise. The name defaults to the
     * class name.
     */
    public static class Builder {

        private final Class<? extends Servlet> servlet;
        private String appName = "portal";
        private String name;
        private String mapping;
        private final Map<String, String> initparams = new HashMap<>();
        private int loadOnStartup = -1;

        public Builder(Class<? extends Servlet> servlet) {
            this.servlet = servlet;
            this.name = servlet.getName();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder mapping(String mapping) {
            this.mapping = mapping;
            return this;
        }

        public Builder loadOnStartup(int loadOnStartup) {
            this.loadOnStartup = loadOnStartup;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder addInitParam(String name, String value) {
            initparams.put(name, value);
            return this;
        }

        public Builder addAllInitParams(Map<String, String> params) {
            initparams.putAll(params);
            return this;
        }

        /**
         * Every application of the deployment service holds the service repository in its context
         * (attribute "Groot_Repository"), so the servlet reaches it either way.
         */
        public Builder injectServiceRepository(boolean inject) {
            return this;
        }

        public ServletInfo build() {
            return new ServletInfo(this);
        }
    }
}
