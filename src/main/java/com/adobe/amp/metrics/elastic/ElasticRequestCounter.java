/*
 * Builds one bool query whose must clauses all have to hold. These are exact term matches on api,
 * version, application and subscriber, plus a lower bound on @timestamp. The query is run as a
 * count over the indices named by indexPattern. cacheKey plays no part here.
 */
package com.adobe.amp.metrics.elastic;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Counts the metric documents of the runtime indices that match the API, version, application
 * and subscriber and are not older than one time unit.
 */
public class ElasticRequestCounter implements RequestCounter {

    private final Client client;
    private final String indexPattern;

    public ElasticRequestCounter(Client client, String indexPattern) {
        this.client = client;
        this.indexPattern = indexPattern;
    }

    @Override
    public long getApiCountForTimePeriod(String apiName, String apiVersion, String applicationName, String subscriber, ChronoUnit unit,
                                         String cacheKey) {
        // With unit HOURS at 14:30, from is the epoch milliseconds of 13:30. ZonedDateTime also
        // accepts calendar units such as MONTHS, which Instant.minus would reject.
        long from = ZonedDateTime.now().minus(1, unit).toInstant().toEpochMilli();
        return client.prepareCount(indexPattern)
            .setQuery(QueryBuilders.boolQuery()
                .must(QueryBuilders.termQuery("api", apiName))
                .must(QueryBuilders.termQuery("version", apiVersion))
                .must(QueryBuilders.termQuery("application", applicationName))
                .must(QueryBuilders.termQuery("subscriber", subscriber))
                .must(QueryBuilders.rangeQuery("@timestamp").gte(from)))
            .get().getCount();
    }
}
