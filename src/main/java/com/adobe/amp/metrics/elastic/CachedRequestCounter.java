/*
 * Puts a Guava cache in front of another RequestCounter, and each entry expires a fixed number of
 * seconds after it is written. The cached count is returned for any arguments that share the same
 * cacheKey. So the caller's key must tell apart the API, version, application, subscriber and
 * unit.
 */
package com.adobe.amp.metrics.elastic;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps each count under its cache key for the throttle interval (in seconds) before asking the
 * wrapped counter again.
 */
public class CachedRequestCounter implements RequestCounter {

    private final RequestCounter counter;
    private final Cache<String, Long> counts;

    public CachedRequestCounter(long throttleInterval, RequestCounter counter) {
        this.counter = counter;
        this.counts = CacheBuilder.newBuilder().expireAfterWrite(throttleInterval, TimeUnit.SECONDS).build();
    }

    @Override
    public long getApiCountForTimePeriod(String apiName, String apiVersion, String applicationName, String subscriber, ChronoUnit unit,
                                         String cacheKey) {
        try {
            // On a miss the loader asks the wrapped counter and the result is stored. With
            // throttleInterval 60, that count is served for the next 60 seconds without a new
            // query.
            return counts.get(cacheKey,
                () -> counter.getApiCountForTimePeriod(apiName, apiVersion, applicationName, subscriber, unit, cacheKey));
        } catch (ExecutionException e) {
            // A checked failure of the loader arrives as ExecutionException, and its cause is
            // rethrown unchecked.
            throw new IllegalStateException(e.getCause());
        }
    }
}
