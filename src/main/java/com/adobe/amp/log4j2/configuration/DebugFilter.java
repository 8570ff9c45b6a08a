package com.adobe.amp.log4j2.configuration;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Lets debug and trace events through only when they carry one of the enabled markers (or a
 * marker below one of them). Events of a higher level are left to the other filters.
 */
public class DebugFilter extends AbstractFilter {

    private final List<Marker> enabledMarkers;

    public DebugFilter(List<Marker> enabledMarkers) {
        this.enabledMarkers = enabledMarkers;
    }

    @Override
    public Result filter(LogEvent event) {
        if (event.getLevel().isMoreSpecificThan(Level.INFO)) {
            return Result.NEUTRAL;
        }
        Marker marker = event.getMarker();
        if (marker != null) {
            for (Marker enabled : enabledMarkers) {
                if (marker.isInstanceOf(enabled)) {
                    return Result.NEUTRAL;
                }
            }
        }
        return Result.DENY;
    }
}
