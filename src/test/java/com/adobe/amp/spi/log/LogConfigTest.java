/*
 * Saves a node's debug-marker tree to Redis and loads it into a new LogConfig, checking that one
 * enabled switch survives the round trip and is the only one on. The stored record is deleted
 * before and after the test, so switches saved by an earlier run cannot change the starting state.
 */
package com.adobe.amp.spi.log;

import static com.adobe.amp.TestSupport.startRedis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.amp.redis.RedisServiceImpl;

import org.junit.jupiter.api.Test;

/**
 * The debug log switches of a node, saved to and loaded from the local Redis of the server home.
 */
class LogConfigTest {

	private static final String NODE = "logconfigtest:0";

	@Test
	void aSwitchTurnedOnStaysOnAfterReloadAndOnlyItsMarkerIsEnabled() throws Exception {
		RedisServiceImpl redis = startRedis();
		try {
			redis.delete("CONFIG:LOG_CONFIG:" + NODE);
			LogConfig config = new LogConfig(redis, NODE);
			config.load();
			InvertedMarker root = config.getDebugRootMarker();
			assertEquals("ALL", root.getName());
			// Loaded with no stored record, no marker is on, so debug output as a whole is off.
			assertFalse(new InvertedMarkers(root).getDebugMarkers().isDebugEnabled());

			// The dispatcher switch is reached as a child of RUNTIME under the ALL root, the tree
			// as the inverted view exposes it.
			child(child(root, "RUNTIME"), "RUNTIME_DISPATCHER").setEnabled(true);
			config.save();

			LogConfig reloaded = new LogConfig(redis, NODE);
			reloaded.load();
			DebugMarkers markers = new InvertedMarkers(reloaded.getDebugRootMarker()).getDebugMarkers();
			assertTrue(markers.getMarkerStatus(DebugMarkers.RUNTIME_DISPATCHER));
			// Exactly one marker is enabled, so turning on a child did not turn on its parent or
			// siblings.
			assertEquals(1, markers.getEnabledMarkers().size());
		} finally {
			redis.delete("CONFIG:LOG_CONFIG:" + NODE);
			redis.stop();
		}
	}

	private static InvertedMarker child(InvertedMarker parent, String name) {
		// findFirst().get() throws NoSuchElementException when no child has the name, so a renamed
		// marker shows up as a test error here.
		return parent.getChildren().stream().filter(c -> name.equals(c.getName())).findFirst().get();
	}
}
