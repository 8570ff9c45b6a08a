/*
 * Builds Elasticsearch queries from named templates through QueryBuilder and runs them with the
 * inherited makeQuery, _makeQuery and _getRequest helpers, returning raw JSON or bean lists. Each
 * method picks an index for its time range with getIndex and a document type such as request,
 * non-request or thread. The only instance comes from getInstance, and the class holds no other
 * state.
 */
package com.adobe.pms.dao;

import com.adobe.pms.bean.GarbageCollectionMetadata;
import com.adobe.pms.bean.GenericURLBucket;
import com.adobe.pms.bean.GenericUrlRequest;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class TemplateDao extends AbstractDao {
    
    private static TemplateDao instance = null;

    private TemplateDao() {
        
    }
    
    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static TemplateDao getInstance() {
        if (instance == null) {
            instance = new TemplateDao();
        }
        return instance;
    }
    
    public List<JsonNode> getTemplateAnalytics(String templateId, String minTime, String maxTime, String timeStamp) {

        String templateName = "template-execution-detail";

        String query = QueryBuilder.getQuery(templateName, Arrays.asList("template_id", "min_time", "max_time",
                "time_stamp"), Arrays.asList(templateId, minTime, maxTime, timeStamp));

        JsonNode slowestExecutionDetail = makeQuery(getIndex(minTime, maxTime), "request", query, null);

        templateName = "template-analytics";

        query = QueryBuilder.getQuery(templateName, Arrays.asList("template_id", "min_time", "max_time"), Arrays
                .asList(templateId, minTime, maxTime));

        JsonNode aggeregateAnalytics = makeQuery(getIndex(minTime, maxTime), "request", query, null);

        // The aggregate result comes first and the slowest-execution detail second, the reverse of
        // the order the queries ran, so callers rely on these positions.
        return Arrays.asList(aggeregateAnalytics, slowestExecutionDetail);

    }

    public List<GenericURLBucket> getURLsList(GenericUrlRequest genericUrlRequest) {

        String templateName = "generic-url-query";
        JsonNode jsonNode = null;
        String minTime = genericUrlRequest.getMinTime();
        String maxTime = genericUrlRequest.getMaxTime();
        // Uses the request type when the request names none.
        String type = Optional.ofNullable(genericUrlRequest.getIndexType()).orElse("request");

        String query = QueryBuilder.getGenericUrlQuery(templateName,genericUrlRequest);

        String response = _makeQuery(getIndex(minTime, maxTime), type, query, "aggregations");
    	 Class formatClassType=GenericURLBucket.class;
        // The db flag wins when both db and gc are "true"; each flag reads a different bucket
        // path, and only gc switches conversion to GarbageCollectionMetadata.
        if("true".equals(genericUrlRequest.getDb()))
        	jsonNode = JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("aggregations", "db", "queries","query_names", "buckets")); 
        else if("true".equals(genericUrlRequest.getGc())) {
        	jsonNode = JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("aggregations", "gc_data", "buckets")); 
            formatClassType=GarbageCollectionMetadata.class;
        }
        else
        	jsonNode = JSONConverter.INSTANCE.getJsonNode(response, Arrays.asList("aggregations", "url_list", "buckets"));

        // A missing bucket path yields an empty list rather than null.
        if (jsonNode == null) {
            return new ArrayList<>();
        }
        return JSONConverter.INSTANCE.getAllNodes(jsonNode, null, formatClassType);
        
    }

    public String getRequestDataForExecution(String index, String id, List<String> paramNames, List<String> paramValues) {
        // The parameterised lookup runs only when both lists are present; if either is null, the
        // plain fetch by id runs.
        if (paramNames != null && paramValues != null)
            return _getRequest(index, "request", id, paramNames, paramValues);
        return _getRequest(index, "request", id);
    }


    public JsonNode getNonRequestDataForExecution(String id, long requestStartTime, long requestEndTime, Boolean codeProfiler) {
        String templateName = "url-detail-page";

        long nonRequestInterval = 60000; //milli-sec

        // Widens the query window by one minute on each side, e.g. start 100000 and end 160000
        // become 40000 to 220000, while the index is still chosen from the unwidened times.
        String query = QueryBuilder._getQuery(templateName,
                Arrays.asList("instance_id", "min_time", "max_time", "code_profiler"),
                Arrays.asList(id, requestStartTime - nonRequestInterval, requestEndTime + nonRequestInterval, codeProfiler));

        return makeQuery(getIndex(Long.toString(requestStartTime), Long.toString(requestEndTime)), "non-request", query, "aggregations");
    }

    public JsonNode getThreadDataForRequest(String requestId, String index) throws PMTGenericException {
        // Rejects a null or empty id before any query is built.
        if (requestId == null || requestId.isEmpty())
            throw new PMTGenericException(Messages.getString("CFNodeServiceImpl.14"));
        String query = QueryBuilder.getQuery("threads-data-for-request", Arrays.asList("request_id"),
                Arrays.asList(requestId));
        return makeQuery(index, "thread", query, null);
    }
}
