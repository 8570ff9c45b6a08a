package com.adobe.amp.spi.redis;

import com.adobe.amp.spi.JsonSerializer;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * How the Redis client connects: the "client" child of the redis node of config.xml.
 *
 * <pre>
 * &lt;client&gt;
 *     &lt;host&gt;127.0.0.1&lt;/host&gt; &lt;port&gt;6379&lt;/port&gt; &lt;password/&gt; &lt;timeout&gt;2000&lt;/timeout&gt;
 *     &lt;database&gt;0&lt;/database&gt; &lt;client-name/&gt; &lt;pool-config&gt;path of the pool properties&lt;/pool-config&gt;
 * &lt;/client&gt;
 * </pre>
 *
 * It is also the JSON body of the admin Redis settings, where "cluster" tells whether the server
 * is a Redis cluster and "migrate" asks to copy all keys to the given server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RedisClientConfig implements Cloneable {

    private String host = "127.0.0.1";
    private int port = 6379;
    private String password;
    private int timeout = 2000;
    private int database = 0;
    private String clientName;
    private String poolConfigFilepath;
    private boolean cluster;
    private boolean migrate;

    @JsonIgnore
    private RedisService redisService;

    public RedisClientConfig() {
    }

    /**
     * Reads the client node; a null node or a missing child keeps the default.
     */
    RedisClientConfig(ConfigurationNode clientNode) {
        if (clientNode != null) {
            if (clientNode.getString("host") != null) {
                host = clientNode.getString("host");
            }
            if (clientNode.getInteger("port") != null) {
                port = clientNode.getInteger("port");
            }
            if (clientNode.getInteger("timeout") != null) {
                timeout = clientNode.getInteger("timeout");
            }
            if (clientNode.getInteger("database") != null) {
                database = clientNode.getInteger("database");
            }
            password = emptyToNull(clientNode.getString("password"));
            clientName = emptyToNull(clientNode.getString("client-name"));
            poolConfigFilepath = emptyToNull(clientNode.getString("pool-config"));
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /**
     * Takes the host, port, password and timeout of the given settings. With publish set they are
     * also sent to the other nodes on the admin config channel (REDIS_SETTINGS_CHANGED, the
     * settings as JSON), through the Redis service this client config belongs to.
     */
    public void updateRedisSetting(RedisClientConfig config, boolean publish) {
        host = config.getHost();
        port = config.getPort();
        password = config.getPassword();
        timeout = config.getTimeout();
        if (publish && redisService != null) {
            try {
                redisService.publish(PubSubConstants.CONFIG_CHANNEL, PubSubConstants.REDIS_SETTINGS_CHANGED,
                        JsonSerializer.serializeObject(this));
            } catch (JsonProcessingException e) {
                throw new RedisException(e.getMessage(), e);
            }
        }
    }

    /**
     * Writes these settings into the given client node, which the caller saves.
     */
    void writeTo(ConfigurationNode clientNode) {
        clientNode.set("host", host);
        clientNode.set("port", String.valueOf(port));
        clientNode.set("password", password == null ? "" : password);
        clientNode.set("timeout", String.valueOf(timeout));
    }

    @Override
    public RedisClientConfig clone() {
        try {
            return (RedisClientConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setRedisService(RedisService redisService) {
        this.redisService = redisService;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getPoolConfigFilepath() {
        return poolConfigFilepath;
    }

    public void setPoolConfigFilepath(String poolConfigFilepath) {
        this.poolConfigFilepath = poolConfigFilepath;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public boolean isMigrate() {
        return migrate;
    }
}
