/*
 * Builds and holds the server's configuration: named sections are read through a shared XML loader
 * and cached, several typed configs are loaded from Redis through a RedisServiceImpl this class
 * creates, and update settings come from files under the apim.home directory. configure must run
 * before startService, because getNode reads every section from the keeper that configure sets.
 * startService starts Redis from the "redis" section, populates defaults, builds and loads the
 * typed configs, reads the update files, subscribes to the admin config channel and starts the
 * FileWatchDog thread that watch forwards to. migrateRedis copies every key of the running Redis
 * into another server or cluster.
 */
package com.adobe.amp;

import com.adobe.amp.config.loader.ConfigurationKeeper;
import com.adobe.amp.config.loader.ConfigurationLoader;
import com.adobe.amp.config.loader.XMLConfigurationLoader;
import com.adobe.amp.productinfo.Version;
import com.adobe.amp.redis.RedisServiceImpl;
import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.SvcRepoHolder;
import com.adobe.amp.spi.config.ConfigService;
import com.adobe.amp.spi.config.ConfigurationException;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.config.FileWatchEventListener;
import com.adobe.amp.spi.discovery.CFDiscoveryConfig;
import com.adobe.amp.spi.log.LogConfig;
import com.adobe.amp.spi.metrics.MetricConfig;
import com.adobe.amp.spi.models.CachingConfig;
import com.adobe.amp.spi.models.SLAConfig;
import com.adobe.amp.spi.notification.MailConfig;
import com.adobe.amp.spi.notification.NotificationConfig;
import com.adobe.amp.spi.redis.RedisClientConfig;
import com.adobe.amp.spi.redis.RedisConfig;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.security.SecurityConfig;
import com.adobe.amp.spi.update.UpdateConfig;
import com.adobe.amp.spi.update.UpdateLevelConfig;
import com.adobe.amp.spi.web.CoreConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSlotBasedConnectionHandler;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.util.JedisClusterCRC16;

public class ConfigServiceImpl extends AbstractService implements ConfigService
{

    /**
     * Caches each section loaded by getNode under its name, so a section is read from the keeper
     * once and later callers get the same node; the ConcurrentHashMap lets lookups and puts from
     * different threads run without extra locking.
     */
    private final Map<String, ConfigurationNode> nodes = new ConcurrentHashMap<String, ConfigurationNode>();

    /**
     * One loader shared by all instances; it produces the keepers used by configure,
     * initializeUpdate and getRelevantUpdates.
     */
    private final static ConfigurationLoader loader = XMLConfigurationLoader.getInstance();

    /**
     * Set only by configure; getNode loads every section from it, so configure has to run before
     * startService or any section getter.
     */
    private ConfigurationKeeper keeper;

    private CoreConfig coreConfig;

    private LogConfig logConfig;

    private MetricConfig metricConfig;

    private SecurityConfig securityConfig;

    private CachingConfig cachingConfig;

    private SLAConfig slaConfig;

    private MailConfig mailConfig;

    private CFDiscoveryConfig discoveryConfig;

    private RedisServiceImpl redisService;

    private NotificationConfig notificationConfig;

    private UpdateConfig updateConfig;

    /**
     * Keeper for lib/update.xml; setUpdateConfig reloads the "update" node from it and saves
     * changes back to that file.
     */
    private ConfigurationKeeper updateKeeper;

    /**
     * Built from the installed update with the highest build number, or null when
     * installed_updates.xml does not exist.
     */
    private UpdateLevelConfig updateLevelConfig;

    private ConfigurationKeeper updateLevelKeeper;

    private ConfigurationKeeper availableUpdatesKeeper;

    /**
     * Created and started at the end of startService; watch and stopService use it, so both depend
     * on startService having got that far.
     */
    private FileWatchDog watchDogService;

    @Override
    public void startService() throws ServiceException
    {
        // Built before Redis starts because loadDefaultSetting needs host, port and node name;
        // initializeConfig builds it again from the same cached "core" node.
        coreConfig = new CoreConfig(this.getCoreNode());

        // Redis must be running before defaults are populated and before any Redis-backed config
        // is constructed, since all of them receive redisService.
        redisService = new RedisServiceImpl();
        redisService.setConfig(new RedisConfig(getRedisNode()));
        redisService.startService();

        // Defaults are populated through redisService before initializeConfig calls the load
        // methods of the Redis-backed configs.
        loadDefaultSetting();

        initializeConfig();

        initializeUpdate();

        // Changes published on this channel reach the listener, which holds a reference to this
        // service.
        redisService.subscribe("com.adobe.amp.pubsup.adminconfig", new AdminConfigChangeListerner(this));

        // Started last; an IOException while creating the watch service fails the start as a
        // ServiceException.
        try {
            watchDogService = new FileWatchDog();
            watchDogService.start();
        }
        catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public void stopService() throws ServiceException
    {
        // Only ends the watcher thread, which closes its own watch service on exit.
        watchDogService.stopWatching();
    }

    private void initializeUpdate()
    {
        // The "update" section of <apim.home>/lib/update.xml becomes updateConfig.
        updateKeeper = loader.configure(this.getGrootHome() + File.separator + "lib" + File.separator + "update.xml");
        ConfigurationNode node = loader.load(updateKeeper, "update");
        updateConfig = new UpdateConfig(node);

        String installedUpdatesFile = this.getGrootHome() + File.separator + "hf-updates" + File.separator + "installed_updates.xml";
        File hfLocation = new File(installedUpdatesFile);
        // Without installed_updates.xml no update level is known and getUpdateLevelConfig returns
        // null.
        if (hfLocation.exists()) {
            // load installed updates from installed_updates.xml
            updateLevelKeeper = loader.configure(installedUpdatesFile);
            ConfigurationNode dwldNode = loader.load(updateLevelKeeper, "installed_updates");
            // When getList yields null, the code treats the section as holding at most one item
            // and reads it with get; with no item the list stays empty.
            List<ConfigurationNode> installedUpdates = dwldNode.getList("item");
            if (installedUpdates == null) {
                installedUpdates = new ArrayList<ConfigurationNode>();
                ConfigurationNode itemnode = dwldNode.get("item");
                if (itemnode != null)
                    installedUpdates.add(itemnode);
            }
            ConfigurationNode latestInstalled = null;
            // latestBuildNo starts at 0, so an item counts only with a positive build number;
            // build numbers 12, 40 and 25 pick the 40 item, and if none exceeds 0 latestInstalled
            // stays null. A non-numeric apimhf_buildnumber throws NumberFormatException.
            Integer buildNo = 0, latestBuildNo = 0;
            if (installedUpdates != null && installedUpdates.size() > 0) {
                for (ConfigurationNode update : installedUpdates) {
                    buildNo = Integer.valueOf(update.getString("apimhf_buildnumber"));
                    if (buildNo > latestBuildNo) {
                        latestInstalled = update;
                        latestBuildNo = buildNo;
                    }
                }
            }
            updateLevelConfig = new UpdateLevelConfig(latestInstalled);
        }
        else {
            updateLevelConfig = null;
        }
    }

    public String getGrootHome()
    {
        // Every file path in this class is rooted at the apim.home system property; without it a
        // ConfigurationException is thrown, which also stops startService.
        String grootHome = System.getProperty("apim.home");
        if (grootHome == null) {
            throw new ConfigurationException("Failed to load Configuration Service, Groot Home is not set");
        }

        return grootHome;
    }

    @Override
    public void setServerUpdateLevel(final UpdateLevelConfig config)
    {

        // A null level leaves the current one in place.
        if (config == null) {
            return;
        }

        // The new level is kept in memory only; the file is created empty if missing, and if
        // creating it throws the method returns with the level already replaced.
        updateLevelConfig = config;

        String path = this.getGrootHome() + File.separator + "hf-updates" + File.separator + "installed_updates.xml";
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                return;
            }
        }

    }

    @Override
    public List<UpdateLevelConfig> getRelevantUpdates()
    {
        // hf-updates/availableUpdates.xml is reread on every call, so the result follows the
        // file's current content.
        availableUpdatesKeeper = loader.configure(this.getGrootHome() + File.separator + "hf-updates" + File.separator + "availableUpdates.xml");
        ConfigurationNode dwldNode = loader.load(availableUpdatesKeeper, "channel");
        // Same single-item fallback as in initializeUpdate.
        List<ConfigurationNode> availableUpdates = dwldNode.getList("item");
        if (availableUpdates == null) {
            availableUpdates = new ArrayList<ConfigurationNode>();
            ConfigurationNode itemNode = dwldNode.get("item");
            if (itemNode != null)
                availableUpdates.add(itemNode);
        }
        List<UpdateLevelConfig> relevantUpdates = new ArrayList<UpdateLevelConfig>();

        // An item is relevant only when its apimhf_server equals the running version string
        // exactly and its build number is greater than the running build; with running build 100,
        // items 99 and 100 are skipped and 101 is kept.
        Integer buildNo = 0, currentBuildNo = 0;
        String version = null;
        String currentVersion = Version.getVersionString();
        currentBuildNo = Integer.parseInt(Version.getBuild());
        for (ConfigurationNode update : availableUpdates) {
            buildNo = Integer.valueOf(update.getString("apimhf_buildnumber"));
            version = update.getString("apimhf_server");
            if (version.equals(currentVersion) && (buildNo > currentBuildNo)) {
                relevantUpdates.add(new UpdateLevelConfig(update));
            }
        }
        return relevantUpdates;
    }

    private void loadDefaultSetting() throws ServiceException
    {
        // Defaults to this machine's address; a configured core host overrides it, and if the
        // lookup fails with no configured host, null is passed on.
        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            // leave host = null and go on
        }
        if (coreConfig.getHost() != null) {
            host = coreConfig.getHost();
        }
        int port = coreConfig.getPortalHttpPort();
        // The populator also receives the "elasticsearch" section and the core node name.
        DefaultConfigurationPopulator configurationPopulator = new DefaultConfigurationPopulator(redisService, host, port, coreConfig.getNodename(),
                this.getNode("elasticsearch"));
        configurationPopulator.populateDefaultConfig();
    }

    private void initializeConfig() throws ServiceException
    {

        // All configs are constructed first and loaded afterwards in a fixed order;
        // notificationConfig is built only from its XML section and has no load call here.
        coreConfig = new CoreConfig(this.getCoreNode());
        logConfig = new LogConfig(redisService, coreConfig.getNodename());
        metricConfig = new MetricConfig(redisService);
        securityConfig = new SecurityConfig(redisService, this.getSecurityNode());
        cachingConfig = new CachingConfig(redisService);
        slaConfig = new SLAConfig(redisService);
        discoveryConfig = new CFDiscoveryConfig(redisService);
        notificationConfig = new NotificationConfig(this.getNotificationNode());
        mailConfig = new MailConfig(redisService);

        logConfig.load();
        securityConfig.load();
        metricConfig.load();
        cachingConfig.load();
        slaConfig.load();
        discoveryConfig.load();
        mailConfig.load();
    }

    @Override
    public RedisService getRedisService()
    {
        return redisService;
    }

    @Override
    public CoreConfig getCoreConfig()
    {
        return coreConfig;
    }

    @Override
    public LogConfig getLogConfig() throws ServiceException
    {
        return logConfig;
    }

    @Override
    public MetricConfig getMetricsConfig() throws ServiceException
    {
        return metricConfig;
    }

    @Override
    public RedisClientConfig getRedisClientConfig()
    {
        // Reads from the Redis service created in startService, so it is usable only after
        // startService.
        return redisService.getClientConfig();
    }

    @Override
    public SecurityConfig getSecurityConfig()
    {
        return securityConfig;
    }

    @Override
    public CachingConfig getCachingConfig() throws ServiceException
    {
        return cachingConfig;
    }

    @Override
    public SLAConfig getSLAConfig()
    {
        return slaConfig;
    }

    @Override
    public CFDiscoveryConfig getDiscoveryConfig()
    {
        return discoveryConfig;
    }

    @Override
    public UpdateConfig getUpdateConfig()
    {
        return this.updateConfig;
    }

    @Override
    public void setUpdateConfig(final UpdateConfig updateConfig)
    {
        this.updateConfig = updateConfig;
        // Only the "update" section of the update.xml keeper is rewritten: check flags as
        // attributes, URL, mail and proxy values as child entries, then saved to the file.
        ConfigurationNode node = loader.load(updateKeeper, "update");
        node.setAttribute("autocheck", updateConfig.getAutocheck());
        node.setAttribute("checkperiodically", updateConfig.getCheckperiodically());
        node.setAttribute("checkinterval", updateConfig.getCheckinterval());
        node.setAttribute("sendupdate", updateConfig.getSendupdate());
        node.set("url", updateConfig.getUrl());
        node.set("emaillist", updateConfig.getToEmail());
        node.set("fromemail", updateConfig.getFromEmail());
        node.set("proxyenabled", updateConfig.getProxyenabled());
        node.set("proxyhost", updateConfig.getProxyhost());
        node.set("proxyport", updateConfig.getProxyport());
        node.set("proxyuser", updateConfig.getProxyuser());
        node.set("proxypswd", updateConfig.getProxypswd());
        node.save();
        // The update-mail schedule follows the new settings.
        if (SvcRepoHolder.get() != null) {
            SvcRepoHolder.get().getResourceConfigService().apimUpdateSettingChanged();
        }
    }

    @Override
    public UpdateLevelConfig getUpdateLevelConfig()
    {
        return this.updateLevelConfig;
    }

    protected ConfigurationNode getCoreNode()
    {
        return this.getNode("core");
    }

    protected ConfigurationNode getNotificationNode()
    {
        return this.getNode("notifications");
    }

    @Override
    public ConfigurationNode getClusterNode()
    {
        return this.getNode("cluster");
    }

    protected ConfigurationNode getRedisNode()
    {
        return this.getNode("redis");
    }

    @Override
    public ConfigurationNode getSecurityNode()
    {
        return this.getNode("security");
    }

    @Override
    public void configure(final String xmlConfigFilePath, final String propertyFilePath)
    {
        keeper = loader.configure(xmlConfigFilePath, propertyFilePath);
    }

    /**
     * Rejects a null name, returns a cached node when present, and otherwise loads the section
     * from keeper and caches it.
     */
    private ConfigurationNode getNode(final String nodeName)
    {
        if (nodeName == null) {
            throw new ConfigurationException(com.adobe.amp.config.loader.Messages.getString("XMLConfigService.NodeNameNull"));
        }
        if (nodes.get(nodeName) != null)
            return nodes.get(nodeName);
        ConfigurationNode node = loader.load(keeper, nodeName);
        nodes.put(nodeName, node);
        return node;
    }

    @Override
    public MailConfig getMailConfig() throws ServiceException
    {
        return mailConfig;
    }

    @Override
    public NotificationConfig getNotificationConfig() throws ServiceException
    {
        return notificationConfig;
    }

    /**
     * Connects to the target (a cluster through one seed node, or a pool for a single server),
     * scans all keys of the running Redis and copies each by type. Returns false if the pooled
     * connection is not connected or if any exception occurs; keys of other types are skipped.
     */
    @Override
    public boolean migrateRedis(RedisClientConfig config)
    {
        boolean isConnected = false;
        boolean isTargetCluster = config.isCluster();
        JedisCluster jedisCluster = null;
        JedisClusterConnectionHandler jedisConnHandler = null;
        Jedis resource = null;
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        JedisPool connectionPool = null;
        Jedis sourceResource = null;

        try {
            if (isTargetCluster) {
                Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
                jedisClusterNode.add(new HostAndPort(config.getHost(), config.getPort()));
                jedisCluster = new JedisCluster(jedisClusterNode);
                isConnected = true;

                // JedisCluster keeps its connection handler in the private field
                // connectionHandler; reading it by reflection lets each key be written on the
                // connection that owns its hash slot. If the field is absent, the exception is
                // caught and the method returns false.
                Field connectionHandlerField = JedisCluster.class.getDeclaredField("connectionHandler");
                connectionHandlerField.setAccessible(true);
                jedisConnHandler = (JedisClusterConnectionHandler) connectionHandlerField.get(jedisCluster);
            }
            else {
                // Single-server target: one pool built with the config's timeout, password,
                // database and client name.
                connectionPool = new JedisPool(poolConfig, config.getHost(), config.getPort(), config.getTimeout(), config.getPassword(), config.getDatabase(),
                        config.getClientName());

                resource = connectionPool.getResource();
                isConnected = true;

                // The finally block still closes resource and pool on this early return.
                if (!resource.isConnected())
                    return false;
            }

            RedisService redisService = getRedisService();
            // Borrowed from the running service's client and handed back in finally.
            sourceResource = (Jedis) redisService.getClient();

            // SCAN starts at cursor "0" and is finished when the server returns "0" again;
            // count(100) only hints how many keys each batch holds.
            String cursor = ScanParams.SCAN_POINTER_START;
            ScanParams scanParams = new ScanParams().count(100);

            boolean cycleOver = false;
            while (!cycleOver) {
                ScanResult<String> scanResult = sourceResource.scan(cursor, scanParams);
                List<String> result = scanResult.getResult();

                for (String key : result) {
                    // The type is read from the source; in cluster mode resource is swapped for
                    // the slot's connection and handed back after the copy.
                    String keyType = sourceResource.type(key);

                    if (isTargetCluster)
                        resource = ((JedisSlotBasedConnectionHandler) jedisConnHandler).getConnectionFromSlot(JedisClusterCRC16.getSlot(key));

                    switch (keyType)
                    {
                        case "string":
                            migrateString(key, resource, redisService);
                            break;

                        case "list":
                            migrateList(key, resource, redisService);
                            break;

                        case "set":
                            migrateSet(key, resource, redisService);
                            break;

                        case "zset":
                            // The source connection is passed so each member's score can be read.
                            migrateZset(key, resource, redisService, sourceResource);
                            break;

                        case "hash":
                            migrateHash(key, resource, redisService);
                            break;

                        // "none" means the key vanished between SCAN and TYPE; nothing is copied.
                        case "none":
                            break;
                    }

                    if (isTargetCluster)
                        jedisConnHandler.returnConnection(resource);
                }

                cursor = scanResult.getStringCursor();
                if (cursor.equalsIgnoreCase("0"))
                    cycleOver = true;
            }
        }
        catch (Exception e) {
            isConnected = false;
        }
        finally {
            // In cluster mode resource is a slot connection already returned to the handler, so
            // only the pooled connection is closed here.
            if (!isTargetCluster && resource != null)
                resource.close();
            if (connectionPool != null)
                connectionPool.close();
            if (jedisCluster != null)
                jedisCluster.close();
            if (sourceResource != null)
                getRedisService().returnClient(sourceResource);
        }

        return isConnected;
    }

    /**
     * An empty string value is not copied; otherwise the target value is overwritten.
     */
    private void migrateString(String key, Jedis resource, RedisService redisService)
    {
        String str = redisService.getString(key);
        if (!str.isEmpty())
            resource.set(key, str);
    }

    /**
     * rpush appends in source order; if the target already holds the list, items go after its
     * existing elements.
     */
    private void migrateList(String key, Jedis resource, RedisService redisService)
    {
        List<String> list = redisService.getList(key);
        if (list.size() > 0)
            for (String item : list) {
                resource.rpush(key, item);
            }
    }

    /**
     * sadd adds all members in one call; members already on the target stay.
     */
    private void migrateSet(String key, Jedis resource, RedisService redisService)
    {
        Set<String> set = redisService.getSet(key);
        if (!set.isEmpty()) {
            String[] setArray = set.toArray(new String[set.size()]);
            resource.sadd(key, setArray);
        }
    }

    /**
     * Members come from the service and each score from the source connection; one zadd writes
     * them all.
     */
    private void migrateZset(String key, Jedis resource, RedisService redisService, Jedis source)
    {
        Set<String> set = redisService.getSortedSet(key);
        if (!set.isEmpty()) {
            Map<String, Double> zset = new HashMap<String, Double>();
            set.forEach(item -> zset.put(item, source.zscore(key, item)));

            resource.zadd(key, zset);
        }
    }

    /**
     * hmset writes all fields in one call; other fields already on the target are kept.
     */
    private void migrateHash(String key, Jedis resource, RedisService redisService)
    {
        Map<String, String> hash = redisService.getHash(key);
        if (!hash.isEmpty())
            resource.hmset(key, hash);
    }

    @Override
    public void publish(String channel, int type, String message)
    {
        getRedisService().publish(channel, type, message);
    }

    @Override
    public void watch(String[] files, FileWatchEventListener listener) throws IOException
    {
        // Registration goes to the watcher thread, so startService must have run.
        watchDogService.watch(files, listener);
    }

}
