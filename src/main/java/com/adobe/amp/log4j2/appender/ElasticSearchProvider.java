/*
 * Log4j's NoSQL appender gets a Connection from getConnection, fills a DefaultNoSqlObject with
 * each event's fields, and calls insertObject once per event. The connection unwraps that object
 * to a map and passes it to the shared MetricService, together with the request id found under the
 * map's "contextMap" entry. Connections hold nothing of their own, so getConnection makes a new
 * one each time and closing one does nothing.
 */
package com.adobe.amp.log4j2.appender;

import com.adobe.amp.spi.metrics.MetricService;

import java.util.Map;

import org.apache.logging.log4j.nosql.appender.AbstractNoSqlConnection;
import org.apache.logging.log4j.nosql.appender.DefaultNoSqlObject;
import org.apache.logging.log4j.nosql.appender.NoSqlObject;
import org.apache.logging.log4j.nosql.appender.NoSqlProvider;

/**
 * NoSQL appender provider that hands each log event of a request to the metric service, under the
 * "requestId" value of the event's context map.
 */
public class ElasticSearchProvider implements NoSqlProvider<ElasticSearchProvider.Connection> {

    private final MetricService metricService;

    private ElasticSearchProvider(MetricService metricService) {
        this.metricService = metricService;
    }

    /**
     * The only way to make a provider, since the constructor is private. Every connection it hands
     * out reports to this metric service.
     */
    public static ElasticSearchProvider createNoSqlProvider(MetricService metricService) {
        return new ElasticSearchProvider(metricService);
    }

    @Override
    public Connection getConnection() {
        return new Connection();
    }

    @Override
    public String toString() {
        return "ElasticSearchProvider";
    }

    public class Connection extends AbstractNoSqlConnection<Map<String, Object>, DefaultNoSqlObject> {

        @Override
        public DefaultNoSqlObject createObject() {
            return new DefaultNoSqlObject();
        }

        @Override
        public DefaultNoSqlObject[] createList(int length) {
            return new DefaultNoSqlObject[length];
        }

        @Override
        public void insertObject(NoSqlObject<Map<String, Object>> object) {
            Map<String, Object> event = object.unwrap();
            Object context = event.get("contextMap");
            // Without a context map, or without "requestId" in it, the event goes on with a null
            // id. A context map of {requestId=42} gives "42".
            Object requestId = context instanceof Map ? ((Map<?, ?>) context).get("requestId") : null;
            metricService.sendLogInfo(requestId == null ? null : requestId.toString(), event);
        }

        @Override
        protected void closeImpl() {
        }
    }
}
