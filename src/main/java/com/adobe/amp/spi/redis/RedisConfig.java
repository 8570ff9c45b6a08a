package com.adobe.amp.spi.redis;

import com.adobe.amp.spi.config.ConfigurationNode;

/**
 * The redis node of config.xml:
 *
 * <pre>
 * &lt;redis&gt;
 *     &lt;remote&gt;true&lt;/remote&gt;
 *     &lt;server&gt; &lt;config-path&gt;redis.conf&lt;/config-path&gt; &lt;port&gt;6379&lt;/port&gt; &lt;/server&gt;
 *     &lt;client&gt; ... see RedisClientConfig ... &lt;/client&gt;
 * &lt;/redis&gt;
 * </pre>
 *
 * remote false lets a server started with -Ddev=true run its own Redis from the server settings.
 */
public class RedisConfig {

    private static final String CLIENT = "client";

    private final ConfigurationNode redisNode;
    private final RedisClientConfig clientConfig;
    private boolean remote = true;
    private String serverConfigPath;
    private int serverPort = 6379;

    public RedisConfig(ConfigurationNode redisNode) {
        this.redisNode = redisNode;
        if (redisNode.getBoolean("remote") != null) {
            remote = redisNode.getBoolean("remote");
        }
        ConfigurationNode serverNode = redisNode.get("server");
        if (serverNode != null) {
            serverConfigPath = serverNode.getString("config-path");
            if (serverNode.getInteger("port") != null) {
                serverPort = serverNode.getInteger("port");
            }
        }
        clientConfig = new RedisClientConfig(redisNode.get(CLIENT));
    }

    public RedisClientConfig getClientConfig() {
        return clientConfig;
    }

    public boolean isRemote() {
        return remote;
    }

    public String getServerConfigPath() {
        return serverConfigPath;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Writes the host, port, password and timeout of the given settings into config.xml.
     */
    public void updateRedisConfig(RedisClientConfig config) {
        ConfigurationNode clientNode = redisNode.get(CLIENT);
        if (clientNode == null) {
            clientNode = redisNode.setNode(CLIENT);
        }
        config.writeTo(clientNode);
        redisNode.save();
    }
}
