/*
 * Declares the metrics service contract. It has setters that wire in its MetricConfig and the
 * deployment and security services. It offers existence checks and creation for per-user indices
 * and aliases keyed by a Role, plus single and bulk document indexing from maps or JSON strings,
 * with user-scoped index and update variants. It also has a count query for an API over a time
 * period and calls that send named metrics and log events.
 */
package com.adobe.amp.spi.metrics;

import com.adobe.amp.spi.Service;
import com.adobe.amp.spi.metrics.models.Role;
import com.adobe.amp.spi.security.SecurityService;
import com.adobe.amp.spi.userstore.model.UserAccount;
import com.adobe.amp.spi.web.DeploymentService;

import java.time.temporal.ChronoUnit;
import java.util.Map;

public interface MetricService extends Service {

	/**
	 * These constants hold key names, not settings: they name the Elastic address, the HTTP port,
	 * and the socket and connection timeouts.
	 */
	String ELASTIC_HTTP_PORT = "elastic.http.port";
	String ELASTIC_IP = "elastic.ip";
	String ELASTIC_SOCKET_TIMEOUT = "elastic.socket.timeout";
	String ELASTIC_CONNECTION_TIMEOUT = "elastic.connection.timeout";

	void setConfig(MetricConfig config);

	MetricConfig getConfig();

	void setDeploymentService(DeploymentService deploymentService);

	void setSecurityService(SecurityService securityService);

	boolean checkAliasExists(String aliasName, Role roleType);
	
	boolean checkAliasExists(String aliasName);

	boolean createAliasForGrootRuntimeIndex(String aliasName, Role roleType);
	
	void bulkIndex(String indexName, String indexType, Map<String,Object> data);	

	void indexDoc(String indexName, String indexType, Map<String,Object> data);
	
	void indexDoc(String indexName, String indexType, String json);

	long getApiCountForTimePeriod(String orgId, String apiId, String resource, String condition, ChronoUnit timeUnit, String startTime);

	boolean checkIndexExists(String indexName, Role roleType);
	
	boolean checkIndexExists(String indexName);

	boolean createIndexForUser(String userAccountId, Role roleType);
	
	void indexDoc(String userId, String index, String type, String json);

	void updateDoc(String userId, String index, String type, String json);
	
	void prepareUser(UserAccount userAccount);

    void sendMetric(String name, MetricCollector collector);

	void sendLogInfo(String name,Map<String, Object> logEvent);

}
