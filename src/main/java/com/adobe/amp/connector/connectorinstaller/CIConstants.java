package com.adobe.amp.connector.connectorinstaller;

public interface CIConstants {
    /**
     * Marks a platform, web server or directory that could not be worked out.
     */
    String UNKNOWN_VALUE = "unknown";
}
