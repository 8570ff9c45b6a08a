/*
 * Runs a thread that waits for create, modify and delete events in the conf directory and passes
 * each to the listeners registered for that file's full path. Registration via watch can happen
 * before or while the thread runs; the map is guarded by this object's monitor and copied before
 * callbacks, so listeners run without the lock. stopWatching clears the run flag and interrupts
 * the thread, which then closes the watch service.
 */
package com.adobe.amp;

import com.adobe.amp.spi.config.FileWatchEventListener;
import com.adobe.amp.spi.util.AMPDirectoryStructure;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileWatchDog extends Thread
{
    private final WatchService watcher;

    /**
     * Keyed by the path as registered; run looks up the conf directory resolved with the event's
     * file name, so a path only matches when it has that same form.
     */
    private final Map<Path, List<FileWatchEventListener>> watchListeners = new HashMap<>();

    /**
     * volatile so that clearing it from another thread is seen by the loop.
     */
    private volatile boolean isRunning = true;

    private static Logger log = LogManager.getLogger();

    public FileWatchDog() throws IOException {

        watcher = FileSystems.getDefault().newWatchService();
        // Only the conf directory is registered, so files elsewhere never produce events.
        Paths.get(AMPDirectoryStructure.getConf(false)).register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_CREATE);
    }

    void watch(String file, FileWatchEventListener listener) throws IOException {
        watch(Paths.get(file), listener);
    }

    void watch(String[] files, FileWatchEventListener listener) throws IOException {
        for (String file : files) {
            watch(Paths.get(file), listener);
        }
    }

    /**
     * Synchronized against the copy in run; registering the same listener twice makes it called
     * twice per event.
     */
    synchronized void watch(Path file, FileWatchEventListener listener) throws IOException {

        List<FileWatchEventListener> listeners = watchListeners.get(file);
        if (listeners == null) {
            listeners = new LinkedList<>();
            watchListeners.put(file, listeners);
        }
        listeners.add(listener);
    }

    @Override
    public void run() {
        while (isRunning) {
            WatchKey key;
            try {
                // Blocks until a key is signalled; the interrupt from stopWatching ends the thread
                // here.
                key = watcher.take();
            }
            catch (InterruptedException e) {
                log.info("File watch service is interrupted.", e);
                closeWatcher();
                return;
            }

            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();
                // OVERFLOW carries no file name, so lost events are dropped without notice.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }

                @SuppressWarnings("unchecked")
                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                // The context is the file name relative to the watched directory; listeners are
                // kept by the full path they were registered with.
                Path path = ((Path) key.watchable()).resolve(ev.context());

                List<FileWatchEventListener> listeners;
                // The copy lets listeners register new watches during a callback and keeps
                // callbacks from running under the lock.
                synchronized (this) {
                    List<FileWatchEventListener> registered = watchListeners.get(path);
                    listeners = registered == null ? null : new LinkedList<>(registered);
                }
                if (listeners != null && !listeners.isEmpty()) {
                    for (FileWatchEventListener listener : listeners) {
                        if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            listener.fileModified(path);
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            listener.fileAdded(path);
                        }
                        else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            listener.fileDeleted(path);
                        }
                    }
                }
            }
            // Without a reset the key reports no further events.
            key.reset();
        }
        closeWatcher();
    }

    private void closeWatcher() {
        try {
            watcher.close();
        }
        catch (IOException e) {
            log.warn("Could not close file watch service.", e);
        }
    }

    /**
     * The interrupt wakes a thread blocked in take; the flag stops it if it is between keys.
     */
    void stopWatching(){
        isRunning = false;
        interrupt();
    }

}
