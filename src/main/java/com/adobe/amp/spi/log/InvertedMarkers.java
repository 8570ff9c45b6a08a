package com.adobe.amp.spi.log;

import java.util.Map;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Turns a tree of marker switches into the DebugMarkers flags. Names that are not debug markers
 * are ignored.
 */
public class InvertedMarkers {

	private final DebugMarkers debugMarkers = new DebugMarkers();

	public InvertedMarkers(InvertedMarker root) {
		apply(root, debugMarkers.getMarkerStatus());
	}

	private static void apply(InvertedMarker node, Map<Marker, Boolean> status) {
		if (node == null) {
			return;
		}
		if (node.getName() != null && MarkerManager.exists(node.getName())) {
			Marker marker = MarkerManager.getMarker(node.getName());
			if (status.containsKey(marker)) {
				status.put(marker, node.isEnabled());
			}
		}
		if (node.getChildren() != null) {
			for (InvertedMarker child : node.getChildren()) {
				apply(child, status);
			}
		}
	}

	public DebugMarkers getDebugMarkers() {
		return debugMarkers;
	}
}
