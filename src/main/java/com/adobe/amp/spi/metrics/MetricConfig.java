/*
 * Holds the settings for the metrics client (client type, remote servers, bulk-request limits,
 * intervals and timeouts) and moves them between a ConfigurationNode, this object and Redis.
 * populateDeafultSetting reads the node, fills the fields through the setters and saves the whole
 * object under the key CONFIG:METRIC_CONFIG; load later reads that stored object back and copies
 * its values in. Both paths go through setRefreshInterval and setEnableSource, which raise
 * recreateTemplate whenever the new value differs from the current one. The flag then stays set
 * until setRecreateTemplate clears it. load and save need an instance built with a RedisService.
 */
package com.adobe.amp.spi.metrics;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.redis.RedisService;

import java.util.ArrayList;
import java.util.List;

public class MetricConfig {

    private String clusterName;
    private boolean sniff;
    /**
     * Owned list: setRemoteServers replaces its contents in place instead of swapping the
     * reference.
     */
    private List<ElasticServerConfig> remoteServers = new ArrayList<>();
    private int maxActionsPerBulkRequest = 1000;
    private int maxConcurrentBulkRequests = 1;
    private int flushInterval = 30;
    private int maxVolumePerBulkRequest = 5;
    /**
     * 5*60L is 300, and the L keeps the product a long.
     */
    private long statsInterval = 5*60L;
    private long throttleInterval = 5*60L;
    private long refreshInterval = 60L;
    private ClientType clientType = ClientType.NODE_CLIENT;
    private boolean enableSource = true;
    /**
     * Left null until getBulkWaitStrategy first runs, then cached.
     */
    private BulkWaitStrategy bulkWaitStrategy;
    private ConfigurationNode elasticNode;
    private RedisService redisService;
    /**
     * Raised by setRefreshInterval or setEnableSource when the value changes.
     */
    private boolean recreateTemplate = false;
	private long socketTimeOut = 60000L;
	private long connetctionTimeOut = 10000L;

    /**
     * The constructor that load and save rely on, since both call through redisService.
     */
    public MetricConfig(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * Leaves redisService null, so only the value fields and their accessors are usable.
     */
    public MetricConfig() {

    }

    public void populateDeafultSetting(ConfigurationNode elasticSearchNode) throws ServiceException {

        this.elasticNode = elasticSearchNode;
        // The text is upper-cased before Enum.valueOf, so "transport_client" selects
        // TRANSPORT_CLIENT; a name that matches no constant makes valueOf throw
        // IllegalArgumentException. A missing key keeps the current type, which is NODE_CLIENT by
        // default.
        String clientType = this.elasticNode.getString("clientType");
        if (null != clientType) {
            this.setClientType(ClientType.valueOf(clientType.toUpperCase()));
        }
        if (this.clientType == ClientType.TRANSPORT_CLIENT) {
            List<ConfigurationNode> servers = new ArrayList<ConfigurationNode>();
            // Several server entries come back as a list. If there is no list, a single entry is
            // read as one node, and with neither the method throws before any field past
            // clientType is set.
            List<ConfigurationNode> list = this.elasticNode.get("remoteServers").getList("server");
            if (null != list) {
                servers.addAll(list);
            } else {
                ConfigurationNode configurationNode = this.elasticNode.get("remoteServers").get("server");
                if (null != configurationNode) {
                    servers.add(configurationNode);
                } else {
                    throw new IllegalArgumentException("The server is not configured for TransportClient. Atleast one one server is required.");
                }
            }

            List<ElasticServerConfig> remoteServers = new ArrayList<>();
            // Each server supplies host, httpport and clusterport. The new list replaces any
            // earlier remoteServers.
            for (ConfigurationNode serverNode : servers) {
                ElasticServerConfig config = new ElasticServerConfig();
                config.setHost(serverNode.getString("host"));
                config.setHttpPort(serverNode.getInteger("httpport"));
                config.setClusterPort(serverNode.getInteger("clusterport"));
                remoteServers.add(config);
            }
            this.setRemoteServers(remoteServers);
            // sniff is read only for the transport client; for NODE_CLIENT it keeps its current
            // value.
            this.setSniff(this.elasticNode.getBoolean("sniff"));
        }

        // These keys are read for every client type. refreshInterval and enableSource go through
        // setters that detect a change, so e.g. a refreshInterval of 30 against the default 60
        // sets recreateTemplate.
        this.setClusterName(this.elasticNode.getString("clusterName"));
        this.setFlushInterval(this.elasticNode.getInteger("flushInterval"));
        this.setMaxActionsPerBulkRequest(this.elasticNode.getInteger("maxActionsPerBulkRequest"));
        this.setMaxConcurrentBulkRequests(this.elasticNode.getInteger("maxConcurrentBulkRequests"));
        this.setMaxVolumePerBulkRequest(this.elasticNode.getInteger("maxVolumePerBulkRequest"));
        this.setStatsInterval(this.elasticNode.getLong("statsInterval"));
        this.setThrottleInterval(this.elasticNode.getLong("throttleInterval"));
        this.setRefreshInterval(this.elasticNode.getLong("refreshInterval"));
        this.setEnableSource(this.elasticNode.getBoolean("enableSource"));
        this.setSocketTimeOut(this.elasticNode.getLong("socketTimeOut"));
        this.setConnetctionTimeOut(this.elasticNode.getLong("connectionTimeOut"));
        // Saves only after every field is set, so the stored copy holds the full result.
        this.save();
    }

    public void load() throws ServiceException {

        // Reads the copy that save wrote under the same key.
        MetricConfig metricConfigLoadedFromredis = redisService.getObject("CONFIG:METRIC_CONFIG", MetricConfig.class);

        this.setClientType(metricConfigLoadedFromredis.getClientType());
        // Remote servers and sniff are copied only when the stored type is TRANSPORT_CLIENT;
        // otherwise this instance keeps its own values.
        if (this.clientType == ClientType.TRANSPORT_CLIENT) {
            this.setRemoteServers(metricConfigLoadedFromredis.getRemoteServers());
            this.setSniff(metricConfigLoadedFromredis.isSniff());
        }
        this.setClusterName(metricConfigLoadedFromredis.getClusterName());
        this.setFlushInterval(metricConfigLoadedFromredis.getFlushInterval());
        this.setMaxActionsPerBulkRequest(metricConfigLoadedFromredis.getMaxActionsPerBulkRequest());
        this.setMaxConcurrentBulkRequests(metricConfigLoadedFromredis.getMaxConcurrentBulkRequests());
        this.setMaxVolumePerBulkRequest(metricConfigLoadedFromredis.getMaxVolumePerBulkRequest());
        this.setStatsInterval(metricConfigLoadedFromredis.getStatsInterval());
        this.setThrottleInterval(metricConfigLoadedFromredis.getThrottleInterval());
        // Can raise recreateTemplate when the stored refresh interval or enableSource differs from
        // this instance's current value.
        this.setRefreshInterval(metricConfigLoadedFromredis.getRefreshInterval());
        this.setEnableSource(metricConfigLoadedFromredis.isEnableSource());
        this.setSocketTimeOut(metricConfigLoadedFromredis.getSocketTimeOut());
        this.setConnetctionTimeOut(metricConfigLoadedFromredis.getConnetctionTimeOut());
    }

    public void save() throws ServiceException {
        // Writes this object under CONFIG:METRIC_CONFIG, the key that load reads.
        redisService.saveObject(this, "CONFIG:METRIC_CONFIG");
    }

	public long getSocketTimeOut() {
		return socketTimeOut;
	}

	public void setSocketTimeOut(long socketTimeOut) {
		this.socketTimeOut = socketTimeOut;
	}

	public long getConnetctionTimeOut() {
		return connetctionTimeOut;
	}

	public void setConnetctionTimeOut(long connetctionTimeOut) {
		this.connetctionTimeOut = connetctionTimeOut;
	}	
	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public boolean isSniff() {
		return sniff;
	}

	public void setSniff(boolean sniff) {
		this.sniff = sniff;
	}

	public List<ElasticServerConfig> getRemoteServers() {
		// Returns the live list, so changes the caller makes alter this config.
		return remoteServers;
	}

	public void setRemoteServers(List<ElasticServerConfig> remoteServers) {
		// Clears and refills the owned list, so later changes to the argument list do not reach
		// this config.
		this.remoteServers.clear();
		this.remoteServers.addAll(remoteServers);
	}

	public int getMaxActionsPerBulkRequest() {
		return maxActionsPerBulkRequest;
	}

	public void setMaxActionsPerBulkRequest(int maxActionsPerBulkRequest) {
		this.maxActionsPerBulkRequest = maxActionsPerBulkRequest;
	}

	public int getMaxConcurrentBulkRequests() {
		return maxConcurrentBulkRequests;
	}

	public void setMaxConcurrentBulkRequests(int maxConcurrentBulkRequests) {
		this.maxConcurrentBulkRequests = maxConcurrentBulkRequests;
	}

	public int getFlushInterval() {
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}

	public int getMaxVolumePerBulkRequest() {
		return maxVolumePerBulkRequest;
	}

	public void setMaxVolumePerBulkRequest(int maxVolumePerBulkRequest) {
		this.maxVolumePerBulkRequest = maxVolumePerBulkRequest;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public void setClientType(ClientType nodeType) {
		this.clientType = nodeType;
	}

    public long getStatsInterval() {
        return statsInterval;
    }

    public void setStatsInterval(long statsInterval) {
        this.statsInterval = statsInterval;
    }

    public long getThrottleInterval() {
        return throttleInterval;
    }

    public void setThrottleInterval(long throttleInterval) {
        this.throttleInterval = throttleInterval;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(long refreshInterval) {
        // Flags recreateTemplate only on a real change. Setting the same value leaves the flag as
        // it was, and nothing here clears it.
        if (this.refreshInterval != refreshInterval) {
            recreateTemplate = true;
        }
        this.refreshInterval = refreshInterval;
    }
    
    public boolean isEnableSource() {
        return enableSource;
    }

    public void setEnableSource(boolean enableSource) {
        // Same change rule as setRefreshInterval: e.g. going from true to false raises
        // recreateTemplate, while true to true does not.
        if (this.enableSource != enableSource) {
            recreateTemplate = true;            
        }
        this.enableSource = enableSource;
    }

    public BulkWaitStrategy getBulkWaitStrategy() {
        if (null == bulkWaitStrategy) {
            // Read once from the bulk.wait.strategy system property, which defaults to "block".
            // The match ignores case, so "Yield" gives YIELD, and any other text falls back to
            // BLOCK. Once the result is cached, later changes to the property have no effect.
            String strategy = System.getProperty("bulk.wait.strategy", "block");
            if ("sleep".equalsIgnoreCase(strategy)) {
                bulkWaitStrategy = BulkWaitStrategy.SLEEP;
            } else if ("yield".equalsIgnoreCase(strategy)) {
                bulkWaitStrategy = BulkWaitStrategy.YIELD;
            } else {
                bulkWaitStrategy = BulkWaitStrategy.BLOCK;
            }
        }
        return bulkWaitStrategy;
    }

    /**
     * @return the recreateTemplate
     */
    public boolean isRecreateTemplate() {
        return recreateTemplate;
    }

    /**
     * @param recreateTemplate the recreateTemplate to set
     */
    public void setRecreateTemplate(boolean recreateTemplate) {
        // The only setter that can put the flag back to false.
        this.recreateTemplate = recreateTemplate;
    }
}
