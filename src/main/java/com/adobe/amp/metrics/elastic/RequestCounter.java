package com.adobe.amp.metrics.elastic;

import java.time.temporal.ChronoUnit;

/**
 * Counts the requests of a subscriber's application to an API version over the last time unit.
 */
public interface RequestCounter {

    long getApiCountForTimePeriod(String apiName, String apiVersion, String applicationName, String subscriber, ChronoUnit unit,
                                  String cacheKey);
}
