package com.adobe.amp.spi.metrics;

/**
 * How the metric sender waits for new events (system property bulk.wait.strategy).
 */
public enum BulkWaitStrategy {
    BLOCK, YIELD, SLEEP
}
