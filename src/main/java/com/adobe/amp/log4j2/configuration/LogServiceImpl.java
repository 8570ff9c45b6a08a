/*
 * Applies the debug settings held in a LogConfig to the running Log4j context and caches whether
 * the runtime dispatcher marker is on. setConfig stores the config and calls reconfigure, and
 * startService calls reconfigure again, so a config must be set before either runs. Each
 * reconfigure reloads Log4j's configuration first and then changes the root and package loggers'
 * levels, filters and "debug-log" appender level. The Elasticsearch appender helpers take their
 * provider from the MetricService given through setElasticSearchService. stopService shuts the
 * context down.
 */
package com.adobe.amp.log4j2.configuration;

import com.adobe.amp.log4j2.appender.ElasticSearchProvider;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.log.InvertedMarker;
import com.adobe.amp.spi.log.InvertedMarkers;
import com.adobe.amp.spi.log.LogConfig;
import com.adobe.amp.spi.log.LogService;
import com.adobe.amp.spi.metrics.MetricService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.nosql.appender.NoSqlAppender;
import org.apache.logging.log4j.nosql.appender.NoSqlProvider;

public class LogServiceImpl extends AbstractService implements LogService {

    private LogConfig config;
    private MetricService metricService;
    private boolean isDispatcherDebugEnabled;

    @Override
    public void setConfig(LogConfig config) {
        this.config = config;
        reconfigure();
    }

    @Override
    public LogConfig getConfig() {
        return config;
    }

    @Override
    public void setElasticSearchService(MetricService service) {
        this.metricService = service;
    }

    @Override
    public void reconfigure() {
        InvertedMarker rootMarker = config.getDebugRootMarker();
        InvertedMarkers invertedMarkers = new InvertedMarkers(rootMarker);
        DebugMarkers debugMarkers = invertedMarkers.getDebugMarkers();
        boolean debugEnabled = debugMarkers.isDebugEnabled();
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        final Configuration configuration = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
        final LoggerConfig root = ((AbstractConfiguration) configuration).getRootLogger();
        // The logger config declared for the application's own package prefix, which gets the same
        // debug treatment as root.
        final LoggerConfig apimLogger = ((AbstractConfiguration) configuration).getLogger("com.adobe");
        
        if (debugEnabled) {
            root.setLevel(Level.DEBUG);
            root.addFilter(new DebugFilter(debugMarkers.getEnabledMarkers()));
            
            apimLogger.setLevel(Level.DEBUG);
            apimLogger.addFilter(new DebugFilter(debugMarkers.getEnabledMarkers()));
            
        } else {
            // Only root is switched off here; the package logger keeps whatever level the freshly
            // reloaded configuration gave it.
            root.setLevel(Level.OFF);
        }
        addDebugAppender(root, debugEnabled, "debug-log");
        addDebugAppender(apimLogger, debugEnabled, "debug-log");
        // Cached so isDispatcherDebugEnabled can answer without reading markers again; it reflects
        // only the latest reconfigure.
        this.isDispatcherDebugEnabled = debugMarkers.getMarkerStatus(DebugMarkers.RUNTIME_DISPATCHER);
    }

    /**
     * Re-attaches the named appender at DEBUG or OFF while keeping the filter from its configured
     * reference; if the logger has no such appender it changes nothing.
     */
    private void addDebugAppender(LoggerConfig root, boolean debugEnabled, String appenderName) {
        final List<AppenderRef> appenderRefs = root.getAppenderRefs();
        Filter debugAppenderFilter = null;
        // If several references share the name, the filter of the last one is kept.
        for (final AppenderRef appenderRef : appenderRefs) {
            if (appenderName.equals(appenderRef.getRef())) {
                debugAppenderFilter = appenderRef.getFilter();
            }
        }

        // A copy is taken because removeAppender changes the logger's own appender map.
        final Map<String, Appender> appenders = new HashMap<String, Appender>(root.getAppenders());
        final Appender debugAppender = appenders.get(appenderName);
        if (debugAppender == null) {
            return;
        }

        // The appender's level is fixed when it is added, so it is removed and added again to
        // change it.
        root.removeAppender(appenderName);
        Level appenderLevel = Level.OFF;
        if (debugEnabled) {
            appenderLevel = Level.DEBUG;
        }
        root.addAppender(debugAppender, appenderLevel, debugAppenderFilter);

    }

    @Override
    public void startService() throws ServiceException {
        reconfigure();
    }

    /**
     * Re-attaches each referenced appender at its reference level with a filter that denies events
     * whose formatted message is exactly "END"; every other event gets AbstractFilter's default
     * result.
     */
    private void modifyConfiguredAppenders(final LoggerConfig root) {
        final Map<String, Appender> appenders = new HashMap<String, Appender>(root.getAppenders());
        for (final AppenderRef appenderRef : root.getAppenderRefs()) {
            Level appenderLevel = appenderRef.getLevel();
            root.addAppender(appenders.get(appenderRef.getRef()), appenderLevel, new AbstractFilter() {
                private static final long serialVersionUID = -8942801778183582535L;

                @Override
                public Filter.Result filter(LogEvent event) {
                    Message message = event.getMessage();
                    if ("END".equals(message.getFormattedMessage())) {
                        return Result.DENY;
                    }
                    return super.filter(event);
                }
            });
        }
    }

    /**
     * Creates and starts a NoSQL appender backed by Elasticsearch, registers it with the
     * configuration and attaches it to root at ERROR. Its filter denies events whose context map
     * has no "requestId", so only request-bound errors are stored.
     */
    private void addElasticSearchAppender(Configuration configuration, final LoggerConfig root) {
        Appender appender = createElasticSearchAppender("groot-logger", "true", null, null);
        appender.start();
        configuration.addAppender(appender);
        root.addAppender(appender, Level.ERROR, new AbstractFilter() {

            private static final long serialVersionUID = -5480812107993969919L;

            @Override
            public Filter.Result filter(LogEvent event) {
                if (null != event.getContextMap().get("requestId")) {
                    // NEUTRAL leaves the decision to the ERROR level check.
                    return Filter.Result.NEUTRAL;
                }
                return Result.DENY;
            }
        });
    }

    private Appender createElasticSearchAppender(String loggerName, String ignoreExceptions, Filter filter, String bufferSize) {
        // Uses the MetricService set through setElasticSearchService.
        NoSqlProvider<?> provider = ElasticSearchProvider.createNoSqlProvider(metricService);
        return NoSqlAppender.createAppender(loggerName, ignoreExceptions, filter, bufferSize, provider);
    }

    @Override
    public boolean isDispatcherDebugEnabled() {
        return isDispatcherDebugEnabled;
    }

    @Override
    public void stopService() throws ServiceException {
    	// Only a core LoggerContext can be shut down through Configurator.
    	if (LogManager.getContext() instanceof LoggerContext) {
    		Configurator.shutdown((LoggerContext)LogManager.getContext());
    	}
    }
}
