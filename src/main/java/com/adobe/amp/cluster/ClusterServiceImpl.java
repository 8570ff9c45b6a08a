/*
 * Keeps the node list of the cluster in two Redis hashes that use the same field, "host:port": one
 * holds the node itself and the other holds its last heartbeat time in milliseconds. startService
 * registers this node and starts the beat, and stopService stops the beat. getClusterNodes joins
 * the two hashes by field to decide which nodes are live, and removeNodes deletes a node from
 * both.
 */
package com.adobe.amp.cluster;

import com.adobe.amp.spi.AbstractService;
import com.adobe.amp.spi.ServiceException;
import com.adobe.amp.spi.cluster.ClusterService;
import com.adobe.amp.spi.cluster.models.ClusterNode;
import com.adobe.amp.spi.config.ConfigurationNode;
import com.adobe.amp.spi.redis.RedisService;
import com.adobe.amp.spi.web.CoreConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers this server as a node in the Redis hash "cluster:nodes" (field "host:portal port") and
 * writes its heartbeat time into "cluster:heartbeat" every heartbeat seconds (the heartbeat
 * attribute of the cluster node of config.xml, 10 by default). A node whose last heartbeat is older
 * than three heartbeats is down. The cluster flag is the enabled attribute of that node.
 */
public class ClusterServiceImpl extends AbstractService implements ClusterService {
	private static Logger log = LogManager.getLogger(ClusterServiceImpl.class.getName());

	private static final String NODES_KEY = "cluster:nodes";
	private static final String HEARTBEAT_KEY = "cluster:heartbeat";
	private static final String ENABLED = "enabled";
	private static final String HEARTBEAT = "heartbeat";

	private ScheduledExecutorService heartbeat;

	@Override
	public void startService() throws ServiceException {
		CoreConfig coreConfig = getConfigService().getCoreConfig();
		ClusterNode self = new ClusterNode(coreConfig.getResolvedHost(), coreConfig);
		String field = getKey(self);
		// The field for the same host and port is overwritten, so a restarted server replaces its
		// own entry.
		getRedisService().setHashField(NODES_KEY, field, self);
		// The heartbeat thread is a daemon, so it does not keep the JVM running after shutdown.
		heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "cluster-heartbeat");
			t.setDaemon(true);
			return t;
		});
		Runnable beat = () -> {
			// Exceptions are caught because scheduleAtFixedRate cancels all later runs once a task
			// throws.
			try {
				getRedisService().setHashField(HEARTBEAT_KEY, field, String.valueOf(System.currentTimeMillis()));
			} catch (Exception e) {
				log.error("Cluster heartbeat failed", e);
			}
		};
		// The first beat runs at once, so the node counts as live before the first period has
		// passed.
		beat.run();
		// The period is read only here, so a changed heartbeat setting applies to the schedule
		// only after a restart.
		heartbeat.scheduleAtFixedRate(beat, getHeartbeatSeconds(), getHeartbeatSeconds(), TimeUnit.SECONDS);
	}

	@Override
	public void stopService() throws ServiceException {
		if (heartbeat != null) {
			// The entry in cluster:nodes stays, so the node is reported as down once its last beat
			// is older than three periods.
			heartbeat.shutdownNow();
		}
	}

	@Override
	public List<ClusterNode> getClusterNodes(boolean checkStatus) {
		List<ClusterNode> nodes = new ArrayList<ClusterNode>();
		Map<String, String> heartbeats = checkStatus ? getRedisService().getHash(HEARTBEAT_KEY) : null;
		// With a heartbeat of 10, oldest is now minus 30000 ms: a beat 25 s old is live, and one
		// 31 s old is down.
		long oldest = System.currentTimeMillis() - 3000L * getHeartbeatSeconds();
		for (Map.Entry<String, ClusterNode> entry : getRedisService().getHash(NODES_KEY, ClusterNode.class).entrySet()) {
			ClusterNode node = entry.getValue();
			if (checkStatus) {
				String last = heartbeats.get(entry.getKey());
				// A node with no heartbeat field counts as down, and a value that is not numeric
				// makes Long.parseLong throw.
				node.setLive(last != null && Long.parseLong(last) >= oldest);
			}
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public boolean isClusterEnabled() {
		Boolean enabled = getConfigService().getClusterNode().getBooleanAttribute(ENABLED);
		// An absent attribute gives null, which counts as disabled.
		return enabled != null && enabled;
	}

	@Override
	public void setClusterEnabled(boolean enabled) {
		ConfigurationNode clusterNode = getConfigService().getClusterNode();
		clusterNode.setAttribute(ENABLED, enabled, true);
		clusterNode.save();
	}

	@Override
	public void removeNodes(List<ClusterNode> nodes) {
		// The node is deleted from both hashes, so no heartbeat field is left behind without its
		// node.
		for (ClusterNode node : nodes) {
			getRedisService().deleteHashFields(NODES_KEY, getKey(node));
			getRedisService().deleteHashFields(HEARTBEAT_KEY, getKey(node));
		}
	}

	private RedisService getRedisService() {
		return getConfigService().getRedisService();
	}

	private int getHeartbeatSeconds() {
		Integer seconds = getConfigService().getClusterNode().getIntegerAttribute(HEARTBEAT);
		// A missing, zero or negative value falls back to 10: for example, 0 gives 10.
		return seconds == null || seconds < 1 ? 10 : seconds;
	}

	private static String getKey(ClusterNode node) {
		// Registration, heartbeats and removal all build the field with this method, so it must
		// stay identical in all three.
		return node.getHostName() + ":" + node.getPortalHttpPort();
	}
}
