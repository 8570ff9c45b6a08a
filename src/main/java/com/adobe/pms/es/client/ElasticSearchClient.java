/*
 * Wraps the Elasticsearch low-level REST client as one process-wide singleton that sets up, fills
 * and queries the indices holding the service's configuration, alerts, miscellaneous data and
 * request data. Construction reads the service configuration and builds two clients: one for
 * blocking calls and one for fire-and-forget calls. Each client has a sniffer that refreshes its
 * node list. Most requests go through performSynchRequest, which joins and escapes the URL,
 * returns null instead of throwing, and updates the shared Elasticsearch up/down flag in
 * GlobalConfig. Status becomes STARTING in setupElasticSearchIndices and STARTED only at the end
 * of writeSearchQueryTemplatesToES, so it reads STARTED only after both have run in that order.
 */
package com.adobe.pms.es.client;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.bean.settings.ESDetails;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.utils.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.sniff.ElasticsearchHostsSniffer;
import org.elasticsearch.client.sniff.HostsSniffer;
import org.elasticsearch.client.sniff.Sniffer;
import org.json.JSONObject;

/**
 * As an enum constant, INSTANCE is built once, on first use of the class, and its constructor
 * opens both network clients at that moment; an exception there surfaces as a class initialization
 * error rather than as a normal exception.
 */
public enum ElasticSearchClient {
    INSTANCE;

    /**
     * Blocking client used by performSynchRequest, indexExists, checkESVersion and
     * isElasticSearchUp.
     */
    protected RestClient restSynchClient = null;
    /**
     * Non-blocking client, used only by callAsynch.
     */
    protected RestClient restAsynchClient = null;
    private Sniffer synchSniffer = null;
    private Sniffer asynchSniffer = null;

    /**
     * Supplies the search template file names and their paths to writeSearchQueryTemplatesToES; it
     * stays null until initialize has run.
     */
    private QueryBuilder clientHelper = null;
    /**
     * Read and set only by checkESVersion, so the "connected" message is logged once per process.
     */
    private boolean elasticSearchUp = false;
    public Response queryResponse = null;

    static final Logger LOG = LogManager.getLogger(ElasticSearchClient.class);
    /**
     * Values for status: setupElasticSearchIndices sets STARTING and writeSearchQueryTemplatesToES
     * sets STARTED.
     */
    public static int STATUS_STARTING = 0, STATUS_STARTED = 1;
    private int status;
    /**
     * Used when the ES_VERSION property is absent; only the first two dot-separated parts are
     * compared, so the trailing "x" is never checked.
     */
    private static final String DEFAULT_ES_VERSION = "5.6.x";

    public int getStatus() {
	return status;
    }

    public void setStatus(int status) {
	this.status = status;
    }

    ElasticSearchClient() {
	// Connection details come from the service configuration, so that configuration must be
	// loadable before INSTANCE is first touched.
	PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
	ESDetails esdetail = ESDetails.getESDetails(pmsConfig);
	initialize(esdetail);
    }

    /**
     * Iniitalizes client
     */
    public void initialize(ESDetails esDetails) {
	initializeSynchClient(esDetails);
	initializeAsynchClient(esDetails);
	clientHelper = new QueryBuilder();
    }

    /**
     * Creates elasticsearch rest client
     * 
     * @param esDetails
     * @return
     */
    public static RestClient createRestClient(ESDetails esDetails) {
	// Builds a client for the single host, port and scheme in esDetails; the sniffers added later
	// discover the other nodes.
	RestClient restClient = null;
	RestClientBuilder builder = null;

	// Authentication is decided by the static ESDetails.isAuthentication flag; when it is set,
	// basic credentials from esDetails are offered for any host and realm (AuthScope.ANY). The two
	// branches differ only in that credentials provider.
	if (ESDetails.isAuthentication()) {
	    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
	    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
		    esDetails.getUsername(), esDetails.getPassword()));
	    builder = RestClient.builder(new HttpHost(esDetails.getElasticSearchHost(),
		    esDetails.getElsaticSearchPort(), esDetails.getElasticSearchProtocol()))
		    .setRequestConfigCallback(
			    new RestClientBuilder.RequestConfigCallback() {
				@Override
				public RequestConfig.Builder customizeRequestConfig(
					RequestConfig.Builder requestConfigBuilder) {
				    // Connect timeout is 5000 ms and socket timeout 3600000 ms (one hour), so a
				    // single slow response may block a caller for up to an hour; retries across
				    // nodes are capped at 60000 ms.
				    return requestConfigBuilder
					    .setConnectTimeout(5000)
					    .setSocketTimeout(3600000);
				}
			    })
		    .setMaxRetryTimeoutMillis(60000)
		    .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
			@Override
			public HttpAsyncClientBuilder customizeHttpClient(
				HttpAsyncClientBuilder httpAsyncClientBuilder) {
			    // Reactor threads are four per processor, so an 8-core machine gets 32 IO threads
			    // per client, and two clients are built.
			    return httpAsyncClientBuilder
				    .setDefaultCredentialsProvider(credentialsProvider)
				    .setDefaultIOReactorConfig(IOReactorConfig.custom()
					    .setIoThreadCount(Runtime.getRuntime().availableProcessors() * 4)
					    .build());
			}
		    });
	} else {
	    builder = RestClient.builder(new HttpHost(esDetails.getElasticSearchHost(),
		    esDetails.getElsaticSearchPort(), esDetails.getElasticSearchProtocol()))
		    .setRequestConfigCallback(
			    new RestClientBuilder.RequestConfigCallback() {
				@Override
				public RequestConfig.Builder customizeRequestConfig(
					RequestConfig.Builder requestConfigBuilder) {
				    return requestConfigBuilder
					    .setConnectTimeout(5000)
					    .setSocketTimeout(3600000);
				}
			    })
		    .setMaxRetryTimeoutMillis(60000)
		    .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
			@Override
			public HttpAsyncClientBuilder customizeHttpClient(
				HttpAsyncClientBuilder httpAsyncClientBuilder) {
			    return httpAsyncClientBuilder
				    .setDefaultIOReactorConfig(IOReactorConfig.custom()
					    .setIoThreadCount(Runtime.getRuntime().availableProcessors() * 4)
					    .build());
			}
		    });
	}

	restClient = builder.build();
	return restClient;
    }

    /**
     * Intialises asynch client
     * 
     * @param esDetails
     */
    private void initializeAsynchClient(ESDetails esDetails) {
	restAsynchClient = createRestClient(esDetails);
	// For https, an explicit HTTPS host sniffer is needed so that discovered nodes are contacted
	// over https; the default sniffer uses http.
	if (esDetails.getElasticSearchProtocol().equalsIgnoreCase("https")) {
	    HostsSniffer hostsSniffer = new ElasticsearchHostsSniffer(restAsynchClient,
		    ElasticsearchHostsSniffer.DEFAULT_SNIFF_REQUEST_TIMEOUT,
		    ElasticsearchHostsSniffer.Scheme.HTTPS);
	    // Every 30000 ms (30 s), the node list behind restAsynchClient is refreshed from the
	    // cluster.
	    asynchSniffer = Sniffer.builder(restAsynchClient).setSniffIntervalMillis(30000)
		    .setHostsSniffer(hostsSniffer).build();
	} else {
	    asynchSniffer = Sniffer.builder(restAsynchClient).setSniffIntervalMillis(30000).build();
	}
    }

    /**
     * Intialises synch client
     * 
     * @param esDetails
     */
    private void initializeSynchClient(ESDetails esDetails) {
	// Same setup as the asynchronous client, applied to the blocking client and its own sniffer.
	restSynchClient = createRestClient(esDetails);
	if (esDetails.getElasticSearchProtocol().equalsIgnoreCase("https")) {
	    HostsSniffer hostsSniffer = new ElasticsearchHostsSniffer(restSynchClient,
		    ElasticsearchHostsSniffer.DEFAULT_SNIFF_REQUEST_TIMEOUT,
		    ElasticsearchHostsSniffer.Scheme.HTTPS);
	    synchSniffer = Sniffer.builder(restSynchClient).setSniffIntervalMillis(30000)
		    .setHostsSniffer(hostsSniffer).build();
	} else {
	    synchSniffer = Sniffer.builder(restSynchClient).setSniffIntervalMillis(30000).build();
	}
    }

    /**
     * Returns the shared blocking client; calling stop closes it for every holder.
     */
    public RestClient getRestClient() {
	return this.restSynchClient;
    }

    /**
     * Closes client
     */
    public void stop() {
	// Sniffers are closed before the clients because a sniffer sends its requests through its
	// client; all close errors are ignored.
	try {
	    if (synchSniffer != null)
		synchSniffer.close();
	    if (asynchSniffer != null)
		asynchSniffer.close();
	} catch (Exception e) {

	}
	if (restSynchClient != null)
	    try {
		// Each client close has its own try, so a failure closing one client does not keep the
		// other open.
		restSynchClient.close();
	    } catch (Exception e) {

	    }
	if (restAsynchClient != null)
	    try {
		restAsynchClient.close();
	    } catch (Exception e) {

	    }
    }

    /** Indexes a document */
    public int index(String body, String index, String type) {
	// POST without an id lets Elasticsearch generate the document id. The 500 code stands for "no
	// response", which covers connection failures and error statuses, because the low-level client
	// raises those as exceptions and performSynchRequest turns them into null.
	Response indexResponse = performSynchRequest(Arrays.asList(index, type), null, body,
		"POST");
	if (indexResponse != null) {
	    return indexResponse.getStatusLine().getStatusCode();
	}
	return javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }

    public int index(String body, String index, String type, String id) {
	// PUT with an explicit id creates the document or replaces it completely.
	Response indexResponse = performSynchRequest(Arrays.asList(index, type, id), null, body,
		"PUT");
	if (indexResponse != null) {
	    return indexResponse.getStatusLine().getStatusCode();
	}
	return javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }

    public String readPMSConfigFromES() {
	Response response = null;
	try {
	    // A single part holding slashes yields the path /configuration/generic/config_id. If the
	    // request fails, the null response throws inside this try and null is returned.
	    response = performSynchRequest(Arrays.asList("configuration/generic/config_id"), null,
		    null, "GET");
	    final HttpEntity entity = response.getEntity();
	    return EntityUtils.toString(entity);
	} catch (Exception ex) {
	    LOG.debug("error while reading PMS config : ", ex);
	}
	return null;
    }

    /**
     * sends put request with given url and request body
     * 
     * @param body
     * @param url
     * @return
     */
    public int index(String body, String url) {
	// The url may contain slashes, e.g. "alerts/notification/42" becomes PUT
	// /alerts/notification/42.
	Response indexResponse = performSynchRequest(Arrays.asList(url), null, body,
		"PUT");
	if (indexResponse != null) {
	    return indexResponse.getStatusLine().getStatusCode();
	}
	return javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    }

    /**
     * Reads a file for given template name and creates indices in ES
     */
    public void setupElasticSearchIndices(Properties props) {
	// These parses sit outside the try, so a non-numeric shard or replica property throws
	// NumberFormatException before anything is sent.
	int shardCount = Integer.valueOf(props.getProperty(Constants.REQUEST_INDEX_SHARD_COUNT,
		Constants.DEFAULT_SHARD_COUNT));
	int replicaCount = Integer.valueOf(props.getProperty(Constants.REQUEST_INDEX_REPLICA_COUNT,
		Constants.DEFAULT_REPLICA_COUNT));
	String refreshInterval = String.valueOf(props.getProperty(
		Constants.REQUEST_INDEX_REFRESH_INTERVAL, Constants.DEFAULT_REFRESH_INTERVAL));
	try {
	    // Marks setup as in progress; nothing in this method sets STARTED.
	    INSTANCE.setStatus(STATUS_STARTING);
	    // The template is posted first because Elasticsearch applies a template only to matching
	    // indices created afterwards. The schemas must exist before updateSchema, which touches
	    // only existing indices, and before checkAndSetPMTID and indexConfigData, which write into
	    // them. An exception from any step skips all later steps.
	    createIndexTemplate(shardCount, replicaCount, refreshInterval);
	    createSchema("configuration", "config/elastic_config_schema.json");
	    createSchema("alerts", "config/alert_schema.json");
	    createSchema("misc_data", "config/misc_schema.json");
	    createSchema("thread_dumps", "config/thread_dump_schema.json");
	    createSchema("users", "config/users_schema.json");
	    updateSchema();
	    checkAndSetPMTID();
	    indexConfigData();
	    updateData();
	} catch (Exception ex) {
	    LOG.error("Exception occurred while creating config data", ex);
	}
    }

    /**
     * Check if PMS ID is set or not and set the value with available.
     */
    public void checkAndSetPMTID() {
	// Runs a search through the path /misc_data/pmt/_search; the stored id is read from
	// hits.hits[0]._source.pmt_id.
	String result = get("misc_data", "pmt", "_search");
	String id = null;

	String localId = ServiceFactory.getConfigService().getPmtId();

	JsonNode perfMonId = null;
	if (result != null) {
	    perfMonId = JSONConverter.INSTANCE.getJsonNode(result, Arrays.asList("hits", "hits", 0,
		    "_source", "pmt_id"));
	    id = JSONConverter.INSTANCE.getOneNode(perfMonId, String.class);
	}

	// Example: stored "A" and local "B" disconnects this instance; no stored id writes the local
	// one; equal ids change nothing.
	if (result != null && id != null && !id.equals(localId)) {
	    GlobalConfig.INSTANCE.setOwnElasticSearchConnected(false);
	    LOG.error(Messages.getString("ElasticSearchClient.second_pmt_not_allowed_exception"));
	} else if (result == null || id == null) {
	    String requestBody = JSONConverter.INSTANCE.toJsonString(JSONConverter.INSTANCE.getNode(
		    "pmt_id", localId));
	    performSynchRequest(Arrays.asList("misc_data", "pmt"), null, requestBody,
		    "POST");
	}
    }

    /**
     * index default config data
     * 
     * @throws IOException
     */
    public void indexConfigData() throws IOException {
	// All five files are read before any write, so a missing file throws IOException and none of
	// the defaults are written.
	String monitorConfigData = new String(Files.readAllBytes(getPath("config/monitor_config_data.json")));
	monitorConfigData = setPMSTimezoneOffset(monitorConfigData);
	String archiveConfigData = new String(Files.readAllBytes(getPath("config/archive_config_data.json")));
	String alertConfigData = new String(Files.readAllBytes(getPath("config/alert_config_data.json")));
	String genericConfigData = new String(Files.readAllBytes(getPath("config/generic_config_data.json")));
	String indexDeleteConfigData = new String(Files
		.readAllBytes(getPath("config/index_delete_config_data.json")));

	// Each default is posted only when its document is absent, so values already stored survive
	// restarts; the timezone offset is therefore recorded only when the monitor settings are first
	// created.
	if (!indexExists("configuration/generic_settings/default")) {
	    performSynchRequest(Arrays.asList("configuration/generic_settings/default"), null,
		    genericConfigData, "POST");
	}
	if (!indexExists("configuration/monitor_settings/default")) {
	    performSynchRequest(Arrays.asList("configuration/monitor_settings/default"), null,
		    monitorConfigData, "POST");
	}
	if (!indexExists("configuration/alert_settings/default")) {
	    performSynchRequest(Arrays.asList("configuration/alert_settings/default"), null,
		    alertConfigData, "POST");
	}
	if (!indexExists("misc_data/configuration/archive_settings")) {
	    performSynchRequest(Arrays.asList("misc_data/configuration/archive_settings"), null,
		    archiveConfigData, "POST");
	}
	if (!indexExists("misc_data/configuration/index_delete_settings")) {
	    performSynchRequest(Arrays.asList("misc_data/configuration/index_delete_settings"), null,
		    indexDeleteConfigData, "POST");
	}
    }

    private String setPMSTimezoneOffset(String monitorConfigData) {
	// The offset is in milliseconds for the default zone at this instant, daylight saving
	// included, e.g. UTC-05:00 gives -18000000. The JSON must be a top-level object or the cast
	// fails.
	JsonNode json = JSONConverter.INSTANCE.toJson(monitorConfigData);
	((ObjectNode) json).set("timezone_offset", JsonNodeFactory.instance.numberNode(TimeZone
		.getDefault().getOffset(System.currentTimeMillis())));
	return JSONConverter.INSTANCE.toJsonString(json);
    }

    /**
     * Reads a file for given index name and creates indices in ES
     * 
     * @throws IOException
     */
    public void createSchema(String index, String schemaJson) throws IOException {
	// The file is read even when the index already exists, so a missing schema file throws even
	// then; the index is created by PUT /index only when the GET check fails.
	String schema = new String(Files.readAllBytes(getPath(schemaJson)));
	if (!indexExists(index)) {
	    performSynchRequest(Arrays.asList(index), null, schema, "PUT");
	    LOG.debug("schema for " + index + " created");
	}
    }

    /**
     * returns path of file in config/es directory
     * 
     * @param fileName
     * @return
     */
    public Path getPath(String fileName) {
	// Example: "config/alert_schema.json" resolves to PMS_HOME/config/es/config/alert_schema.json.
	return Paths.get(Constants.PMS_HOME + File.separator + "config" + File.separator + "es" + File.separator + fileName);
    }

    /**
     * Creates index template for request data
     */
    private void createIndexTemplate(int shardcount, int replicacount, String refreshInterval) {
	try {
	    // The template file must have a top-level "settings" object. Any error, such as a missing
	    // file, a missing settings object or a failed parse, is swallowed without a log entry.
	    String content = new String(Files.readAllBytes(getPath("config/index_template_request.json")));

	    ObjectNode jsonNode = (ObjectNode) JSONConverter.INSTANCE.toJson(content);
	    ((ObjectNode) jsonNode.get("settings")).put("index.number_of_replicas", replicacount);
	    ((ObjectNode) jsonNode.get("settings")).put("index.number_of_shards", shardcount);
	    ((ObjectNode) jsonNode.get("settings")).put("index.refresh_interval", refreshInterval);
	    content = JSONConverter.INSTANCE.toJsonString(jsonNode);
	    performSynchRequest(Arrays.asList("_template/request-template"), null, content, "POST");
	    LOG.debug("request template created");
	} catch (Exception e) {

	}
    }

    /**
     * Read all search template json files and POST the templates
     * to ElasticSearch
     */
    public void writeSearchQueryTemplatesToES() {
	// clientHelper must be set, so this runs only after initialize.
	List<String> searchTemplateNames = clientHelper.getSearchQueryTemplateNames();
	Iterator<String> it = searchTemplateNames.iterator();
	try {
	    LOG.debug("Pushing Search Templates to Elastic Search");
	    while (it.hasNext()) {
		String fileName = it.next();
		LOG.debug(fileName);
		String searchTemplate = new String(
			Files.readAllBytes(clientHelper.getPath(ClientConstants.TEMPLATES + fileName)));
		new NStringEntity(searchTemplate, ContentType.APPLICATION_JSON);
		// The template name is the file name minus its last five characters, e.g. "top_urls.json"
		// registers _search/template/top_urls; this assumes a ".json"-length extension.
		performSynchRequest(
			Arrays.asList("_search/template/"
				+ fileName.substring(0, fileName.length() - 5)), null, searchTemplate,
			"POST");
	    }
	    LOG.debug("Search Templates pushed to Elastic Search");
	    // Failed POSTs are only logged inside performSynchRequest, so status becomes STARTED
	    // unless reading a template file throws.
	    INSTANCE.setStatus(STATUS_STARTED);
	} catch (IOException ex) {
	    LOG.error("Error while writing SearchTemplates to Elastic search", ex);
	}
    }

    /**
     * sends get request to check if the given index exists
     * 
     * @param index
     * @return
     */
    public boolean indexExists(String index) {
	try {
	    // The index argument is used as the request path as given. A missing index returns 404,
	    // which the client raises as ResponseException, an IOException, so it yields false like
	    // any other failure.
	    final Response response = restSynchClient.performRequest("GET", index,
		    Collections.emptyMap(), new Header[0]);
	    if (response.getStatusLine().getStatusCode() != 200) {
		return false;
	    } else {
		return true;
	    }
	} catch (IOException e) {
	    LOG.debug(index + " does not exists");
	    LOG.debug(e);
	    return false;
	}
    }

    /**
     * Used to extract only a particular set of fileds from a document.
     * filterPath - Filters the keys of the response body. Use to only return
     * the fields that you need. It is defined using the dot notation, for
     * example, _source.path to return _source.path.* fields. Parameters
     * 
     * 
     * @param requestBody
     * @return
     */
    public String query(String index, String type, String requestBody, String filterPath,
	    String size) {
	String responseJson = "";
	Response response = null;
	if (filterPath == null) {
	    // Null index or type parts are dropped by performSynchRequest, so the search covers more
	    // indices. ignore_unavailable=true keeps missing indices from failing the search.
	    // filterPath is appended without escaping, e.g. "hits.hits._source" gives
	    // /idx/type/_search/template?filter_path=hits.hits._source&ignore_unavailable=true.
	    response = performSynchRequest(Arrays.asList(index, type, "_search/template"),
		    "?ignore_unavailable=true", requestBody, "POST");
	} else {
	    response = performSynchRequest(Arrays.asList(index, type, "_search/template"),
		    "?filter_path=" + filterPath + "&ignore_unavailable=true", requestBody, "POST");
	}

	try {
	    // When the request failed, the null response throws here and the empty string is returned,
	    // not null.
	    responseJson = EntityUtils.toString(response.getEntity());
	} catch (Exception ex) {
	    LOG.debug("error while deserialization of query response", ex);
	}

	return responseJson;
    }

    public String query(String index, String type, String requestBody, String filterPath) {
	String responseJson = "";
	Response response = null;
	if (filterPath == null) {
	    // Builds the same request as the five-argument query.
	    response = performSynchRequest(Arrays.asList(index, type, "_search/template"),
		    "?ignore_unavailable=true", requestBody, "POST");
	} else {
	    response = performSynchRequest(Arrays.asList(index, type, "_search/template"),
		    "?filter_path=" + filterPath + "&ignore_unavailable=true", requestBody, "POST");
	}

	try {
	    responseJson = EntityUtils.toString(response.getEntity());
	} catch (Exception ex) {
	    LOG.debug("error while deserialization of query response", ex);
	}
	return responseJson;
    }


    public Response updateDocument(String index, String type, String id, String requestBody) {
	LOG.debug("sending update request");
	// retry_on_conflict=3 travels inside the last path part and survives escaping. The body must
	// be an update document such as {"doc":{...}}, and a missing document fails unless the body
	// asks for an upsert.
	return performSynchRequest(Arrays.asList(index, type, id, "_update?retry_on_conflict=3"),
		null, requestBody, "POST");
    }

    public Response updateByQuery(String index, String type, String query) {
	// conflicts=proceed makes version conflicts count in the result instead of aborting the whole
	// update.
	return performSynchRequest(
		Arrays.asList(index, type, "_update_by_query?conflicts=proceed"), null,
		query, "POST");
    }

    public void deleteByQuery(String index, String type, String query) {
	// Returns before the deletion finishes. The third argument lands in callAsynch's indices
	// parameter, which is read only for snapshot URLs, so it has no effect here.
	callAsynch(
		Arrays.asList(index, type, "_delete_by_query?conflicts=proceed&refresh=true"), query,
		"POST");
    }

    public Response deleteByQuerySynch(String index, String type, String query) {
	// Blocking variant; refresh=true makes the deletions visible to searches when the call
	// returns.
	return performSynchRequest(Arrays.asList(index, type,
		"_delete_by_query?conflicts=proceed&refresh=true"), null,
		query, "POST");
    }

    public Response upsert(String index, String type, String id, String requestBody) {
	LOG.debug("sending update reuqest" + index + " " + type + " " + id + " " + requestBody);
	// POST with an id replaces the whole stored document rather than merging fields into it.
	Response response = performSynchRequest(Arrays.asList(index, type, id), null, requestBody,
		"POST");
	return response;
    }

    public Response callMethod(List urlParts, String query, String method) {
	// No query string is added; the raw List lets callers mix Strings and other objects as path
	// parts.
	return performSynchRequest(urlParts, null, query, method);
    }

    public String _callMethod(List urlParts, String queryParams, String body, String method) {
	try {
	    // Returns the response body, or null when the body cannot be read. A failed request yields
	    // a null response whose getEntity call throws NullPointerException, which this catch does
	    // not handle.
	    return EntityUtils.toString(performSynchRequest(urlParts, queryParams, body, method)
		    .getEntity());
	} catch (ParseException | IOException e) {
	    LOG.debug("error while making call ", e);
	    return null;
	}
    }

    public void callAsynch(List<String> urlParts, String requestBody, String indices) {
	NStringEntity entity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
	// The match is on an exact list element. Replicas of the index in the first part are set to 0
	// synchronously before the merge is sent.
	if (urlParts.contains("_forcemerge?max_num_segments=1")) {
	    String replicaSetting =  "{ \"number_of_replicas\": 0 }";
	    callMethod(Arrays.asList(urlParts.get(0), "_settings"), replicaSetting, "PUT");
	}

	String url = "";
	// Unlike performSynchRequest, this URL is not escaped and null parts are not skipped.
	for (String part : urlParts)
	    url += "/" + part;

	// wait_for_completion makes the asynchronous success fire only after the snapshot has
	// finished, which lets onSuccess delete the snapshotted indices.
	if (urlParts.contains("_snapshot"))
	    url += "?wait_for_completion=true";

	// The method is always POST. Callbacks run on the client's IO threads, and the blocking calls
	// made inside them use the other client.
	restAsynchClient.performRequestAsync("POST", url, Collections.emptyMap(), entity,
		new ResponseListener() {
		    @Override
		    public void onSuccess(Response response) {
			// Logging reads urlParts.get(1), so the list needs at least two parts.
			LOG.debug("api " + urlParts.get(0) + "/" + urlParts.get(1) + " call successful");
			if (urlParts.contains("_snapshot")){
			    // Example: parts ["_snapshot","repo","snap1"] with indices "a,b" post
			    // /_snapshot/repo/snap1?wait_for_completion=true; on success they delete indices a
			    // and b and raise an alert for snap1.
			    String[] indexList = indices.split(",");
			    for ( String index : indexList ){
				deleteIndex(index);
			    }
			    raiseSnapshotSuccessfulAlert(urlParts.get(2), UUID.randomUUID());
			}
		    }

		    @Override
		    public void onFailure(Exception exception) {
			// Parses the reason from the error body; the fixed text is used only for the log,
			// while the alert receives the raw result, which may be null.
			String failureReason = getFailureMessage(exception);
			if ( failureReason == null )
			    failureReason = "Reason not available.";
			LOG.debug("api " + urlParts.get(0) + "/" + urlParts.get(1)
				+ " call failed. reason : " + failureReason);
			if (urlParts.contains("_snapshot"))
			    raiseSnapshotFailedAlert(urlParts.get(2), UUID.randomUUID(),
				    ElasticSearchClient.this.getFailureMessage(exception));
		    }
		}, new Header[0]);
    }

    private String getIndicesStringFromList(List<String> indices) {
	// Example: ["a","b"] gives "a,b", the format callAsynch splits for snapshots.
	return indices.stream().collect(Collectors.joining(","));
    }

    private void raiseSnapshotSuccessfulAlert(String snapshotName, UUID uuid) {
	// Stored as a new alerts/notification document under a random alert id; the type "recovery"
	// and the recovery flag mark it as a good-news alert.
	Notification notification = new Notification();
	notification.setAlertId(UUID.randomUUID());
	notification.setSnapshotName(snapshotName);
	notification.setP(Arrays.asList(snapshotName));
	notification.setName("Snapshot successful");
	notification.setRead(false);
	notification.setTimeStamp(System.currentTimeMillis());
	notification.setAlertState("Active");
	notification.setType("recovery");
	notification.setRecoveryAlert(true);
	upsert("alerts", "notification", notification.getAlertId().toString(),
		JSONConverter.INSTANCE.toJsonString(notification));
    }

    private void raiseSnapshotFailedAlert(String snapshotName, UUID uuid, String cause) {
	// The failure cause becomes the only parameter; unlike the success alert, no type is set.
	Notification notification = new Notification();
	notification.setAlertId(UUID.randomUUID());
	notification.setSnapshotName(snapshotName);
	notification.setP(Arrays.asList(cause));
	notification.setName("Snapshot failed");
	notification.setRead(false);
	notification.setTimeStamp(System.currentTimeMillis());
	notification.setAlertState("Active");
	notification.setRecoveryAlert(false);
	upsert("alerts", "notification", notification.getAlertId().toString(),
		JSONConverter.INSTANCE.toJsonString(notification));
    }

    public String get(String index, String type, String id) {
	String responseJson = null;
	Response response = null;

	// Returns the raw GET response body, or null when the request failed, for example on a 404.
	response = performSynchRequest(Arrays.asList(index, type, id), null, null,
		"GET");

	try {
	    responseJson = EntityUtils.toString(response.getEntity());
	} catch (Exception ex) {
	    LOG.debug("error in get request : " + index + "/" + type + "/" + id, ex);
	    LOG.debug(ex.getStackTrace());
	}
	return responseJson;
    }


    /**
     * gets data given fields from given index, type and id.
     * 
     * @param index
     * @param type
     * @param id
     * @param paramNames
     * @param paramValues
     * @return
     */
    public String get(String index, String type, String id, List<String> paramNames,
	    List<String> paramValues) {
	String responseJson = null;
	Response response = null;
	// Example: names [a,b] with values [1,2] give "?a=1&b=2".
	String queryString = getQueryString(paramNames, paramValues);
	response = performSynchRequest(Arrays.asList(index, type, id), queryString, null, "GET");

	try {
	    responseJson = EntityUtils.toString(response.getEntity());
	} catch (Exception ex) {
	    LOG.debug("error in get request : " + index + "/" + type + "/" + id, ex);
	    LOG.debug(ex.getStackTrace());
	}
	return responseJson;
    }

    private String getQueryString(List<String> paramNames, List<String> paramValues) {
	String queryString = "?";
	// Values are not escaped here, only by the later encodeURL pass; values must be at least as
	// many as names, and empty lists give a lone "?".
	for (int i = 0; i < paramNames.size(); i++) {
	    queryString += paramNames.get(i) + "=" + paramValues.get(i);
	    if (i != paramNames.size() - 1) {
		queryString += "&";
	    }
	}
	return queryString;
    }

    /**
     * check if a document exists or not
     * 
     * @param index
     * @param type
     * @param document
     * @return true/false
     */
    public boolean checkDocumentExists(String index, String type, String document) {
	// True whenever the GET succeeded. A missing document returns 404, which is raised as an
	// exception, so the response is null and the result is false.
	Response response = performSynchRequest(Arrays.asList(index, type, document), null, null,
		"GET");
	if (response == null) {
	    return false;
	}
	return true;
    }

    /**
     * deletes a document given, index, type and id of the document
     * 
     * @param index
     * @param type
     * @param document
     * @return true/false
     * @throws PMTGenericException
     */
    public boolean deleteDocument(String index, String type, String document)
	    throws PMTGenericException {
	Response response = performSynchRequest(Arrays.asList(index, type, document), null, null,
		"DELETE");

	// Only status 200 counts as deleted; a missing document fails the request, so the response is
	// null.
	if (response != null && response.getStatusLine().getStatusCode() == 200) {
	    return true;
	}

	return false;

    }

    /**
     * deletes an index
     * 
     * @param index
     * @return
     */
    public boolean deleteIndex(String index) {
	// Removes the whole index; callAsynch uses this to drop indices after a successful snapshot.
	Response response = performSynchRequest(Arrays.asList(index), null, null,
		"DELETE");
	if (response != null && response.getStatusLine().getStatusCode() == 200) {
	    return true;
	}
	return false;

    }


    public String getSource(String index, String type, String id) {
	// Null passes through when the document could not be read.
	String response = get(index, type, id);
	if (response == null) {
	    return response;
	}
	JSONObject object = new JSONObject(response);
	JSONObject obj = object.getJSONObject("_source");
	// Example: {"_id":"x","_source":{"a":1}} becomes {"a":1,"id":"x"}; a response without _source
	// throws JSONException.
	obj.put("id", object.get("_id"));
	return obj.toString();
    }

    /**
     * property of request being sent are passed along with method name and
     * returns the corresponding response object
     * 
     * @param urlParts
     * @param queryString
     * @param requestBody
     * @param method
     * @return
     */
    public Response performSynchRequest(List<Object> urlParts, String queryString,
	    String requestBody, String method) {
	long start = System.currentTimeMillis();
	String url = "";
	// Null parts are skipped, e.g. ["alerts", null, "x"] gives /alerts/x.
	for (Object part : urlParts) {
	    if (part != null) {
		url += "/" + part;
	    }
	}
	if (queryString != null) {
	    url += queryString;
	}
	Response response = null;

	NStringEntity entity = null;
	if(requestBody != null){
	    entity = new NStringEntity(requestBody, ContentType.APPLICATION_JSON);
	}
	// Escaping runs after the query string is appended. The fragment escaper keeps '/', '?', '&'
	// and '=', turns spaces into %20, and turns '%' into %25, so already-encoded values are
	// encoded again.
	url = encodeURL(url);
	try {
	    if (entity != null) {
		response = restSynchClient.performRequest(method, url,
		    Collections.emptyMap(), entity, new Header[0]);
	    } else {
		response = restSynchClient.performRequest(method, url, Collections.emptyMap(),
		    new Header[0]);
	    }

	    // Any response the client accepts marks Elasticsearch as reachable in the shared
	    // GlobalConfig flag.
	    GlobalConfig.INSTANCE.setElasticSearchUp(true);
	} catch (Exception ex) {
	    if (ex instanceof SSLHandshakeException) {
		LOG.debug("ssl certificate error" + method + " " + url, ex);
	    }
	    // Only connection and DNS failures mark it down; error statuses such as 404 leave the flag
	    // unchanged.
	    if (ex instanceof ConnectException || ex instanceof UnknownHostException) {
		GlobalConfig.INSTANCE.setElasticSearchUp(false);
	    }
	    // A failure on a two-part snapshot path, such as ["_snapshot","repo"] when registering a
	    // repository, flags the repository as invalid and stores the parsed reason.
	    if (ex.getMessage() != null && urlParts.size() == 2
		    && urlParts.contains("_snapshot")) {
		String failureReason = getFailureMessage(ex);
		GlobalConfig.INSTANCE.setInvalidRepo(true);
		GlobalConfig.INSTANCE.setRepoCreationFailureReason(failureReason);
	    }
	    LOG.debug("error in calling /" + method + " " + url, ex);
	}

	if (requestBody != null) {
	    LOG.debug(method + " Query " + requestBody + "\nTime Taken : "
		    + (System.currentTimeMillis() - start));
	} else {
	    LOG.debug(method + " " + url + "\nTime Taken : " + (System.currentTimeMillis() - start));
	}
	// Null means the request failed for any reason; callers must check for it.
	return response;
    }

    private String getFailureMessage(Exception ex) {
	String failureReason = null;
	try {
	    // The exception message's second line is taken as the JSON error body. The method prefers
	    // error.caused_by.reason and falls back to the first "reason" found anywhere, keeping only
	    // its first line, e.g. {"error":{"caused_by":{"reason":"x"}}} gives "x". Throwable is
	    // caught so that missing lines or keys yield null.
	    failureReason = JSONConverter.INSTANCE.toJson(ex.getMessage().split("\n")[1])
		    .findValue("caused_by").findValue("reason").asText(null).split("\n")[0];
	} catch (Throwable e) {
	    try {
		failureReason = JSONConverter.INSTANCE.toJson(ex.getMessage().split("\n")[1])
			.findValue("reason").asText(null).split("\n")[0];
	    } catch (Throwable e1) {
	    }
	}
	return failureReason;
    }

    private String encodeURL(String url) {
	// Escapes the whole path and query as a URL fragment; see the example in performSynchRequest.
	return UrlEscapers.urlFragmentEscaper().escape(url);
    }

    public void checkESVersion(Properties props) {

	int retryCount = 0;
	// Up to six attempts; connection failures wait 6000 ms each, so an unreachable cluster ends
	// the process after about 36 seconds.
	while (retryCount < 6) {
	    try {
		final Response response = restSynchClient.performRequest("GET", "",
		    Collections.<String, String> emptyMap(), new Header[0]);

		// Error statuses usually arrive as exceptions, so this branch retries without the 6-second
		// wait.
		if (response.getStatusLine().getStatusCode() != 200) {
		    retryCount++;
		    continue;
		}

		final HttpEntity entity = response.getEntity();
		final JsonNode responseBody = JSONConverter.INSTANCE.toJson(EntityUtils.toString(entity)
		    .replace("\n", " "));
		String version = responseBody.get("version").get("number").asText();

		// Only major and minor are compared: a configured "5.6.x" accepts "5.6.16" and rejects
		// "6.2.4". A configured value with fewer than two parts throws
		// ArrayIndexOutOfBoundsException, which the catch does not handle.
		String versionNumbers[] = version.split("\\.");
		String supportedEsVersionNo[] = props
		    .getProperty(Constants.ES_VERSION, DEFAULT_ES_VERSION).split("\\.");
		String supportedMajorVersion = supportedEsVersionNo[0];
		String supportedMinorVersion = supportedEsVersionNo[1];

		if ((versionNumbers.length < 2 || !supportedMajorVersion.equals(versionNumbers[0]) || !supportedMinorVersion
			.equals(versionNumbers[1]))) {
		    LOG.error(com.adobe.pms.runtime.Messages.getString("PMSServer.es_version_not_supported"));
		    // An unsupported version ends the whole process immediately.
		    System.exit(1);
		}
		if (elasticSearchUp == false) {
		    LOG.info(Messages.getString("ElasticSearchClient.elasticsearch_connected"));
		    elasticSearchUp = true;
		}
		break;
	    } catch (IOException e) {
		// Only connection and DNS failures are retried; the retry message is logged once, on the
		// first failure.
		if (e instanceof ConnectException
			|| e instanceof UnknownHostException) {
		    try {
			Thread.sleep(6000);
		    } catch (InterruptedException e1) {
		    }
		    if (retryCount == 0) {
			LOG.error(Messages
				.getString("ElasticSearchClient.elasticsearch_retry_exception"));
		    }
		    retryCount++;
		} else {
		    LOG.debug(e);
		    // Any other IOException, including an error status, stops checking without exiting,
		    // leaving retryCount below 6.
		    break;
		}
	    }
	}
	// Only exhausting all six attempts reaches this exit.
	if (retryCount == 6) {
	    LOG.error(Messages
		    .getString("ElasticSearchClient.elasticsearch_unavailable_exception"));
	    System.exit(1);
	}
    }

    private void updateSchema() throws IOException {
	// Files.walk also descends into subdirectories, so every regular file below updateMapping is
	// applied.
	try (Stream<Path> walk = Files.walk(getPath("config/updateMapping"))) {
	walk.filter(path -> Files.isRegularFile(path))
	.forEach(file -> {
	    try {
		String fileName = file.getFileName().toString();
		// File names follow "<index>__<type>.<ext>", e.g. "alerts__notification.json" gives PUT
		// /alerts/_mapping/notification; a name without "__" or "." throws, is logged, and the
		// next file continues.
		String[] paths = fileName.split("__");
		String index = paths[0];
		String type = paths[1].substring(0, paths[1].indexOf("."));
		// Any request-data- prefix is redirected to today's request index from CommonUtil, so only
		// that day's index is updated.
		if (index.startsWith("request-data-")) {
		    index = CommonUtil.getCurrentDayIndex();
		}
		String schema = new String(Files.readAllBytes(file));
		// Mappings are only applied to existing indices; missing ones get the full schema when
		// they are created.
		if (indexExists(index)) {
		    performSynchRequest(Arrays.asList(index, "_mapping", type), null,
			    schema, "PUT");
		}
	    } catch (Exception e) {
		LOG.error("Exception occurred while updating mapping", e);
	    }
		});
	}
    }

    private void updateData() throws IOException {
	// Each file is handled alone; an error is logged and the walk moves on to the next file.
	try (Stream<Path> walk = Files.walk(getPath("config/updateData"))) {
	walk.filter(path -> Files.isRegularFile(path)).forEach(
		file -> {
		    try {
			String fileName = file.getFileName().toString();
			String[] paths = fileName.split("__");
			String index = paths[0];
			String type = paths[1];
			// File names follow "<index>__<type>__<id>.<ext>", e.g.
			// "misc_data__configuration__archive_settings.json".
			String id = paths[2].substring(0, paths[2].indexOf("."));
			if (indexExists(index)) {
			    JsonNode json = JSONConverter.INSTANCE.toJson(INSTANCE.getSource(index,
				    type, id));
			    String data = new String(Files.readAllBytes(file));
			    JsonNode dataJson = JSONConverter.INSTANCE.toJson(data);
			    Map<String, Object> doc = new HashMap<>();
			    doc.put("doc", dataJson);
			    doc.put("doc_as_upsert", true);
			    String body = JSONConverter.INSTANCE.toJsonString(doc);
			    // Only the file's first top-level field is checked; if the stored source lacks it,
			    // the whole file is merged in with doc_as_upsert, and otherwise nothing is sent,
			    // even when later fields are missing.
			    if(json.get(dataJson.fieldNames().next()) == null) {
				updateDocument(index, type, id, body);
			    }
			}
		    } catch (Exception e) {
			LOG.error("Exception occurred while updating default data", e);
		    }
		});
	}
    }

    public boolean isElasticSearchUp() {
	boolean running = false;
	try {
	    // Returns false before initialization and on any exception. Unlike performSynchRequest, it
	    // does not update GlobalConfig's up/down flag.
	    if ( restSynchClient == null) {
		LOG.info("ElasticSearch client not initialised");
		return false;
	    }
	    Response response = restSynchClient.performRequest("GET", "/",
		    Collections.singletonMap("pretty", "true"), new Header[0]);
	    // Only status 200 from the root endpoint counts as running.
	    if (response.getStatusLine().getStatusCode() == 200) {
		running = true;
	    }
	} catch (Exception e) {
	    running = false;
	}
	return running;
    }
}
