/*
 * Sends request metrics to Elasticsearch and prepares per-user Kibana access to them. startService
 * builds the client, bulk processor, ring buffer, index template and request counter, then
 * registers two servlets and schedules a daily job. sendMetric puts each metric map into a
 * multi-producer ring buffer, and one consumer thread passes it to bulkIndex, which writes it to
 * the day's "groot-runtime-<date>" index. prepareUser makes sure today's runtime index, a filtered
 * alias per user and role, and a per-user Kibana index exist. stopService undoes this in reverse
 * order, draining the ring before flushing the bulk processor.
 */
package com.adobe.amp.metrics.elastic;

import com.adobe.amp.analytics.proxy.ProxyServlet;
import com.adobe.amp.kibana.loader.AnalyticsServlet;
import com.adobe.amp.metrics.elastic.models.FieldMapping;
import com.adobe.amp.metrics.elastic.models.Mappings;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.log.DebugMarkers;
import com.adobe.amp.spi.metrics.MetricCollector;
import com.adobe.amp.spi.metrics.MetricConfig;
import com.adobe.amp.spi.metrics.MetricService;
import com.adobe.amp.spi.metrics.models.Role;
import com.adobe.amp.spi.security.AMPSession;
import com.adobe.amp.spi.security.AMPSessionManager;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.web.DeploymentService;
import com.adobe.amp.spi.web.ServletInfo;
import com.adobe.amp.utils.ProxyUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventTranslator;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.io.StringReader;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesResponse;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesRequest;
import org.elasticsearch.action.admin.indices.template.get.GetIndexTemplatesResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilders;

public class MetricServiceImpl extends AbstractService implements MetricService {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String ALL_GROOT_REQUESTS_ALIAS = "all-groot-metrics";
    /**
     * Wildcard pattern that matches every daily runtime index; it is used as the template pattern,
     * for counting, for mapping lookups and for flushing.
     */
    private static final String GROOT_RUNTIME_INDEX = "groot-runtime-*";
    private static final String TEMPLATE_NAME = "groot-template";
    /**
     * Seconds in one day, used as the period of the scheduled task that prepares logged-in users.
     */
    private static final long INDEX_CREATION_INTERVAL = 86400L;

    /**
     * Replaced by setConfig; startClient and the mapping and refresh helpers read it when they
     * run, so it must be set before startService.
     */
    private MetricConfig config;

    /**
     * Null before startService and after stopService; setConfig checks it to decide whether a
     * template rebuild is possible.
     */
    private ClientContainer clientContainer;
    private BulkProcessor bulkProcessor;
    private DeploymentService deploymentService;
    private SecurityService securityService;
    /**
     * Created last in startClient, so getApiCountForTimePeriod only works after startService.
     */
    private RequestCounter counter;
    private KibanaTemplateManager manager;
    private ScheduledExecutorService scheduler;
    /**
     * Preallocated ring of events whose single handler feeds bulkIndex; its consumer runs on
     * disruptorExecutor.
     */
    private Disruptor<RingBufferMetricEvent> disruptor;
    private ExecutorService disruptorExecutor;

    @Override
    public void setConfig(MetricConfig config) {
        // The flag is cleared first so the config stored does not trigger another rebuild. The
        // config is stored before the block, so createMappings and the refresh interval read the
        // new one. Before startService there is no client yet, and startClient creates the
        // template.
        this.config = config;
        // Example: with recreateTemplate set and a running client, the template is deleted and
        // rebuilt from the new config; with no client the flag stays set and nothing is sent.
        if (config.isRecreateTemplate() && clientContainer != null) {
            config.setRecreateTemplate(false);

            DeleteIndexTemplateResponse deleteTemplate = clientContainer.getClient().admin().indices()
                .prepareDeleteTemplate(TEMPLATE_NAME)
                .get();

            boolean acknowledged = deleteTemplate.isAcknowledged();
            if (!acknowledged) {
                // A delete that is not acknowledged is only logged; the template check below still
                // runs and may put a new template.
                LOGGER.error(Messages.getString("MetricServiceImpl.TemplateDeleteFailed"), TEMPLATE_NAME);
            }

            //create the template if not created
            createTemplateIfNotCreated();
        }
    }

    @Override
    public MetricConfig getConfig() {
        return config;
    }

    @Override
    public void startService() throws ServiceException {
        // The order below matters: the manager takes this service, and registerProxyServlet reads
        // host and port from the client container that startClient creates.
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.StartingMetricService"));

        //start elastic search client
        startClient();

        //creating the manager to handle kibana templates
        manager = new KibanaTemplateManager(this);

        // Uses deploymentService, so setDeploymentService must be called before startService.
        registerAnalytics();

        //register proxy servlet to be used
        registerProxyServlet();

        //scheduling recreation of indices every day
        indexCreatorForLoggedInUsers();
    }

    /**
     * Computes the delay to the next local midnight. Example: at 23:00:00.400, next midnight is
     * 3600.6 seconds away, which integer division truncates to 3600; adding 3 gives 3603. The task
     * then repeats every 86400 seconds on one daemon-less scheduler thread.
     */
    private void indexCreatorForLoggedInUsers() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long secondsLeftToMidnight = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        // Three extra seconds put the first run just past midnight, so the date string gives the
        // new day's index name.
        secondsLeftToMidnight = secondsLeftToMidnight + 3;

        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                createIndexForLoggedInUsers();
            }
        }, secondsLeftToMidnight, INDEX_CREATION_INTERVAL, TimeUnit.SECONDS);
    }

    private void createIndexForLoggedInUsers() {
        // Needs securityService to be set; it is read each time the task runs, not when it is
        // scheduled.
        AMPSessionManager sessionMgr = securityService.getPortalSessionManager();
        List<AMPSession> sessions = sessionMgr.getAllActiveSessions();
        for (AMPSession ampSession : sessions) {
            UserAccount account = ampSession.getAccount();
            // Copies the session's roles onto the account because prepareUser reads roles from the
            // account; this changes the account object held by the session.
            account.setRoles(ampSession.getUserRoles());
            // prepareUser catches its own exceptions, so one failing user does not stop the loop
            // or the scheduled task.
            prepareUser(account);
        }
    }

    private void registerAnalytics() {
        final ServletInfo info = ServletInfo.newPortalServlet(AnalyticsServlet.class)
            .loadOnStartup(1)
            .name("analytics")
            .mapping("/analytics/*")
            .build();
        deploymentService.addServlet(info);
    }

    /**
     * The bulk processor and ring buffer are started before the template check, so a
     * ServiceException from the check leaves them running.
     */
    private void startClient() throws ServiceException {
        //create the client container based on the config
        clientContainer = ElasticClientFactory.createClientContainer(config);

        //create the bulk processor based on the config
        createBulkProcessor();

        try{
            //create the template if not created
            createTemplateIfNotCreated();
        } catch(Exception e) {
            // Any failure while reading or writing the template is reported as Elasticsearch being
            // unreachable.
            throw new ServiceException(Messages.getString("MetricServiceImpl.ElasticSearchNotAccessible"),e);
        }

        //counter used for throttling
        counter = createRequestCounter();
    }

    private RequestCounter createRequestCounter() {
        // The Elasticsearch-backed counter queries every runtime index through the wildcard; the
        // cached wrapper is given the throttle interval from the config.
        RequestCounter requestCounter = new CachedRequestCounter(config.getThrottleInterval(),
            new ElasticRequestCounter(clientContainer.getClient(), GROOT_RUNTIME_INDEX));
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.CreatedElasticCounter"));
        return requestCounter;
    }

    private void createBulkProcessor() {
        // The listener only logs: the no-argument callbacks do nothing, and a failed bulk call is
        // logged with a different message when no node was reachable.
        BulkProcessor.Listener listener = new BulkProcessor.Listener() {

            public void beforeBulk(long executionId, BulkRequest request) {
            }

            public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            }

            public void afterBulk(long executionId, BulkRequest requst, Throwable failure) {
                if (failure instanceof NoNodeAvailableException) {
                    LOGGER.error(Messages.getString("MetricServiceImpl.AnalyticsServerNotAccessible"),failure);
                } else {
                    LOGGER.error(Messages.getString("MetricServiceImpl.SendingMetricsFailed"), failure);
                }
            }
        };

        // Config values are plain numbers turned into unit strings. Example: a flush interval of
        // 10 becomes "10s", and 5 as max volume becomes "5mb" below.
        String flushInterval = config.getFlushInterval() + "s";
        // A bulk request is sent when any limit is reached first: the action count, the byte size,
        // or the flush interval.
        BulkProcessor.Builder builder = BulkProcessor.builder(
            clientContainer.getClient(),
            listener)
            .setBulkActions(config.getMaxActionsPerBulkRequest())
            .setConcurrentRequests(config.getMaxConcurrentBulkRequests())
            .setFlushInterval(TimeValue.parseTimeValue(flushInterval, TimeValue.timeValueSeconds(5)));

        String maxVolumePerBulkRequest = (config.getMaxVolumePerBulkRequest()) + "mb";
        builder.setBulkSize(ByteSizeValue.parseBytesSizeValue(maxVolumePerBulkRequest));

        bulkProcessor = builder.build();
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.FlushInterval"), config.getFlushInterval() + "s");
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.BulkActions"), config.getMaxActionsPerBulkRequest());
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.ConcurrentRequests"), config.getMaxConcurrentBulkRequests());
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.BulkSize"), maxVolumePerBulkRequest);
        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.BulkProcessorCreated"));

        disruptorExecutor = Executors.newSingleThreadExecutor();
        // 524288 is 2^19; the Disruptor requires a power-of-two ring size. MULTI is used because
        // sendMetric can be called from many threads at once, while the single-thread executor
        // runs the one consumer.
        disruptor = new Disruptor(
            new EventFactory<RingBufferMetricEvent>() {
                @Override
                public RingBufferMetricEvent newInstance() {
                    return new RingBufferMetricEvent();
                }
            },
            524288, disruptorExecutor, ProducerType.MULTI, getWaitStrategy());

        // Because handleEventException logs and does not rethrow, the consumer moves past a failed
        // event instead of halting.
        disruptor.handleExceptionsWith(new ExceptionHandler() {
            @Override
            public void handleOnStartException(Throwable ex) {
                LOGGER.error(Messages.getString("MetricServiceImpl.DisruptorStartFailed"), ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                LOGGER.error(Messages.getString("MetricServiceImpl.DisruptorShutdownFailed"), ex);
            }

            @Override
            public void handleEventException(Throwable ex, long sequence, Object event) {
                LOGGER.error(Messages.getString("MetricServiceImpl.BulkIndexFailed"), ex);
            }
        });

        EventHandler<RingBufferMetricEvent> eventHandler = new EventHandler<RingBufferMetricEvent>() {
            @Override
            public void onEvent(RingBufferMetricEvent event, long sequence, boolean endOfBatch) throws Exception {
                // The index name is computed per event, so events handled after midnight go to the
                // new day's index, which the template pattern maps and aliases when it is created.
                bulkIndex("groot-runtime-" + ConcurrentDateFormatAccess.getDateStr(), "metrics", event.getMetrics());
            }
        };

        disruptor.handleEventsWith(eventHandler);
        disruptor.start();
    }

    private WaitStrategy getWaitStrategy() {
        // Chooses how the consumer waits for new events. Blocking is also the fallback for any
        // value not listed; a null value would throw NullPointerException from the switch.
        switch (config.getBulkWaitStrategy()) {
            case BLOCK:
                return new BlockingWaitStrategy();
            case YIELD:
                return new YieldingWaitStrategy();
            case SLEEP:
                return new SleepingWaitStrategy();
            default:
                return new BlockingWaitStrategy();
        }
    }


    /**
     * Creates the index template if it does not exist or if its mappings lack fields of the newly
     * created mappings, then adds the new mappings to the current runtime index
     */
    private void createTemplateIfNotCreated() {

        //check if template exists
        GetIndexTemplatesRequest request = new GetIndexTemplatesRequest();
        // Only the first template returned under this name is compared below.
        request.names(TEMPLATE_NAME);
        GetIndexTemplatesResponse response = clientContainer.getClient().admin()
            .indices().getTemplates(request).actionGet();

        //set flag to true when creation of a new index template is required
        boolean creationRequired = false;

        //map holding the mappings that are to be created as per the code
        Map<String, Object> mappingsToBeCreated = createMappings().unWrap();

        //if no templates are found we create a new one
        if (response.getIndexTemplates().size() <= 0) {
            creationRequired = true;
        } else {
            //check if the properties of the old template contain all of the new ones
            try {
                // The stored "metrics" mapping is turned into JSON text and read back into a
                // HashMap; that map has "metrics" as its top key, which is why it is unwrapped
                // again below.
                ObjectMapper mapper = new ObjectMapper();

                //parse into HashMap from String
                HashMap oldMappings = mapper.readValue(new StringReader(
                    response.getIndexTemplates().get(0)
                        .getMappings().get("metrics").toString()), HashMap.class);

                //take the mappings of the metrics type
                HashMap existingMappings = (HashMap) oldMappings.get("metrics");

                //if the old mappings is not same as the new mappings, create a new template
                if (!isNewOldMappingsSame(existingMappings, mappingsToBeCreated)) {
                    // Example: the stored properties hold api and version, and the new ones add
                    // node; node is missing, so a new template is put.
                    creationRequired = true;
                }
            } catch (Exception e) {
                //ignore
            }
        }

        //create a new template since the version is old or
        //if a template does not exist of that name
        if (creationRequired) {
            LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.TemplateNotExis"), TEMPLATE_NAME);

            PutIndexTemplateRequest createTemplateRequest =
                new PutIndexTemplateRequest(TEMPLATE_NAME);

            //set order to 5
            createTemplateRequest.order(5);

            //set the template
            createTemplateRequest.template(GROOT_RUNTIME_INDEX);

            //set the mappings
            createTemplateRequest.mapping("metrics", mappingsToBeCreated);

            //set refresh interval from the config
            createTemplateRequest.settings(ImmutableSettings.builder()
                .put("index.refresh_interval", config.getRefreshInterval() + "s")
                .build());

            // Every index created under the pattern gets the all-groot-metrics alias, which the
            // per-user aliases later point through.
            createTemplateRequest.alias(new Alias(ALL_GROOT_REQUESTS_ALIAS));
            PutIndexTemplateResponse createTemplateResponse = clientContainer.getClient().admin()
                .indices().putTemplate(createTemplateRequest).actionGet();

            if (!createTemplateResponse.isAcknowledged()) {
                LOGGER.error(Messages.getString("MetricServiceImpl.TemplateCreationFailed"));
            } else {
                LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.TemplateCreated"), TEMPLATE_NAME);
            }

            // The template only affects indices created later, so today's index, if it already
            // exists with mappings, is updated directly.
            updateIndexIfRequired(mappingsToBeCreated);
        }
    }

    private void addMappingsToIndex(Map<String, Object> mappingMap) {

        // Targets only today's runtime index, not older ones.
        PutMappingRequest addMappingRequest =
            new PutMappingRequest("groot-runtime-" + ConcurrentDateFormatAccess.getDateStr());
        // Sends only the map under the "_source" key of the unwrapped mappings as the mapping
        // source.
        addMappingRequest.source(((Map) mappingMap.get("_source")));
        // The call returns without waiting for a response, so any failure is not seen here.
        clientContainer.getClient().admin().indices().putMapping(addMappingRequest);
    }

    /**
     * Compare old and new mappings, if there are any new mapping fields found then return false else
     * true if no additions are found
     */
    private boolean isNewOldMappingsSame(Map<String, Object> existingMappings, Map<String, Object> updatedMappings) {
        // Only field names under "properties" are compared; field types and fields that exist only
        // in the old mapping are ignored.
        Object existingMappingsProp = existingMappings.get("properties");
        Object updatedMappingsProp = updatedMappings.get("properties");

        // A missing or non-map properties entry on either side counts as different, which forces a
        // new template.
        if (existingMappingsProp == null || !(existingMappingsProp instanceof Map))
            return false;
        if (updatedMappingsProp == null || !(updatedMappingsProp instanceof Map))
            return false;

        // Returns false at the first new field not in the old mapping; an empty new field set
        // returns true.
        for (Object mapkey : ((Map) updatedMappingsProp).keySet()) {
            if (!((Map) existingMappingsProp).containsKey(mapkey))
                return false;
        }

        return true;
    }

    /**
     * adds the new mappings to the current runtime index if that index already has mappings
     *
     * @param mappingsToBeCreated newly created mappings
     */
    private void updateIndexIfRequired(Map<String, Object> mappingsToBeCreated) {
        GetMappingsRequest req1 = new GetMappingsRequest();
        req1.indices(GROOT_RUNTIME_INDEX);
        GetMappingsResponse res = clientContainer.getClient()
            .admin().indices()
            .getMappings(req1).actionGet();
        // Keyed by concrete index name; null when today's index has not been created yet, in which
        // case nothing is sent.
        ImmutableOpenMap<String, MappingMetaData> map = res.getMappings().get("groot-runtime-" + ConcurrentDateFormatAccess.getDateStr());

        if (map != null && !map.isEmpty()) {
            addMappingsToIndex(mappingsToBeCreated);
        }
    }

    /**
     * The enableSource flag goes to Mappings, and addMappingsToIndex later reads the "_source"
     * entry of the unwrapped result.
     */
    private Mappings createMappings() {
        Mappings mappings = new Mappings(config.isEnableSource());
        // String fields are not analyzed, so each value is indexed as one whole term; the term
        // filters in createAliasForGrootRuntimeIndex rely on this for exact matches on publisher,
        // subscriber and the organization fields.
        mappings.addFieldMapping("@timestamp", FieldMapping.notAnalyzedDateField());
        mappings.addFieldMapping("api", FieldMapping.notAnalyzedStringField());
        mappings.addFieldMapping("version", FieldMapping.notAnalyzedStringField());
        mappings.addFieldMapping("application", FieldMapping.notAnalyzedStringField());
        mappings.addFieldMapping("publisher", FieldMapping.notAnalyzedStringField());
        mappings.addFieldMapping("subscriber", FieldMapping.notAnalyzedStringField());
        //http method used
        mappings.addFieldMapping("httpMethod", FieldMapping.notAnalyzedStringField());
        //error code
        mappings.addFieldMapping("error", FieldMapping.notAnalyzedStringField());
        // Numeric fields are doubles with a null value of 0.0, so an explicit null is indexed as
        // 0.0.
        mappings.addFieldMapping("dataInKB", FieldMapping
            .newBuilder().setType("double").setNullValue(0.0).build());
        //data sent to the client in kb -> payload
        mappings.addFieldMapping("dataOutKB", FieldMapping
            .newBuilder().setType("double").setNullValue(0.0).build());

        //response time mapping, double
        mappings.addFieldMapping("responseTimeInMillis", FieldMapping
            .newBuilder().setType("double").setNullValue(0.0).build());
        //resource path
        mappings.addFieldMapping("resourcePath", FieldMapping.notAnalyzedStringField());
        //content type
        mappings.addFieldMapping("requestContentType", FieldMapping.notAnalyzedStringField());
        mappings.addFieldMapping("responseContentType", FieldMapping.notAnalyzedStringField());
        //status
        mappings.addFieldMapping("status", FieldMapping.notAnalyzedStringField());
        //cached value
        mappings.addFieldMapping("cached", FieldMapping.notAnalyzedStringField());
        //status code
        mappings.addFieldMapping("statusCode", FieldMapping.notAnalyzedStringField());
        //plan name
        mappings.addFieldMapping("plan", FieldMapping.notAnalyzedStringField());
        //node
        mappings.addFieldMapping("node", FieldMapping.notAnalyzedStringField());
        //throttling ratio
        mappings.addFieldMapping("throttlingRatio", FieldMapping
            .newBuilder().setType("double").setNullValue(0.0).build());

        // These two fields are the ones the orgadmin alias filter matches against.
        mappings.addFieldMapping("subscriberOrganization", FieldMapping.notAnalyzedStringField());
        mappings.addFieldMapping("publisherOrganization", FieldMapping.notAnalyzedStringField());
        return mappings;
    }

    private void registerProxyServlet() {
        //register the proxy-servlet
        final ServletInfo info = ServletInfo
            .newPortalServlet(ProxyServlet.class)
            .loadOnStartup(1)
            .name("proxy-servlet")
            .mapping("/amp/proxy-servlet/*")
            .addInitParam("elastic.ip", clientContainer.getHost())
            .addInitParam("elastic.http.port", clientContainer.getPort() + "")
            .addInitParam("elastic.socket.timeout", clientContainer.getSocketTimeOut() + "")
            .addInitParam("elastic.connection.timeout", clientContainer.getConnectionTimeOut() + "")
            .build();
        deploymentService.addServlet(info);

        LOGGER.debug(DebugMarkers.SYSTEM, Messages.getString("MetricServiceImpl.ProxyServletRegistered"),
            clientContainer.getHost(), clientContainer.getPort());
    }

    @Override
    public void stopService() throws ServiceException {
        //stop the daily index creation
        scheduler.shutdownNow();

        //shutdown the dispatcher and its thread
        disruptor.shutdown();
        disruptorExecutor.shutdown();

        //flush any leftover events not yet sent
        bulkProcessor.flush();

        //close the bulk processor
        bulkProcessor.close();

        //flush memory to disk
        flushGrootRuntimeIndex();

        //close the client
        clientContainer.close();
        // Cleared so a later setConfig does not try to rebuild the template on a closed client.
        clientContainer = null;
    }

    private void flushGrootRuntimeIndex() {
        FlushRequest request = new FlushRequest(GROOT_RUNTIME_INDEX);
        // Blocks until every runtime index matching the pattern has been flushed.
        clientContainer.getClient().admin().indices().flush(request).actionGet();
    }

    @Override
    public boolean checkAliasExists(String userName, Role role) {
        // The alias name comes from ProxyUtil, the same source that
        // createAliasForGrootRuntimeIndex and updateUserAlias use.
        String aliasName = ProxyUtil.getAliasNameForUser(userName, role);
        return checkAliasExists(aliasName);
    }

    @Override
    public boolean checkAliasExists(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(aliasName);
        return clientContainer.getClient().admin().indices()
            .aliasesExist(request).actionGet().exists();
    }

    @Override
    public boolean createAliasForGrootRuntimeIndex(String userName, Role role) {

        String aliasName = ProxyUtil.getAliasNameForUser(userName, role);

        IndicesAliasesRequest request = new IndicesAliasesRequest();

        // Lower-cased role name used as the field to filter on for roles other than the two
        // handled specially. Example: Role.publisher filters on the "publisher" field and
        // Role.subscriber on "subscriber".
        String name = role.name().toLowerCase();

        // The alias is added on the indices behind the all-groot-metrics alias. Administrators get
        // an alias with no filter, so they see every runtime document.
        if (role == Role.administrator) {
            request.addAlias(aliasName, ALL_GROOT_REQUESTS_ALIAS);
        } else {
            if (role == Role.orgadmin) {
                // For orgadmin, userName holds the organization name (see prepareUser), and a
                // document matches if either organization field equals it.
                request.addAlias(aliasName, FilterBuilders.orFilter(FilterBuilders.termFilter("subscriberOrganization", userName), FilterBuilders.termFilter("publisherOrganization", userName)), ALL_GROOT_REQUESTS_ALIAS);
            } else {
                request.addAlias(aliasName, FilterBuilders.termFilter(name, userName), ALL_GROOT_REQUESTS_ALIAS);
            }
        }

        IndicesAliasesResponse response = clientContainer.getClient().admin().indices()
            .aliases(request).actionGet();
        return response.isAcknowledged();
    }

    @Override
    public void bulkIndex(String indexName, String typeName, Map<String, Object> jsonDocument) {
        // create(false) lets a document with the same id overwrite an existing one; no id is set,
        // so Elasticsearch generates one. The request is queued and sent later by the bulk
        // processor.
        bulkProcessor.add(new IndexRequest(indexName)
            .type(typeName)
            .create(false).source(jsonDocument));
    }

    @Override
    public long getApiCountForTimePeriod(String apiName, String apiVersion, String applicationName, String subscriber, ChronoUnit unit,
                                         String cacheKey) {
        // Delegates to the counter built in startClient, passing the cache key along unchanged.
        return counter.getApiCountForTimePeriod(apiName, apiVersion, applicationName, subscriber, unit, cacheKey);
    }

    @Override
    public void indexDoc(String indexName, String typeName, Map<String, Object> jsonDocument) {
        // Unlike bulkIndex, each indexDoc variant sends right away and blocks until Elasticsearch
        // answers.
        clientContainer.getClient().prepareIndex(indexName, typeName)
            .setSource(jsonDocument)
            .execute().actionGet();
    }

    @Override
    public void indexDoc(String indexName, String typeName, String source) {
        clientContainer.getClient().prepareIndex(indexName, typeName)
            .setSource(source)
            .execute().actionGet();
    }

    @Override
    public void indexDoc(String indexName, String typeName, String id, String source) {
        // With an explicit id, a second call with the same id replaces the earlier document.
        clientContainer.getClient().prepareIndex(indexName, typeName, id)
            .setSource(source)
            .execute().actionGet();
    }

    @Override
    public void updateDoc(String indexName, String typeName, String id, String source) {
        try {
            // The same source serves as upsert and partial doc: a missing document is created from
            // it, an existing one has these fields merged in.
            clientContainer.getClient().prepareUpdate(indexName, typeName, id)
                .setUpsert(source)
                .setDoc(source)
                .execute().actionGet();
        } catch (Exception e) {
            // Any failure is replaced by an unchecked exception carrying only the bundle message;
            // the caught exception is not passed on.
            throw new RuntimeException(Messages.getString("MetricServiceImpl.DocUpdateFailed"));
        }
    }

    /**
     * Set the DeploymentService.
     *
     * @param deploymentService Deployment service.
     */
    @Override
    public void setDeploymentService(DeploymentService deploymentService) {
        // Must be set before startService, which uses it to register both servlets.
        this.deploymentService = deploymentService;
    }

    @Override
    public boolean checkIndexExists(String username, Role role) {
        // The Kibana index name per user and role comes from ProxyUtil, matching
        // createIndexForUser.
        String indexName = ProxyUtil.getIndexNameForUser(username, role);
        return checkIndexExists(indexName);

    }

    @Override
    public boolean checkIndexExists(String indexName) {
        IndicesExistsResponse indicesExistsResponse = clientContainer.getClient().admin().indices().prepareExists(indexName)
            .execute().actionGet();
        return indicesExistsResponse.isExists();
    }

    @Override
    public boolean createIndexForUser(String userName, Role role) {
        String indexName = ProxyUtil.getIndexNameForUser(userName, role);
        return createIndex(indexName);
    }

    private boolean createIndex(String indexName) {
        // A fixed 1 second refresh is used for every index made here;
        // createEmptyIndexIfNoRuntimeIndicesArePresent then changes it for runtime indices. An
        // exception from actionGet, for example when the index exists, reaches the caller.
        CreateIndexRequestBuilder createIndexReqBuilder = clientContainer.getClient().admin().indices().prepareCreate(indexName)
            .setSettings(ImmutableSettings.builder().put("index.refresh_interval", "1s").build());
        CreateIndexResponse response = createIndexReqBuilder.execute().actionGet();
        return response.isAcknowledged();
    }

    @Override
    public void prepareUser(UserAccount account) {

        String organization = account.getOrganizationName();
        String userName = account.getUserName();
        List<String> roles = account.getRoles();

        LOGGER.debug(DebugMarkers.PORTAL, Messages.getString("MetricServiceImpl.PreparingKibanaUser"), userName, roles);

        try {
            // Each role is set up on its own; an unknown role string makes Role.valueOf throw, and
            // the catch below ends the loop, so later roles are skipped. Null roles also end up in
            // that catch; an empty list does nothing.
            for (String roleStr : roles) {

                Marker marker = DebugMarkers.PORTAL;
                // Reset each time because the orgadmin case replaces userName with the
                // organization name.
                userName = account.getUserName();

                Role role = Role.valueOf(roleStr);

                switch (role) {
                    case administrator:
                        marker = DebugMarkers.PORTAL_ADMIN;
                        break;
                    case publisher:
                        marker = DebugMarkers.PORTAL_PUBLISHER;
                        break;
                    case subscriber:
                        marker = DebugMarkers.PORTAL_SUBSCRIBER;
                        break;
                    case orgadmin:
                        marker = DebugMarkers.PORTAL;
                        // The organization name stands for the user for this role only.
                        userName = organization;
                        break;
                }
                // The steps below must run in this order: today's index must exist so the alias
                // added through all-groot-metrics covers it, and the Kibana setup follows the
                // alias.
                LOGGER.debug(marker, Messages.getString("MetricServiceImpl.SettingKibana"), roleStr, userName);

                //create groot index if and only if no groot index exists
                createEmptyIndexIfNoRuntimeIndicesArePresent(marker);

                //update the alias to point to the recently created or older groot-runtime index
                updateUserAlias(userName, role, marker);

                //set up kibana index and its content
                createKibanaIndex(userName, role, marker);
                LOGGER.debug(marker, Messages.getString("MetricServiceImpl.KibanaSetupDone"), userName, roleStr);
            }
            // Logs userName as left by the last role, which is the organization name if that role
            // was orgadmin.
            LOGGER.debug(DebugMarkers.PORTAL, Messages.getString("MetricServiceImpl.KibanaPrepared"), userName);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    private void createEmptyIndexIfNoRuntimeIndicesArePresent(Marker marker) {
        // Despite the method name, only today's index is checked. Example: the pattern loses its
        // "*" to give "groot-runtime-" plus the date string.
        String indexName = GROOT_RUNTIME_INDEX.replace("*", "") + ConcurrentDateFormatAccess.getDateStr();

        if (checkIndexExists(indexName)) {
            LOGGER.debug(marker, Messages.getString("MetricServiceImpl.GrootIndexAlreadyExists"));
            return;
        }

        LOGGER.debug(marker, Messages.getString("MetricServiceImpl.CreateEmptyIndex"), indexName);
        // The index name matches the template pattern, so the template's mappings and
        // all-groot-metrics alias apply when it is created.
        boolean acknowledged = createIndex(indexName);
        if (acknowledged) {
            // Replaces the fixed 1 second refresh from createIndex with the configured interval.
            clientContainer.getClient().admin().indices().prepareUpdateSettings(indexName).setSettings(ImmutableSettings.builder()
                .put("index.refresh_interval", config.getRefreshInterval() + "s").build()).get();
            LOGGER.debug(marker, Messages.getString("MetricServiceImpl.IndexCreated"), indexName);
        } else {
            LOGGER.error(Messages.getString("MetricServiceImpl.IndexCreationFailed"), indexName);
        }
    }

    private void updateUserAlias(String userName, Role role, Marker marker) {
        LOGGER.debug(marker, Messages.getString("MetricServiceImpl.UpdatingUserAlias"), userName, role.name());

        String aliasNameForUser = ProxyUtil.getAliasNameForUser(userName, role);

        // An existing alias is removed from the indices behind all-groot-metrics and then added
        // again, so the new alias also covers indices created since.
        if (checkAliasExists(aliasNameForUser)) {
            LOGGER.debug(marker, Messages.getString("MetricServiceImpl.AliasAlreadyExists"), aliasNameForUser, userName, role.name());

            //remove old mapping
            IndicesAliasesResponse response = clientContainer.getClient().admin().indices().prepareAliases()
                .removeAlias(ALL_GROOT_REQUESTS_ALIAS, aliasNameForUser)
                .get();

            if (response.isAcknowledged()) {
                LOGGER.debug(marker, Messages.getString("MetricServiceImpl.AliasRemoved"), aliasNameForUser);
            } else {
                LOGGER.error(Messages.getString("MetricServiceImpl.AliasRemoveFailed"), aliasNameForUser);
            }
        }

        //create a new alias to point to the recently created groot index
        if (createAliasForGrootRuntimeIndex(userName, role)) {
            LOGGER.debug(marker, Messages.getString("MetricServiceImpl.AliasCreated"), aliasNameForUser);
        } else {
            LOGGER.error(Messages.getString("MetricServiceImpl.AliasCreationFailed"), aliasNameForUser);
        }
    }

    private void createKibanaIndex(String userName, Role role, Marker marker) {

        // The Kibana index and its configuration are created together, only when the index is
        // missing; an existing one is left unchanged.
        if (!checkIndexExists(userName, role)) {
            LOGGER.debug(marker, Messages.getString("MetricServiceImpl.KibanaIndexNotExists"), userName, role);
            createIndexForUser(userName, role);
            manager.createKibanaConfiguration(userName, role);
        } else {
            LOGGER.debug(marker, Messages.getString("MetricServiceImpl.KibanaIndexAlreadyExists"), userName, role);
        }
    }

    @Override
    public void sendMetric(final String requestId, final MetricCollector collector) {
        try {
            // publishEvent claims the next slot, waiting when all 524288 slots are taken, then
            // fills the preallocated event with the collector's map.
            disruptor.publishEvent(new EventTranslator<RingBufferMetricEvent>() {
                @Override
                public void translateTo(RingBufferMetricEvent event, long sequence) {
                    event.setMetrics(collector.asMap());
                }
            });
        } catch (Exception e) {
            // Any failure here is only logged, so the caller's request goes on without its metric.
            LOGGER.error(Messages.getString("MetricServiceImpl.UnresponsiveElasticSearch"));
        }
    }

    @Override
    public void sendLogInfo(String requestId, Map<String, Object> logInfo) {
        //not required
    }

    @Override
    public void setSecurityService(SecurityService securityService) {
        // Read by the daily task, so it must be set before the first midnight run.
        this.securityService = securityService;
    }
}
