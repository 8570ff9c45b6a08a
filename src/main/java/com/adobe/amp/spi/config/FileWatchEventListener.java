package com.adobe.amp.spi.config;

import java.nio.file.Path;

/**
 *
 *  A simple listener interface for file watch events
 */
public interface FileWatchEventListener {

    /**
     * All callbacks are no-ops by default; implement only those needed.
     */
    default void fileAdded(Path filePath){

    }
    default void fileModified(Path filePath){

    }
    default void fileDeleted(Path filePath){

    }
}
