package com.adobe.amp.spi.log;

import com.adobe.amp.spi.redis.RedisService;

import java.util.Arrays;

import org.apache.logging.log4j.Marker;

/**
 * The debug log switches of one node, kept in Redis under CONFIG:LOG_CONFIG:&lt;node name&gt; as the
 * tree of markers. A node with nothing stored starts with every marker off.
 */
public class LogConfig {

	private static final String LOG_CONFIG_KEY = "CONFIG:LOG_CONFIG:";

	private final RedisService redisService;
	private final String key;
	private InvertedMarker debugRootMarker;

	public LogConfig(RedisService redisService, String nodeName) {
		this.redisService = redisService;
		this.key = LOG_CONFIG_KEY + nodeName;
	}

	public void load() {
		InvertedMarker stored = redisService.getObject(key, InvertedMarker.class);
		debugRootMarker = stored != null ? stored : defaultMarker(DebugMarkers.ALL, new DebugMarkers());
	}

	public void save() {
		redisService.saveObject(debugRootMarker, key);
	}

	public InvertedMarker getDebugRootMarker() {
		return debugRootMarker;
	}

	public void setDebugRootMarker(InvertedMarker debugRootMarker) {
		this.debugRootMarker = debugRootMarker;
	}

	/**
	 * The marker and, below it, every debug marker whose parent it is, all switched off.
	 */
	private static InvertedMarker defaultMarker(Marker marker, DebugMarkers markers) {
		InvertedMarker node = new InvertedMarker();
		node.setName(marker.getName());
		node.setDisplayName(DebugMarkers.getName(marker));
		for (Marker child : markers.getMarkerStatus().keySet()) {
			if (child.hasParents() && Arrays.asList(child.getParents()).contains(marker)) {
				node.getChildren().add(defaultMarker(child, markers));
			}
		}
		return node;
	}
}
