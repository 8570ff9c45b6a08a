package com.adobe.amp.redis.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the machine's redis-server program for dev mode, on the given port and with the given
 * configuration file when it exists.
 */
public class RedisServer {

    private static final Logger log = LogManager.getLogger(RedisServer.class.getName());

    private final String configPath;
    private final int port;
    private Process process;

    public RedisServer(String configPath, int port) {
        this.configPath = configPath;
        this.port = port;
    }

    public boolean isActive() {
        return process != null && process.isAlive();
    }

    /**
     * Starts the server and waits up to ten seconds until it accepts connections. When the port
     * is already taken, redis-server ends at once and the running server is used.
     */
    public void start() {
        List<String> command = new ArrayList<String>();
        command.add("redis-server");
        ProcessBuilder builder = new ProcessBuilder(command);
        File config = configPath == null ? null : new File(configPath).getAbsoluteFile();
        if (config != null && config.isFile()) {
            // Run in the configuration's folder, so that relative paths in it start there.
            command.add(config.getPath());
            builder.directory(config.getParentFile());
        }
        command.add("--port");
        command.add(String.valueOf(port));
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        try {
            process = builder.start();
        } catch (IOException e) {
            log.error("Unable to start redis-server: " + e.getMessage(), e);
            return;
        }
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * A normal stop lets redis-server shut down on its own terms (saving as its configuration
     * says); force kills it.
     */
    public void stop(boolean force) {
        if (process == null) {
            return;
        }
        if (force) {
            process.destroyForcibly();
        } else {
            process.destroy();
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }
}
