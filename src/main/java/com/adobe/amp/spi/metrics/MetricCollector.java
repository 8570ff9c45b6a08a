package com.adobe.amp.spi.metrics;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The metric record of one API call, filled in by the filters along the way and sent to the metric
 * service when the call ends. asMap gives it in the fields of the metrics index.
 */
public class MetricCollector {

    private final Instant timestamp = Instant.now();
    private String api;
    private String version;
    private String publisher;
    private String subscriber;
    private String applicationName;
    private String plan;
    private String publishedOrganization;
    private String subscriptionOrganization;
    private String cached;
    private String error;
    private String status;
    private long dataOut;
    private int throttlingRatio;
    private long responseTime;

    public void setApi(String api) {
        this.api = api;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setPublishedOrganization(String publishedOrganization) {
        this.publishedOrganization = publishedOrganization;
    }

    public void setSubscriptionOrganization(String subscriptionOrganization) {
        this.subscriptionOrganization = subscriptionOrganization;
    }

    /**
     * "hit" or "miss".
     */
    public void setCached(String cached) {
        this.cached = cached;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Bytes sent to the client.
     */
    public void setDataOut(long dataOut) {
        this.dataOut = dataOut;
    }

    public void setThrottlingRatio(int throttlingRatio) {
        this.throttlingRatio = throttlingRatio;
    }

    /**
     * In nanoseconds.
     */
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * The set values under the field names of the metrics index, with the time the call started
     * and the node that served it.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("@timestamp", timestamp.toString());
        put(map, "node", System.getProperty("node.name"));
        put(map, "api", api);
        put(map, "version", version);
        put(map, "publisher", publisher);
        put(map, "subscriber", subscriber);
        put(map, "application", applicationName);
        put(map, "plan", plan);
        put(map, "publisherOrganization", publishedOrganization);
        put(map, "subscriberOrganization", subscriptionOrganization);
        put(map, "cached", cached);
        put(map, "error", error);
        put(map, "status", status);
        map.put("dataOutKB", dataOut / 1024.0);
        map.put("throttlingRatio", (double) throttlingRatio);
        map.put("responseTimeInMillis", responseTime / 1000000.0);
        return map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
