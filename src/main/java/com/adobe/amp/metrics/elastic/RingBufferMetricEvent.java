package com.adobe.amp.metrics.elastic;

import java.util.Map;

/**
 * One slot of the metric ring buffer: the document of one request.
 */
public class RingBufferMetricEvent {

    private Map<String, Object> metrics;

    public Map<String, Object> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String, Object> metrics) {
        this.metrics = metrics;
    }
}
