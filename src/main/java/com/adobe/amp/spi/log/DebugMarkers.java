/*
 * Defines a fixed tree of Log4j markers for debug logging and tracks, for each instance, which
 * markers are switched on. ALL is the root. RUNTIME, PORTAL, SYSTEM and THIRD_PARTY hang under
 * ALL, and each RUNTIME_ and PORTAL_ marker hangs under its group. A static table gives each
 * marker a display label. Each instance starts with all 14 markers off; callers flip entries
 * through the live map, then ask for the enabled list or whether any marker is on.
 */
package com.adobe.amp.spi.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class DebugMarkers {

	public static final Marker ALL = MarkerManager.getMarker("ALL");
	/**
	 * MarkerManager.getMarker hands back the one shared marker for a name, and addParents changes
	 * that shared marker, so the parent link is seen by any code that looks up "RUNTIME". A
	 * RUNTIME event then also counts as an instance of ALL when Log4j matches markers.
	 */
	public static final Marker RUNTIME = MarkerManager.getMarker("RUNTIME").addParents(ALL);
    public static final Marker PORTAL = MarkerManager.getMarker("PORTAL").addParents(ALL);
    public static final Marker SYSTEM = MarkerManager.getMarker("SYSTEM").addParents(ALL);
    
    /**
     * Each RUNTIME_ marker reaches ALL through RUNTIME, two levels up.
     */
    public static final Marker RUNTIME_SECURITY = MarkerManager.getMarker("RUNTIME_SECURITY").addParents(RUNTIME);
    public static final Marker RUNTIME_RESOLVER = MarkerManager.getMarker("RUNTIME_RESOLVER").addParents(RUNTIME);
    public static final Marker RUNTIME_THROTTLING = MarkerManager.getMarker("RUNTIME_THROTTLING").addParents(RUNTIME);
    public static final Marker RUNTIME_CACHING = MarkerManager.getMarker("RUNTIME_CACHING").addParents(RUNTIME);
    public static final Marker RUNTIME_DISPATCHER = MarkerManager.getMarker("RUNTIME_DISPATCHER").addParents(RUNTIME);
    public static final Marker RUNTIME_SOAP_REST = MarkerManager.getMarker("RUNTIME_SOAP_REST").addParents(RUNTIME);
    
    public static final Marker PORTAL_PUBLISHER = MarkerManager.getMarker("PORTAL_PUBLISHER").addParents(PORTAL);
    public static final Marker PORTAL_SUBSCRIBER = MarkerManager.getMarker("PORTAL_SUBSCRIBER").addParents(PORTAL);
    public static final Marker PORTAL_ADMIN = MarkerManager.getMarker("PORTAL_ADMIN").addParents(PORTAL);

    public static final Marker THIRD_PARTY = MarkerManager.getMarker("THIRD_PARTY").addParents(ALL);   

    /**
     * Per-instance on/off flag for each marker. The flags are independent, so turning on RUNTIME
     * leaves the RUNTIME_SECURITY entry false.
     */
    private final Map<Marker, Boolean> markerStatus = new HashMap<>();
    /**
     * This map is static and filled once when the class is loaded, so getName works before any
     * instance exists.
     */
    private static final Map<Marker, String> markerNames = new HashMap<>();
    static {
        markerNames.put(ALL, "All");
        markerNames.put(RUNTIME, "Runtime");
        markerNames.put(PORTAL, "Portal");
        markerNames.put(SYSTEM, "System");
        markerNames.put(RUNTIME_SECURITY, "Security");
        markerNames.put(RUNTIME_RESOLVER, "Resolver");
        markerNames.put(RUNTIME_THROTTLING, "Throttling");
        markerNames.put(RUNTIME_CACHING, "Caching");
        markerNames.put(RUNTIME_DISPATCHER, "Dispatcher");
        markerNames.put(RUNTIME_SOAP_REST, "SOAP to Rest");
        markerNames.put(PORTAL_PUBLISHER, "Publisher");
        markerNames.put(PORTAL_SUBSCRIBER, "Subscriber");
        markerNames.put(PORTAL_ADMIN, "Admin");
        markerNames.put(THIRD_PARTY, "External Library(Jersey, Apache CXF)");
    }

	/**
	 * Seeds all 14 markers with false, so getEnabledMarkers starts empty and isDebugEnabled starts
	 * false.
	 */
	public DebugMarkers() {
        markerStatus.put(ALL, false);
        markerStatus.put(RUNTIME, false);
        markerStatus.put(PORTAL, false);
        markerStatus.put(SYSTEM, false);
        markerStatus.put(RUNTIME_SECURITY, false);
        markerStatus.put(RUNTIME_RESOLVER, false);
        markerStatus.put(RUNTIME_THROTTLING, false);
        markerStatus.put(RUNTIME_CACHING, false);
        markerStatus.put(RUNTIME_DISPATCHER, false);
        markerStatus.put(RUNTIME_SOAP_REST, false);
        markerStatus.put(PORTAL_PUBLISHER, false);
        markerStatus.put(PORTAL_SUBSCRIBER, false);
        markerStatus.put(PORTAL_ADMIN, false);
        markerStatus.put(THIRD_PARTY, false);
        
    }

    /**
     * Returns the live map rather than a copy; a put on it is how a caller turns a marker on or
     * off.
     */
    public Map<Marker, Boolean> getMarkerStatus() {
        return markerStatus;
    }

    /**
     * Gives null, not false, for a marker that was never seeded.
     */
    public Boolean getMarkerStatus(Marker marker) {
        return markerStatus.get(marker);
    }

    /**
     * The list follows HashMap iteration order, not declaration order; e.g. with only PORTAL and
     * RUNTIME_CACHING set true, the list holds those two in whatever order the map yields them.
     */
    public List<Marker> getEnabledMarkers() {
        return markerStatus.entrySet().stream().filter(entry -> entry.getValue()).map(entrty -> entrty.getKey())
                .collect(Collectors.toList());
    }

    /**
     * True as soon as any single flag is true, whichever marker it belongs to.
     */
    public boolean isDebugEnabled() {
        return markerStatus.values().contains(true);
    }

    /**
     * Gives null for any marker outside the 14 in the table.
     */
    public static String getName(Marker marker) {
        return markerNames.get(marker);
    }
}
