package com.adobe.amp;

import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.log.LogConfig;
import com.adobe.amp.spi.metrics.MetricConfig;
import com.adobe.amp.spi.redis.RedisService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the default settings into Redis on the first start against it: the metric settings
 * shared by all nodes, and the debug log settings of this node. Settings already there are kept.
 */
public class DefaultConfigurationPopulator
{
    private static final Logger log = LogManager.getLogger(DefaultConfigurationPopulator.class.getName());

    private static final String METRIC_CONFIG_KEY = "CONFIG:METRIC_CONFIG";
    private static final String LOG_CONFIG_KEY = "CONFIG:LOG_CONFIG:";

    private final RedisService redisService;
    private final String host;
    private final int port;
    private final String nodeName;
    private final ConfigurationNode elasticNode;

    public DefaultConfigurationPopulator(RedisService redisService, String host, int port, String nodeName,
            ConfigurationNode elasticNode)
    {
        this.redisService = redisService;
        this.elasticNode = elasticNode;
        this.host = host;
        this.port = port;
        this.nodeName = nodeName;
    }

    public void populateDefaultConfig() throws ServiceException
    {
        if (!redisService.exists(METRIC_CONFIG_KEY)) {
            // The <elasticsearch> settings of config.xml, saved by populateDeafultSetting.
            new MetricConfig(redisService).populateDeafultSetting(elasticNode);
            log.info("Default metric settings written to Redis by node " + host + ":" + port);
        }
        if (!redisService.exists(LOG_CONFIG_KEY + nodeName)) {
            LogConfig logConfig = new LogConfig(redisService, nodeName);
            logConfig.load();
            logConfig.save();
        }
    }
}
